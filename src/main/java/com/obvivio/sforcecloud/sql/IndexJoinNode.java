/*
 * Wraps a child cursor, copies its rows into an in-memory IndexScan, and answers first/next by
 * scanning that index instead of re-reading the child. The constructor takes over the child's
 * predicate (plus, for outer joins, its right predicate) as condition. prepareIndex must run
 * before setParent, first or describe, because it creates indexNode and may choose a start/end
 * bound from one conjunct of that condition. setParent resets the index and may gather the
 * parent's join-key values into a ValueSet. materialize then pushes that set into the child as a
 * filter before copying rows, and first opens an iterator that next filters row by row.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.adapter.query.QueryNode2;
import com.obvivio.sforcecloud.adapter.query.ValueSet;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.index.IndexIterator;
import java.util.ArrayList;

/**
 * replaces a cursor with one that materializes the child's rows into an
 * index node and scans that index to perform the join.
 */
public class IndexJoinNode extends Cursor implements IndexAware
{
    static String revision = "$Revision: #4 $";

    // below this line is index information

    private final Cursor child;
    /**
     * The child's predicate, ANDed with the child's right predicate for outer joins, re-owned by
     * this node; next checks it against each index row.
     */
    private final Expression condition;
    /**
     * Fixed from the child at construction; it is the width of every materialized row and of
     * nullRow.
     */
    private final int columnCount;
    
    /**
     * Values that getValue reads: the current index row's values, or nullRow after a failed match.
     */
    private Object[] rowValues;
    private Row currentRow;
    /**
     * Allocated only for outer joins, with every element null; it stays null for inner joins.
     */
    private Object[] nullRow;

    /**
     * Set by prepareIndex, keyed either on one child column or on no search columns at all.
     */
    private IndexScan indexNode;
    /**
     * An equality bound sets start and end to the same object, a lower bound sets only start, and
     * an upper bound sets only end.
     */
    private Expression startCondition;
    private Expression endCondition;
    private IndexIterator indexCursor;

    private boolean injectInClause;
    /**
     * Set by setParent and cleared by materialize, so first re-materializes only after a new
     * parent has been bound.
     */
    private boolean needsRebuild;
    /**
     * Join-key values taken from the parent's rows, or null when no in-clause is injected.
     */
    private ValueSet inClauseQuery;
    /**
     * When true, setParent returns early and prepareRows resets and materializes directly.
     */
    private boolean active;
    private Cursor parent;

    IndexJoinNode(Cursor child)
    {
        this.child = child;
        this.columnCount = child.getColumnCount();

        // The outer-join flag is copied so this node can stand in for the child in the join.
        super.outerJoin = child.outerJoin;

        Expression condition = child.getPredicate();
        if (condition != null)
        {
            condition.setOwner(this);
        }

        if (super.outerJoin)
        {
            // pre-allocate null row if we are an outer join
            nullRow = new Object[columnCount];

            // this node may have a local predicate

            Expression npEx = child.getRightPredicate();
            if (npEx != null)
            {
                // pull this up as well, rebind to us
                npEx.setOwner(this);
                // Both predicates are re-owned before combining, so the combined expression
                // resolves against this node.
                condition = Expression.combine(condition, npEx);
            }
        }
        this.condition = condition;
    }

    final void close()
    {
        if (child != null)
        {
            child.close();
        }
    }

    final void setActive(boolean active)
    {
        this.active = active;
    }

    final void prepareRows(Connection2 c)
        throws AdapterException
    {        
        if (active)
        {
            // Active nodes are filled by prepareRows without an in-clause, so this checks that no
            // injection was chosen.
            ErrorCodes.check(!injectInClause);
            indexNode.reset(c);                
            materialize(c);            
        }
    }

    final void resetIndex(Connection2 c)
    {        
        if (active)
        {
            indexNode.reset(c);
        }
    }
    
