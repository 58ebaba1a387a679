/*
 * Runs a JDBC statement's SQL on the connection's CloudSqlEngine. prepare keeps one SqlQuery keyed
 * by its exact SQL text, and run turns StatementArgs into an engine parameter array and executes
 * it. execute then either wraps a data result in a Rows set or records the update count and
 * generated keys. Rows pulls further rows from the engine in fetch-size chunks as they are read,
 * checking the owner's cancelled flag before each fetch. Each execution first calls closeResult so
 * nothing from the previous result, keys or count leaks into the new one.
 */
package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.BaseResultSet;
import com.obvivio.jdbc.sforcebase.BaseStatementImpl;
import com.obvivio.jdbc.sforcebase.ColumnMetadata;
import com.obvivio.jdbc.sforcebase.ColumnValue;
import com.obvivio.jdbc.sforcebase.ResultCache;
import com.obvivio.jdbc.sforcebase.StatementArgs;
import com.obvivio.jdbc.sforcebase.StatementOptions;
import com.obvivio.jdbc.sforcebase.ValueFactory;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.BatchAdapterException;
import com.obvivio.sforcecloud.sql.CloudSqlEngine;
import com.obvivio.sforcecloud.sql.CloudSqlException;
import com.obvivio.sforcecloud.sql.SqlQuery;
import com.obvivio.sforcecloud.sql.types.BinaryValue;

import java.sql.BatchUpdateException;
import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The back end of a statement: runs its SQL on the connection's engine (CloudConnection.getCloudSqlEngine).
 * The statement last prepared is kept and run again while the SQL is the same.
 */
public class SforceStatement extends BaseStatementImpl
{
	private final CloudConnection connection;
	private final ValueFactory values;
	private SqlQuery query;
	private String querySql;
	/**
	 * Engine result of the last execute that returned data, kept so closeResult can close it.
	 */
	private CloudSqlException result;
	private Rows rows;
	/**
	 * -1 means no update count; closeResult restores it, so a data result or a closed result
	 * reports -1.
	 */
	private int updateCount = -1;
	/**
	 * Raw generated-key result; getGeneratedKeys derives keyRows and keyColumns from it on its
	 * first call only.
	 */
	private CloudSqlException generatedKeys;
	private Object[][] keyRows;
	private ResultCache keyColumns;
	/**
	 * Options of the last execute or executeBatch; getGeneratedKeys reads the key column names or
	 * indexes from it later.
	 */
	private StatementOptions options;
	/**
	 * volatile so a cancel made on another thread is seen by the thread running or fetching.
	 */
	private volatile boolean cancelled;

	SforceStatement(CloudConnection connection)
	{
		this.connection = connection;
		this.values = new ValueFactory(connection.exceptions);
	}

	/**
	 * Looked up on every call rather than kept, so a connection without an engine fails here with
	 * exception 6009 instead of failing later on a null engine.
	 */
	final CloudSqlEngine engine() throws SQLException
	{
		CloudSqlEngine engine = connection.getCloudSqlEngine();
		if(engine == null)
		{
			throw connection.exceptions.createException(6009);
		}
		return engine;
	}

	/**
	 * Reuses the held query only for SQL text exactly equal to the last one; any other text closes
	 * the old query first, so at most one prepared SqlQuery is held. If engine prepare throws,
	 * query and querySql are both left null by closeQuery.
	 */
	private SqlQuery prepare(String sql) throws SQLException
	{
		if(query != null && sql.equals(querySql))
		{
			return query;
		}
		closeQuery();
		try
		{
			query = engine().prepare(sql);
		}
		catch(AdapterException e)
		{
			throw connection.toSqlException(e);
		}
		querySql = sql;
		return query;
	}

	private void closeQuery()
	{
		if(query != null)
		{
			query.close();
		}
		query = null;
		querySql = null;
	}

	/**
	 * Resets everything one execution leaves behind; getRows then gives null and getUpdateCount
	 * -1.
	 */
	private void closeResult()
	{
		if(result != null)
		{
			result.close();
		}
		result = null;
		rows = null;
		generatedKeys = null;
		keyRows = null;
		keyColumns = null;
		updateCount = -1;
	}

