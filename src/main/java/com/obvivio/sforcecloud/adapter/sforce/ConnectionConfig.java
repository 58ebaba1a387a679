package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.ConnectionProperties;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap.partner.QueryOptions;

/**
 * Salesforce connection configuration properties.
 */

public class ConnectionConfig extends ConnectionProperties
{
	private static String revision = "$Revision: #6 $";

	// Values that may be used for bulkloadasync property.
	static public final int ASYNC_OFF = 0;
	static public final int ASYNC_ON = 1;
	
	// Values that may be used for bulkloadconcurrencymode property.
	public static final int SERIAL_MODE = 0;
	public static final int PARALLEL_MODE = 1;
	
	// Define the names of connection properties. Note: The key must be in lower case.
	public static final String BULK_LOAD_ASYNC_KEY = "bulkloadasync";
	public static final String BULK_LOAD_CONCURRENCY_MODE_KEY = "bulkloadconcurrencymode";
	public static final String BULK_LOAD_POLL_INTERVAL_KEY = "bulkloadpollinterval";
	public static final String BULK_LOAD_THRESHOLD_KEY = "bulkloadthreshold";
	public static final String BULK_LOAD_BATCH_SIZE_KEY = "bulkloadbatchsize";
	public static final String ENABLE_BULK_LOAD_KEY = "enablebulkload";
	public static final String USER_ID_KEY = "userid";
	public static final String PASSWORD_KEY = "password";
	public static final String SECURITY_TOKEN_KEY = "securitytoken";
	public static final String WS_FETCH_SIZE_KEY = "wsfetchsize";
	public static final String LOGIN_HOST_KEY = "loginhost";
	public static final String WS_TIMEOUT_KEY = "wstimeout";
	public static final String WS_COMPRESS_DATA_KEY = "wscompressdata";
	public static final String WS_RETRY_COUNT_KEY = "wsretrycount";
	public static final String ENABLE_TEST_PROCS_KEY = "enabletestprocs";
	public static final String MAX_DESCRIBE_OBJECTS_KEY = "maxdescribeobjects";
	public static final String PROXY_HOST_KEY = "proxyhost";
	public static final String PROXY_PORT_KEY = "proxyport";
	public static final String PROXY_USER_KEY = "proxyuser";
	public static final String PROXY_PASSWORD_KEY = "proxypassword";
	public static final String SERIALIZE_CREATE_COLUMNS_KEY = "serializecreatecolumns";
	public static final String LOG_SOAP_KEY =  "logsoap";
	public static final String D2C_DATA_STORE_ID_KEY = "d2cdatastoreid";
	public static final String ENABLE_HTTP_CHUNKING_KEY = "enablehttpchunking";
	
	// Values used for default values.
	public static final int DEFAULT_PROXY_PORT = 0;
	public static final int DEFAULT_POLL_INTERVAL = 10;
	public static final ConcurrencyMode DEFAULT_CONCURRENCY_MODE = ConcurrencyMode.getDefault();
	public static final int DEFAULT_BULK_LOAD_THRESHOLD = 4000;
	public static final int DEFAULT_BULK_LOAD_BATCH_SIZE = 0;
	public static final int DEFAULT_WS_RETRY_COUNT = 0;
	public static final int MAX_WS_FETCH_SIZE = 2000;
	public static final int DEFAULT_WS_TIMEOUT = 120;
	public static final int DEFAULT_BULK_LOAD_ASYNC = 0;
	public static final String DEFAULT_LOGIN_HOST = "login.salesforce.com";
	public static final int DEFAULT_MAX_DESCRIBE_OBJECTS = 100;
	public static final boolean DEFAULT_HTTP_CHUNKING = true;

