/*
 * Base class for statements bound to one DataSourceConfig and a ConnectionRegistry; the registry
 * supplies the logger, the row counter and error reporting. Subclasses implement querying,
 * metadata and batch writes. executeBatchRows gives them a shared write path: it splits a
 * RowBatch, sends each piece through one prepared QueryCursor, gathers per-row errors into the
 * parent batch and copies returned key values back into its rows. Static helpers create StAX
 * factories after optionally installing a DelegatingClassLoader as the thread's context loader, so
 * lookups try the context loader first and this class's loader second.
 */
package com.obvivio.sforcecloud.adapter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.adapter.metadata.SourceMetadata;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.metadata.TableDefinition;
import com.obvivio.sforcecloud.adapter.query.QueryExpr;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.adapter.schematool.MappedSchema;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.CacheDefinition;
import com.obvivio.sforcecloud.sql.ErrorListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;

public abstract class Statement2
	{
	
	static String revision = "$Revision: #7 $";
	
	public DataSourceConfig getTable()
		{
		return table;
		}
	
	public RowCounter getContextState()
		{
		return context.getRowCounter();
		}
	
	public ErrorListener getSqlConnection()
		{
		return context.getErrorListener();
		}
	
	public ConnectionRegistry getContext()
		{
		return context;
		}
	
	protected final DataSourceConfig table;
	
	protected final Logger logger;
	
	private final ConnectionRegistry context;
	
	/**
	 * The logger is read from the registry once, here, so the registry must be non-null when the
	 * statement is built.
	 */
	public Statement2(ConnectionRegistry context, DataSourceConfig t)
		{
		table = t;
		this.context = context;
		this.logger = context.getLogger();
		}
	
	public void reportError(AdapterException error)
		{
		context.reportError(error);
		}
	
	/**
	 * Returns true and reports the limit error through the registry when one more row would pass
	 * maxRows. For example, with maxRows 100, a rowCount of 100 gives 101 > 100 and counts as
	 * exceeded, while a rowCount of 99 does not.
	 */
	public boolean isRowLimitExceeded()
		{
		
		RowCounter state = context.getRowCounter();
		// A fetch size of 1 turns the check off entirely.
		if (state.fetchSize == 1)
			{
			return false;
			}
		if (state.rowCount + 1 > state.maxRows)
			{
			this.reportError(ErrorCodes.createError(88));
			return true;
			}
		return false;
		}
	
	public abstract void applySchema(ProviderOptions opts) throws AdapterException;
	
	public abstract void flush() throws AdapterException;
	
	public abstract Connection2 getConnection();
	
	public abstract ConnectionProperties getProperties();
	
	public abstract RowCursor executeQuery(QueryNode metricSpec, long t, boolean b)
		throws AdapterException;
	
	public abstract String toSql(QueryNode metricSpec) throws AdapterException;
	
	public boolean supportsQuery(QueryNode node) throws AdapterException
		{
		return true;
		}
	
	public abstract RowSet fetchRows(TableDefinition t, ColumnDefinition[] key, Object[] row)
		throws AdapterException;
	
	public abstract TableDefinition[] listObjects() throws AdapterException;
	
	public abstract void dropObject(TableDefinition t) throws AdapterException;
	
	public abstract int getMaxRows();
	
	public abstract void setMaxRows(int maxRows);
	
	public abstract int getFetchSize();
	
	public abstract int getQueryTimeout();
	
	public abstract int getOptionValue(int option);
	
	private static int classLoaderWorkaround = -1;
	
	private static DelegatingClassLoader workaroundLoader = null;
	
	
	public void checkSetting(String s) throws AdapterException {
	}
	
	
	/**
	 * An option of 0 defers to the cache definition's refresh mode; any other value is returned
	 * unchanged, so 2 gives 2. dc is read only when the option is 0.
	 */
	public int getEffectiveValue(int statementOption, CacheDefinition dc) {
		return statementOption == 0 ? dc.getEffectiveRefreshMode() : statementOption;
		}
	
	public String getServerInfo() {
		return null;
	}
	
	public abstract int executeBatch(RowBatch rowBatch) throws AdapterException;
	
	
	public abstract void writeTo(MetaSchema schema, ArrayList<MappedSchema> tools, ProviderOptions options, OutputStream fs)
		throws AdapterException;
	
	public abstract QueryCursor prepare(QueryCursor.CursorInfo info) throws AdapterException;
	
	public abstract HashMap<String, Integer> getOrdinals(NamedMetadataContainer tableMetadata)
		throws AdapterException;
	
	public abstract HashMap<String, Integer> getIndexes(SourceTable t, boolean includeStats)
		throws AdapterException;
	
	public abstract HashMap<String, Integer> getIndexesFor(SourceTable t, StatementBase meta, int type)
		throws AdapterException;
	
	public abstract HashMap<String, Integer> getKeys(ColumnMapping t) throws AdapterException;
	
	public abstract HashMap<String, Integer> getForeignKeys(SourceTable t, ColumnMapping t2,
		SourceMetadata meta) throws AdapterException;
	
	public abstract long getRowsAffected() throws AdapterException;
	
	public abstract RowCursor executeScan(SourceTable sourceTable, QueryExpr queryExpr, long maxRows)
		throws AdapterException;
	
	public abstract String getSchemaName();
	
	public abstract String getTableName();
	
	/**
	 * Indexed by RowBatch.kind minus one, so kinds 1 to 4 map to INSERT, DELETE, UPDATE and
	 * UPSERT.
	 */
	private static String[] OPERATION_NAMES =
		{"INSERT", "DELETE", "UPDATE", "UPSERT"};
	
	/**
	 * Logs rowsToSend rows, starting at batchRow, as one FINEST line per row. Row# counts from 1
	 * within this call, not from the start of the batch.
	 */
	protected void logBatchRows(RowBatch batch, int batchRow, int rowsToSend)
		{
		String operation = OPERATION_NAMES[batch.kind - 1];
		
		StringBuilder sb = new StringBuilder();
		for (int ii = 0; ii < rowsToSend; ii++)
			{
			Object[] row = batch.rows[ii + batchRow];
			
			sb.append(operation);
			sb.append("(");
			sb.append(batch.metadata.getName());
			sb.append(")").append("-Row#:").append(ii + 1).append(";");
			// Arrays.binarySearch needs columnKinds sorted in ascending order for the INSERT
			// filter to find the listed columns.
			for (int jj = 0; jj < batch.columns.length; jj++)
				{
				// kind 1 is INSERT: only the listed key columns are logged
				if ((batch.kind == 1) && 
					(Arrays.binarySearch(batch.columnKinds, jj) < 0))
					{
					continue;
					}
				
				sb.append(batch.columns[jj].getName()).append("=").append(row[jj]).append(";");
				}
			
			logger.finest(sb.toString());
			sb.setLength(0);
			}
		
		}
	
	/**
	 * kk is the zero-based row index; the FINER message prints it one-based.
	 */
	protected void logRowFailure(RowBatch batch, int kk, RowError rowError)
		{
		String operation = OPERATION_NAMES[batch.kind - 1];
		
		StringBuilder sb = new StringBuilder();
		sb.append(operation);
		sb.append("-Row#:").append(kk + 1).append(" FAILED: ");
		sb.append(rowError.getMessage());
		sb.append(" SQLSTATE: ").append(rowError.getSqlState());
		sb.append(" ERROR NO: ").append(rowError.getErrorNo());
		logger.finer(sb.toString());
		
		}
	
	/**
	 * Returns the affected-row count that the cursor reports after every split has been sent.
	 * Errors from the splits, then any reported afterward, are appended to rowBatch's results in
	 * that order.
	 */
	protected int executeBatchRows(RowBatch rowBatch) throws AdapterException
		{
		int affectedRows = 0;
		// setup
		ArrayList<RowError> continuationErrors = new ArrayList<RowError>();
		int[] batchKeys = rowBatch.columnKinds;
		// The split size comes from getOptionValue(-1).
		RowBatch[] splits = rowBatch.split(getOptionValue(-1));
		// kinds 1 and 4 are INSERT and UPSERT
		boolean needKeys = ((batchKeys.length > 0) && ((rowBatch.kind == 1) || (rowBatch.kind == 4)));
		// The cursor is prepared once from the whole batch's metadata, columns, source type and
		// kind, and is reused for every split.
		QueryCursor write = prepare(new QueryCursor.CursorInfo(rowBatch.metadata, rowBatch.columns, rowBatch.sourceType, null, rowBatch.kind, -1, needKeys, 0));
		write.open();
		try
			{
			for (int jj = 0; jj < splits.length; jj++)
				{
				RowBatch toExecute = splits[jj];
				
				// Each split is written in turn, and its own results hold the errors for its rows.
				write.fetchRows(toExecute);
				int errCount = toExecute.getResultCount();
				for (int ii = 0; ii < errCount; ii++)
					{
					RowError err = toExecute.getResult(ii);
					// Errors from splits after the first are rebuilt with the RowError copy
					// constructor, which sets their batch to 0.
					if (jj > 0)
						err = new RowError(jj, err);
					
					rowBatch.addResult(err);
					}
				
				}
			
			// readInto with 1 yields the affected-row count and may add errors that belong to no
			// single split.
			affectedRows = write.readInto(1, continuationErrors);
			}
		finally
			{
			// This runs even when a split throws, so a finished cursor still gets its readInto
			// call with 2 before the exception leaves.
			if (write.isFinished())
				{
				write.readInto(2, continuationErrors);
				}
			
			}
		

		// Continuation errors are added only on normal completion; an exception above skips this
		// step.
		int errCount = continuationErrors.size();
		for (int ii = 0; ii < errCount; ii++)
			{
			RowError err = continuationErrors.get(ii);
			rowBatch.addResult(err);
			}
		
		// Key write-back expects getParameters() to hold one entry per row of the whole batch,
		// which the check enforces.
		if (needKeys)
			{
			Object[] param = write.getParameters();
			ErrorCodes.check(param.length == rowBatch.rows.length);
			for (int ii = 0; ii < param.length; ii++)
				{
				Object[] our = rowBatch.rows[ii];
				Object[] migrated = (Object[])param[ii];
				if (migrated != null)
					{
					for (int jj = 0; jj < batchKeys.length; jj++)
						{
						// Copies returned keys into the caller's row arrays in columnKinds order.
						// With columnKinds {0, 3} and a returned {"a", "b"}, the row gets
						// row[0]="a" and row[3]="b". Rows whose entry is null keep their values.
						our[batchKeys[jj]] = migrated[jj];
						}
					}
				
				}
			
			}
		
		
		return affectedRows;
		}
	
	/**
	 * The three factory methods run the class loader step first, so the StAX lookup sees any
	 * installed context loader.
	 */
	public static XMLInputFactory newXmlInputFactory()
		{
		enableClassLoaderWorkaround();
		return XMLInputFactory.newInstance();
		}
	
	public static XMLOutputFactory newXmlOutputFactory()
		{
		enableClassLoaderWorkaround();
		return XMLOutputFactory.newInstance();
		}
	
	public static XMLEventFactory newXmlEventFactory()
		{
		enableClassLoaderWorkaround();
		return XMLEventFactory.newInstance();
		}
	
	
	/**
	 * The static state is shared by all threads: the system property is read once, and one
	 * DelegatingClassLoader is reused while its primary matches the current context loader.
	 */
	public static void enableClassLoaderWorkaround()
		{
		// -1 means the property has not been read yet; it then becomes 1 (on, the default) or 0.
		if (classLoaderWorkaround == -1)
			{
			classLoaderWorkaround =
			getBooleanProperty("DDTEK.enableClassLoaderWorkaround", true) ? 1 : 0;
			}
		
		if (classLoaderWorkaround == 1)
			{
			// Any Throwable from these steps is ignored, and factory creation goes on.
			try
				{
				ClassLoader localLoader = Statement2.class.getClassLoader();
				
				ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
				// Nothing changes when the thread already uses the workaround loader or this
				// class's own loader.
				if ((contextLoader != workaroundLoader) &&
					(contextLoader != localLoader))
					{
					// A new loader is built only when none exists yet or the cached one wraps a
					// different context loader.
					if ((workaroundLoader == null) ||
						(workaroundLoader.getPrimary() != contextLoader))
						{
						workaroundLoader = new DelegatingClassLoader(contextLoader, localLoader);
						}
					
					// The calling thread keeps this context class loader after the method returns.
					Thread.currentThread().setContextClassLoader(workaroundLoader);
					}
				
				}
			catch (Throwable ignore)
				{
					

				}
			}
		}
	
	
	
	/**
	 * Reads the system property inside doPrivileged. An unset property returns defaultValue, and
	 * any set value other than "true", in any letter case, returns false.
	 */
	static boolean getBooleanProperty(final String name, final boolean defaultValue)
		{
		Boolean result = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
			{
			public Boolean run()
				{
				String s = System.getProperty(name);
				return (s == null) ? defaultValue : Boolean.parseBoolean(s);
				}
			});
		return (result).booleanValue();
		}
	
	
	
	/**
	 * Each lookup asks primary first and falls back to backup when primary returns null, returns
	 * nothing or throws. Assertion settings are forwarded to both loaders.
	 */
	public static class DelegatingClassLoader extends ClassLoader
		{
		
		private ClassLoader primary;
		
		private ClassLoader backup;
		
		public DelegatingClassLoader(ClassLoader primary, ClassLoader backup)
			{
			this.primary = primary;
			this.backup = backup;
			}
		
		public ClassLoader getPrimary()
			{
			return primary;
			}
		
		public synchronized void clearAssertionStatus()
			{
			primary.clearAssertionStatus();
			backup.clearAssertionStatus();
			}
		
		public URL getResource(String name)
			{
			URL resource = null;
			
			try
				{
				resource = primary.getResource(name);
				if (resource != null)
					{
					return resource;
					}
				
				}
			catch (Throwable ignore)
				{
					

				}
			
			return backup.getResource(name);
			}
		
		public InputStream getResourceAsStream(String name)
			{
			InputStream stream = null;
			
			try
				{
				stream = primary.getResourceAsStream(name);
				if (stream != null)
					{
					return stream;
					}
				
				}
			catch (Throwable ignore)
				{
					

				}
			
			return backup.getResourceAsStream(name);
			}
		
		public Enumeration<URL> getResources(String name) throws IOException
			{
			Enumeration<URL> enumeration = null;
			
			try
				{
				enumeration = primary.getResources(name);
				// An empty enumeration from primary counts as a miss, so backup's results are
				// returned instead; the two results are never merged.
				if ((enumeration != null) && enumeration.hasMoreElements())
					{
					return enumeration;
					}
				
				}
			catch (Throwable ignore)
				{
					

				}
			
			return backup.getResources(name);
			}
		
		public Class<?> loadClass(String name) throws ClassNotFoundException
			{
			Class<?> clazz = null;
			
			try
				{
				// Any Throwable from primary is ignored, so the caller sees backup's
				// ClassNotFoundException when neither loader finds the class.
				clazz = primary.loadClass(name);
				if (clazz != null)
					{
					return clazz;
					}
				
				}
			catch (Throwable ignore)
				{
					

				}
			
			return backup.loadClass(name);
			}
		
		public synchronized void setClassAssertionStatus(String className, boolean enabled)
			{
			primary.setClassAssertionStatus(className, enabled);
			backup.setClassAssertionStatus(className, enabled);
			}
		
		public synchronized void setDefaultAssertionStatus(boolean enabled)
			{
			primary.setDefaultAssertionStatus(enabled);
			backup.setDefaultAssertionStatus(enabled);
			}
		
		public synchronized void setPackageAssertionStatus(String packageName, boolean enabled)
			{
			primary.setPackageAssertionStatus(packageName, enabled);
			backup.setPackageAssertionStatus(packageName, enabled);
			}
		
		}
	
	}