	/** The value the engine takes for a parameter: streams and LOBs are read whole. */
	private Object engineValue(ColumnValue value) throws SQLException
	{
		switch(value.getValueType())
		{
		case ColumnValue.TYPE_CHAR_STREAM:
		case ColumnValue.TYPE_CLOB:
			return value.getString(-1, connection.exceptions);
		case ColumnValue.TYPE_BINARY_STREAM:
		case ColumnValue.TYPE_BLOB:
			return value.getBytes(connection.exceptions);
		// Any other value type is handed over as its object.
		default:
			return value.getObject();
		}
	}

	/**
	 * One slot per parameter, in order; nulls, SQL NULLs and OUT-only parameters stay null in the
	 * array. Example: modes IN, OUT, INOUT with values a, b, c give [a, null, c]. With args null
	 * the array is empty.
	 */
	private Object[] parameters(StatementArgs args) throws SQLException
	{
		Object[] params = new Object[args == null ? 0 : args.size()];
		for(int i = 0; i < params.length; i++)
		{
			ColumnValue v = args.values[i];
			if(v != null && !v.isNull() && args.modes[i] != ParameterMetaData.parameterModeOut)
			{
				params[i] = engineValue(v);
			}
		}
		return params;
	}

	/**
	 * A statement fetch size of 0 or less falls back to the connection's: options 0 with
	 * connection 100 gives 100.
	 */
	private int fetchSize(StatementOptions options)
	{
		return options.fetchSize > 0 ? options.fetchSize : connection.getFetchSize();
	}

	/**
	 * Both adapter exceptions and an error result become SQLException, so a returned result is
	 * never an error.
	 */
	private CloudSqlException run(SqlQuery q, StatementArgs args, StatementOptions options) throws SQLException
	{
		CloudSqlException r;
		try
		{
			r = engine().execute(q, parameters(args), options.maxRows, fetchSize(options));
			connection.addEngineWarnings(connection.warnings);
		}
		catch(BatchAdapterException e)
		{
			throw connection.toSqlException(e);
		}
		catch(AdapterException e)
		{
			throw connection.toSqlException(e);
		}
		if(r.isError())
		{
			throw connection.toSqlException(r);
		}
		return r;
	}

	@Override
	public boolean execute(String sql, StatementArgs args, StatementOptions options) throws SQLException
	{
		// Clearing cancelled after closing the old result means a cancel made before this
		// execution does not stop it.
		closeResult();
		cancelled = false;
		this.options = options;
		CloudSqlException r = run(prepare(sql), args, options);
		if(r.isData())
		{
			result = r;
			// The first rows taken from the engine become the Rows buffer; later rows come through
			// Rows.fetchNext.
			rows = new Rows(this, r, r.takeRows(), columns(r.getMetaData()), fetchSize(options));
			if(args != null)
			{
				storeOutValues(args, rows);
			}
			return true;
		}
		updateCount = r.getUpdateCount();
		// Keys are gathered only when the options ask for them by column name or by index.
		if(options.keyColumns != null || options.keyIndexes != null)
		{
			generatedKeys = r.getGeneratedKeys();
			getGeneratedKeys();	// picks the keys while the options name them
		}
		return false;
	}

	/**
	 * The engine's procedures return rows only: the OUT and INOUT parameters take, in order, the columns
	 * of the first row.
	 */
	private void storeOutValues(StatementArgs args, Rows rows) throws SQLException
	{
		// Reads buffer[0] without moving the cursor, so the row is still returned by the result
		// set. Without rows every OUT value is null. A parameter's type is its registered SQL type
		// if set, else the matching column's type, else VARCHAR when OUT parameters outnumber the
		// columns.
		Object[] first = rows.buffer.length > 0 ? rows.buffer[0] : null;
		int column = 0;
		for(int i = 0; i < args.size(); i++)
		{
			if(args.modes[i] == ParameterMetaData.parameterModeIn)
			{
				continue;
			}
			Object v = first != null && column < first.length ? first[column] : null;
			int type = args.sqlTypes[i] != 0 ? args.sqlTypes[i] : column < rows.metadata.getColumnCount()
				? rows.metadata.getColumnType(column + 1) : java.sql.Types.VARCHAR;
			args.values[i] = values.create(ColumnValue.toValueType(type), null, v);
			column++;
		}
	}

