package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads a properties resource that lies beside a class.
 */
public class PropertiesLoader
{
	private final Class<?> anchor;
	private final String name;

	public PropertiesLoader(Class<?> anchor, String name)
	{
		this.anchor = anchor;
		this.name = name;
	}	// PropertiesLoader(Class anchor, String name)

	public Properties load()
	throws SforceException
	{
		InputStream in = anchor.getResourceAsStream(name);
		if (in == null)
			throw(new SforceException(1020, name));

		try
		{
			Properties properties = new Properties();
			properties.load(in);
			return(properties);
		}	// try
		catch (IOException | IllegalArgumentException e)
		{
			throw(new SforceException(1021, name));
		}	// catch
		finally
		{
			try
			{
				in.close();
			}	// try
			catch (IOException e)
			{
				// the properties are already read
			}	// catch (IOException e)
		}	// finally
	}	// load()
}	// public class PropertiesLoader
