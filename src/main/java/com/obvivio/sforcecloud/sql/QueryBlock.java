package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.ArrayList;

/**
 * A compiled query inside a statement: the statement's own SELECT, a
 * subquery of a condition, or a derived table or view of a FROM list (whose
 * rows fill a temporary table at each run).
 */
final class QueryBlock
{
    final Operator root;
    CachedQuery cachedQuery;
    boolean constant = true;
    Node2 table;
    private Object[] values;
    private int valuesRun = -1;

    QueryBlock(Operator root)
    {
        this.root = root;
        root.block = this;
    }

    int getType()
    {
        return root.columns.length == 0 ? java.sql.Types.NULL : root.columns[0].getDataType();
    }

    /** The first column of the block's rows; a block without outer references runs once per statement. */
    Object[] getValues(Connection2 c) throws AdapterException
    {
        if (values != null && (c == null || constant && valuesRun == c.runId))
            return values;
        ErrorCodes.check(c != null, 73);
        CloudSqlException r = root.execute(c, 0, false);
        Object[][] rows = r.takeRows();
        Object[] v = new Object[rows.length];
        for (int i = 0; i < rows.length; i++)
            v[i] = rows[i][0];
        values = v;
        valuesRun = c.runId;
        return v;
    }

    Object getScalar(Connection2 c) throws AdapterException
    {
        Object[] v = getValues(c);
        if (v.length > 1)
            throw ErrorCodes.create(9);
        return v.length == 0 ? null : v[0];
    }

    /** Fills the temporary table of a FROM block. */
    void fill(Connection2 c) throws AdapterException
    {
        table.clear(c);
        CloudSqlException r = root.execute(c, 0, false);
        for (Object[] row : r.takeRows())
            table.insertRow(null, row);
    }

    void setOwner(Cursor c)
    {
        for (Expression e : root.allExpressions())
            e.setOwner(c);
    }

    /** The cursors of enclosing queries the block reads. */
    void collectOuterCursors(ArrayList<Cursor> into)
    {
        ArrayList<Expression> columns = new ArrayList<Expression>();
        for (Expression e : root.allExpressions())
            e.collect(Expression.COLUMN, columns);
        for (Expression col : columns)
            if (col.owner != null && !root.owns(col.tableRef) && !into.contains(col.owner))
                into.add(col.owner);
    }
}