    final void prepareIndex(Connection2 c, boolean isRightSide)
        throws AdapterException
    {
        if (condition != null)
        {
            analyzeCondition(c, condition);
        }

        // if no index determined, default to an index without search columns.
        if (indexNode == null)
        {
            // Passing -1 leaves the column null in createIndexNode, which gives an index with
            // empty search columns, i.e. a plain table scan.
            indexNode = createIndexNode(c, -1);
        }

        // on the right-hand side, an equality start condition may be
        // turned into an in-clause on the child
        
        if (isRightSide && (startCondition != null))
        {            
           // Start and end are the same object only when analyzeCondition took the EQUALITY
           // branch.
           if (startCondition == endCondition)
           {
               // only for an equality test

               if (startCondition.getOp() == 21)
               {
                   int columnIndex = startCondition.getLeft().getColumnIndex();

                   // The in-clause is injected only if the child reports the indexed column as
                   // required.
                   if (child.isRequired(columnIndex))
                   {
                       injectInClause = true;
                   }
               }
           }
        }
    }

    private final void analyzeCondition(Connection2 c, Expression e)
        throws AdapterException
    {
        int type = e.getOp();
        Expression left = e.getLeft();
        Expression right = e.getRight();

        // handle anded predicates
        if (type == 28)
        {
            // Left is analyzed before right, so the first usable conjunct wins; for a AND b, once
            // a yields an index, b returns at the indexNode check below.
            analyzeCondition(c, left);
            analyzeCondition(c, right);
            return;
        }
        
        if (indexNode != null)
        {
            // an index has already been chosen
            return;
        }
        
        int condType = TableRefNode.classifyBound(e);
        if (condType == TableRefNode.NO_BOUND)
        {
            // nothing of use
            return;
        }

        // The bound is used only when its column side belongs to this node; a bound written with
        // this node's column on the right is ignored.
        if (left.getCursor() != this)
        {
            // the left side is not one of our columns
            return;
        }

        // right might be a column, but we don't care right now.
        indexNode = createIndexNode(c, left.getColumnIndex());

        if (indexNode == null)
        {
            // nothing schedulable? just rebuild table and scan
            return;
        }

        switch (condType)
        {
        case TableRefNode.EQUALITY:
            // The bound is copied before e is released, so the start and end expressions stay
            // valid after release.
            startCondition = new Expression(e);
            endCondition = startCondition;
            break;

        case TableRefNode.LOWER_BOUND:
            startCondition = new Expression(e);
            break;

        case TableRefNode.UPPER_BOUND:
            endCondition = new Expression(e);
            break;
        }

        e.release();
    }    

    private final IndexScan createIndexNode(Connection2 c, int index)
        throws AdapterException
    {
        int[] emptyList = new int[0];
        
        SqlColumn v = null;
        
        // -1 means no search column; a null column from the child has the same effect.
        if (index != -1)
        {
            v = child.getColumn(index);
        }

        
        int[] searchCols = null;
        int[] types = null;

        if (v == null)
        {
            searchCols = new int[0];
            types = new int[0];
        }
        else
        {
            // The index then has exactly one search column, the child's column at index, with its
            // SQL type.
            searchCols = new int[1];
            types = new int[1];
            searchCols[0] = index;
            types[0] = v.getType();
        }

        Connection2 session = c;
        ColumnKey tn = session.keys.keyFor("IDX"); 
        IndexScan idxn = new IndexScan(session, tn, this, searchCols, types,
            false, false, false, false, emptyList, null, true);
        
        return idxn;
    }

    final void reset()
    {
       // NOP
    }

    final void positionAt(Connection2 c, int position)
        throws AdapterException
    {
        // Positioning is passed to the child, not to the index rows.
        child.positionAt(c, position);
    }

    final String describe(Connection2 c)
    {
        StringBuilder buf = new StringBuilder();
        buf.append(super.toString()).append('\n');
        buf.append("isOuterJoin=[").append(super.outerJoin).append("]\n");
        String cd = child.describe(c);
        buf.append("child=[").append(cd).append("]\n");
        String cond = condition == null ? "null" : condition.describe(c);
        buf.append("condition=[").append(cond).append("]\n");
        String st = startCondition == null ? "null" : startCondition.describe(c);
        buf.append("eStart=[").append(st).append("]\n");
        String ed = endCondition == null ? "null" : endCondition.describe(c);
        buf.append("eEnd=[").append(ed).append("]\n");
        // This needs indexNode, so describe is only valid after prepareIndex.
        String columns = indexNode.describeColumns();
        buf.append("indexColumns=[").append(columns).append("]\n");
        buf.append("injectInClause=[").append(injectInClause).append("]\n");

        return buf.toString();
    }

