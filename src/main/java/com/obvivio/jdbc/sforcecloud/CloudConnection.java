/*
 * Abstract JDBC connection that turns its connection options into settings for a CloudSqlEngine
 * and routes commit, rollback, auto-commit and flush requests to that engine according to the
 * chosen transaction mode. addPersistenceSettings copies user options into a ConfigReader and
 * calls openEngine, which validates fetch size, transaction, scroll and engine modes before
 * opening the engine. flushPending, commit, rollback and beginTransaction use the engine without a
 * null check, so they rely on openEngine having succeeded; close clears it. Engine failures become
 * SQLExceptions through the toSqlException overloads, and errors the engine reports after a
 * successful call are added to the warning list by addEngineWarnings.
 */
package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.BaseStatementImpl;
import com.obvivio.jdbc.sforcebase.CloudConnectionBase;
import com.obvivio.jdbc.sforcebase.CloudResultFactory;
import com.obvivio.jdbc.sforcebase.CloudStatementFactory;
import com.obvivio.jdbc.sforcebase.ConnectionSettings;
import com.obvivio.jdbc.sforcebase.DriverPropertyStore;
import com.obvivio.jdbc.sforcebase.EscapeTranslator;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.BatchAdapterException;
import com.obvivio.sforcecloud.sql.CloudSqlEngine;
import com.obvivio.sforcecloud.sql.CloudSqlException;
import com.obvivio.sforcecloud.sql.Connection2;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.sforceutil.PropertiesLoader;
import com.obvivio.sforceutil.SforceException;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents a JDBC connection backed by the Cloud SQL engine.
 *
 */
public abstract class CloudConnection extends CloudConnectionBase
{
    static String revision = "$Revision: #5 $";

	public static final String transactionModeKey = "transactionmode";
	public static final String stmtCallLimitKey = "stmtcalllimit";
	public static final String stmtCallLimitBehaviorKey = "stmtcalllimitbehavior";
	public static final String readOnlyKey = "readonly";
	public static final String configOptionsKey = "configoptions";
	public static final String createDbKey = "createdb";
	public static final String fetchSizeKey = "fetchsize";
	public static final String logConfigFileKey = "logconfigfile";
	public static final String scrollableResultSetsKey = "enablescrollableresultsets";
	public static final String sqlEngineModeKey = "sqlenginemode";
	public static final String serverPortKey	= "serverportnumber";
	public static final String serverHostKey = "serverHostName";
	public static final String persistenceInfoKey = "persistenceInfo";
	public static final String persistenceIdKey = "persistenceID";
	public static final String disableFeaturesKey = "disableFeatures";
	public static final String clientTimezoneKey = "clientTimezone";
	public static final String appWorkaroundsKey = "appworkarounds";
	
	/**
	 * Accepted values of sqlenginemode, matched case-insensitively in openEngine; any other text
	 * fails with error 7005.
	 */
	public static final String serverEngineMode = "server";
	public static final String directEngineMode = "direct";
	public static final String directSerialEngineMode = "directserial";
	public static final String defaultEngineMode = directEngineMode;
	
	/**
	 * Used by openEngine when serverportnumber is absent or not a number.
	 */
	public static final String defaultPort = Integer.toString(19928);	//Default port for Cloud DB server
	public static final String localhostName = "localhost";

	/**
	 * Accepted values for the call-limit behavior and transaction-mode options, compared
	 * case-insensitively in openEngine.
	 */
	public static final String returnResultsValue = "ReturnResults";
	public static final String errorAlwaysValue = "ErrorAlways";
	public static final String batchEmulatedValue = "BatchEmulated";
	public static final String ignoreValue = "Ignore";
	public static final String noTransactionsValue = "NoTransactions";
	public static final String noTransactionsMode = noTransactionsValue;
	
	// transaction settings
	static final int batchEmulatedMode = 0; // transactions emulated by batching
	static final int ignoreMode= 1; // ignore transaction requests
	static final int noTransactionMode = 2; // report transaction unsupported
	// scrollable result set modes
	static final int scrollableBasic = 1;
	static final int scrollableFull = 3;

