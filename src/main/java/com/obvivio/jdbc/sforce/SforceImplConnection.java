/*
 * Turns the driver's connection properties into the settings the engine's Salesforce adapter
 * reads. initialize runs the base setup and then fills user from userid when only userid was
 * given. addPersistenceSettings then records the adapter name and the schema, and stores a
 * connection string built from user, password and every entry of sforceOptions before calling the
 * base step. The same table feeds describeProperties, so an option added to it is both listed as a
 * property and passed to the adapter.
 */
package com.obvivio.jdbc.sforce;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.jdbc.sforcebase.DriverProperties;
import com.obvivio.jdbc.sforcebase.DriverPropertyStore;
import com.obvivio.jdbc.sforcebase.SqlExceptionGenerator;
import com.obvivio.jdbc.sforcecloud.CloudConnection;
import com.obvivio.sforcecloud.adapter.ConnectionProperties;
import com.obvivio.sforcecloud.adapter.sforce.ConnectionConfig;
import com.obvivio.sforcecloud.adapter.sforce.SforceAdapter2;

import java.sql.SQLException;

/**
 * The back end of a Salesforce connection: the engine with the Salesforce adapter.  The driver's
 * properties become the engine's options; the Salesforce ones (ConnectionConfig) go into the adapter's
 * connection string, name=value;name=value.
 */
public class SforceImplConnection extends CloudConnection
{
	/** The schema of the Salesforce objects: the driver's name, in the case unquoted identifiers take. */
	public static final String schemaName = "SFORCE";

	/** The Salesforce connection options besides user and password: name, description. */
	private static final String[][] sforceOptions = {
		{ ConnectionConfig.SECURITY_TOKEN_KEY, "Security token appended to the password at login" },
		{ ConnectionConfig.LOGIN_HOST_KEY, "Salesforce login host (default " + ConnectionConfig.DEFAULT_LOGIN_HOST + ")" },
		{ ConnectionConfig.WS_FETCH_SIZE_KEY, "Rows per web service fetch, 0 for the most (2000)" },
		{ ConnectionConfig.WS_TIMEOUT_KEY, "Web service timeout in seconds" },
		{ ConnectionConfig.WS_RETRY_COUNT_KEY, "Web service retries" },
		{ ConnectionConfig.WS_COMPRESS_DATA_KEY, "compress or none" },
		{ ConnectionConfig.ENABLE_BULK_LOAD_KEY, "Bulk API for writes above the threshold" },
		{ ConnectionConfig.BULK_LOAD_THRESHOLD_KEY, "Rows from which a write uses the Bulk API" },
		{ ConnectionConfig.BULK_LOAD_BATCH_SIZE_KEY, "Rows per Bulk API batch" },
		{ ConnectionConfig.BULK_LOAD_ASYNC_KEY, "1 to load asynchronously" },
		{ ConnectionConfig.BULK_LOAD_CONCURRENCY_MODE_KEY, "parallel or serial" },
		{ ConnectionConfig.BULK_LOAD_POLL_INTERVAL_KEY, "Seconds between Bulk API job polls" },
		{ ConnectionConfig.ENABLE_TEST_PROCS_KEY, "1 to list the test procedures" },
		{ ConnectionConfig.MAX_DESCRIBE_OBJECTS_KEY, "Objects per describe call, 20 to 100" },
		{ ConnectionConfig.PROXY_HOST_KEY, "Proxy host" },
		{ ConnectionConfig.PROXY_PORT_KEY, "Proxy port" },
		{ ConnectionConfig.PROXY_USER_KEY, "Proxy user" },
		{ ConnectionConfig.PROXY_PASSWORD_KEY, "Proxy password" },
		{ ConnectionConfig.SERIALIZE_CREATE_COLUMNS_KEY, "1 to create the columns of a new table one by one" },
		{ ConnectionConfig.LOG_SOAP_KEY, "1 to log the SOAP calls" },
		{ ConnectionConfig.D2C_DATA_STORE_ID_KEY, "Data store flavor of the audit columns" },
		{ ConnectionConfig.ENABLE_HTTP_CHUNKING_KEY, "HTTP chunking of requests" },
		{ ConnectionProperties.REFRESH_DIRTY_CACHE_KEY, "1 to refresh a dirty cache at once" },
		{ ConnectionProperties.REFRESH_SCHEMA_KEY, "true to read the Salesforce schema again" },
	};

