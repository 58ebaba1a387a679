/*
 * Implements BaseClassCreator by loading each product class through a fixed, fully qualified name
 * with Class.forName, creating it with its no-argument constructor, and then handing the caller's
 * arguments to an init method. Any failure to load, instantiate or cast the class is caught and
 * leaves the result null, so callers must handle a null return. Some methods call init only after
 * a null check and outside the try, letting its SQLException propagate; others call init inside
 * the try, where its exceptions are caught too. createTable, createResultSet and createSession
 * pick a base or Extended class name by the connection's mode.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ReflectiveObjectFactory implements com.obvivio.jdbc.sforcebase.BaseClassCreator
{
  static private String footprint = "$Revision: #3 $";

  /**
   * Each name is resolved with Class.forName on every call; this class keeps no Class objects of
   * its own.
   */
  static private String statementClassName = "com.obvivio.jdbcx.sforcebase.StatementFactory";

  static private String queryClassName = "com.obvivio.jdbc.sforcebase.LegacyStatement";

  static private String resultClassName = "com.obvivio.jdbc.sforcebase.ResultHandler";

  static private String connectionClassName =
      "com.obvivio.jdbc.sforcebase.ResultSetWrapper";

  static private String connectionImplClassName =
      "com.obvivio.jdbc.sforcebase.BaseConnection";

  /**
   * Loaded and cast to BaseDatabaseMetaData in createMetaData; the cast fails, giving null, unless
   * the named class is a subtype.
   */
  static private String metaDataClassName =
      "com.obvivio.jdbc.sforcebase.SforceDatabaseMetaData";

  static private String handleClassName = "com.obvivio.jdbc.sforcebase.StatementHandler";

  static private String plainStatementClassName =
      "com.obvivio.jdbc.sforcebase.BaseStatement";

  /**
   * Cast to XaConnection in createXaConnection, so a load or cast failure there gives null.
   */
  static private String xaConnectionClassName =
      "com.obvivio.jdbcx.sforcebase.BaseXAConnection40";

  static private String xaStatementClassName =
      "com.obvivio.jdbcx.sforcebase.StatementWrapper";

  static private String resultSetClassName =
      "com.obvivio.jdbcx.sforcebase.ResultSetProxy";

  /**
   * Cast to ConnectionHelper in createContext.
   */
  static private String pooledConnectionClassName =
      "com.obvivio.jdbcx.sforcebase.BasePooledConnection40";

  static private String callableClassName =
      "com.obvivio.jdbcx.sforcebase.MetaDataHelper";

  static private String preparedClassName =
      "com.obvivio.jdbcx.sforcebase.ConnectionWrapper";

  /**
   * Cast to CallableStatementWrapper in createCallable.
   */
  static private String callableStatementClassName =
      "com.obvivio.jdbcx.sforcebase.SforceWrapperStatement";

  static private String scrollableClassName =
      "com.obvivio.jdbc.sforcebase.BaseCallable";

  static private String objectHolderClassName =
      "com.obvivio.jdbc.sforcebase.ObjectHolder";

  static private String resultSetBaseClassName =
      "com.obvivio.jdbc.sforcebase.ResultSetBase";

  static private String statementProxyClassName =
      "com.obvivio.jdbc.sforcebase.ResultWrapper";

  /**
   * Used by both createError and createMessages, cast to SqlExceptionGenerator.
   */
  static private String messagesClassName =
      "com.obvivio.jdbc.sforcebase.TypedSqlExceptionGenerator";

  static private String callableHelperClassName =
      "com.obvivio.jdbc.sforcebase.ExtendedCallable";

  static private String extendedStatementClassName =
      "com.obvivio.jdbc.sforcebase.ExtendedStatement";

  static private String extendedResultSetClassName =
      "com.obvivio.jdbc.sforcebase.ExtendedResultSet";

  /**
   * No init is called here, so the connection comes back bare, or null if BaseConnection cannot be
   * loaded or created.
   */
  public com.obvivio.jdbc.sforcebase.BaseConnection getConnection()
  {
    com.obvivio.jdbc.sforcebase.BaseConnection result = null;

    try
    {
      result = (com.obvivio.jdbc.sforcebase.BaseConnection) (Class.forName(connectionImplClassName))
          .newInstance();
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.XaConnection createXaConnection(com.obvivio.jdbcx.sforcebase.XaSource source,
      com.obvivio.jdbc.sforcebase.BaseConnection connection) throws SQLException
  {
    com.obvivio.jdbcx.sforcebase.XaConnection result = null;

    try
    {
      result = (com.obvivio.jdbcx.sforcebase.XaConnection) (Class.forName(xaConnectionClassName))
          .newInstance();
    }
    catch (Exception caught)
    {
    }

    // init runs only on a non-null result and outside the try, so its SQLException reaches the
    // caller; on a load failure the method returns null without calling init.
    if (result != null)
      result.init(source, connection);

    return result;
  }

  public com.obvivio.jdbc.sforcebase.LegacyStatement createStatementHandle(com.obvivio.jdbc.sforcebase.BaseConnection connection,
      String sql, int resultType, int resultConcurrency) throws SQLException
  {
    com.obvivio.jdbc.sforcebase.LegacyStatement result = null;

    try
    {
      result = (com.obvivio.jdbc.sforcebase.LegacyStatement) (Class.forName(queryClassName))
          .newInstance();
    }
    catch (Exception caught)
    {
    }

    // Same pattern as createXaConnection: null check first, then init outside the try.
    if (result != null)
      result.init(connection, sql, resultType, resultConcurrency);

    return result;
  }

  public com.obvivio.jdbc.sforcebase.ResultHandler createStatement(com.obvivio.jdbc.sforcebase.LegacyStatement destination,
      com.obvivio.jdbc.sforcebase.StatementOptions options)
  {
    com.obvivio.jdbc.sforcebase.ResultHandler result = null;

    try
    {
      result = (com.obvivio.jdbc.sforcebase.ResultHandler) (Class.forName(resultClassName))
          .newInstance();
    }
    catch (Exception caught)
    {
    }

    if (result != null)
      result.init(destination, options);

    return result;
  }

  public com.obvivio.jdbc.sforcebase.ResultSetWrapper createConnectionInfo(
      Connection connection)
  {
    com.obvivio.jdbc.sforcebase.ResultSetWrapper result = null;

    try
    {
      // Here init is inside the try, so any exception from it is caught and the created instance
      // is returned without init having completed; a load failure still returns null.
      result = (com.obvivio.jdbc.sforcebase.ResultSetWrapper) (Class.forName(connectionClassName))
          .newInstance();
      result.init(connection);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbc.sforcebase.BaseDatabaseMetaData createMetaData(
      com.obvivio.jdbc.sforcebase.BaseConnection connection,
      com.obvivio.jdbc.sforcebase.CloudResultFactory resultHandle)
  {
    com.obvivio.jdbc.sforcebase.BaseDatabaseMetaData result = null;

    try
    {
      // Since init's errors are caught inside the try, this method declares no SQLException,
      // unlike DirectObjectFactory's version.
      result = (com.obvivio.jdbc.sforcebase.BaseDatabaseMetaData) (Class.forName(metaDataClassName))
          .newInstance();
      result.init(connection, resultHandle);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbc.sforcebase.StatementHandler createCursor(
      com.obvivio.jdbc.sforcebase.StatementArgs destination)
  {
    com.obvivio.jdbc.sforcebase.StatementHandler result = null;

    try
    {
      result = (com.obvivio.jdbc.sforcebase.StatementHandler) (Class.forName(handleClassName))
          .newInstance();
      result.init(destination);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbc.sforcebase.BaseStatement createTable(com.obvivio.jdbc.sforcebase.BaseConnection connection,
      String sql, int resultType, int resultConcurrency,
      boolean isPreparedStatement, com.obvivio.jdbc.sforcebase.ResultCache resultCache,
      String[] columnNames) throws SQLException
  {
    com.obvivio.jdbc.sforcebase.BaseStatement result = null;

    try
    {
      // The mode read is inside the try, so a null connection is caught and yields null rather
      // than a NullPointerException; mode zero loads BaseStatement, any other mode
      // ExtendedStatement.
      if (connection.mode == 0)
        result = (com.obvivio.jdbc.sforcebase.BaseStatement) (Class.forName(plainStatementClassName))
            .newInstance();
      else
        result = (com.obvivio.jdbc.sforcebase.BaseStatement) (Class.forName(extendedStatementClassName))
            .newInstance();
    }
    catch (Exception caught)
    {
    }

    // All seven arguments reach init only after the null check, so an init SQLException
    // propagates.
    if (result != null)
      result.init(connection, sql, resultType, resultConcurrency,
          isPreparedStatement, resultCache, columnNames);

    return result;
  }

  public com.obvivio.jdbc.sforcebase.ResultWrapper createResultWrapper(
      com.obvivio.jdbc.sforcebase.BaseStatement statement,
      com.obvivio.jdbc.sforcebase.StatementOptions options)
  {
    com.obvivio.jdbc.sforcebase.ResultWrapper result = null;

    try
    {
      result = (com.obvivio.jdbc.sforcebase.ResultWrapper) (Class.forName(statementProxyClassName))
          .newInstance();
      result.init(statement, options);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbc.sforcebase.ResultSetBase createResultSet(
      com.obvivio.jdbc.sforcebase.BaseCallable connection,
      com.obvivio.jdbc.sforcebase.ResultCache destination,
      com.obvivio.jdbc.sforcebase.BaseResultSet resultSet) throws SQLException
  {
    com.obvivio.jdbc.sforcebase.ResultSetBase result = null;

    try
    {
      // Reads the mode through the BaseCallable's connection inside the try, so a null callable or
      // null connection also ends in a null result.
      if (connection.connection.mode == 0)
        result = (com.obvivio.jdbc.sforcebase.ResultSetBase) (Class.forName(resultSetBaseClassName))
            .newInstance();
      else
        result = (com.obvivio.jdbc.sforcebase.ResultSetBase) (Class.forName(extendedResultSetClassName))
            .newInstance();

    }
    catch (Exception caught)
    {
    }

    if (result != null)
      result.init(connection, destination, resultSet);

    return result;
  }

  public ObjectHolder createFailure(Object value, com.obvivio.jdbc.sforcebase.SqlExceptionGenerator source)
  {
    ObjectHolder result = null;

    try
    {
      // Casts to ObjectHolder from this package; init runs inside the try.
      result = (ObjectHolder) (Class.forName(objectHolderClassName))
          .newInstance();
      result.init(value, source);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbc.sforcebase.BaseCallable createSession(com.obvivio.jdbc.sforcebase.BaseConnection connection,
      int resultSetType, int resultSetConcurrency) throws SQLException
  {
    com.obvivio.jdbc.sforcebase.BaseCallable result = null;

    try
    {
      // Mode zero loads BaseCallable, any other mode ExtendedCallable, both cast to BaseCallable.
      if (connection.mode == 0)
        result = (com.obvivio.jdbc.sforcebase.BaseCallable) (Class.forName(scrollableClassName))
            .newInstance();
      else
        result = (com.obvivio.jdbc.sforcebase.BaseCallable) (Class.forName(callableHelperClassName))
            .newInstance();
    }
    catch (Exception caught)
    {
    }

    // init receives a fourth argument, false, which DirectObjectFactory's constructor call does
    // not pass.
    if (result != null)
      result.init(connection, resultSetType, resultSetConcurrency,
          false);

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.CallableStatementWrapper createCallable(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper connection, CallableStatement statement)
  {
    com.obvivio.jdbcx.sforcebase.CallableStatementWrapper result = null;

    try
    {
      result = (com.obvivio.jdbcx.sforcebase.CallableStatementWrapper) (Class.forName(callableStatementClassName))
          .newInstance();
      result.init(connection, statement);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.ConnectionWrapper createParameterSet(com.obvivio.jdbcx.sforcebase.ConnectionHelper context, com.obvivio.jdbc.sforcebase.SqlExceptionGenerator source)
  {
    com.obvivio.jdbcx.sforcebase.ConnectionWrapper result = null;

    try
    {
      // preparedClassName holds the ConnectionWrapper name, built here from the ConnectionHelper
      // and the SqlExceptionGenerator.
      result = (com.obvivio.jdbcx.sforcebase.ConnectionWrapper) (Class.forName(preparedClassName))
          .newInstance();
      result.init(context, source);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.MetaDataHelper createDatabaseInfo(
      DatabaseMetaData source, com.obvivio.jdbcx.sforcebase.ConnectionWrapper instance)
  {
    com.obvivio.jdbcx.sforcebase.MetaDataHelper result = null;

    try
    {
      // callableClassName holds the MetaDataHelper name used to wrap DatabaseMetaData.
      result = (com.obvivio.jdbcx.sforcebase.MetaDataHelper) (Class.forName(callableClassName))
          .newInstance();
      result.init(source, instance);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.ConnectionHelper createContext(
      com.obvivio.jdbc.sforcebase.BaseConnection instance)
  {
    com.obvivio.jdbcx.sforcebase.ConnectionHelper result = null;

    try
    {
      result = (com.obvivio.jdbcx.sforcebase.ConnectionHelper) (Class.forName(pooledConnectionClassName))
          .newInstance();
      result.init(instance);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.StatementWrapper createPreparedWrapper(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper handle, PreparedStatement statement)
  {
    com.obvivio.jdbcx.sforcebase.StatementWrapper result = null;

    try
    {
      // xaStatementClassName holds the StatementWrapper name used for prepared statements.
      result = (com.obvivio.jdbcx.sforcebase.StatementWrapper) (Class.forName(xaStatementClassName))
          .newInstance();
      result.init(handle, statement);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.ResultSetProxy createRowMapper(com.obvivio.jdbcx.sforcebase.StatementFactory factory,
      ResultSet result, com.obvivio.jdbcx.sforcebase.ConnectionWrapper context)
      throws SQLException
  {
    com.obvivio.jdbcx.sforcebase.ResultSetProxy wrapper = null;

    try
    {
      // createRowMapper and createRowReader load the same ResultSetProxy class and differ only in
      // the init overload, with or without the StatementFactory.
      wrapper = (com.obvivio.jdbcx.sforcebase.ResultSetProxy) (Class.forName(resultSetClassName))
          .newInstance();
      wrapper.init(factory, result, context);
    }
    catch (Exception caught)
    {
    }

    return wrapper;
  }

  public com.obvivio.jdbcx.sforcebase.ResultSetProxy createRowReader(
      ResultSet instance, com.obvivio.jdbcx.sforcebase.ConnectionWrapper parent) throws SQLException
  {
    com.obvivio.jdbcx.sforcebase.ResultSetProxy result = null;

    try
    {
      result = (com.obvivio.jdbcx.sforcebase.ResultSetProxy) (Class.forName(resultSetClassName))
          .newInstance();
      result.init(instance, parent);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  public com.obvivio.jdbcx.sforcebase.StatementFactory createStatementWrapper(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper parent, Statement result)
  {
    com.obvivio.jdbcx.sforcebase.StatementFactory wrapper = null;

    try
    {
      // statementClassName holds the StatementFactory name that wraps a plain Statement.
      wrapper = (com.obvivio.jdbcx.sforcebase.StatementFactory) (Class.forName(statementClassName))
          .newInstance();
      wrapper.init(parent, result);
    }
    catch (Exception caught)
    {
    }

    return wrapper;
  }

  public com.obvivio.jdbc.sforcebase.SqlExceptionGenerator createError(
      String errorMessage) throws SQLException
  {
    com.obvivio.jdbc.sforcebase.SqlExceptionGenerator result = null;

    try
    {
      result = (com.obvivio.jdbc.sforcebase.SqlExceptionGenerator) (Class.forName(messagesClassName))
          .newInstance();
    }
    catch (Exception caught)
    {
    }

    // init receives the message only after the null check, so its SQLException propagates to the
    // caller.
    if (result != null)
      result.init(errorMessage);

    return result;
  }

  public com.obvivio.jdbc.sforcebase.SqlExceptionGenerator createMessages(com.obvivio.jdbc.sforcebase.BaseMessages source, boolean initialize)
  {
    com.obvivio.jdbc.sforcebase.SqlExceptionGenerator result = null;

    try
    {
      // Same class as createError, but init runs inside the try, so this method declares no
      // SQLException and an init failure returns the instance without init having completed.
      result = (com.obvivio.jdbc.sforcebase.SqlExceptionGenerator) (Class.forName(messagesClassName))
          .newInstance();
      result.init(source, initialize);
    }
    catch (Exception caught)
    {
    }

    return result;
  }
}
