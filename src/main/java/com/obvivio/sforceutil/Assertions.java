package com.obvivio.sforceutil;

/**
 * Internal consistency checks (static) and the connection's diagnostic
 * logger (instance), which writes through its output handler.
 */
public class Assertions
{
	private StandardOutputHandler handler;

	public static void check(String message, boolean condition)
	{
		if (!condition)
			throw(new IllegalStateException(message));
	}	// check(String message, boolean condition)

	public void setHandler(StandardOutputHandler handler)
	{
		this.handler = handler;
	}	// setHandler(StandardOutputHandler handler)

	public void log(String message)
	{
		if (handler != null)
			handler.write(message);
	}	// log(String message)
}	// public class Assertions
