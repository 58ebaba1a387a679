package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.sql.rowio.RowReader;
import com.obvivio.sforcecloud.sql.rowio.RowWriter;

import java.io.IOException;

/**
 * A row's node in one index; the cells of a row are chained in index order.
 * A cell is written as its balance.
 */
abstract class Cell extends TreeNode
{
    Cell next;
    private int written = -3;

    static Cell create(Record row, int index, Node2 table)
    {
        if (row instanceof TransientRecord)
            return new KeyCell(row.key, table);
        return new ValueCell(row);
    }

    static Cell create(Record row, RowReader in, int index, Node2 table) throws IOException
    {
        Cell cell = create(row, index, table);
        cell.status = in.readInt();
        cell.written = cell.status;
        return cell;
    }

    final boolean isDirty()
    {
        return written != status;
    }

    void write(RowWriter out)
    {
        out.writeInt(status);
        written = status;
    }
}
