package com.obvivio.jdbc.sforce;

import com.obvivio.jdbc.sforcebase.DriverProperties;
import com.obvivio.jdbc.sforcecloud.CloudConnection;
import com.obvivio.jdbc.sforcecloud.LoggingDriverBase;

import java.util.logging.Logger;

/**
 * The Salesforce JDBC driver: jdbc:obvivio:sforce://&lt;loginhost&gt;[;Name=Value]...
 * Its support classes are found by its name (DriverFactory): SforceImplConnection, SforceURLParser,
 * SforceLocalMessages and the SforceLocal bundle; its versions are in sforce.properties.
 */
public class SforceDriver extends LoggingDriverBase
{
	public static final String defaultLogConfigFile = "ddlogging.properties";

	static
	{
		registerDriver(new SforceDriver());
	}

	/**
	 * The java.util.logging configuration file: the logconfigfile property, else ddlogging.properties
	 * (read only where such a file exists).
	 */
	@Override
	protected String getLogConfigPath(DriverProperties props)
	{
		String path = props.getValue(CloudConnection.logConfigFileKey);
		return path == null ? defaultLogConfigFile : path;
	}

	/** The parent of the driver's loggers, com.obvivio.jdbc.sforcecloud.&lt;log config file name&gt;. */
	@Override
	public Logger getParentLogger()
	{
		return Logger.getLogger("com.obvivio.jdbc.sforcecloud");
	}

	public static void main(String[] args)
	{
		printDriverVersion(new SforceDriver());
	}
}