    final void setParent(Connection2 c, Cursor sqlNode)
        throws AdapterException
    {
        // remember the parent; unless active, reset the index and
        // collect the in-clause values from the parent's rows

        this.parent = sqlNode;
        if (active)
        {
            return;
        }

        // The index is emptied here; needsRebuild below makes first refill it.
        indexNode.reset(c);

        // This clears the values from the previous parent so they are not reused when no injection
        // applies.
        inClauseQuery = null;

        if (injectInClause)
        {
            // In the equality, the left side is this node's indexed column and the right side is
            // the parent column whose values feed the in-clause.
            Expression indexedColumn = startCondition.getLeft();
            Expression tracker = startCondition.getRight();

            // the cursor that supplies the values of the tracked column
            Cursor parentNode = tracker.getCursor();
            int nodeKey = tracker.getColumnIndex();
            int parentKey = indexedColumn.getColumnIndex();

            boolean more = parentNode.first(c);
            // The set is keyed by this node's column index and typed by the parent column, e.g.
            // parent rows with keys 3 and 5 give a set {3, 5} on the indexed column.
            ValueSet values = new ValueSet(parentKey, tracker.getDataType());

            for (; more; more = parentNode.next(c))
            {
                // the column for this table that we are tracking is nodeKey
                // and its value is in the row of parentNode
                Object key = parentNode.getValue(nodeKey);
                values.add(key);
            }

            values.size();

            this.inClauseQuery = values;
        }
        // This is set whether or not values were gathered, so the next first always
        // re-materializes.
        this.needsRebuild = true;
    }

    private final void materialize(Connection2 c)
        throws AdapterException
    {
        if (inClauseQuery != null)
        {
            // The filter must be added before the child's setParent and first, so that only child
            // rows matching the parent's keys are copied.
            child.addFilter(inClauseQuery);
        }

        child.setParent(c, parent);

        Object[] vals;

        // materialize table into indexnode
        boolean hasRow = child.first(c);
        
        int count = 0;
        
        while  (hasRow)
        {
            // A fresh array is made per row because each Row keeps its array.
            vals = new Object[columnCount];

            for (int i = 0; i < columnCount; i++)
            {
                vals[i] = child.getValue(i);
            }

            Row row = new Row(this, vals);
            // Row numbers run from 0 in the child's read order.
            row.setRowNumber(count++);
            indexNode.addRow(c, row, 0);
            hasRow = child.next(c);
        }
        
        needsRebuild = false;
    }

   
    final int findColumnIndex(String database, String scope, String columnName)
    {
        // find column matching
        return child.findColumnIndex(database, scope, columnName);
    }

   
    final boolean first(Connection2 c)
        throws AdapterException
    {
        if(needsRebuild)
        {
            materialize(c);
        }

        // With no start and no end the whole index is read; with only an end bound a range
        // iterator is opened, and next enforces the end.
        if (startCondition == null)
        {
            if (endCondition == null)
            {
                // TABLE scan
                indexCursor = indexNode.openAll(c);
            }
            else
            {
                // normal range scan
                indexCursor = indexNode.openRange(c);
            }
        }
        else
        {
            // the right side of the start condition sets the starting key
            Expression r = startCondition.getRight();
            // The start key is evaluated when first runs, so it can reflect the outer row current
            // at that moment.
            Object start = r.evaluate(c);
            int startKeyType = startCondition.getRight().getDataType();

            int keyType = startCondition.getLeft().getDataType();
            indexCursor = Selection.select(c, startCondition.getOp(), start, startKeyType, indexNode, keyType);
        }

        // next applies the end bound and the condition to the first candidate row.
        return next(c);
    }

   
    final boolean next(Connection2 c)
        throws AdapterException
    {
        // Each call clears both flags; evaluateCondition instead sets ready to true.
        super.exhausted = false;
        super.ready = false;
        
        boolean theme = false;
        
        for(;;)
        {
            currentRow = indexCursor.next();
            if (currentRow == null)
            {
                break;
            }
            rowValues = currentRow.getValues();
            
            // do we want to run this?
            if (endCondition == null || endCondition.isTrue(c))
            {                
                if (condition == null || condition.isTrue(c))
                {
                    theme=true;
                    break;
                }
            }
            else
            {
                break;
            }
        }
        
        if (theme)
        {            
            return true;
        }
        else
        {
            // On exhaustion the current row is cleared and getValue sees nullRow.
            currentRow = null;
            rowValues = nullRow;
        }
        return false;
    }

   
    final boolean evaluateCondition(Connection2 c)
        throws AdapterException
    {
        super.exhausted = false;
        super.ready = true;
        rowValues = nullRow;
        currentRow = null;        
        // This is true with no condition, when the condition is deferred and owned by another
        // cursor, or when it holds with rowValues set to nullRow.
        return ((condition == null) || (condition.getCursor() != this && condition.deferred)   || condition.isTrue(c));
    }
    
