package com.obvivio.sforcecloud.sql;

/**
 * A row of a result's row list.
 */
final class RowEntry
{
    final Object[] values;
    RowEntry next;

    RowEntry(Object[] values)
    {
        this.values = values;
    }
}
