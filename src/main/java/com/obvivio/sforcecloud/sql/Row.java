package com.obvivio.sforcecloud.sql;

/**
 * A row of values with one index cell per index of its owner. Rows of
 * temporary indexes are made directly; stored rows are Records.
 */
public class Row
{
    int key;
    Cell firstCell;
    Object[] values;

    Row()
    {
    }

    Row(IndexAware owner, Object[] values)
    {
        this.values = values;
        int count = owner.getRowLimit();
        Cell last = null;
        for (int i = 0; i < count; i++)
        {
            Cell cell = new ValueCell(this);
            if (last == null)
                firstCell = cell;
            else
                last.next = cell;
            last = cell;
        }
    }

    public Object[] getValues()
    {
        return values;
    }

    final void setRowNumber(int number)
    {
        key = number;
    }

    final Cell getCell(int index)
    {
        Cell cell = firstCell;
        for (int i = 0; i < index; i++)
            cell = cell.next;
        return cell;
    }
}
