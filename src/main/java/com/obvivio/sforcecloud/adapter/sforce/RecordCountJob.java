/*
 * Cursor that sends each row batch straight to the adapter through executeBatch and sums the
 * counts returned, reporting the total from readInto; open sends nothing.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.QueryCursor;
import com.obvivio.sforcecloud.adapter.RowBatch;
import com.obvivio.sforcecloud.adapter.RowError;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

import java.util.ArrayList;

/**
 * Cursor that sends each row batch directly and counts the affected records.
 */
public class RecordCountJob extends QueryCursor
{
    static String revision = "$Revision: #1 $";
    
    private int nextBatchIndex;
    private int recordCount;
    
    protected RecordCountJob (Statement2 connection, CursorInfo info)
    {
        super(connection, info);
    }
    
    @Override
    public void fetchRows (RowBatch batch) throws AdapterException
    {
        batch.setBatchIndex(nextBatchIndex++); // Provide a unique batch number from this cursor
        // Keeps a running total across all batches sent, which readInto returns.
        recordCount += ((SforceAdapter) connection).executeBatch(batch);
    }

    @Override
    public int readInto (int executeAction, ArrayList<RowError> errs) throws AdapterException
    {
        // The action argument is ignored; the method only clears finished and returns the total.
        finished = false;
        return recordCount;
    }
    
    @Override
    public int rowCount()
    {
        // Reports 200 as the row limit for each batch.
        return 200;
    }
    
    @Override
    public void open() throws AdapterException
    {
        finished = true;
    }

}