	// Define valid properties.
	static 
	{
		registerProperty(BULK_LOAD_ASYNC_KEY);
		registerProperty(BULK_LOAD_CONCURRENCY_MODE_KEY);
		registerProperty(BULK_LOAD_POLL_INTERVAL_KEY);
		registerProperty(BULK_LOAD_THRESHOLD_KEY);
		registerProperty(BULK_LOAD_BATCH_SIZE_KEY);
		registerProperty(ENABLE_BULK_LOAD_KEY);
		registerProperty(USER_ID_KEY);
		registerProperty(PASSWORD_KEY);
		registerProperty(SECURITY_TOKEN_KEY);
		registerProperty(WS_FETCH_SIZE_KEY);
		registerProperty(LOGIN_HOST_KEY);
		registerProperty(WS_TIMEOUT_KEY);
		registerProperty(WS_COMPRESS_DATA_KEY);
		registerProperty(WS_RETRY_COUNT_KEY);
		registerProperty(ENABLE_TEST_PROCS_KEY);
		registerProperty(MAX_DESCRIBE_OBJECTS_KEY);
		registerProperty(PROXY_HOST_KEY);
		registerProperty(PROXY_PORT_KEY);
		registerProperty(PROXY_USER_KEY);
		registerProperty(PROXY_PASSWORD_KEY);
		registerProperty(SERIALIZE_CREATE_COLUMNS_KEY);
		registerProperty(LOG_SOAP_KEY);
		registerProperty(D2C_DATA_STORE_ID_KEY);
		registerProperty(ENABLE_HTTP_CHUNKING_KEY);
	}

	// Login information.
	private String userId;
	
	// Password portion of login.
	private String password;
	
	// Security token portion of login.
	private String securityToken;
	
	// The number of rows to retrieve per call to the web service.
	// This value ranges from 0-2000 with 0 mapping to 2000 before we
	// use it in the code.
	private int wsFetchSize;

	//  Host to use for login.
	private String loginHost;

	/** Web service timeout in seconds. */
	private int wsTimeout;

	/** Global compressData flag. */
	private int wsCompressData;

	/** Web service retry count. */
	private int wsRetryCount;

	// Bulk load polling interval. 
	private int bulkLoadPollInterval;

	private ConcurrencyMode bulkLoadConcurrencyMode;

	// Bulk load threshold.
	private int bulkLoadThreshold;

	// Number of records to load at a time for bulk load insert and upsert.
	private int bulkLoadBatchSize;

	// True if bulk load is enabled.
	private boolean enableBulkLoad;

	// Nonzero to enable test procedures.
	private int enableTestProcs;

	// Maximum number of objects to describe, between 20 and 100.
	private int maxDescribeObjects;

	// Nonzero to use async mode of loading data.
	private int bulkLoadAsync;	

	// Proxy information for web service.
	private String proxyHost;
	
	private int proxyPort;
	
	private String proxyUser;
	
	private String proxyPassword;

	/** Should custom columns be created when a table is created. */
	private int serializeCreateColumns;

	/**
	 * Precomputed key string containing host, user, password and security token.
	 */
	final String fullConnectionKey;
	private int logSoap;
	private int d2cDataStoreId;
	private boolean enableHttpChunking;
	final String hostUserConnectionKey;
	final QueryOptions queryOptions;
	final int timeoutMillis;
	
	/**
	 * Initialize a properties instance from the connection URL.
	 * @param url Connection URL.
	 */
	ConnectionConfig(String url, SforceErrorMapper errorFactory) throws AdapterException
	{
		super(url, errorFactory);

		load();
		
		StringBuilder fullKeyBuffer = new StringBuilder();
		
		fullKeyBuffer.append(LOGIN_HOST_KEY);
		fullKeyBuffer.append("=");
		fullKeyBuffer.append(loginHost.toLowerCase());
		fullKeyBuffer.append(";");

		fullKeyBuffer.append(USER_ID_KEY);
		fullKeyBuffer.append("=");
		fullKeyBuffer.append(userId.toLowerCase());
		this.hostUserConnectionKey = fullKeyBuffer.toString();
				
		fullKeyBuffer.append(";");
		fullKeyBuffer.append(password.toLowerCase());
		fullKeyBuffer.append(securityToken.toLowerCase());
		this.fullConnectionKey = fullKeyBuffer.toString();

		queryOptions = new QueryOptions();
		queryOptions.setBatchSize(wsFetchSize);
		timeoutMillis = wsTimeout * 1000;
	}
	
