/*
 * Wraps data-source logging, connections, pooled connections and SQL exceptions in spy logger
 * objects whose classes and methods are looked up by reflection once, when the class loads.
 * Callers first get a logger handle from GetSpyLoggerForDataSource and then pass that handle to
 * Println, GetSqlException, GetSpyConnection or GetSpyPooledConnection. When the handle is null or
 * a reflective call throws, each helper falls back: Println does nothing and the others return
 * their input unwrapped. Logging problems are therefore never reported to the caller.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.sforceutil.DriverVersion;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
*
* Provides support for logging. The spy logger classes are loaded dynamically
* by reflection; if they cannot be loaded, logging is not available.
*/
class BaseLog
{
	private static final String footprint = "$Revision: #1 $";

	/**
	 * Class names are kept as strings and resolved only through Class.forName at run time, so the
	 * spy classes need not be present when this class is compiled or loaded.
	 */
	static String dataSourceClassName = "javax.sql.DataSource";

	static String spyLoggerForDataSourceClassName = "com.obvivio.jdbcspysforce.SpyLoggerForDataSource";

	static String spyConnectionPre40ClassName = "com.obvivio.jdbcspysforce.SpyConnection";

	static String spyPooledConnectionPre40ClassName = "com.obvivio.jdbcspysforce.SpyPooledConnection";

	static String spyConnectionJDBC40ClassName = "com.obvivio.jdbcspysforce.SpyConnection40";

	static String spyPooledConnectionJDBC40ClassName = "com.obvivio.jdbcspysforce.SpyPooledConnection40";

	static String spyLoggerClassName = "com.obvivio.jdbcspysforce.SpyLogger";

	static String stringClassName = "java.lang.String";

	static String throwableClassName = "java.lang.Throwable";

	static String propertiesClassName = "java.util.Properties";

	static String pooledConnectionClassName = "javax.sql.PooledConnection";

	static String connectionClassName = "java.sql.Connection";

	static String initMethodname = "init";

	static String spyLoggerForDataSourcePrintlnMethodname = "println";

	static String spyLoggerForDataSourceSqlExceptionMethodname = "sqlException";

	static String spyLoggerForDataSourceSetOptionsMethodname = "setOptions";

	/**
	 * Set in the static block to either the pre-JDBC 4.0 or the JDBC 4.0 spy class; stays null if
	 * loading fails before the assignment.
	 */
	static Class spyPooledConnectionClass = null;

	static Class spyConnectionClass = null;

	static Class spyLoggerForDataSourceClass = null;

	/**
	 * Method handles are resolved once in the static block; the block stops at the first
	 * exception, so every handle after the failing lookup stays null.
	 */
	static Method spyLoggerForDataSourceInitMethod = null;

	static Method spyLoggerForDataSourcePrintlnMethod = null;

	static Method spyLoggerForDataSourceSQLExceptionMethod = null;

	static Method spyLoggerForDataSourceSetOptionsMethod = null;

	static Method spyConnectionInitMethod = null;

	static Method spyPooledConnectionInitMethod = null;

	/**
	 * The logger class must be loaded first, because it is also a parameter type of the
	 * pooled-connection init lookup further down.
	 */
	static
	{

		try
		{
			spyLoggerForDataSourceClass = Class.forName(spyLoggerForDataSourceClassName);

			Class dataSourceClass = Class.forName(dataSourceClassName);
			Class[] parameterTypes0 = {dataSourceClass};
			spyLoggerForDataSourceInitMethod =
				spyLoggerForDataSourceClass.getMethod(initMethodname, parameterTypes0);

			Class stringClass = Class.forName(stringClassName);
			Class[] parameterTypes1 = {stringClass};
			spyLoggerForDataSourcePrintlnMethod =
				spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourcePrintlnMethodname, parameterTypes1);



			Class throwableClass = Class.forName(throwableClassName);
			Class[] parameterTypes2 = {throwableClass};
			spyLoggerForDataSourceSQLExceptionMethod =
				spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSqlExceptionMethodname, parameterTypes2);

			Class propertiesClass = Class.forName(propertiesClassName);
			Class[] parameterTypes3 = {propertiesClass};
			spyLoggerForDataSourceSetOptionsMethod =
				spyLoggerForDataSourceClass.getMethod(spyLoggerForDataSourceSetOptionsMethodname, parameterTypes3);

			// JDBC 4.0 spy classes are used from Java 1.6 on
			if (DriverVersion.getJavaVersion() < 1.6)
			{
				spyConnectionClass = Class.forName(spyConnectionPre40ClassName);
				spyPooledConnectionClass = Class.forName(spyPooledConnectionPre40ClassName);
			}
			else
			{
				spyConnectionClass = Class.forName(spyConnectionJDBC40ClassName);
				spyPooledConnectionClass = Class.forName(spyPooledConnectionJDBC40ClassName);
			}

