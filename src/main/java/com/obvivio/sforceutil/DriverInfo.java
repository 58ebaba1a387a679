package com.obvivio.sforceutil;

import java.sql.Driver;
import java.util.Properties;

/**
 * A JDBC driver loaded by class name, with the properties to connect with.
 */
public final class DriverInfo
{
	private final Driver driver;
	private final Properties properties;

	private DriverInfo(Driver driver, Properties properties)
	{
		this.driver = driver;
		this.properties = properties;
	}	// DriverInfo(Driver driver, Properties properties)

	public static DriverInfo forName(String className, Properties properties)
	throws SforceException
	{
		Object instance;
		try
		{
			instance = Class.forName(className).getDeclaredConstructor().newInstance();
		}	// try
		catch (ClassNotFoundException e)
		{
			throw(new SforceException(1022, className));
		}	// catch (ClassNotFoundException e)
		catch (ReflectiveOperationException | LinkageError | SecurityException e)
		{
			throw(new SforceException(1033, className));
		}	// catch

		if (!(instance instanceof Driver))
			throw(new SforceException(1034, className));

		return(new DriverInfo((Driver)instance, properties));
	}	// forName(String className, Properties properties)

	public Driver getDriver()
	{
		return(driver);
	}	// getDriver()

	public Properties getProperties()
	{
		return(properties);
	}	// getProperties()
}	// public final class DriverInfo