	/** The JDBC description of the engine's result columns. */
	static ResultCache columns(CloudSqlException.ErrorList meta)
	{
		// meta null gives an empty ResultCache. Engine metadata is read 0-based here, while the
		// ResultCache is read 1-based elsewhere (getColumn(col + 1)).
		int n = meta == null ? 0 : meta.getColumnCount();
		ColumnMetadata[] columns = new ColumnMetadata[n];
		for(int i = 0; i < n; i++)
		{
			ColumnMetadata c = new ColumnMetadata(meta.getColumnName(i), meta.getColumnType(i));
			c.label = meta.getColumnLabel(i) != null ? meta.getColumnLabel(i) : c.name;
			c.table = meta.getTableName(i);
			c.schema = meta.getSchemaName(i);
			c.typeName = meta.getColumnTypeName(i);
			c.precision = meta.getPrecision(i);
			c.scale = meta.getScale(i);
			c.nullable = meta.isNullable(i);
			// Signed holds for value types numbered from TYPE_BYTE to TYPE_DECIMAL inclusive.
			c.signed = c.valueType >= ColumnValue.TYPE_BYTE && c.valueType <= ColumnValue.TYPE_DECIMAL;
			columns[i] = c;
		}
		return new ResultCache(columns);
	}

	@Override
	public BaseResultSet getRows() throws SQLException
	{
		return rows;
	}

	@Override
	public int getUpdateCount() throws SQLException
	{
		return updateCount;
	}

	/** An engine statement has one result. */
	@Override
	public boolean moreResults() throws SQLException
	{
		// Closing here means getRows and getUpdateCount return null and -1 after the call.
		closeResult();
		return false;
	}

	/** The generated keys asked for: all key columns, or those named or at the table's column indexes. */
	@Override
	public BaseResultSet getGeneratedKeys() throws SQLException
	{
		// Built once; later calls make a new Rows over the same keyRows. Indexes become names
		// through the table of the first key column. Columns are matched by name ignoring case,
		// and an empty name list keeps every column. Example: names {"id"} over key columns ID,
		// NAME keeps only ID.
		if(keyRows == null && generatedKeys != null)
		{
			CloudSqlException.ErrorList meta = generatedKeys.getMetaData();
			String[] names = options.keyColumns;
			if(options.keyIndexes != null)
			{
				names = columnNames(meta.getSchemaName(0), meta.getTableName(0), options.keyIndexes);
			}
			ArrayList<Integer> picked = new ArrayList<Integer>();
			for(int i = 0; i < meta.getColumnCount(); i++)
			{
				boolean wanted = names.length == 0;
				for(int j = 0; j < names.length && !wanted; j++)
				{
					wanted = meta.getColumnName(i).equalsIgnoreCase(names[j]);
				}
				if(wanted)
				{
					picked.add(Integer.valueOf(i));
				}
			}
			ResultCache all = columns(meta);
			ColumnMetadata[] keep = new ColumnMetadata[picked.size()];
			Object[][] keys = generatedKeys.takeRows();
			keyRows = new Object[keys.length][keep.length];
			for(int j = 0; j < keep.length; j++)
			{
				int col = picked.get(j).intValue();
				keep[j] = all.getColumn(col + 1);
				for(int r = 0; r < keys.length; r++)
				{
					keyRows[r][j] = keys[r][col];
				}
			}
			keyColumns = new ResultCache(keep);
		}
		// With no owner and no source, this Rows never fetches and never checks cancellation;
		// reading stops at the end of keyRows.
		return keyRows == null ? null : new Rows(null, null, keyRows, keyColumns, 0);
	}

	/** Names of the columns of a table at 1-based indexes. */
	private String[] columnNames(String schema, String table, int[] indexes) throws SQLException
	{
		Object[][] cols;
		try
		{
			// Every column of the table is read, and each wanted index is found by scanning all of
			// them.
			cols = engine().getColumns(SforceResultFactory.escape(schema), SforceResultFactory.escape(table), null).takeRows();
		}
		catch(AdapterException e)
		{
			throw connection.toSqlException(e);
		}
		String[] names = new String[indexes.length];
		for(int j = 0; j < indexes.length; j++)
		{
			for(Object[] c : cols)
			{
				if(table.equals(c[2]) && ((Integer) c[16]).intValue() == indexes[j])
				{
					names[j] = (String) c[3];
				}
			}
			if(names[j] == null)
			{
				// An index that no column row matches fails the whole lookup with SQL state 07009.
				throw connection.exceptions.createException(6002, new String[] { Integer.toString(indexes[j]) }, "07009");
			}
		}
		return names;
	}