    final void rebind(Cursor original)
    {       
       // Rebinding to itself is skipped; otherwise all three expressions and the child are moved
       // to original.
       if (original != this)
       {
           if (condition != null)
           {
               condition.setOwner(original);
           }
           
           if (startCondition != null)
           {
               startCondition.setOwner(original);
           }
           if (endCondition != null)
           {
               endCondition.setOwner(original);
           }
           child.rebind(original);
       }
    }

   
    final boolean isSubquery()
    {
       return false;
    }

    public SqlColumn getColumn(int i)
    {
        return child.getColumn(i);
    }

   
    final Selection getTable()
    {
       // this is an INDEXED join, very unlike a loop join
       return null;
    }

   
    final void markUsed(int index)
    {
       // NOP
    }

   
    final void collectTables(ArrayList<Node2> accumulator)
    {
       // has been re-cursed sideways
    }

   
    final Object getValue(int index)
       throws AdapterException
    {
       return rowValues[index];
    }

    
    final ColumnKey findContext(String database, String scope)
    {
       return child.findContext(database, scope);
    }

   
    final void addPredicates(Expression[] filter, Expression root)
       throws AdapterException
    {
      // NOP
    }

   
    final void addPredicate(Connection2 c, Expression e)
       throws AdapterException
    {
      // NOP
    }

   
    final int getColumnCount()
    {
       return columnCount;
    }


    final boolean isIndexed()
    {
       return true;
    }

    

    /**
     * Returns null; the child's predicate is held and applied here as condition.
     */
    final Expression getPredicate()
    {
       return null;
    }

   
    final void collectEdges(Connection2 c, ArrayList<ColumnSource> relations, int areaFlags)
    {
        if (condition != null)
        {
            condition.collectEdges(c, relations, this, areaFlags);
        }

        if (startCondition != null)
        {
            startCondition.collectEdges(c, relations, this, areaFlags);
        }

        // An equality bound shares one object for start and end, so its edges are collected only
        // once.
        if (endCondition != null && endCondition != startCondition)
        {
            endCondition.collectEdges(c, relations, this, areaFlags);
        }
    }

   
    final boolean isLeafScan()
    {
      return true;
    }


    // IndexAware
   
    public int getIdentity()
    {
        // Identity is the object's hash code.
        return this.hashCode();
    }

   
    public int getRowLimit()
    {
        // A fixed limit of 1 and a minimum of 0 are reported to the index.
        return 1;
    }

   
    public int getMinRows()
    {
        return 0;
    }

   
    public boolean[] newUsedFlags()
    {
        // Gives one flag per column, matching the width of the materialized rows.
        return new boolean[ columnCount ];
    }

   
    public boolean isDistinct()
    {
        return false;
    }

   
    public QueryNode2 createCursorFilter(IndexScan scan)
    {
        return null;
    }


   
    final QueryNode getRowCursor()
    {
       return null;
    }


   
    final void setValues(Object[] values)
    {
     // NOP
    }


   
    final int[] getColumnIndexes()
    {
        return null;
    }


   
    final void setColumnIndexes(int[] columns)
    {
        // NOP
        
    }
}
