/*
 * Runs a nested-loop join over an ordered array of child cursors. It advances the last child
 * fastest and backtracks when a child runs out, and an outer-join child can supply one null row.
 * Before execution, optimize may call buildJoinTree. That method groups children joined by column
 * edges into the best-scoring JoinCursor, wraps each remaining subquery child alone, and puts an
 * IndexJoinNode over every unindexed child. The node has no columns of its own: column lookups and
 * values come from the children or return nothing.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Joins its child cursors in nested-loop fashion, honouring outer joins.
 * 
 * When subqueries are present the children can be regrouped into join
 * trackers, picking the candidate with the highest selectivity first, and
 * non-indexed children are wrapped in index-join nodes.
 */
public class JoinNode extends Cursor
{
    static String revision = "$Revision: #4 $";

    private Cursor[] children;
    private int childCount;
    /**
     * visited[i] is true while child i has a current row, so the next visit advances it; false
     * means the next visit restarts it with first.
     */
    private boolean[] visited;
    /**
     * matched[i] marks that child i's current output is its one outer-join null row.
     */
    private boolean[] matched;
    /**
     * Index of the child being advanced; it drops below 0 when every combination has been
     * produced.
     */
    private int position;

    JoinNode(Cursor[] from)
    {
        setChildren(from);
    }

    final void close()
    {
        if (children != null)
        {
            for (int i = 0; i < children.length; i++)
            {
                if (children[i] != null)
                    children[i].close();
            }
        }
    }

    /**
     * The tracking arrays are reallocated to match every new children array.
     */
    private final void setChildren(Cursor[] children)
    {
        this.children = children;
        this.childCount = children.length;
        this.visited = new boolean[childCount];
        this.matched = new boolean[childCount];
    }

    final boolean isSubquery()
    {
        return false;
    }

    
    final boolean first(Connection2 c)
        throws AdapterException
    {
        // Starts at the outermost child with clean state, so every child restarts with first.
        position = 0;
        Arrays.fill(visited, false);
        Arrays.fill(matched, false);
        return next(c);
    }

    
    /**
     * For example, take A then an outer-join B that has no rows. A.first succeeds and position
     * moves to 1. B.first fails but evaluateCondition holds, so B gives one null-row match.
     * Position 1 is last, so the unwind below clears matched[1], drops position to 0 and returns
     * true. The next call then advances A and runs B.first again.
     */
    final boolean next(Connection2 c)
        throws AdapterException
    {
        boolean isReady = false;
        boolean isMatch = false;
        Cursor r;
        while (position >= 0)
        {
            r = children[position];

            // An unvisited child is restarted. visited becomes false again when a child runs out,
            // so inner children restart for each new outer row.
            if (!visited[position])
            {
                isReady = r.first(c);

                // an outer join may still match once with a null row
                
                isMatch = r.outerJoin
                       && !isReady
                       && !matched[position] //only need 1 match!
                       && !r.exhausted
                       && r.evaluateCondition(c);

                matched[position] = isMatch;
                visited[position] = isReady;
            }
            else
            {
                isReady = r.next(c);

                // an outer join may still match once with a null row

                isMatch = r.outerJoin && !isReady && !visited[position] // if we've never been here, don't use this
                       && !matched[position]                            // only need 1
                       && !r.exhausted                                  // unexhausted
                       && r.evaluateCondition(c);                       // and current state is OK...

                matched[position] = isMatch;
                visited[position] = isReady;
            }

            // The child has neither a row nor a null-row match, so the loop backtracks to the
            // previous child.
            if (!isReady && !isMatch)
            {
                position--;
                continue;
            }

            // Each non-last child holds its row while the loop moves inward.
            if (position < (childCount - 1))
            {
                position++;
                continue;
            }

            // Null-row positions at the end are unwound before returning, so the next call
            // advances a real row instead of repeating the null match. This also moves position to
            // the child that should advance next.
            while (matched[position] == true)
            {
                matched[position--] = false;
            }

            return true;
        }
        // Reached once position drops below 0, when the first child runs out.
        return false;
    }

    final SqlColumn getColumn(int i)
    {
        return null;
    }