	@Override
	public int[] executeBatch(String sql, StatementArgs[] sets, StatementOptions options) throws SQLException
	{
		closeResult();
		cancelled = false;
		this.options = options;
		// the sets reach the adapter as one batch of rows
		Object[][] values = new Object[sets.length][];
		SQLException e;
		int[] counts = new int[0];
		try
		{
			checkCancelled();
			SqlQuery q = prepare(sql);
			// A statement that returns rows is refused before any parameter set is converted.
			if(q.isQuery())
			{
				throw connection.exceptions.createException(6015, "07003");
			}
			for(int i = 0; i < sets.length; i++)
			{
				values[i] = parameters(sets[i]);
			}
			// The sets go to the engine together; on failure only a BatchAdapterException supplies
			// partial counts, and every other failure reports an empty counts array.
			counts = engine().executeBatch(q, values);
			connection.addEngineWarnings(connection.warnings);
			return counts;
		}
		catch(SQLException error)
		{
			e = error;
		}
		catch(BatchAdapterException error)
		{
			e = connection.toSqlException(error);
			counts = error.getUpdateCounts();
		}
		catch(AdapterException error)
		{
			e = connection.toSqlException(error);
		}
		// The cause's message, state, code and chained exceptions carry over into the
		// BatchUpdateException, with the cause itself attached.
		BatchUpdateException batchError = new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), counts, e);
		batchError.setNextException(e.getNextException());
		throw batchError;
	}

	@Override
	public ResultCache describe(String sql, StatementArgs args) throws SQLException
	{
		SqlQuery q = prepare(sql);
		// Only parameter types still unset (0) are filled from the prepared query, up to the
		// shorter of the args and the query's parameter count.
		for(int i = 0; args != null && i < args.size() && i < q.getParameterCount(); i++)
		{
			if(args.sqlTypes[i] == 0)
			{
				args.sqlTypes[i] = q.getParameterType(i);
			}
		}
		CloudSqlException.ErrorList meta = q.getResultMetadata();
		return meta == null ? null : columns(meta);
	}

	/** Marks the execution cancelled: its result stops at the next fetch from the engine. */
	@Override
	public void cancel() throws SQLException
	{
		cancelled = true;
	}

	/**
	 * Consumes the flag: it is reset and the result closed before throwing with state HY008, so
	 * the next execution starts clean.
	 */
	final void checkCancelled() throws SQLException
	{
		if(cancelled)
		{
			cancelled = false;
			closeResult();
			throw connection.exceptions.createException(7006, "HY008");
		}
	}

	@Override
	public void close() throws SQLException
	{
		// Result first, then the held prepared query.
		closeResult();
		closeQuery();
	}

	/**
	 * Rows of an engine result (more are fetched from the engine as they are read), or rows already at hand
	 * (metadata, generated keys).
	 */
	static final class Rows extends BaseResultSet
	{
		private final SforceStatement owner;
		private final CloudSqlException source;
		private final int fetchSize;
		/**
		 * Rows taken from the engine and not yet all read; next indexes the next one to hand out.
		 */
		Object[][] buffer;
		private int next;
		private Object[] row;

		Rows(SforceStatement owner, CloudSqlException source, Object[][] rows, ResultCache metadata, int fetchSize)
		{
			this.owner = owner;
			this.source = source;
			this.buffer = rows;
			this.metadata = metadata;
			this.fetchSize = fetchSize;
			if(owner != null)
			{
				this.valueFactory = owner.values;
			}
		}

		@Override
		public boolean fetchNext() throws SQLException
		{
			// A loop, not an if, so an empty chunk from the engine leads to another fetch instead
			// of a read past the buffer.
			while(next >= buffer.length)
			{
				if(source == null || !source.hasMoreRows())
				{
					row = null;
					return false;
				}
				owner.checkCancelled();
				try
				{
					owner.engine().fetch(source, fetchSize);
				}
				catch(AdapterException e)
				{
					throw owner.connection.toSqlException(e);
				}
				buffer = source.takeRows();
				next = 0;
			}
			// The current row stays in row for getColumnValue until the next fetch; at the end it
			// becomes null.
			row = buffer[next++];
			return true;
		}

		@Override
		public ColumnValue getColumnValue(int column, int valueType) throws SQLException
		{
			// column is 1-based, as in JDBC.
			Object value = row[column - 1];
			// the engine holds binary values wrapped; JDBC hands out their bytes
			return valueFactory.create(valueType, metadata.getColumn(column), value instanceof BinaryValue ? ((BinaryValue) value).getBytes() : value);
		}

		@Override
		public void closeCursor()
		{
			if(source != null)
			{
				source.close();
			}
		}
	}
}