	public static final String emptyString = "";
	public static final String createDbNotExist = "NotExist";

	/**
	 * Values stored in engineMode; the directserial mode is stored as the literal 2, which has no
	 * constant here.
	 */
	public static final int engineDirect = 0;
	public static final int engineServer = 1;
	
	public static final int defaultFetchSize = 100;
	public static final int defaultStmtCallLimit = 1;
	
	/**
	 * Set by openEngine; null before that and after close.
	 */
	CloudSqlEngine cloudSqlEngine;
	/**
	 * Makes close idempotent.
	 */
	boolean closed;
	private int fetchSize;
	private int transactionMode;
	/**
	 * Only scrollableBasic or scrollableFull can be stored; scrollableFull makes isScrollableOnly
	 * return true.
	 */
	private int scrollableMode= scrollableBasic;
	/**
	 * Serves as the default for stmtcalllimit both in describeProperties and in openEngine, so the
	 * advertised default is the one applied.
	 */
	protected int stmtCallLimit= 20;	
	/**
	 * Created lazily by getCalendar or replaced by setTimeZone.
	 */
	private Calendar calendar;
	int engineMode;

	/**
	 * Closes the engine if the connection is collected while still open; any SQLException from
	 * close is discarded.
	 */
	@Override
	protected void finalize()
	{ 
		try
		{
			close();
		}
		catch(SQLException e)
		{
		}
	}

	/**
	 * Convert the name of a config file to a command passed to the log spy driver.
	 * 
	 * @param configFileName name of a configuration file
	 * @param defaultFileName name of the default configuration file, whose file name selects the logger
	 * @return "(log=(generic)com.obvivio.jdbc.sforcecloud.CloudCommonLoggingWriter:logger)" if FINER logging is enabled,
	 *         including the "logIS=yes" parameter if the finest logging level is enabled, or null if logging is disabled
	 */
	public static String buildLogOption(String configFileName, String defaultFileName)
	{
		// If java.util.logging is enabled, pass a command to the log spy string to set up a log spy Writer object
		Connection2.configureLogging(configFileName,defaultFileName);
		
	    // The logger name is built from the last path element of the default file: for example
	    // "conf/ddlogging.properties" gives logger
	    // "com.obvivio.jdbc.sforcecloud.ddlogging.properties", and with FINEST enabled the result
	    // is
	    // "(log=(generic)com.obvivio.jdbc.sforcecloud.CloudCommonLoggingWriter:com.obvivio.jdbc.sforcecloud.ddlogging.properties;logIS=yes)".
	    String shortlogName = new File(defaultFileName).getName();
	    String fullLogName = "com.obvivio.jdbc.sforcecloud." + shortlogName;
		Logger logger = Logger.getLogger(fullLogName);
		
		if(logger.isLoggable(Level.FINER))
		{
			StringBuilder logOptionBuilder = new StringBuilder();
		    logOptionBuilder.append("(log=(generic)com.obvivio.jdbc.sforcecloud.CloudCommonLoggingWriter:");
	        logOptionBuilder.append(fullLogName);
			if(logger.isLoggable(Level.FINEST))
			{
				logOptionBuilder.append(";logIS=yes");		
			}
			logOptionBuilder.append(")");
			
			return logOptionBuilder.toString();
		}
		else {
			return null;
		}	
	}
	
	@Override
	protected String getDefaultCatalog()
        throws SQLException
	{
		// Matches the empty catalog name that addPersistenceSettings passes to openEngine.
		return emptyString;
	}
	
	@Override
	public void close() 
		throws SQLException 
	{
		// A second call returns at once; the flag is set even when no engine was ever opened.
		if(closed)
		{
			return;
		}
		if(cloudSqlEngine != null)
		{
			cloudSqlEngine.close();
		}
		cloudSqlEngine = null;
		closed = true;
	}
	
	@Override
	public boolean supportsTransactions()
	{
		return true;
	}

	@Override
	protected boolean supportsBatch(
		)
	{
		return true;
	}