	public SforceImplConnection()
	{
	}

	/** userid, the Salesforce name of the user, and the JDBC property user are one property. */
	@Override
	public void initialize(DriverProperties options, BaseConnection connection, SqlExceptionGenerator exceptions)
	{
		super.initialize(options, connection, exceptions);
		String user = options.get("user");
		String userId = options.get(ConnectionConfig.USER_ID_KEY);
		// An explicit user always wins: userid is copied only when user is absent, and an empty
		// userid is still copied because only null is tested.
		if(user == null && userId != null)
		{
			options.put("user", userId);
		}
	}

	@Override
	protected void describeProperties(DriverPropertyStore store)
	{
		super.describeProperties(store);
		// Every entry of the table is added after the base properties, in table order, with the
		// same trailing arguments for each option.
		for(int i = 0; i < sforceOptions.length; i++)
		{
			store.add(sforceOptions[i][0], sforceOptions[i][1], emptyString, null, false);
		}
	}

	@Override
	public void addPersistenceSettings() throws SQLException
	{
		// The connection string is built from the options as they stand at this point, so the
		// userid copy made in initialize must already have happened for it to reach the adapter.
		connectionOptions.put("cloudAdapter", SforceAdapter2.PRODUCT_NAME);
		connectionOptions.put("cloudschema", schemaName);
		connectionOptions.put("cloudconnectionstring", buildConnectionString());
		super.addPersistenceSettings();
	}

	/** The adapter's connection string: user, password and the Salesforce options given. */
	final String buildConnectionString()
	{
		StringBuilder text = new StringBuilder();
		// User and password lead the string, followed by the table's options in table order;
		// append skips any that are unset.
		append(text, ConnectionConfig.USER_ID_KEY, connectionOptions.getOption("user"));
		append(text, ConnectionConfig.PASSWORD_KEY, connectionOptions.getOption("password"));
		for(int i = 0; i < sforceOptions.length; i++)
		{
			append(text, sforceOptions[i][0], connectionOptions.get(sforceOptions[i][0]));
		}
		return text.toString();
	}

	/** Adds name=value; a value with separators, quotes or edge blanks is written in double quotes. */
	private static void append(StringBuilder text, String name, String value)
	{
		// A null or empty value adds nothing, not even the separator, so no pair with a blank
		// value is written.
		if(value == null || value.length() == 0)
		{
			return;
		}
		// The separator goes before each pair except the first, so the string never starts or ends
		// with ';'.
		if(text.length() > 0)
		{
			text.append(';');
		}
		text.append(name).append('=');
		// A value is written bare only if it holds none of ; = " ' ( ) and has no leading or
		// trailing whitespace; otherwise it is quoted and inner quotes are doubled, so ab"c is
		// written as "ab""c" and a;b as "a;b".
		if(value.matches("[^;=\"'()]*") && value.trim().equals(value))
		{
			text.append(value);
		}
		else
		{
			text.append('"').append(value.replace("\"", "\"\"")).append('"');
		}
	}

	@Override
	public String getEngineModeName(int newHow)
	{
		// Maps an engine mode number to its name; a number with no case, such as 7, comes back as
		// its decimal text "7".
		switch(newHow)
		{
		case engineDirect:
			return directEngineMode;
		case engineServer:
			return serverEngineMode;
		case 2:
			return directSerialEngineMode;
		default:
			return Integer.toString(newHow);
		}
	}
}
