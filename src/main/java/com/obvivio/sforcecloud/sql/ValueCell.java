package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.sql.lib.Visitor;
import com.obvivio.sforcecloud.sql.rowio.RowWriter;

/**
 * A cell that holds its row.
 */
final class ValueCell extends Cell
{
    private final Row row;

    ValueCell(Row row)
    {
        this.row = row;
    }

    @Override
    Row getRow()
    {
        return row;
    }

    void visit(RowWriter out, Visitor visitor)
    {
        visitor.visit(this);
        write(out);
    }
}
