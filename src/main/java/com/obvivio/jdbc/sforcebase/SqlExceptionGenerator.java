package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;
import com.obvivio.sforceutil.PropertiesLoader;
import com.obvivio.sforceutil.SforceException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The purpose of this class is to generate SQLExceptions.
 *
 */
public class SqlExceptionGenerator 
{
	private static final String footprint = "$Revision: #5 $";

	/**
	 * General SQLException error code.  This is used for all
	 * operation failures except communication failures.
	 */
	public static final String SQLSTATE_GENERAL  = "HY000";
	/**
	 * Used when the connection is closed and not able to
	 * make a server roundtrip.
	 */
	public static final String SQLSTATE_CONNECTION  = "08001";

	// These are selected NTLM usage errors.
	public static final int ERR_NTLM_NO_MEMORY = 0x80090300;
	public static final int ERR_NTLM_UNKNOWN_ERROR = 0x80090304;
	public static final int ERR_NTLM_LOGON_DENIED = 0x8009030C;
	public static final int ERR_NTLM_INVALID_HANDLE = 0x80090301;
	public static final int ERR_NTLM_INVALID_TOKEN = 0x80090308;
	public static final int ERR_NTLM_NO_AUTHORITY = 0x80090311;
	public static final int ERR_NTLM_NO_CREDENTIALS = 0x8009030E;
	public static final int ERR_NTLM_UNKNOWN_TARGET = 0x80090303;
	public static final int ERR_NTLM_UNSUPPORTED_ATTRIBUTE = 0x80090302;
	public static final int ERR_NTLM_MUTUAL_AUTH_FAILED = 0x80090322;

	public static final int ERR_UNKNOWN = -1;

	protected BaseMessages messages;
	protected boolean useDriverExceptions;
	private boolean returnVendorCode = false;
	private BaseConnection connection;
	/** Message returned during "no network connection" exceptions.
	 * Keep the global copy here so it is lazy initialized.
	 */
	private static String socketErrorMessage  = null;

	/**
	 * Default constructor.
	 * Note: init() or another constructor must be called before
	 * using the other methods of this class.
	 */
	public SqlExceptionGenerator()
		{
		}

	/**
	 * Constructs an exception-generating helper class to simplify exception
	 * handling within a driver or tool.  The messages file and
	 * returnVendorCode property are initialized.
	 *
	 * @param driverName Name of the driver.
	 * @throws SQLException If the driver's properties file cannot be loaded.
	 */
	public SqlExceptionGenerator(String driverName)
		throws SQLException
		{
		init(driverName);
		}

	public SqlExceptionGenerator(BaseMessages m, boolean returnVendorCode)
		throws SQLException
		{
		init(m, returnVendorCode);
		}
	/**
	 * Initializes the object by reading the messages file.
	 * This method is not thread-safe.
	 *
	 * @param driverName Name of the driver.
	 * @throws SQLException If the driver's properties file cannot be loaded.
	 */
	public void init(String driverName) throws SQLException
		{
		useDriverExceptions = false;
		connection = null;
		messages = new BaseMessages(driverName);
		
		returnVendorCode = loadVendorCodeSetting(driverName);
		}

	/**
	 * Initializes the object.
	 * This method is not thread-safe.
	 *
	 */
	public void init(BaseMessages msgs, boolean returnVendorCode) throws SQLException
		{
		useDriverExceptions = false;
		connection = null;
		this.messages = msgs;
		this.returnVendorCode = returnVendorCode;
		}
	
	/**
	 * Retrieve the underlying messages object.
	 */
	public final BaseMessages getMessages()
		{ return messages; }
	/**
	 * Retrieve the return vendor codes setting.
	 */
	public final boolean isReturnVendorCode()
		{ return returnVendorCode; }

	/**
	 * Sets the database connection associated with this generator.
	 * When the connection is set, any exceptions are checked for
	 * communication errors.  If a communication error occurred such,
	 * the communication component of the connection is closed.
	 */
	public final void setConnection(BaseConnection conn)
		{ this.connection = conn; }

