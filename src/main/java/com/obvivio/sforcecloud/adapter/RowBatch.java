/*
 * Holds a fixed-capacity array of rows for one table, filled in order by the add and set methods
 * through an internal cursor, plus any RowError results recorded against the batch. split breaks a
 * large batch into smaller ones that share the original row arrays, each tagged with its position
 * through setBatchIndex.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMap;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;

import java.util.ArrayList;

public class RowBatch
{
    static String revision = "$Revision: #2 $";
    /**
     * Batch kinds passed into kind; this class itself never branches on them.
     */
    public static final int KIND_SIMPLE = 1;
    public static final int KIND_BATCH = 2;
    public static final int KIND_PREPARED = 3;
    public static final int KIND_CALLABLE = 4;
    public final int kind;
    public final SourceTable metadata;
    public final ColumnMapping[] columns;
    public final ColumnMapping[] metaColumns;
    public final int[] columnKinds;
    public final ColumnMap sourceType;
    public final ColumnMapping keyColumn;
    public final Object[][] rows;
    /**
     * Created on the first addResult, so it stays null for a batch with no results.
     */
    private ArrayList<RowError> results;
    private int rowIndex;
    private int batchIndex;

    public RowBatch(int kind, SourceTable metadata, ColumnMapping[] columns,
            ColumnMap sourceType, ColumnMapping keyColumn, int rows)
    {
        this.kind = kind;
        this.metadata = metadata;
        this.columns = columns;
        this.sourceType = sourceType;
        this.keyColumn = keyColumn;
        // Capacity is fixed here; rowIndex counts filled rows, and adding past the capacity throws
        // ArrayIndexOutOfBoundsException.
        this.rows = new Object[rows][];

        this.metaColumns = metadata.getQueryColumns();
        columnKinds = new int[metaColumns.length];
        for (int i = 0; i < columnKinds.length; i++)
        {
            columnKinds[i] = metaColumns[i].getIndex();
        }
    }

    public RowBatch[] split(int maxRows)
    {
        int total = rows.length;
        // Rounds up: 25 rows with maxRows 10 give 3 batches of 10, 10 and 5; zero rows give an
        // empty array, and maxRows 0 throws ArithmeticException.
        int batches = total / maxRows;
        if (total % maxRows > 0)
        {
            batches++;
        }

        RowBatch batchArray[] = new RowBatch[batches];

        if (batches == 1)
        {
            batchArray[0] = this;
        }

        int rowsLeft = total;
        int offset = 0;
        for (int i = 0; i < batches; i++)
        {
            int rowCount = (rowsLeft > maxRows) ? maxRows : rowsLeft;
            RowBatch newBatch = new RowBatch(kind, metadata, columns,
                    sourceType, keyColumn, rowCount);
            newBatch.setBatchIndex(i);
            for (int j = 0; j < rowCount; j++)
            {
                // Row arrays are shared by reference with the source batch, not copied.
                newBatch.rows[j] = this.rows[offset + j];
            }
            batchArray[i] = newBatch;
            rowsLeft -= rowCount;
            offset += rowCount;
        }
        return batchArray;
    }

    public void setBatchIndex(int index)
    {
        this.batchIndex = index;
    }

    public int getBatchIndex()
    {
        return batchIndex;
    }

    public void addResult(RowError result)
    {
        if (results == null)
        {
            results = new ArrayList<RowError>();
        }
        results.add(result);
    }

    public int getResultCount()
    {
        return results == null ? 0 : results.size();
    }

    public RowError getResult(int index)
    {
        // Callers should check getResultCount first, because with no results the list is still
        // null.
        return results.get(index);
    }

    public void addRow(Object values[])
    {
        // Projects the source values into this batch's column order, e.g. column indexes 2 and 0
        // turn values a, b, c into c, a.
        int columnCount = columns.length;
        Object row[] = new Object[columnCount];
        for (int i = 0; i < columnCount; i++)
        {
            row[i] = values[columns[i].getIndex()];
        }
        this.rows[rowIndex++] = row;
    }

    // Merge the metadata row with the completion row.

    public void addMergedRow(Object metadataRow[], Object completionRow[])
    {
        Object row[] = new Object[columns.length];

        for (int i = 0; i < metaColumns.length; i++)
        {
            row[i] = metadataRow[metaColumns[i].getPrimaryKeyOrdinal()];
        }
        for (int i = 0; i < columns.length; i++)
        {
            row[i] = completionRow[columns[i].getIndex()];
        }
        this.rows[rowIndex++] = row;
    }

    public void setRow(Object completionRow[])
    {
        // Stores the caller's array itself, so later changes to it show in the batch.
        this.rows[rowIndex++] = completionRow;
    }

    public void putRow(Object completionRow[])
    {
        this.rows[rowIndex++] = completionRow;
    }

}
