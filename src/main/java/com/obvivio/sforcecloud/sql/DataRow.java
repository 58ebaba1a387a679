package com.obvivio.sforcecloud.sql;

/**
 * A row chosen by an UPDATE or DELETE: its values and, for a table with
 * local rows, the stored row.
 */
final class DataRow
{
    final Object[] values;
    final Row row;

    DataRow(Object[] values, Row row)
    {
        this.values = values;
        this.row = row;
    }
}