	/**
	 * Hook to create a statement loader for this connection type.
	 * 
	 * @return a new non-null loader
	 */
	@Override
	protected CloudResultFactory newStatementFactory() throws SQLException
	{
		return new SforceResultFactory(this);
	}

    @Override
    protected BaseStatementImpl newStatement(int cursor, int concurrency) throws SQLException
    {
        return new SforceStatement(this);
    }
    

	@Override
	public EscapeTranslator newProcedureDialect() throws SQLException
	{
		return new CloudProcedureDialect(this);
	}
	
	@Override
	public CloudStatementFactory newCallableFactory()
	{
		return new SforceCallableFactory(this);
	}
	
	/**
	 * Registers the connection properties accepted by this driver.
	 * 
	 * @param store under construction
	 */
	@Override
	protected void describeProperties(DriverPropertyStore store)
	{
		String[] calledReadyLabels;
		String[] cloudTransactionLabels;
		
		// Allowed-value lists for the read-only and transaction-mode properties; the fourth add
		// argument is such a list, or null for free text, and the last argument is true only for
		// user and password. The NoTransactions default matches the fallback openEngine applies.
		calledReadyLabels = new String[2];
		calledReadyLabels[0] = "false";
		calledReadyLabels[1] = "true";
		cloudTransactionLabels = new String[3];
		cloudTransactionLabels[0] = batchEmulatedValue;
		cloudTransactionLabels[1] = noTransactionsValue;
		cloudTransactionLabels[2] = ignoreValue;
		
		store.add("user", "user ID", emptyString, null, true);
		store.add("password", "Password", emptyString, null, true);
		store.add("databaseName", "Database Name", emptyString, null, false);
		store.add(stmtCallLimitKey, "Statement Call Limit", Integer.toString(stmtCallLimit), null, false);
		store.add(stmtCallLimitBehaviorKey, "Statement Call Limit Behavior", errorAlwaysValue, new String[] { returnResultsValue, errorAlwaysValue }, false);
		store.add(readOnlyKey, "Read Only", "false", calledReadyLabels, false);
		store.add(configOptionsKey, "Config Options", emptyString, null, false);
		store.add(createDbKey, "Create Database", createDbNotExist, new String[] { createDbNotExist, "ForceNew", "No" }, false);
		store.add(fetchSizeKey, "Fetch Size", Integer.toString(defaultFetchSize), null, false);
		store.add(transactionModeKey, "Transaction Mode", noTransactionsValue, cloudTransactionLabels, false);
		store.add(logConfigFileKey, "Log Config File", "ddlogging.properties", null, false);
		store.add("bulkLoadBatchSize", "Specifies the number of rows that the driver sends to the database at a time during bulk operations.", "10000", null, false);
	}
	
	@Override
	public void addPersistenceSettings() throws SQLException {
	// Each clouddb entry is copied from its option whether or not that option was set; openEngine
	// then adds its own engine settings to the same ConfigReader.
	ConfigReader persistence = new ConfigReader();
	String adapter = connectionOptions.getOption("cloudAdapter");
	String connectionString = connectionOptions.getOption("cloudconnectionstring");
	
	persistence.setString("clouddb.adapter", adapter);
	persistence.setString("clouddb.connection_string", connectionString);
	persistence.setString("clouddb.user", connectionOptions.getOption("user"));
	persistence.setString("clouddb.password", connectionOptions.getOption("password"));
	persistence.setString("clouddb.configoptions", connectionOptions.getOption(configOptionsKey));
	persistence.setString("clouddb.createdb", connectionOptions.getOption(createDbKey));
	persistence.setString("clouddb.schema", connectionOptions.getOption("cloudschema"));
	persistence.setString("clouddb.database", connectionOptions.getOption("databaseName"));
	persistence.setString("clouddb.persistence_info", connectionOptions.getOption(persistenceInfoKey));
	persistence.setString("clouddb.persistence_id", connectionOptions.getOption(persistenceIdKey));
	// Cloud uses empty string for catalog name.
	openEngine(persistence, emptyString);
}

	@Override
	public String getEncoding()
	{
		return "utf-8";
	}
	
	@Override
	public boolean isScrollable()
	{
		return true;
	}
	
