package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.RowSet;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Result class for a non-joined query.
 */
public class ResultCursor extends BaseResultSet implements RowCursor, RowSet
{
	static String revision = "$Revision: #1 $";

	// Maximum number of rows to retrieve at a time.
	private final static int BATCH_SIZE = 2000;

	// Values for this query. Each element in the array is the string
	// representation of a key for a row. This class keeps a list of keys and
	// a current offset into this list.
	private Object[] values;
	
	// Offset into the list of values of the first row of the current batch.
	private int batchOffset;
	
	// Current list of subobjects. A batch of row subobjects is retrieved
	// from Salesforce at a time. The size of the batch is limited
	// by BATCH_SIZE. The current row index in relation to the list
	// determines when we need to retrieve the next batch.
	private List<SObject> currentRows = SforceConnection.emptyResults;

	// Current offset into the list of subobjects.
	private int rowIndex = -1;
	
	// True once the result has been closed.
	private boolean closed;
	
	// Maintain a list of columns in their order in a string to save repeatedly building
	// the string. Used when executing requests to retrieve subobjects.
	private final String columnList;
	
	// Mapper to convert errors.
	private final SforceErrorMapper table;
	
	// Used to build messages for logging functions.
	private StringBuilder logBuffer;
	
	// Logger object if logging is enabled. When null, logging is disabled.
	private Logger logger;
	
	// Tracks the number of times we've retrieved a batch. Used in logging statements.
	private int retrieveCount;
	
	// Tracks the number of rows read from salesforce. Used in logging statements.
	private int readCount;
	
	// Tracks whether we have read all rows associated with values. Once all
	// rows have been read, checking the values for additional rows is not necessary.
	private boolean exhausted;

	private ColumnMapping[] columnMetadata;
	
	/**
	 * Creates a result set for a table.
	 */
	ResultCursor(SforceAdapter adapter,
				 SforceObjectMetadata metadata,
				 SforceColumn[] columns,
				 ColumnMapping[] aliases)
	{
		super(adapter, metadata, columns);
		
		columnMetadata = aliases;
		table = adapter.errors;
		logBuffer = new StringBuilder();
		columnList = buildColumnList();
		
		if (adapter.getLogger().isLoggable(Level.FINER))
			logger = adapter.getLogger();

		if ((logger != null) && logger.isLoggable(Level.FINER))
			logResult();
	}

	ResultCursor(SforceAdapter adapter,
			 	 QueryNode queryNode)
	{
		super(adapter, queryNode);
		
		table = adapter.errors;
		logBuffer = new StringBuilder();
		columnList = buildColumnList();
		
		if (adapter.getLogger().isLoggable(Level.FINER))
			logger = adapter.getLogger();

		if ((logger != null) && logger.isLoggable(Level.FINER))
			logResult();
	}
	
	private final String buildColumnList()
	{
		boolean first = true;
		for (int i = 0; i < columns.length; ++i) 
		{
			SforceColumn column = columns[i];
			if (!first)
				logBuffer.append(",");
			first = false;
			logBuffer.append(column.getName());
		}
		return logBuffer.toString();
	}
	
	/**
	 * Get the list of keys for rows that need to be retrieved from Salesforce.
	 * @return a list of row keys to be retrieved.
	 */
	final List<String> nextKeyBatch()
	{
		int parameterCount = values.length - batchOffset;
		
		if (parameterCount > BATCH_SIZE)
			parameterCount = BATCH_SIZE;
		
		// Build a list of keys corresponding to the members of the next batch.
		List<String> parameters = new ArrayList<String>(parameterCount);
		for (int i = 0; i < parameterCount; ++i)
			parameters.add((String)values[i + batchOffset]);
		
		// Step past the elements in the batch for the next call to this method.
		batchOffset += parameterCount;
		
		return parameters;
	}

	/**
	 * Sets the keys of the rows to retrieve and clears the current row.
	 * A NULL key matches no row and is left out.
	 * @param keys row keys
	 */
	final void setRows(Object[] keys) throws AdapterException
	{
		values = java.util.Arrays.stream(keys).filter(java.util.Objects::nonNull).toArray();
		
		bindRow(null);
	}
	
	/////////////////////////////////////////////////////////////////
	// Implementation of the RowCursor interface.
	/////////////////////////////////////////////////////////////////

	/**
	 * Closes the result. Calling any method after close is
	 * called is illegal.
	 */
	public void close() throws AdapterException
	{
		closed = true;
		
		bindRow(null);
	}