	/**
	 * Read configuration properties.
	 * @throws AdapterException 
	 */
	@Override
	protected void load() throws AdapterException
	{
		super.load();
		
		userId = getStringValue(USER_ID_KEY, "");
		password = getStringValue(PASSWORD_KEY, "");
		securityToken = getStringValue(SECURITY_TOKEN_KEY, "");
		
		wsFetchSize = getIntValue(WS_FETCH_SIZE_KEY, 0);
		if ((wsFetchSize < 0) || (wsFetchSize > MAX_WS_FETCH_SIZE))
			throw errorFactory.namedIndexError(WS_FETCH_SIZE_KEY, 0, MAX_WS_FETCH_SIZE);
		
		if (wsFetchSize == 0)
			wsFetchSize = MAX_WS_FETCH_SIZE;
		
		loginHost = getStringValue(LOGIN_HOST_KEY, DEFAULT_LOGIN_HOST);

		wsTimeout = getIntValue(WS_TIMEOUT_KEY, 120);
		if (wsTimeout < 0)
			throw errorFactory.stringArgError(WS_TIMEOUT_KEY);

		wsRetryCount = getIntValue(WS_RETRY_COUNT_KEY, 0);
		if (wsRetryCount < 0)
			throw errorFactory.stringArgError(WS_RETRY_COUNT_KEY);

		String compressData = getStringValue(WS_COMPRESS_DATA_KEY, null);
		if (compressData != null)
		{
			compressData = compressData.toLowerCase();
			if (compressData.equals("compress"))
				wsCompressData = 1;
			else if (compressData.equals("none"))
				wsCompressData = 0;
			else
				throw errorFactory.stringArgError(WS_COMPRESS_DATA_KEY);
		}
		else
			wsCompressData = 1;

		bulkLoadPollInterval = getIntValue(BULK_LOAD_POLL_INTERVAL_KEY, DEFAULT_POLL_INTERVAL); 
		if (bulkLoadPollInterval <= 0)
			throw errorFactory.stringArgError(BULK_LOAD_POLL_INTERVAL_KEY); 

		String concurrencyMode = getStringValue(BULK_LOAD_CONCURRENCY_MODE_KEY, null);
		if (concurrencyMode != null)
		{
			concurrencyMode = concurrencyMode.toLowerCase();
			if (concurrencyMode.equals("parallel"))
				bulkLoadConcurrencyMode = ConcurrencyMode.PARALLEL;
			else if (concurrencyMode.equals("serial"))
				bulkLoadConcurrencyMode = ConcurrencyMode.SERIAL;
			else
				throw errorFactory.stringArgError(BULK_LOAD_CONCURRENCY_MODE_KEY);
		}
		else
			bulkLoadConcurrencyMode = DEFAULT_CONCURRENCY_MODE;

		bulkLoadThreshold = getIntValue(BULK_LOAD_THRESHOLD_KEY, DEFAULT_BULK_LOAD_THRESHOLD);
		if (bulkLoadThreshold < 0)
			throw errorFactory.stringArgError(BULK_LOAD_THRESHOLD_KEY);

		bulkLoadBatchSize = getIntValue(BULK_LOAD_BATCH_SIZE_KEY, DEFAULT_BULK_LOAD_BATCH_SIZE);
		if (bulkLoadBatchSize < 0)
			throw errorFactory.stringArgError(BULK_LOAD_BATCH_SIZE_KEY);

		enableBulkLoad = getBooleanValue(ENABLE_BULK_LOAD_KEY, Boolean.FALSE);

		bulkLoadAsync = getIntValue(BULK_LOAD_ASYNC_KEY, DEFAULT_BULK_LOAD_ASYNC);
		if (bulkLoadAsync != ASYNC_OFF && bulkLoadAsync != ASYNC_ON)
			throw errorFactory.stringArgError(BULK_LOAD_ASYNC_KEY);

		enableTestProcs = getIntValue(ENABLE_TEST_PROCS_KEY, 0);

		maxDescribeObjects = getIntValue(MAX_DESCRIBE_OBJECTS_KEY, 
										 DEFAULT_MAX_DESCRIBE_OBJECTS);
		if (maxDescribeObjects > DEFAULT_MAX_DESCRIBE_OBJECTS ||
			maxDescribeObjects < 20)
			throw errorFactory.stringArgError(MAX_DESCRIBE_OBJECTS_KEY);
	
		proxyHost = getStringValue(PROXY_HOST_KEY, "");
		
		proxyPort = getIntValue(PROXY_PORT_KEY, DEFAULT_PROXY_PORT);
		if (proxyPort < 0)
			throw errorFactory.stringArgError(PROXY_PORT_KEY);
		
		proxyUser = getStringValue(PROXY_USER_KEY, "");
		proxyPassword = getStringValue(PROXY_PASSWORD_KEY, "");
		
		serializeCreateColumns = getIntValue(SERIALIZE_CREATE_COLUMNS_KEY, 0);
		
		logSoap = getIntValue(LOG_SOAP_KEY, 0);
		this.d2cDataStoreId = getIntValue(D2C_DATA_STORE_ID_KEY, 0);
		
		enableHttpChunking = getBooleanValue(ENABLE_HTTP_CHUNKING_KEY, 
											 DEFAULT_HTTP_CHUNKING);
	}

