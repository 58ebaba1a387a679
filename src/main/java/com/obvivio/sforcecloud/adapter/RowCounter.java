/*
 * Tracks rows counted against a maximum and throws error 88 once the limit is passed; totalRows is
 * static, so it sums counted rows across all counters.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

public class RowCounter
{
    static String revision = "$Revision: #1 $";
    int maxRows = Integer.MAX_VALUE;
    int rowCount;
    static private int totalRows;
    int fetchSize = 2;

    public void setMaxRows(int maxRows)
    {
        // Zero means no limit; setting a limit also restarts the count.
        if (maxRows == 0)
        {
            maxRows = Integer.MAX_VALUE;
        }
        this.maxRows = maxRows;
        this.rowCount = 0;
    }

    public void countRow() throws AdapterException
    {
        // The count rises before the check, so the failing row is still counted; with maxRows 2,
        // the third call fails.
        rowCount++;
        if (rowCount > maxRows)
        {
            throw ErrorCodes.newError(88);
        }
        totalRows++;
    }

    public void checkRows(int rows) throws AdapterException
    {
        if (rowCount + rows > maxRows)
        {
            throw ErrorCodes.newError(88);
        }
    }

    public void setFetchSize(int fetchSize)
    {
        this.fetchSize = fetchSize;
    }

    public int getRowCount()
    {
        return rowCount;
    }

    public void setRowCount(int rowCount)
    {
        this.rowCount = rowCount;
    }

}