	public void openEngine(ConfigReader persistence, String catalogName) 
		throws SQLException 
	{
		String optionText;
		int i;
		try
		{
			// Null option text also makes parseInt throw NumberFormatException, so a missing,
			// non-numeric or negative fetch size all fail with error 7005 and SQLState 08001.
			optionText = connectionOptions.getOption(fetchSizeKey);
			fetchSize = Integer.parseInt(optionText);
			if(fetchSize < 0)
			{
				throw new NumberFormatException();
			}
		}
		catch(NumberFormatException e)
		{
			throw exceptions.createException(7005, new String[] { fetchSizeKey }, "08001");
		}
		
		// Any value other than BatchEmulated or Ignore, including unknown text, selects
		// noTransactionMode.
		optionText = getStringOption(transactionModeKey, noTransactionsValue);
		if(optionText.equalsIgnoreCase(batchEmulatedValue))
		{
			transactionMode = batchEmulatedMode;
		}
		else if(optionText.equalsIgnoreCase(ignoreValue))
		{
			transactionMode = ignoreMode;
		}
		else {
			transactionMode = noTransactionMode;
		}
		
		// An absent option keeps scrollableBasic; only 1 or 3 pass, so both "2" and "abc" raise
		// error 7005.
		optionText = connectionOptions.getOption(scrollableResultSetsKey);
		if(optionText != null)
		{
			try
			{
				scrollableMode = Integer.parseInt(optionText);
				if(scrollableMode != scrollableBasic && scrollableMode != scrollableFull)
				{
					throw new Exception();
				}
			}
			catch(Exception e)
			{
				throw exceptions.createException(7005, new String[] { scrollableResultSetsKey }, "08001");
			}
		}
		
		// callBehavior is 2 only for ReturnResults; any other text, including unknown text, gives
		// 1.
		int callLimit= getIntOption(stmtCallLimitKey, stmtCallLimit);
		int callBehavior;

		if(getStringOption(stmtCallLimitBehaviorKey, errorAlwaysValue).equalsIgnoreCase(returnResultsValue))
		{
			callBehavior = 2;
		}
		else {
			callBehavior = 1;
		}
		// The readonly option becomes the final argument of CloudSqlEngine.open.
		boolean privateSettings= connectionOptions.getBooleanOption(readOnlyKey);
		// These engine settings are written on every open, whatever the user options say.
		persistence.setBoolean("shutdown", true);
		persistence.setInt("hsqldb.applog", 2);
		persistence.setInt("hsqldb.script_format", 2);
		persistence.setBoolean("sql.enforce_strict_size", true);
		optionText = getStringOption(sqlEngineModeKey, CloudConnection.defaultEngineMode);
		if(optionText.equalsIgnoreCase(CloudConnection.directEngineMode))
		{
			engineMode = engineDirect;
		}
		else if(optionText.equalsIgnoreCase(CloudConnection.serverEngineMode))
		{
			engineMode = engineServer;
		}
		else if(optionText.equalsIgnoreCase(CloudConnection.directSerialEngineMode))
		{
			engineMode = 2;
		}
		else
		{
			throw exceptions.createException(7005, new String[] { CloudConnection.sqlEngineModeKey }, "08001");
		}
		
		// A non-numeric port falls back to 19928 without an error, unlike fetchsize, which fails.
		i = getIntOption(CloudConnection.serverPortKey, Integer.parseInt(CloudConnection.defaultPort));
		String host = getStringOption(CloudConnection.serverHostKey, CloudConnection.localhostName);
		
		try
		{
			// Engine warnings are copied to the connection only when open succeeds; an
			// AdapterException is converted keeping its SQLState and error code.
			cloudSqlEngine = CloudSqlEngine.open(persistence, catalogName, callLimit, callBehavior, engineMode, host, i, privateSettings);
			
			addEngineWarnings(warnings);
		}
		catch(AdapterException e)
		{
			throw toSqlException(e);
		}

	}
	/**
	 * Returns useful connection option values.
	 * 
	 * @param optionName name of option
	 * @param defaultValue assigned if option is absent or not a number
	 * @return the option value as an integer
	 */
	final int getIntOption(String optionName, int defaultValue)
	{
		String value;
		int i;
		
		value = connectionOptions.getOption(optionName);
		i= defaultValue;
		if(value  != null)
		{
			try
			{
				// Parse failures are swallowed, so "12x" yields defaultValue.
				i = Integer.parseInt(value);
			}
			catch(Exception e)
			{
			}
		}
		return i;
	}
	
