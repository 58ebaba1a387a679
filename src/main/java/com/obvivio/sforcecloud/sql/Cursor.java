package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.adapter.query.ValueSet;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;

import java.util.ArrayList;

/**
 * A node of a query's FROM tree that delivers rows one at a time: a table
 * (Selection, CloudTableCursor), a join (JoinNode), an adapter query over
 * related cloud tables (JoinCursor) or a materialized index (IndexJoinNode).
 * setParent() opens it for a run, first()/next() position it on a row, and
 * getValue() reads the row's columns.
 */
public abstract class Cursor
{
    boolean outerJoin;
    boolean exhausted;
    boolean ready;
    boolean referenced;
    public boolean aggregated;

    // ---- rows

    abstract void close();

    /** Opens the cursor for a run (an adapter cursor runs its query here). */
    abstract void setParent(Connection2 c, Cursor parent) throws AdapterException;

    boolean first(Connection2 c) throws AdapterException
    {
        return restart(c);
    }

    boolean next(Connection2 c) throws AdapterException
    {
        return fetchNext(c);
    }

    boolean restart(Connection2 c) throws AdapterException
    {
        return fetchNext(c);
    }

    boolean fetchNext(Connection2 c) throws AdapterException
    {
        return false;
    }

    boolean hasPrevious(Connection2 c) throws AdapterException
    {
        return false;
    }

    boolean supportsRestart()
    {
        return false;
    }

    /** Closes what the last run left open. */
    void closeCursor()
    {
        close();
    }

    void reset()
    {
        exhausted = false;
        ready = false;
    }

    /** For an outer join without a match: position on the null row and say whether it joins. */
    boolean evaluateCondition(Connection2 c) throws AdapterException
    {
        return false;
    }

    abstract Object getValue(int index) throws AdapterException;

    void setRow(Object[] values)
    {
    }

    void setValues(Object[] values)
    {
        setRow(values);
    }

    // ---- columns and names

    abstract SqlColumn getColumn(int index);

    abstract int getColumnCount();

    abstract ColumnKey findContext(String database, String scope);

    abstract int findColumnIndex(String database, String scope, String columnName);

    abstract void markUsed(int index);

    abstract void collectTables(ArrayList<Node2> accumulator);

    abstract String describe(Connection2 c);

    abstract void positionAt(Connection2 c, int position) throws AdapterException;

    Selection getTable()
    {
        return null;
    }

    Selection getSourceTable()
    {
        return getTable();
    }

    QueryNode getQueryBuilder()
    {
        return null;
    }

    QueryNode getRowCursor()
    {
        return getQueryBuilder();
    }

    int[] getColumnMap()
    {
        return null;
    }

    void setColumnMap(int[] map)
    {
    }

    int[] getColumnIndexes()
    {
        return getColumnMap();
    }

    void setColumnIndexes(int[] columns)
    {
        setColumnMap(columns);
    }

    // ---- planning

    /** A cursor that runs an adapter query of its own. */
    boolean isSubquery()
    {
        return getQueryBuilder() != null;
    }

    boolean isIndexed()
    {
        return false;
    }

    boolean isLeafScan()
    {
        return false;
    }

    boolean isSingleRow()
    {
        return false;
    }

    boolean isScalar()
    {
        return false;
    }

    /** Whether the column at the position must be fetched by the cursor's query. */
    boolean isRequired(int position)
    {
        return false;
    }

    /** Called once the cursor's columns are known; may put another cursor in its place. */
    Cursor prepare(Connection2 c, ArrayList<Cursor> backSkipList) throws AdapterException
    {
        return this;
    }

    abstract void addPredicates(Expression[] filter, Expression join) throws AdapterException;

    /** Takes a condition over this cursor alone; others stay where they are. */
    void addPredicate(Connection2 c, Expression e) throws AdapterException
    {
        if (!e.referencesOther(this))
            addPredicate(e);
    }

    /** Takes a condition; cursors that keep none leave it in place. */
    void addPredicate(Expression e)
    {
    }

    /** Offers a condition, to be taken in whole or in part. */
    void applyCondition(Connection2 c, Expression e) throws AdapterException
    {
        addPredicate(e);
    }

    void pushFilterToQuery(Expression e)
    {
        addPredicate(e);
    }

    /** The join conditions the cursor gives up to an index over it. */
    Expression getPredicate()
    {
        return null;
    }

    /** The outer join conditions the cursor gives up to an index over it. */
    Expression getRightPredicate()
    {
        return detachCondition();
    }

    Expression detachCondition()
    {
        return null;
    }

    void detach(Cursor cursor)
    {
    }

    /** Cursor original took the place of cursors whose columns the conditions read. */
    void rebind(Cursor original)
    {
        if (this instanceof TableRefNode && ((TableRefNode) this).condition != null)
            ((TableRefNode) this).condition.setOwner(original);
        if (this instanceof CloudTableCursor && ((CloudTableCursor) this).extraFilter != null)
            ((CloudTableCursor) this).extraFilter.setOwner(original);
    }

    void collectEdges(Connection2 c, ArrayList<ColumnSource> relations, int kind)
    {
    }

    /** Adds the conjuncts of the cursor's condition that use the named column of the table. */
    void collectPredicates(ColumnKey table, String columnName, ArrayList<Expression> predicates) throws AdapterException
    {
        if (!(this instanceof TableRefNode))
            return;
        TableRefNode t = (TableRefNode) this;
        if (t.condition == null || !t.getTableDef().key.equals(table))
            return;
        ArrayList<Expression> columns = new ArrayList<Expression>();
        for (Expression e : Operator.conjuncts(t.condition))
        {
            columns.clear();
            e.collectColumns(columns);
            for (Expression col : columns)
                if (col.tableRef == t && columnName.equals(col.columnName))
                {
                    predicates.add(e);
                    break;
                }
        }
    }

    /** Restricts the cursor's query to rows whose column has one of the values. */
    void addFilter(ValueSet filter) throws AdapterException
    {
        QueryNode query = getQueryBuilder();
        if (query != null)
            query.addCondition(filter);
    }
}
