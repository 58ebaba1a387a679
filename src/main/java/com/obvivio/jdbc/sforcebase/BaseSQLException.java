/*
 * An SQLException that keeps its own message, SQLState and vendor code and returns them from
 * overridden getters; every constructor calls the no-argument super constructor. Constructors
 * given an SQLState also write the message and state to the DriverManager log writer when one is
 * set.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.PrintWriter;
import java.sql.DriverManager;
import java.sql.SQLException;

class BaseSQLException extends SQLException
{
	private final static String footprint = "$Revision: #1 $";
	// Standard SQLException mechanism
	private String reason;
	private String sqlState;
	private int vendorCode;


	public BaseSQLException(String reason, String key, int vendor_code)
	{
		super();
		this.reason = reason;
		sqlState = key;
		vendorCode = vendor_code;
		// The fields are assigned before logging because logToDriver reads the message through
		// getMessage.
		logToDriver("BaseSQLException: SQLState(" +
			key + ") vendor code(" + vendor_code + ")");
	}


	public BaseSQLException(String reason, String key)
	{
		super();
		this.reason = reason;
		sqlState = key;
		vendorCode = 0;
		logToDriver("BaseSQLException: SQLState(" + key + ")");
	}

	/**
	 * Constructors without an SQLState do not log.
	 */
	public BaseSQLException(String reason)
	{
		super();
		this.reason = reason;
		sqlState = null;
		vendorCode = 0;
	}


	public BaseSQLException()
	{
		super();
		reason = null;
		sqlState = null;
		vendorCode = 0;
	}


	@Override
	public String getSQLState()
	{
		return sqlState;
	}


	@Override
	public int getErrorCode()
	{
		return vendorCode;
	}


	@Override
	public String getMessage()
	{
		return reason;
	}


	private final void logToDriver(String message)
	{
		PrintWriter w = DriverManager.getLogWriter();

		if (w != null)
		{
			w.println("BaseSQLException: " + getMessage());
			w.println(message);
			w.flush();
		}
	}

}
