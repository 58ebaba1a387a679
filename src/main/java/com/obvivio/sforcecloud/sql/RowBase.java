package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;

/**
 * A row stored in a table.
 */
public abstract class RowBase extends Row
{
    /** The row's data, resolved first if the row was released. */
    public Object[] getKey()
    {
        if (values == null)
        {
            try
            {
                RowBase row = resolve();
                return row == null ? null : row.values;
            }
            catch (AdapterException e)
            {
                return null;
            }
        }
        return values;
    }

    public void clear() throws AdapterException
    {
        firstCell = null;
        values = null;
    }

    /** The primary instance of this row. */
    RowBase resolve() throws AdapterException
    {
        return this;
    }

    void reset()
    {
    }
}
