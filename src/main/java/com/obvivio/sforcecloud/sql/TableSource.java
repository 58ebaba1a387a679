package com.obvivio.sforcecloud.sql;

/**
 * The generator of a local table's IDENTITY column.
 */
final class TableSource
{
    final int column;
    private long next;

    TableSource(int column, long start)
    {
        this.column = column;
        this.next = start;
    }

    synchronized long nextValue()
    {
        return next++;
    }

    /** Keeps the generator ahead of a value stored explicitly. */
    synchronized void seen(long value)
    {
        if (value >= next)
            next = value + 1;
    }

    synchronized long peek()
    {
        return next;
    }
}
