package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;

/**
 * A cell that finds its row through the table by record id.
 */
final class KeyCell extends Cell
{
    int recordId;
    private final Node2 table;

    KeyCell(int recordId, Node2 table)
    {
        this.recordId = recordId;
        this.table = table;
    }

    @Override
    Row getRow() throws AdapterException
    {
        return table.getRow(recordId, this);
    }
}
