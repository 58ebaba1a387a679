/*
 * Base for cursors that read rows from a source through a Statement2 connection, using a
 * CursorInfo fixed at construction. Subclasses supply open, fetchRows, readInto and rowCount. The
 * finished flag starts false and is only read here, through isFinished. getCursorName and
 * getParameters return null unless overridden.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMap;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;

import java.util.ArrayList;

/**
 * A cursor that reads row data from a data source.
 */
public abstract class QueryCursor
{
    static String revision = "$Revision: #1 $";

    protected final Statement2 connection;
    public final CursorInfo info;
    protected boolean finished;

    protected QueryCursor(Statement2 connection, CursorInfo info)
    {
        this.connection = connection;
        this.info = info;
    }

    public abstract void open() throws AdapterException;
    
	public abstract void fetchRows(RowBatch rows) throws AdapterException;

    public abstract int readInto(int index, ArrayList<RowError> errors)
            throws AdapterException;

    public abstract int rowCount();

    /**
     * Gets the name of the cursor.
     *  
     * @return the cursor name, or null if the cursor has none
     */
    
    public String getCursorName()
    {
    	return null;
    }

    public boolean isFinished()
    {
        return finished;
    }

    public Object[] getParameters()
    {
        return null;
    }

    /**
     * The instance data needed by a query cursor.
     *
     */

    public static class CursorInfo
    {
        public final SourceTable columns;
        public final ColumnMapping[] columnMetadata;
        public final ColumnMap keyType;
        public final ColumnMapping keyColumn;
        public final int fetchSize;
        public final int keyIndex;
        public final int maxRows;
        public final boolean readOnly;
        public final int flags;

        public CursorInfo(SourceTable columns, ColumnMapping columnMetadata[],
                ColumnMap keyType, ColumnMapping keyColumn, int fetchSize,
                int maxRows, boolean readOnly, int flags)
        {
            this.columns = columns;
            this.columnMetadata = columnMetadata;
            this.keyType = keyType;
            this.keyColumn = keyColumn;
            this.fetchSize = fetchSize;
            this.maxRows = maxRows;
            this.readOnly = readOnly;
            this.flags = flags;

            // Example: with fetchSize 3 and primary-key flags false, true, true, keyIndex is 1,
            // the first key column; with any other fetch size, or no key column, it stays
            // NO_INDEX. columnMetadata must be non-null when fetchSize is 3.
            int keyIndex = NO_INDEX;

            // only a fetch size of 3 looks up the primary key column
            if (fetchSize == 3)
            {
                for (int i = 0; i < columnMetadata.length; i++)
                {
                    if (columnMetadata[i].isPrimaryKey())
                    {
                        keyIndex = i;
                        break;
                    }
                }
            }
            this.keyIndex = keyIndex;
        }

    }

    /**
     * Marks that no key column was found; -1 can never be a valid array position.
     */
    public static final int NO_INDEX = -1;
}