	/** Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 *
	 * @param e The initial exception, perhaps null.
	 * @param chainMode Indicates whether to append the newly
	 *        created exception before or after the chain.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @param sqlState Five character SQLState code.
	 * @param vendorCode Values for the vendor code.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
		                               int chainMode,
		                               int errorCode,
		                               String [] messageArguments,
		                               String sqlState,
		                               int vendorCode)
		{
		String msg = messages.getMessage(errorCode, messageArguments, true);
		SQLException ex = makeException(errorCode, msg, sqlState, vendorCode);
		return chain(e, ex, chainMode);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * @param e The initial exception, perhaps null.
	 * @param chainMode Indicates whether to append the newly
	 *        created exception before or after the chain.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @param sqlState Five character SQLState.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
		                               int chainMode,
		                               int errorCode,
		                               String [] messageArguments,
		                               String sqlState)
		{
		String msg = messages.getMessage(errorCode, messageArguments, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, sqlState, errorCode);
		else
			ex = makeException(errorCode, msg, sqlState);
		return chain(e, ex, chainMode);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * @param e The initial exception, perhaps null.
	 * @param chainMode Indicates whether to append the newly
	 *        created exception before or after the chain.
	 * @param errorCode The message code or ID.
	 * @param sqlState Five character SQLState.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
		                               int chainMode,
		                               int errorCode,
		                               String sqlState)
		{
		String msg = messages.getMessage(errorCode, null, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, sqlState, errorCode);
		else
			ex = makeException(errorCode, msg, sqlState);
		return chain(e, ex, chainMode);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * @param e The initial exception, perhaps null.
	 * @param chainMode Indicates whether to append the newly
	 *        created exception before or after the chain.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
		                               int chainMode,
		                               int errorCode,
		                               String [] messageArguments)
		{
		String msg = messages.getMessage(errorCode, messageArguments, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL, errorCode);
		else
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL);
		return chain(e, ex, chainMode);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * @param e The initial exception, perhaps null.
	 * @param chainMode Indicates whether to append the newly
	 *        created exception before or after the chain.
	 * @param errorCode The message code or ID.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
		                               int chainMode,
		                               int errorCode)
		{
		String msg = messages.getMessage(errorCode, null, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL, errorCode);
		else
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL);
		return chain(e, ex, chainMode);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * This function is the same as the other chainException() functions,
	 * except the chain mode parameter always defaults to CHAIN_BEFORE.
	 * @param e The initial exception, perhaps null.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @param sqlState Five character SQLState code.
	 * @param vendorCode Values for the vendor code.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
									   int errorCode, String [] messageArguments,
									   String sqlState, int vendorCode)
		{
		return chainException(e, CHAIN_BEFORE, errorCode,
								messageArguments, sqlState, vendorCode);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * This function is the same as the other chainException() functions,
	 * except the chain mode parameter always defaults to CHAIN_BEFORE.
	 * @param e The initial exception, perhaps null.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @param sqlState Five character SQL State.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
									   int errorCode, String [] messageArguments,
									   String sqlState)
		{
		return chainException(e, CHAIN_BEFORE, errorCode, messageArguments, sqlState);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * This function is the same as the other chainException() functions,
	 * except the chain mode parameter always defaults to CHAIN_BEFORE.
	 * @param e The initial exception, perhaps null.
	 * @param errorCode The message code or ID.
	 * @param sqlState Five character SQL State.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
									   int errorCode, String sqlState)
		{
		return chainException(e, CHAIN_BEFORE, errorCode, sqlState);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * This function is the same as the other chainException() functions,
	 * except the chain mode parameter always defaults to CHAIN_BEFORE.
	 * @param e The initial exception, perhaps null.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
	                                   int errorCode, String [] messageArguments)
		{
		return chainException(e, CHAIN_BEFORE, errorCode, messageArguments);
		}

	/**
	 * Creates a new exception for the message code and stores it as
	 * the next exception in a chain of exceptions.
	 * This function is the same as the other chainException() functions,
	 * except the chain mode parameter always defaults to CHAIN_BEFORE.
	 * @param e The initial exception, perhaps null.
	 * @param errorCode The message code or ID.
	 * @return The reference to the initial exception, which serves
	 *         as a convenience to the caller if there had been no
	 *         previous chained exception.
	 */
	public SQLException chainException(SQLException e,
	                                   int errorCode)
		{
		return chainException(e, CHAIN_BEFORE, errorCode);
		}

