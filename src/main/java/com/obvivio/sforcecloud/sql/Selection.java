/*
 * Walks the rows that the table's own scan yields and keeps only those that pass the node's
 * condition. The current row is held in a field and read through getValue. first opens a fresh
 * scan from table.scan() and then calls next. next advances until the condition holds or the rows
 * run out. Until first has run, and again after close or setParent, rows is null, so next reports
 * no row.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.index.IndexIterator;

import java.util.ArrayList;

/**
 * A cursor over the rows a table keeps itself: a local table, a temporary
 * table or the cache of a cloud table.
 */
final class Selection extends TableRefNode
{
    private IndexIterator rows;
    private Row current;

    Selection(Node2 table, String alias, boolean outerJoin)
    {
        super(table, alias, outerJoin);
    }

    /** The rows of an index from the first whose key satisfies op with the value (given as valueType, stored as keyType). */
    static IndexIterator select(Connection2 c, int op, Object value, int valueType, IndexScan index, int keyType)
        throws AdapterException
    {
        // The value is converted to keyType before the index is opened, so openFrom compares keys
        // of one type; for example, the string "42" against an INTEGER key becomes Integer 42.
        return index.openFrom(op, SqlColumn.convert(value, keyType));
    }

    @Override
    Row createRowSource()
    {
        return current;
    }

    @Override
    void close()
    {
        rows = null;
        current = null;
    }

    @Override
    void setParent(Connection2 c, Cursor parent)
    {
        rows = null;
        current = null;
    }

    @Override
    boolean first(Connection2 c) throws AdapterException
    {
        rows = table.scan();
        return next(c);
    }

    @Override
    boolean next(Connection2 c) throws AdapterException
    {
        if (rows == null)
            return false;
        // current is assigned before the test, so a condition that reads this cursor sees the
        // candidate row; a null condition accepts every row.
        for (current = rows.next(); current != null; current = rows.next())
            if (condition == null || condition.isTrue(c))
                return true;
        // Clearing rows makes later next calls return false without touching the spent iterator;
        // current is already null here.
        rows = null;
        return false;
    }

    @Override
    boolean evaluateCondition(Connection2 c)
    {
        current = null;
        return true;
    }

    @Override
    Object getValue(int index)
    {
        // With no current row, every column reads as null: before first, after the last row, or
        // after evaluateCondition.
        return current == null ? null : current.values[index];
    }

    @Override
    boolean supportsRestart()
    {
        return true;
    }

    @Override
    boolean isIndexed()
    {
        return true;
    }

    @Override
    Selection getTable()
    {
        return this;
    }

    @Override
    String describe(Connection2 c)
    {
        return super.toString() + "\ntable=[" + table.getKey().name + "]\nalias=[" + getAlias() + "]\nisOuterJoin=["
            + outerJoin + "]\neAnd=[" + (condition == null ? "null" : condition.describe(c)) + "]\n";
    }

    @Override
    void collectEdges(Connection2 c, ArrayList<ColumnSource> relations, int kind)
    {
        // Edges come only from this node's own condition and are skipped entirely when kind is 1.
        if (condition != null && kind != 1)
            condition.collectEdges(c, relations, this, kind);
    }
}