	/**
	 * Returns true if a key should be hidden from the user using a call
	 * to getProperties().
	 * @param key Key to check.
	 * @return True for the password, security token and proxy password keys.
	 */
	@Override
	protected boolean isHidden(String key)
	{
		return (key == PASSWORD_KEY) ||
			   (key == SECURITY_TOKEN_KEY) ||
			   (key == PROXY_PASSWORD_KEY);
	}

	///////////////////////////////////////////////////////////////////////////////
	// Methods used to get connection properties.
	///////////////////////////////////////////////////////////////////////////////

	public String getUserId()
	{
		return userId;
	}

	public String getPassword()
	{
		return password;
	}

	public String getSecurityToken()
	{
		return securityToken;
	}

	public int getWsFetchSize()
	{
		return wsFetchSize;
	}
	
	public String getLoginHost()
	{
		return loginHost;
	}

	public int getWsTimeout()
	{
		return wsTimeout;
	}

	public int getWsRetryCount()
	{
		return wsRetryCount;
	}
	
	public int getWsCompressData()
	{
		return wsCompressData;
	}

	public int getBulkLoadPollInterval()
	{
		return bulkLoadPollInterval;
	}
	
	public ConcurrencyMode getBulkLoadConcurrencyMode()
	{
		return bulkLoadConcurrencyMode;
	}
	
	public int getBulkLoadThreshold()
	{
		return bulkLoadThreshold;
	}

	public int getBulkLoadBatchSize()
	{
		return bulkLoadBatchSize;
	}

	public boolean isEnableBulkLoad()
	{
		return enableBulkLoad;
	}

	@Override
	public String getUrlPrefix() 
	{
		return hostUserConnectionKey;
	}
	
	public int getBulkLoadAsync()
	{
		return bulkLoadAsync;
	}
	
	public int getEnableTestProcs()
	{
		return enableTestProcs;
	}

	public int getMaxDescribeObjects()
	{
		return maxDescribeObjects;
	}

	/** Get the proxy host used for web service access. */
	public String getProxyHost()
	{
		return proxyHost;
	}

	/** Get the proxy port used for web service access. */
	public int getProxyPort()
	{
		return proxyPort;
	}

	/** Get the user to authenticate with at the proxy. */
	public String getProxyUser()
	{
		return proxyUser;
	}

	/** Get the password used for authentication with the proxy. */
	public String getProxyPassword()
	{
		return proxyPassword;
	}

	public int getSerializeCreateColumns()
	{
		return serializeCreateColumns;
	}

	public int getLogSoap()
	{
		return logSoap;
	}
	
	public int getD2cDataStoreId()
	{
		return d2cDataStoreId;
	}
	
	public boolean isEnableHttpChunking()
	{
		return enableHttpChunking;
	}
}
