package com.obvivio.sforcecloud.adapter.sforce;

import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;

import java.sql.Timestamp;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class implements a RowCursor reading from SalesForce. It manages
 * the refetching of additional records from a Query.
 */
public class QueryResultCursor extends BaseResultSet implements com.obvivio.sforcecloud.adapter.RowCursor
{
    static String revision = "$Revision: #3 $";
    /**
     * True if the cursor is closed or has no query result.
     */
    private boolean finished;
    private QueryResultCursor[] children;
    /**
     * Index of the current record within the current batch.
     */
    private int recordIndex = -1;
    private int queryMoreCount;
    /**
     * Number of records read, used for logging.
     */
    private int readCount;
    private boolean empty;
    private QueryResult queryResult;
    private Logger logger;
    /**
     * Error mapper of the SalesForce adapter.
     */
    private final SforceErrorMapper context;
    private StringBuilder logBuffer;
    /**
     * The index of the IsDeleted column.
     */
    private int deletedIndex = -1;
    /**
     * The index of the LastModifiedDate column.
     */
    private int lastModifiedIndex = -1;

    /**
     * Creates a cursor without subquery cursors.
     */
    QueryResultCursor(SforceAdapter adapter,
        SforceObjectMetadata resultMetadata, SforceColumn[] metadataNodes)
    {
        super(adapter, resultMetadata, metadataNodes);
        this.context = adapter.errors;
        if (adapter.getLogger().isLoggable(Level.FINER))
        {
            this.logger = adapter.getLogger();
            this.logBuffer = new StringBuilder();
        }
        this.children = new QueryResultCursor[0];
        if (logger != null && logger.isLoggable(Level.FINER))
        {
            logResult();
        }
    }

    /**
     * Creates a cursor for a query node and its subqueries.
     *
     * @param adapter SalesForce adapter
     * @param node the QueryNode for this cursor
     * @param keyBounds the positions of the IsDeleted and LastModifiedDate columns or null
     */

    QueryResultCursor(SforceAdapter adapter, com.obvivio.sforcecloud.adapter.query.QueryNode node, KeyColumnIndexes keyBounds)
    {
        super(adapter, node);
        context = adapter.errors;
        if (keyBounds != null)
        {
            deletedIndex = keyBounds.startIndex;
            lastModifiedIndex = keyBounds.endIndex;
        }
        if (adapter.getLogger().isLoggable(Level.FINER))
        {
            logger = adapter.getLogger();
            logBuffer = new StringBuilder();
        }
        int childCount = node.getChildCount();
        children = new QueryResultCursor[childCount];
        for (int i=0; i < childCount; i++)
        {
            com.obvivio.sforcecloud.adapter.query.QueryNode subquery = node.getChild2(i);
            children[i] = new QueryResultCursor(adapter, subquery, null);
        }
        if (logger != null && logger.isLoggable(Level.FINER))
        {
            if (!node.hasMetadata())
            {
                logResult();
            }
        }
    }

    /**
     * Besides binding the row, hands each subquery cursor its QueryResult
     * taken from the row, or null when there is no row.
     */
    @Override
    protected void bindRow(SObject row)
    {
        super.bindRow(row);

        if (row == null)
        {
            for (int i=0; i < children.length; i++)
            {
                children[i].setQueryResult((QueryResult) null);
            }
        }
        else
        {
            // Subquery results follow the column and child values of the row.
            int first = super.columns.length + super.children.length;

            for (int i=0; i < children.length; i++)
            {
                children[i].setQueryResult((QueryResult) super.currentRow.get(first + i));
            }
        }
    }