			Class pooledConnectionClass = Class.forName(pooledConnectionClassName);
			Class[] parameterTypes4 = {pooledConnectionClass, spyLoggerForDataSourceClass};
			spyPooledConnectionInitMethod =
				spyPooledConnectionClass.getMethod(initMethodname, parameterTypes4);

			Class connectionClass = Class.forName(connectionClassName);
			Class spyLoggerClass = Class.forName(spyLoggerClassName);
			// The connection spy's init takes a SpyLogger, so Method.invoke in GetSpyConnection
			// succeeds only when the handle passed there is an instance of that class; otherwise
			// it throws and the plain connection is returned.
			Class[] parameterTypes5 = {connectionClass, spyLoggerClass};
			spyConnectionInitMethod =
				spyConnectionClass.getMethod(initMethodname, parameterTypes5);

		}
		catch (Exception e)
		{
			// Only the message is printed; the remaining fields stay null, and the helpers below
			// rely on their catch blocks to absorb the resulting exceptions.
			System.out.println(e.getMessage());
		}
	}


	/**
	 * Creates the logger through its no-argument constructor and initialises it with the data
	 * source; if instantiation fails the result is null, which turns every other helper into a
	 * pass-through.
	 */
	static Object GetSpyLoggerForDataSource(BaseDataSource ds, String ps)
	{

		Object spyLoggerForDataSource = null;

		try
		{
			spyLoggerForDataSource = spyLoggerForDataSourceClass.newInstance();

			Object[] initArgs = {ds};
			spyLoggerForDataSourceInitMethod.invoke(spyLoggerForDataSource, initArgs);

			// A null or empty option string skips setOptions; otherwise
			// BaseConnection.toProperties turns it into the Properties argument.
			if (ps != null && ps.length() != 0)
			{
				Object[] setOptionsArgs = {BaseConnection.toProperties(ps)};
				spyLoggerForDataSourceSetOptionsMethod.invoke(spyLoggerForDataSource, setOptionsArgs);
			}

		}
		catch (Exception e)
		{
		}
		return spyLoggerForDataSource;
	}


	/**
	 * Any exception from the reflective call is swallowed, so writing a log line never interrupts
	 * the caller.
	 */
	static void Println(Object slfds, String msg)
	{

		if (slfds != null)
		{
			try
			{
				Object[] printlnArgs = {msg};
				spyLoggerForDataSourcePrintlnMethod.invoke(slfds, printlnArgs);

			}
			catch (Exception e)
			{
			}

		}

	}



	/**
	 * Returns whatever the logger's sqlException method returns; a reflective failure, or a result
	 * that is not a SQLException, makes the catch return the original exception.
	 */
	static SQLException GetSqlException(Object slfds, SQLException sqle)
	{
		if (slfds == null)
		{
			return sqle;
		}


		SQLException returnValue = null;


		try
		{
			Object[] sqlExceptionArgs = {sqle};
			returnValue = (SQLException)
							spyLoggerForDataSourceSQLExceptionMethod.invoke(slfds, sqlExceptionArgs);


		}
		catch (Exception e)
		{
			returnValue = sqle;
		}

		return returnValue;
	}

	/**
	 * The new spy instance is initialised with the real connection and the logger; on any failure
	 * the unwrapped connection is returned.
	 */
	static Connection GetSpyConnection(Connection connection, Object slfds)
	{

		if (slfds == null)
		{
			return connection;
		}

		Connection spyConnection = null;

		try
		{
			spyConnection = (Connection) spyConnectionClass.newInstance();
			Object[] spyConnectionInitArgs = {connection, slfds};
			spyConnectionInitMethod.invoke(spyConnection, spyConnectionInitArgs);


		}
		catch (Exception e)
		{
			spyConnection = connection;
		}
		return spyConnection;

	}

	/**
	 * Works like GetSpyConnection, but for pooled connections, using the pooled spy class and its
	 * init handle.
	 */
	static PooledConnection GetSpyPooledConnection(PooledConnection connection,
												   Object slfds)
	{

		if (slfds == null)
		{
			return connection;
		}
		PooledConnection spyPooledConnection = null;

		try
		{
			spyPooledConnection = (PooledConnection) spyPooledConnectionClass.newInstance();
			Object[] spyPooledConnectionInitArgs = {connection, slfds};
			spyPooledConnectionInitMethod.invoke(spyPooledConnection, spyPooledConnectionInitArgs);

		}
		catch (Exception e)
		{
			spyPooledConnection = connection;
		}
		return spyPooledConnection;
	}
}
