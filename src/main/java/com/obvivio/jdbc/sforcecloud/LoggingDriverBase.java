package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.BaseDriver;
import com.obvivio.jdbc.sforcebase.DriverProperties;

public abstract class LoggingDriverBase extends BaseDriver
{
    private static String revision = "$Revision: #1 $";

	@Override
	protected String filterSpyAttributes(
		String attributes,
		DriverProperties props)
	{
	    // If logging is enabled, use the log option built from the log config file instead
	    String configFile = CloudConnection.buildLogOption(
	            props.getValue("logconfigfile"), 
	            getLogConfigPath(props));
	    return (configFile == null ? attributes : configFile);
	}

	protected abstract String getLogConfigPath(DriverProperties props);
}