    final void setQueryResult(QueryResult result)
    {
        queryResult = result;
        recordIndex = -1;
        readCount = 0;
        queryMoreCount = 0;

        bindRow((SObject) null);
        if (result == null)
        {
            this.empty = true;
            this.finished = true;
        }
        else
        {
            this.finished = false;
            if (result.getSize() == 0)
            {
                this.empty = true;
            }
            else
            {
                this.empty = false;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.sforcecloud.adapter.RowCursor#getCursor(int)
     */
    public com.obvivio.sforcecloud.adapter.RowCursor getCursor(int index)
        throws com.obvivio.sforcecloud.error.AdapterException
    {
        return this.children[index];
    }

    /* (non-Javadoc)
     * @see com.obvivio.sforcecloud.adapter.RowCursor#getRowCount()
     */
    public int getRowCount()
    {
        return this.children.length;
    }

    /* (non-Javadoc)
     * @see com.obvivio.sforcecloud.adapter.RowCursor#close()
     */
    public void close() throws com.obvivio.sforcecloud.error.AdapterException
    {
        this.finished = true;
        bindRow((SObject) null);
        if (this.children != null)
        {
            for (int i = 0; i < this.children.length; i++)
            {
                this.children[i].close();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.obvivio.sforcecloud.adapter.RowCursor#next()
     */
    public boolean next() throws com.obvivio.sforcecloud.error.AdapterException
    {

        if (empty)
        {
            return false;
        }

        recordIndex++;

        List<SObject> records = queryResult.getRecords();
        if (recordIndex >= records.size())
        {
            // Fetch the next batch of results.
            if (queryResult.isDone() || connection.isRowLimitExceeded())
            {
                empty = true;
                bindRow((SObject) null);
                return false;
            }
            queryMoreCount++;
            if (logger != null && logger.isLoggable(Level.FINE))
            {
                logQueryMore();
            }
            queryResult = connection.queryMore(queryResult.getQueryLocator());
            if (queryResult.getSize() == 0)
            {
                empty = true;
                bindRow((SObject) null);
                return false;
            }
            recordIndex = 0;
            records = queryResult.getRecords();
        }
        bindRow((SObject) records.get(recordIndex));
        readCount++;
        if (logger != null && logger.isLoggable(Level.FINEST))
        {
            logRead();
        }
        return true;
    }

    /**
     * Indicates whether the cursor was closed or has no query result.
     *
     * @return true if the cursor was closed or has no query result.
     */
    final boolean isFinished()
    {
        return finished;
    }

    private final void logResult()
    {
        logBuffer.setLength(0);
        describeTo(logBuffer);
        logger.finer(logBuffer.toString());
    }

    private final void describeTo(StringBuilder buffer)
    {
        buffer.append("RESULT(");
        buffer.append(super.resultMetadata.getName());
        buffer.append(':');

        appendRow(buffer);
        for (int i=0; i < children.length; i++)
        {
            children[i].describeTo(buffer);
        }
        buffer.append(')');
    }

    private final void logRead()
    {
        logBuffer.setLength(0);
        logBuffer.append("READ(");
        logBuffer.append(super.resultMetadata.getName());
        logBuffer.append(':');
        logBuffer.append(readCount);
        appendRowValues(logBuffer);
        logBuffer.append(')');

        if (deletedIndex != -1)
        {
            logBuffer.append(" IsDeleted=");
            (BooleanConverter.instance).appendValue(logBuffer, currentRow.get(deletedIndex));
        }
        if (lastModifiedIndex != -1)
        {
            logBuffer.append(" LastModifiedDate=");
            (TimestampHandler.instance).appendValue(logBuffer, currentRow.get(lastModifiedIndex));
        }
        logger.finest(logBuffer.toString());
    }

    private final void logQueryMore()
    {
        logBuffer.setLength(0);
        logBuffer.append("QUERYMORE(");
        logBuffer.append(super.resultMetadata.getName());
        logBuffer.append(':');
        logBuffer.append(queryMoreCount);
        logBuffer.append(')');
        logger.fine(logBuffer.toString());
    }

    public long getPosition() throws com.obvivio.sforcecloud.error.AdapterException
    {
        if (lastModifiedIndex == -1)
        {
            return 0;
        }

        return ((Timestamp) currentRow.get(lastModifiedIndex)).getTime();
    }

    public boolean isBeforeFirst() throws com.obvivio.sforcecloud.error.AdapterException
    {
        if (deletedIndex == -1)
        {
            return false;
        }
        return (Boolean) currentRow.get(deletedIndex);
    }
}