	public final static int CHAIN_BEFORE = 0;
	public final static int CHAIN_AFTER = 1;

	/**
	 * Creates a SQLException for the message code.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @param sqlState Five character SQLState code.
	 * @param vendorCode Values for the vendor code.
	 * @return The new exception.
	 */
	public SQLException createException(int errorCode,
					                    String [] messageArguments,
					                    String sqlState,
					                    int vendorCode)
		{
		String msg = messages.getMessage(errorCode, messageArguments, true);
		return makeException(errorCode, msg, sqlState, vendorCode);
		}

	/**
	 * Creates a SQLException for the driver code and message text.
	 *
     * @param jdbcerr The JDBC error code corresponding to the SQLEXception
     *       state used.
	 * @param sqlState Five character SQL State.
	 * @param vendorCode Values for the vendor code.
	 * @param args Message text (one parameter for message).
	 * @return The new exception.
	 */
	public SQLException createException(String jdbcerr,
		                                String sqlState,
		                                int vendorCode,
										String args)
		{
		String xname = jdbcerr;
		String msg = messages.decorateMessage(xname, args);
		return makeException(6001, msg, sqlState, vendorCode);
		}

	/**
	 * Creates a SQLException for the message code.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @param sqlState Five character SQLState code.
	 * @return The new exception.
	 */
	public SQLException createException(int errorCode,
					                    String [] messageArguments,
					                    String sqlState)
		{
		String msg = messages.getMessage(errorCode, messageArguments, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, sqlState, errorCode);
		else
			ex = makeException(errorCode, msg, sqlState);
		return ex;
		}

	/**
	 * Creates a SQLException for the message code.
	 * @param errorCode The message code or ID.
	 * @param sqlState Five character SQLState code.
	 * @return The new exception.
	 */
	public SQLException createException(int errorCode,
										String sqlState)
		{
		String msg = messages.getMessage(errorCode, null, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, sqlState, errorCode);
		else
			ex = makeException(errorCode, msg, sqlState);
			
		return ex;

		}