	/**
	 * Treats an empty option like an absent one, so transactionmode set to "" yields the given
	 * default.
	 */
	final String getStringOption(String optionName, String defaultValue)
	{
		String value;
		
		value = connectionOptions.getOption(optionName);
		if(value == null || value.length() == 0)
		{
			value = defaultValue;
		}
		return value;
	}

	@Override
	public void applyAutoCommit(boolean autoCommit) 
		throws SQLException 
	{
		try
		{
			// Before the engine is opened, or after close, the request is skipped without error.
			if(cloudSqlEngine != null)
			{
				cloudSqlEngine.setAutoCommit(autoCommit);
			}
		}
		catch(AdapterException e)
		{
			throw toSqlException(e);
		}
	}

	@Override
	protected void flushPending() throws SQLException
	{
		// Ignore mode skips the flush. BatchAdapterException, a subtype of AdapterException, is
		// caught first so that its per-item errors are chained by the batch overload.
		if(transactionMode == ignoreMode)
		{
			return;
		}
		try
		{
			cloudSqlEngine.flush();
			addEngineWarnings(warnings);
		}
		catch(BatchAdapterException batchError)
		{
			throw toSqlException(batchError);
		}
		catch(AdapterException e)
		{
			throw toSqlException(e);
		}
	}

	@Override
	protected void rollback() throws SQLException
	{
		// Ignore mode raises error 7002 with SQLState 25000 here, whereas commit returns quietly
		// in that mode; noTransactions mode still reaches the engine.
		if(transactionMode == ignoreMode)
		{
			throw exceptions.createException(7002, "25000");
		}
		try
		{
			cloudSqlEngine.rollback();
			addEngineWarnings(warnings);
		}
		catch(AdapterException e)
		{
			throw toSqlException(e);
		}
	}

	@Override
	protected void commit() throws SQLException
	{
		// Ignore mode succeeds without contacting the engine and noTransactions mode fails with
		// 7001 and HYC00, so only BatchEmulated reaches commitBatch(false).
		if(transactionMode == ignoreMode)
		{
			return;
		}
		if(transactionMode == noTransactionMode)
		{
			throw exceptions.createException(7001, "HYC00");
		}
		
		try
		{
			cloudSqlEngine.commitBatch(false);
			addEngineWarnings(warnings);
		}
		catch(BatchAdapterException batchError)
		{
			throw toSqlException(batchError);
		}
		catch(AdapterException e)
		{
			throw toSqlException(e);
		}
	}

	@Override
	protected void beginTransaction() throws SQLException
	{
		if(getTransactionMode() != batchEmulatedMode)
		{
			return;	// only BatchEmulated defers writes until commit
		}
		try
		{
			// Reached only in BatchEmulated mode; it calls the same engine method as commit, but
			// with true.
			cloudSqlEngine.commitBatch(true);
			addEngineWarnings(warnings);
		}
		catch(BatchAdapterException batchError)
		{
			throw toSqlException(batchError);
		}
		catch(AdapterException e)
		{
			throw toSqlException(e);
		}
	}

	@Override
	protected boolean isScrollableOnly(
		)
	{
		// True only when enablescrollableresultsets was given as 3.
		return scrollableMode == scrollableFull;
	}

	/**
	 * Returns the fetch size taken from the connection options.
	 * 
	 * @return fetch size, never negative
	 */
	final int getFetchSize()
	{
		return fetchSize;
	}
	
	/**
	 * Returns how transaction requests are handled.
	 * 
	 * @return batchEmulatedMode, ignoreMode or noTransactionMode
	 */
	final int getTransactionMode()
	{
		return transactionMode;
	}
	