    /**
     * The first child that recognises the scope wins, in child order.
     */
    final ColumnKey findContext(String database, String scope)
    {
        for (int i = 0; i < children.length; i++)
        {
            ColumnKey key = children[i].findContext(database, scope);
            if (key != null)
            {
                return key;
            }
        }
        return null;
    }

    final Object getValue(int i)
        throws AdapterException
    {
        return null;
    }

    final void markUsed(int index)
    {
    }

    final boolean evaluateCondition(Connection2 c)
        throws AdapterException
    {        
        return false;
    }

    final String describe(Connection2 c)
    {        
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append('\n');
        buf.append("isOuterJoin=[").append(super.outerJoin).append("]\n");
        for (int i = 0; i < children.length; i++)
        {
            String cd = children[i].describe(c);
            buf.append("child=[").append(cd).append("]\n");
        }
        return buf.toString();
    }

    final void positionAt(Connection2 c, int position)
        throws AdapterException
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].positionAt(c, position);
        }
    }

    final void reset()
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].reset();
        }
    }

    final void collectTables(ArrayList<Node2> accumulator)
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].collectTables(accumulator);
        }
    }

    final Selection getTable()
    {
        // Only valid when the join has been reduced to a single child.
        ErrorCodes.check(children.length == 1, "expecting only 1 table");
        return children[0].getTable();
    }

    /**
     * Rewrites the children array in place. Each round asks pickBestCandidate for the best
     * executable JoinCursor over the current type-1 edges, drops the children it absorbs, and
     * inserts the tracker. Rounds stop when no edges remain or no candidate matches. After that,
     * each remaining subquery child is wrapped alone, and if more than one child is left, each
     * unindexed child is wrapped in an IndexJoinNode.
     */
    final void buildJoinTree(Connection2 c)
        throws AdapterException
    {
        boolean newBest = true;

        // gather the edges
        ArrayList<ColumnSource> relationshipTracker = new ArrayList<ColumnSource>();
        collectChildEdges(c, relationshipTracker, 1);

        while ((relationshipTracker.size() > 0) && newBest)
        {
            newBest = false;

            JoinCursor ljt = pickBestCandidate(c, relationshipTracker);

            if (ljt != null)
            {
                newBest = true;

                // bind the local lists to the chosen join tracker
                ArrayList<? extends Cursor> collapsedChildren = ljt.bindJoins();

                // now remove all references to the chosen table and rebind,
       
                int newChildCount = 0;
                for (int i = 0; i < children.length; i++)
                {
                    // Membership is tested with indexOf on the returned list, so it relies on that
                    // list's equals for each child.
                    if (collapsedChildren.indexOf(children[i]) != -1)
                    {
                        // doesn't go in the next list
                        children[i] = null;
                    }
                    else
                    {
                        // rebind cursors that no longer point to a direct
                        // child
                        children[i].rebind(ljt);
                        // Counts the surviving children; the new array has one extra slot for the
                        // tracker.
                        newChildCount++;
                    }
                }

                // now add back in the join tracker, recollect
                // those columns and re-search

                Cursor[] nc = new Cursor[newChildCount + 1];
                relationshipTracker.clear();

                // The tracker's own type-2 edges decide where it can be placed.
                ljt.collectEdges(c, relationshipTracker, 2);

                int ncIndex = 0;

                boolean added = false;
                for (int i = 0; i < children.length; i++)
                {
                    if (children[i] != null)
                    {
                        nc[ncIndex++] = children[i];
                    }
                    else
                    {
                        // maybe add it right back in here

                        if (!added)
                        {
                            // The tracker goes into the slot of the first child it absorbed, but
                            // only when the right-hand cursor of every one of its edges is already
                            // among the earlier entries of nc.
                            boolean ready = true;
                            int relIndex = 0;
                            while (ready && (relIndex < relationshipTracker.size()))
                            {
                                ColumnSource external = relationshipTracker.get(relIndex++);
                                ready = indexOfChild(nc, external.right) != -1;
                            }
                            if (ready)
                            {
                                nc[ncIndex++] = ljt;
                                added = true;
                            }
                        }
                    }
                }

                // If it could not be placed earlier, the tracker goes into the last slot.
                if (!added)
                {
                    nc[ncIndex] = ljt;
                }

                setChildren(nc);

                // Edges are collected again over the new children; an empty result ends the loop.
                collectChildEdges(c, relationshipTracker, 1);

            }
        }

        // now stick any extraneous cursors in lonely independent join
        // trackers
        // note we have to cycle an in-place list of cursors here
        for (int i = 0; i < children.length; i++)
        {
            Cursor cursor = children[i];
            if (cursor.isSubquery())
            {
                // Any child reporting isSubquery is cast to CloudTableCursor here, so such
                // children must be of that type.
                JoinCursor ljt = new JoinCursor((CloudTableCursor) cursor);
                ljt.computeSelectivity(null);
                ljt.bindJoins();

                children[i] = ljt;
                rebind(ljt);
            }
        }
        
        // now go thru the children, find ones that are not indexed, and place
        // index
        // iterators over them if we have more than one child

        if (children.length > 1)
        {
            for (int i = 0; i < children.length; i++)
            {
                Cursor cursor = children[i];
                // An IndexJoinNode reports itself as indexed, so children that were just wrapped
                // are not wrapped again.
                if (!cursor.isIndexed())
                {
                    // not indexed: wrap it in an index-join node

                    IndexJoinNode idxj = new IndexJoinNode(cursor);
                    // The right-side flag is true only for the second child of a two-child join.
                    idxj.prepareIndex(c, ((children.length == 2) && (i == 1)));

                    children[i] = idxj;

                    rebind(idxj);
                }
            }
        }
    }

    /**
     * Every cursor on either end of an edge is tried as a starting point; these must be
     * CloudTableCursor. Among the trackers that report matches, the highest selectivity wins.
     * Because the comparison is strict, a tie keeps the one found first, and that order follows
     * HashSet iteration.
     */
    private final JoinCursor pickBestCandidate(Connection2 c, ArrayList<ColumnSource> relations)
        throws AdapterException
    { 
        JoinCursor bestTracker = null;

        HashSet<CloudTableCursor> startCursors = new HashSet<CloudTableCursor>();
        for (int i = 0; i < relations.size(); i++)
        {
            ColumnSource link = relations.get(i);
            startCursors.add((CloudTableCursor) link.left);
            startCursors.add((CloudTableCursor) link.right);
        }

        for (Iterator<CloudTableCursor> iter = startCursors.iterator(); iter.hasNext();)
        {
            // Each trial gets its own shallow copy of the edge list.
            ArrayList<ColumnSource> localRelations = (ArrayList<ColumnSource>) relations.clone();

            CloudTableCursor cursor = iter.next();
            JoinCursor tracker = new JoinCursor(cursor);

            // recomputing the internal tree
            tracker.computeSelectivity(localRelations);

            // do we end up being able to execute this tree?
            if (tracker.matches(c))
            {
                // is this possibly a better tree?
                if ((bestTracker == null)
                    || (tracker.selectivity > bestTracker.selectivity))
                {
                    bestTracker = tracker;
                }
            }
        }
        return bestTracker;
    }

    /**
     * Matches by reference, not by equals.
     */
    private static int indexOfChild(Cursor[] cursors, Cursor target)
    {
        for (int i = 0; i < cursors.length; i++)
        {
            if (cursors[i] == target)
                return i;
        }
        return -1;
    }

    /**
     * The collector is cleared first, so it holds only the edges of the current children.
     */
    private final void collectChildEdges(Connection2 c, ArrayList<ColumnSource> collector, int relationType)
    {
        // empty out the accumulator
        collector.clear();

        // ask all the tables to collect the columns for them
        for (int i = 0; i < children.length; i++)
        {
            children[i].collectEdges(c, collector, relationType);
        }
    }

    /**
     * Restructures the join only when there is at least one subquery child and more than one
     * child. It adds each leaf-scan child to allSubqueries, and if everything collapsed into one
     * child, it returns that child in place of this node.
     */
    final Cursor optimize(Connection2 c, ArrayList<Cursor> allSubqueries)
        throws AdapterException
    {
        Cursor cursorToProcess = this;
        int subqueryCount = 0;
        int tableCount = 0;

        // count subqueries and plain tables
        for (int i = 0; i < children.length; i++)
        {
            if (children[i].isSubquery())
            {
                subqueryCount++;
            }
            else
            {
                tableCount++;
            }
        }

        // only with at least one subquery and more than one child
        if (subqueryCount > 0 && children.length > 1)
        {
            buildJoinTree(c);

            // now walk the new hierarchy and gather up all the leaf nodes
            for (int i = 0; i < children.length; i++)
            {
                Cursor cursor = children[i];
                if (cursor.isLeafScan())
                {
                    allSubqueries.add(cursor);
                }
            }

            // did we merge all the tree together?
            if (children.length == 1)
            {
                cursorToProcess = children[0];
            }
        }
        return cursorToProcess;
    }

    /**
     * Returns whichever has the larger count; on a tie the new value wins, and a null current
     * value is simply replaced.
     */
    private static CloudTableCursor pickHigherRank(CloudTableCursor currentValue, CloudTableCursor newValue)
    {
        if (currentValue == null)
            return newValue;

        int currentCount = currentValue.getCount();
        int newCount = newValue.getCount();

        if (newCount >= currentCount)
            currentValue = newValue;
        return currentValue;
    }

    final void setParent(Connection2 c, Cursor parent)
        throws AdapterException
    {
        // forward requests down the tree

        for (int i = 0; i < children.length; i++)
        {
            children[i].setParent(c, parent);
        }
    }

    /**
     * Moves plain tables ahead of subqueries while keeping the relative order within each group;
     * for example, [S1, T1, S2, T2] becomes [T1, T2, S1, S2]. Nothing changes when every plain
     * table already comes before the subqueries.
     */
    final void reorderChildren()
    {
        // move plain tables ahead of subqueries, unless there is an outer join

        boolean dirty = false;
        boolean gotSubquery = false;
        for (int i = 0; i < children.length; i++)
        {
            Cursor child = children[i];
            // Any outer-join child stops the reorder, because row order across outer joins decides
            // which child gets the null row.
            if (child.outerJoin)
            {
                // bail on the first outer join
                return;
            }
            if (child.isSubquery())
            {
                gotSubquery = true;
            }
            else
            {
                if (gotSubquery)
                {
                    // A reorder is needed only when a plain table follows a subquery.
                    dirty = true;
                }
            }
        }

        if (dirty)
        {
            Cursor[] nc = new Cursor[children.length];
            int ncIndex = 0;

            // single pass out all straight tables first
            for (int i = 0; i < children.length; i++)
            {
                Cursor child = children[i];
                if (!child.isSubquery())
                {
                    nc[ncIndex++] = child;
                }
            }

            // next all the subqueries
            for (int i = 0; i < children.length; i++)
            {
                Cursor child = children[i];
                if (child.isSubquery())
                {
                    nc[ncIndex++] = child;
                }
            }

            // The result is copied back into the same array rather than swapped in.
            for (int i = 0; i < children.length; i++)
            {
                children[i] = nc[i];
            }
        }
    }

    final void addPredicates(Expression[] ex, Expression root)
        throws AdapterException
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].addPredicates(ex, root);
        }
    }

    final void addPredicate(Connection2 c, Expression e)
        throws AdapterException
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].addPredicate(c, e);
        }
    }


    final int findColumnIndex(String database, String scope, String colName)
    {
        // Column lookups are not resolved at the join level; getColumnCount is 0 and getColumn and
        // getValue return null.
        return -1;
    }

    final void rebind(Cursor original)
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].rebind(original);
        }
    }


    final int getColumnCount()
    {
        return 0;
    }


    final boolean isIndexed()
    {
       return false;
    }


    final Expression getPredicate()
    {
        return null;
    }

   
    final void collectEdges(Connection2 c, ArrayList<ColumnSource> relations, int areaFlags)
    {
   
    }

   
    final boolean isLeafScan()
    {
       return false;
    }

   
    final void collectPredicates(ColumnKey table, String columnName, ArrayList<Expression> predicates)
        throws AdapterException
    {
        for (int i = 0; i < children.length; i++)
        {
            children[i].collectPredicates(table, columnName, predicates);
        }        
    }

   
    final QueryNode getRowCursor()
    {
       return null;
    }

   
    final void setValues(Object[] values)
    {
    }

   
    final int[] getColumnIndexes()
    {
       return null;
    }

   
    final void setColumnIndexes(int[] columns)
    {
    }

}