	/**
	 * Creates a SQLException for the message code.
	 * @param errorCode The message code or ID.
	 * @param messageArguments If the message has variable fields,
	 *        provide the array of values.
	 * @return The new exception.
	 */
	public SQLException createException(int errorCode,
					                    String [] messageArguments)
		{
		String msg = messages.getMessage(errorCode, messageArguments, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL, errorCode);
		else
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL);
		return ex;
		}

	/**
	 * Creates a SQLException for the message code.
	 * @param errorCode The message code or ID.
	 * @return The new exception.
	 */
	public SQLException createException(int errorCode)
		{
		String msg = messages.getMessage(errorCode, null, false);
		SQLException ex;
		if (returnVendorCode)
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL, errorCode);
		else
			ex = makeException(errorCode, msg, SQLSTATE_GENERAL);
		return ex;
		}

	/**
	 * Wraps an exception for use in a JDBC driver.  If the exception is
	 * a communication exception, it will create a SQLException that can
	 * be identified as such via an SQL State.  Socket timeouts are
	 * returned as driver exceptions.
	 *
	 * @param e Caught exception to wrap.
	 * @return New exception.
	 */
	public SQLException wrapException(Exception e)
		{
		SQLException sqle;
		boolean isDriverException = false;
		boolean translateToConnectionError = false;
		int driverCode = ERR_UNKNOWN;

		if (e instanceof SforceException)
			{
			isDriverException = true;
			translateToConnectionError = ((SforceException)e).isCommunicationError();
			driverCode = ((SforceException)e).getErrorCode();
			}

		// Client cannot be connected to network, but does not know why
		if (e instanceof IOException)
			{
			if (socketErrorMessage == null)
				{
				SforceException wex =
				   new SforceException(1046, "");
				socketErrorMessage = wex.getMessage();
				}
			String msg = e.getMessage();
			if (msg != null)
				translateToConnectionError = msg.equals(socketErrorMessage);
			}

        if (driverCode == 1018)
			sqle = wrapException(e, "08S01");
		else if (driverCode == 1069)
			{
            SQLException mob = createException(6192, "HYT00"); 

            sqle = createException(6191, "08S01");

            sqle.setNextException(mob);
            }
		else if (driverCode == 1001)
			sqle = wrapException(e, "08006"); 
		else if (driverCode == 1029)
            return new BaseSQLException("SOCKETTIMEOUT");
		else if (translateToConnectionError)
			sqle = wrapException(e, "08S01");
		else if (isDriverException && returnVendorCode)
			{
			String msg = messages.formatMessage(e.getMessage(), null, false);
			sqle = makeException(ERR_UNKNOWN, msg, "HY000", ((SforceException)e).getErrorCode());
			}
		else
			{
			if (driverCode == 1070)
				{
				int code = 0;
				try { code = Integer.parseInt(e.getMessage()); } 
				catch (NumberFormatException nfe) {}

				String errorText, sqlState;
				switch (code)
					{
					case ERR_NTLM_NO_MEMORY:
						errorText = "NTLM authentication failed due to insufficient memory";
						sqlState = "HY001";
						break;
					case ERR_NTLM_INVALID_HANDLE:
						errorText = "NTLM authentication failed due to an invalid handle.";
						sqlState = "HY000";
						break;
					case ERR_NTLM_INVALID_TOKEN:
						errorText = "NTLM authentication failed due to an invalid or corrupt token.";
						sqlState = "HY000";
						break;
					case ERR_NTLM_LOGON_DENIED:
						errorText = "NTLM authentication logon denied.";
						sqlState = "28000";
						break;
					case ERR_NTLM_NO_CREDENTIALS:
						errorText = "No credentials available for NTLM authentication.";
						sqlState = "08001";
						break;
					case ERR_NTLM_NO_AUTHORITY:
						errorText = "No authority could be contacted for NTLM authentication.";
						sqlState = "08001";
						break;
					case ERR_NTLM_UNKNOWN_ERROR:
						errorText = "NTLM authentication failed due to unknown internal error.";
						sqlState = "HY000";
						break;
					case ERR_NTLM_UNKNOWN_TARGET:
						errorText = "NTLM authentication failed due to unknown target.";
						sqlState = "08001";
						break;
					case ERR_NTLM_UNSUPPORTED_ATTRIBUTE:
						errorText = "Unsupported NTLM authentication attribute.";
						sqlState = "HY000";
						break;
					case ERR_NTLM_MUTUAL_AUTH_FAILED:
						errorText = "NTLM mutual authentication failed.";
						sqlState = "08001";
						break;
					default:
						errorText = "Unknown error code:" + e.getMessage();
						sqlState = "HY000";
						break;
					}
				String msg = messages.formatMessage(errorText, null, false);
				sqle = makeException(1070, msg, sqlState);
				}
			else
				{
				String msg = messages.formatMessage(e.getMessage(), null, false);
				sqle = makeException(ERR_UNKNOWN, msg, "HY000");
				}
			}

		return sqle;
		}

	/**
	 * Wraps an exception for use in a JDBC driver with the provided
	 * SqlState.  If the exception is a communication exception, it
     * will create a SQLException that can be identified as such.
	 *
     * @param e Caught exception to wrap.
     * @return New exception.
	 */
	public SQLException wrapException(Exception e, String sqlState)
		{
		SQLException sqle;

		boolean isDriverException = false;
		boolean translateToConnectionError = false;
		int driverCode = ERR_UNKNOWN;

		if (e instanceof SforceException)
			{
			isDriverException = true;
			translateToConnectionError = ((SforceException)e).isCommunicationError();
			driverCode = ((SforceException)e).getErrorCode();
			}

        if (driverCode == 1029)
            return new BaseSQLException("SOCKETTIMEOUT");
		if (translateToConnectionError)
			{
			String msg = messages.formatMessage(e.getMessage(), null, false);
			// make a normal SQLException so that the caller sees it as a connection error
			sqle = makeException(ERR_UNKNOWN, msg, "08S01");
			}
		else if (   (isDriverException)
		         && (returnVendorCode))
			{
			String msg = messages.formatMessage(e.getMessage(), null, false);
			sqle = makeException(ERR_UNKNOWN, msg, sqlState, ((SforceException)e).getErrorCode());
			}
		else
			{
			String msg = messages.formatMessage(e.getMessage(), null, false);
			sqle = makeException(ERR_UNKNOWN, msg, sqlState);
			}

		return sqle;
		}

	/**
	 * Wraps an exception for use in a JDBC driver with the provided
	 * SqlState and vendor code.
     *
     * @param e Caught exception to wrap.
     * @return New exception.
	 */
	public SQLException wrapException(Exception e, String sqlState, int vendor)
		{
        SQLException sqle;

        int driver = ERR_UNKNOWN;

        if (e instanceof SforceException)
            {
            driver = ((SforceException)e).getErrorCode();
            }
        
		if (driver == 1029)
            return new BaseSQLException("SOCKETTIMEOUT");
		else
			{
			String msg = messages.formatMessage(e.getMessage(), null, false);
			sqle = makeException(ERR_UNKNOWN, msg, sqlState, vendor);
			}

        return sqle;
		}

	/**
	 * Sets whether driver-specific exceptions are returned instead of
	 * standard JDBC exceptions.
	 *
     * @param flag
	 */
	public void setUseDriverExceptions(boolean flag)
		{
		useDriverExceptions = flag;
		}

	/**
	 * Returns true if driver-specific exceptions are returned instead of
	 * standard JDBC exceptions.
	 *
     * @return True if driver-specific exceptions are used.
	 */
	public boolean isUseDriverExceptions()
		{
		return useDriverExceptions;
		}

	private final SQLException chain(SQLException e1, SQLException e2, int cm)
		{
		SQLException ex = e2;

		if (e1 != null)
			{
			if (cm == CHAIN_BEFORE)
				{
				e2.setNextException(e1);
				ex = e2;
				}
			else
				{
				Assertions.check("Bad chain value specified", (cm == CHAIN_AFTER));
				e1.setNextException(e2);
				ex = e1;
				}
			}
		return ex;
		}

	private final SQLException makeException(int driverCode, String msg,
											String sqlstate, int vendorCode)
		{
		if ((connection != null) && (sqlstate.startsWith("08")))
			{
			CloudConnectionBase comm = connection.impl;
			// A communication error occurred in this connection.
			// Close and clean up.
			if (comm != null)
				{
				boolean shouldLog = (comm.state != 1);
				comm.setState(1);
				if (shouldLog)
					{
					try
						{ comm.close(); }
					catch (Exception e) {}
					}
				}
			}
		if (useDriverExceptions)
			{
			return new BaseSQLException(msg, sqlstate, vendorCode);
			}

		SQLException ex = newException(driverCode, msg, sqlstate, vendorCode);

		return ex;
		}

	private final SQLException makeException(int driverCode, String msg, String sqlstate)
		{
		if ((connection != null) && (sqlstate.startsWith("08")))
			{
			CloudConnectionBase comm = connection.impl;
			// A communication error occurred in this connection.
			// Close and clean up.
			if (comm != null)
				{
				boolean shouldLog = (comm.state != 1);
				comm.setState(1);
				if (shouldLog)
					{
					try
						{ comm.close(); }
					catch (Exception e) { }
					}
				}
			}
		if (useDriverExceptions)
			{
			return new BaseSQLException(msg, sqlstate);
			}

		SQLException ex = newException(driverCode, msg, sqlstate);

		return ex;
		}

	public SQLException newException(int driverCode, String msg, String sqlstate)
		{
			return new SQLException(msg, sqlstate);
		}

	public SQLException newException(int driverCode, String msg, String sqlstate, int vendorCode)
		{
			return new SQLException(msg, sqlstate, vendorCode);
		}

	private final boolean loadVendorCodeSetting(String driverName) throws SQLException
		{
		String lcName = driverName.toLowerCase();
		try
			{
			Class driverClass = Class.forName("com.obvivio.jdbc." + lcName + "." +
				                              driverName + "Driver");
			PropertiesLoader p = new PropertiesLoader(driverClass, lcName+".properties");
			Properties base = p.load();
			String returnVendorCodeStr = base.getProperty("returnVendorCode", "false");
			return returnVendorCodeStr.equalsIgnoreCase("true");
			}
		catch (SforceException e)
			{
			throw wrapException(e);	// Resource file not found
			}
		catch (ClassNotFoundException e)
			{
			// Don't raise an exception, just return false.
			return false;
			}
		}
}