	/**
	 *  The position of a query result set is always zero.
	 */
	public long getPosition() throws AdapterException
	{
		return 0;
	}

	/**
	 *  Return false.  Query result sets only move forward.
	 */
	public boolean isBeforeFirst() throws AdapterException 
	{
		return false;
	}

	/**
	 * Move the cursor forward one row, retrieving a new batch of data if needed.
	 * @return true if another row is present, false if the end of the result
	 * set has been reached.
	 */
	public boolean next() throws AdapterException 
	{
		// If we've reached the end of the data there is no need to proceed
		// any further.
		if (exhausted)
			return false;
		
		// Step past row in the batch that was returned by previous next().
		++rowIndex;
		
		// Check if we need to retrieve another set of rows from Salesforce.
		if (rowIndex >= currentRows.size())
		{
			for (;;)
			{
				// We've exhausted the values array, so there are no
				// more rows to retrieve. Set exhausted to true so we aren't
				// required to check values in the future if next() is called again,
				// set the row to null, and return false.
				if (batchOffset >= values.length || connection.isRowLimitExceeded())
				{
					exhausted = true;
					bindRow(null);
					return false;
				}
			
				++retrieveCount;
				if ((logger != null) && logger.isLoggable(Level.FINE))
					logRetrieve();
				
				// Build the parameter list for the next call to retrieve.
				List<String> parameters = nextKeyBatch();
				
				// Call retrieve to read the list of objects. 
				currentRows = connection.retrieveSObjects(columnList,
														  resultMetadata.getName(),
														  parameters);
				
				// If this batch is empty, retrieve the next one.
				if (currentRows.size() != 0)
					break;
			}

			// The retrieve in the bit above set currentRows to the correct
			// batch of subobjects, now we need to set rowIndex to indicate we
			// have advanced in the new batch.
			rowIndex = 0;
		}
		
		// At this point, we have rows to read from the current batch.
		bindRow(currentRows.get(rowIndex));
		++readCount;
		if ((logger != null) && logger.isLoggable(Level.FINEST))
			logRead();
		
		return true;
	}

	/**
	 * Return null because this result set isn't a join.
	 */
	public RowCursor getCursor(int index) throws AdapterException 
	{
		return null;
	}

	/**
	 * Return 0 because this result set isn't a join.
	 */
	public int getRowCount() 
	{
		return 0;
	}
	
	///////////////////////////////////////////////////////////////
	// Logging methods.
	///////////////////////////////////////////////////////////////

	/**
	 * Log the row metadata when the object is constructed.
	 */
	private final void logResult()
	{
		logBuffer.setLength(0);
		appendResult(logBuffer);
		logger.finer(logBuffer.toString());
	}

	/**
	 * Append a description of the result to a log message buffer.
	 * @param buffer buffer to receive log contents.
	 */
	private final void appendResult(StringBuilder buffer)
	{
		buffer.append("RESULT(");
		buffer.append(resultMetadata.getName());
		buffer.append(":");
		appendRow(buffer);
		buffer.append(")");
	}

	private final void logRead()
	{
		logBuffer.setLength(0);
		logBuffer.append("READ(");
		logBuffer.append(resultMetadata.getName());
		logBuffer.append(":");
		logBuffer.append(readCount);
		appendRowValues(logBuffer);
		logBuffer.append(")");
		logger.finer(logBuffer.toString());		
	}

	private final void logRetrieve()
	{
		logBuffer.setLength(0);
		logBuffer.append("RETRIEVE(");
		logBuffer.append(resultMetadata.getName());
		logBuffer.append(":");
		logBuffer.append(retrieveCount);
		logBuffer.append(")");
		logger.fine(logBuffer.toString());		
	}
	
	///////////////////////////////////////////////////////////////
	// Column metadata.
	///////////////////////////////////////////////////////////////

	@Override
	public int getColumnType(int index) 
	{
		return getColumnInfo(index).getSqlType();
	}

	@Override
	public int getColumnScale(int index) 
	{
		return getColumnInfo(index).getScale();
	}

	@Override
	public int getColumnPrecision(int index) 
	{
		return getColumnInfo(index).getPrecision();
	}

	@Override
	public int getColumnLength(int index) 
	{
		return getColumnInfo(index).getLength();
	}

	@Override
	public String getColumnName(int index) 
	{
		if (columnMetadata != null)
			return columnMetadata[index].getName();
		else
			return getColumnInfo(index).getName();
	}
}