	protected void setTimeZone(String zoneId)
	{
		// TimeZone.getTimeZone returns GMT for an unrecognized id, so a bad zone id raises no
		// error.
		TimeZone zone = TimeZone.getTimeZone(zoneId);
		calendar = new GregorianCalendar(zone);
	}
	
	final Calendar getCalendar()
	{
		// Without a prior setTimeZone, this creates a calendar in the JVM default zone; the same
		// instance is returned on every later call.
		if(calendar == null)
		{
			calendar = new GregorianCalendar();
		}
		return calendar;
	}

	/**
	 * Get a stylized version string, allowing the results to sort by build and show the driver used.
	 * 
	 * @param engineVersion version string returned from the engine
	 * 
	 * @return "(C" followed by the build id, a dot and the engine version text after its first '('
	 */
	@Override
	protected String getServerVersion(String engineVersion)
	{
		PropertiesLoader son;
		String buildId;
		String report;
		int split;

		buildId = "??";
		report = "";
		try
		{
			son = new PropertiesLoader(new SforceResources().getClass(), "cloud.properties");
			buildId = son.load().getProperty("buildid", buildId);
		}
		catch(SforceException e)
		{
		}
		// If cloud.properties cannot be loaded, buildId stays "??". For example, build id 123 and
		// engine text "2.5 (build 7)" give "(C123.build 7)"; with no '(' indexOf returns -1, so
		// the whole text is appended, as in "(C123.2.5".
		report = "(C" + buildId + ".";
		split = engineVersion.indexOf('(');
		report += engineVersion.substring(split + 1);
		return report;
	}

	/**
	 * Both single-error overloads pass the source message as the only argument of message 6001 and
	 * keep the source SQLState and vendor code.
	 */
	final SQLException toSqlException(CloudSqlException exception)
	{
		String[] args = new String[1];
		args[0]= exception.getErrorText();
		String sqlState = exception.getSqlState();
		int code= exception.getErrorCode();
		return exceptions.createException(6001, args, sqlState, code);
	}

	final SQLException toSqlException(AdapterException exception)
	{
		String[] args = new String[1];
		args[0]= exception.getMessage();
		String sqlState = exception.getSqlState();
		int code= exception.getErrorCode();
		return exceptions.createException(6001, args, sqlState, code);
	}

	/**
	 * Collate a batch error and the errors it holds into a chain of exceptions.
	 * 
	 * @param batchError from an statement
	 * @return head of the exception chain
	 */
	final SQLException toSqlException(BatchAdapterException batchError)
	{
		SQLException head;
		SQLException current;
		
		int count = batchError.getCount();
		head = null;
		// Walking backwards keeps the original order: with two errors, i=1 makes e1 the head, i=0
		// links e0 to e1, and the batch error itself is then linked to e0, giving batch, e0, e1.
		for(int i = count-1; i >= 0; i--)
		{
			current = toSqlException(batchError.getError(i));
			if(head != null)
			{
				current.setNextException(head);
			}
			head = current;
		}
		current = toSqlException((AdapterException)batchError);
		if(head != null)
		{
			current.setNextException(head);
		}
		return current;
	}

	final void addEngineWarnings(com.obvivio.jdbc.sforcebase.WarningList settings)
	{
		String sqlState;
		int code;
		int i;
		// A null array means nothing to report; each entry becomes a 6001 warning with its own
		// message, SQLState and code.
		AdapterException[] errors = cloudSqlEngine.takeErrors();
		if(errors != null)
		{
			for(i= 0; i < errors.length; i++)
			{
				AdapterException error = errors[i];
				sqlState = error.getSqlState();
				code= error.getErrorCode();
				settings.addWarning(6001, new String[] { error.getMessage() }, sqlState, code);	
			}
		}
	}

	/**
	 * Get the text form of the engine mode integer value.
	 * 
	 * @param newHow Engine mode value as an integer to convert to a text form
	 * 
	 * @return the text form of the engine mode integer value
	 */
	public abstract String getEngineModeName(int newHow);

	public CloudSqlEngine getCloudSqlEngine() {
		return cloudSqlEngine;
	}

}
