package com.obvivio.sforceutil;

/**
 * Output handler that writes diagnostic messages to standard output.
 */
public class StandardOutputHandler
{
	public synchronized void write(String message)
	{
		System.out.println(message);
		System.out.flush();
	}	// write(String message)
}	// public class StandardOutputHandler
