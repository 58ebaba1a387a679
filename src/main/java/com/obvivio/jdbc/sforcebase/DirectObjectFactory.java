/*
 * Builds the driver's connection, statement, result-set, metadata, wrapper and error-message
 * objects by calling each class's constructor directly with the caller's arguments, as one
 * implementation of BaseClassCreator. Each method returns a fresh object and keeps no state of its
 * own, so the methods can be called in any order. Three methods, createTable, createSession and
 * createResultSet, choose between a base class and an Extended subclass by reading a
 * BaseConnection's mode field: zero gives the base class, any other value the Extended one.
 * Exceptions thrown by constructors are not caught here, so declared SQLExceptions reach the
 * caller unchanged.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DirectObjectFactory implements com.obvivio.jdbc.sforcebase.BaseClassCreator
{
  static private String footprint = "$Revision: #1 $";

  /**
   * Returns a BaseConnection built with its no-argument constructor, so nothing from the caller
   * configures it here.
   */
  public com.obvivio.jdbc.sforcebase.BaseConnection getConnection()
  {
    return new com.obvivio.jdbc.sforcebase.BaseConnection();
  }

  /**
   * Pairs an XA source with an existing BaseConnection; any SQLException from the XaConnection
   * constructor propagates.
   */
  public com.obvivio.jdbcx.sforcebase.XaConnection createXaConnection(com.obvivio.jdbcx.sforcebase.XaSource source,
      com.obvivio.jdbc.sforcebase.BaseConnection connection) throws SQLException
  {
    return new com.obvivio.jdbcx.sforcebase.XaConnection(source, connection);
  }

  /**
   * The sql text and the JDBC result-set type and concurrency codes are forwarded unchecked;
   * LegacyStatement's constructor decides which values it accepts.
   */
  public com.obvivio.jdbc.sforcebase.LegacyStatement createStatementHandle(com.obvivio.jdbc.sforcebase.BaseConnection connection,
      String sql, int resultType, int resultConcurrency) throws SQLException
  {
    return new com.obvivio.jdbc.sforcebase.LegacyStatement(connection, sql, resultType,
        resultConcurrency);
  }

  /**
   * Returns a ResultHandler bound to the given LegacyStatement and its StatementOptions.
   */
  public com.obvivio.jdbc.sforcebase.ResultHandler createStatement(com.obvivio.jdbc.sforcebase.LegacyStatement destination,
      com.obvivio.jdbc.sforcebase.StatementOptions options)
  {
    return new com.obvivio.jdbc.sforcebase.ResultHandler(destination, options);
  }

  /**
   * Accepts any java.sql.Connection, not only a BaseConnection.
   */
  public com.obvivio.jdbc.sforcebase.ResultSetWrapper createConnectionInfo(
      Connection connection)
  {
    return new com.obvivio.jdbc.sforcebase.ResultSetWrapper(connection);
  }

  /**
   * Both the connection and the CloudResultFactory go straight to the BaseDatabaseMetaData
   * constructor.
   */
  public com.obvivio.jdbc.sforcebase.BaseDatabaseMetaData createMetaData(
      com.obvivio.jdbc.sforcebase.BaseConnection connection,
      com.obvivio.jdbc.sforcebase.CloudResultFactory resultHandle) throws SQLException
  {
    return new com.obvivio.jdbc.sforcebase.BaseDatabaseMetaData(connection,
        resultHandle);
  }

  public com.obvivio.jdbc.sforcebase.StatementHandler createCursor(
      com.obvivio.jdbc.sforcebase.StatementArgs destination)
  {
    return new com.obvivio.jdbc.sforcebase.StatementHandler(destination);
  }

  /**
   * A null connection throws NullPointerException on the mode read, before any statement is built.
   */
  public com.obvivio.jdbc.sforcebase.BaseStatement createTable(com.obvivio.jdbc.sforcebase.BaseConnection connection,
      String sql, int resultType, int resultConcurrency,
      boolean isPreparedStatement, com.obvivio.jdbc.sforcebase.ResultCache resultCache,
      String[] columnNames) throws SQLException
  {
    // Mode zero builds the plain BaseStatement; any other mode, for example 1, falls through to
    // ExtendedStatement, which is returned through the BaseStatement type so callers see one type
    // either way.
    if (connection.mode == 0)
      return new com.obvivio.jdbc.sforcebase.BaseStatement(connection, sql,
          resultType, resultConcurrency, isPreparedStatement, resultCache,
          columnNames);

    return new com.obvivio.jdbc.sforcebase.ExtendedStatement(connection, sql,
        resultType, resultConcurrency, isPreparedStatement, resultCache,
        columnNames);
  }

  public com.obvivio.jdbc.sforcebase.ResultWrapper createResultWrapper(
      com.obvivio.jdbc.sforcebase.BaseStatement statement,
      com.obvivio.jdbc.sforcebase.StatementOptions options)
  {
    return new com.obvivio.jdbc.sforcebase.ResultWrapper(statement, options);
  }

  public com.obvivio.jdbc.sforcebase.ResultSetBase createResultSet(
      com.obvivio.jdbc.sforcebase.BaseCallable connection,
      com.obvivio.jdbc.sforcebase.ResultCache destination,
      com.obvivio.jdbc.sforcebase.BaseResultSet resultSet) throws SQLException
  {
    // The mode is read through the BaseCallable's own connection field, the same test
    // createSession applies when it builds the callable.
    if (connection.connection.mode == 0)
      return new com.obvivio.jdbc.sforcebase.ResultSetBase(connection, destination,
          resultSet);

    return new com.obvivio.jdbc.sforcebase.ExtendedResultSet(connection,
        destination, resultSet);
  }

  /**
   * Returns an ObjectHolder carrying the value together with the SqlExceptionGenerator passed in.
   */
  public ObjectHolder createFailure(Object value, com.obvivio.jdbc.sforcebase.SqlExceptionGenerator source)
  {
    return new ObjectHolder(value, source);
  }

  public com.obvivio.jdbc.sforcebase.BaseCallable createSession(com.obvivio.jdbc.sforcebase.BaseConnection connection,
      int resultSetType, int resultSetConcurrency) throws SQLException
  {
    // Same mode rule as createTable: zero builds BaseCallable, anything else ExtendedCallable.
    if (connection.mode == 0)
      return new com.obvivio.jdbc.sforcebase.BaseCallable(connection, resultSetType,
          resultSetConcurrency);

    return new com.obvivio.jdbc.sforcebase.ExtendedCallable(connection,
        resultSetType, resultSetConcurrency);
  }

  /**
   * This and the jdbcx wrapper methods below take the ConnectionWrapper they belong to plus the
   * underlying JDBC object and hand both to the wrapper's constructor.
   */
  public com.obvivio.jdbcx.sforcebase.CallableStatementWrapper createCallable(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper connection, CallableStatement statement)
  {
    return new com.obvivio.jdbcx.sforcebase.CallableStatementWrapper(connection,
        statement);
  }

  /**
   * Builds the ConnectionWrapper from a ConnectionHelper, the type createContext returns.
   */
  public com.obvivio.jdbcx.sforcebase.ConnectionWrapper createParameterSet(com.obvivio.jdbcx.sforcebase.ConnectionHelper context, com.obvivio.jdbc.sforcebase.SqlExceptionGenerator source)
  {
    return new com.obvivio.jdbcx.sforcebase.ConnectionWrapper(context, source);
  }

  public com.obvivio.jdbcx.sforcebase.MetaDataHelper createDatabaseInfo(
      DatabaseMetaData source, com.obvivio.jdbcx.sforcebase.ConnectionWrapper instance)
  {
    return new com.obvivio.jdbcx.sforcebase.MetaDataHelper(source, instance);
  }

  public com.obvivio.jdbcx.sforcebase.ConnectionHelper createContext(
      com.obvivio.jdbc.sforcebase.BaseConnection source)
  {
    return new com.obvivio.jdbcx.sforcebase.ConnectionHelper(source);
  }

  public com.obvivio.jdbcx.sforcebase.StatementWrapper createPreparedWrapper(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper handle, PreparedStatement statement)
  {
    return new com.obvivio.jdbcx.sforcebase.StatementWrapper(handle, statement);
  }

  public com.obvivio.jdbcx.sforcebase.ResultSetProxy createRowMapper(com.obvivio.jdbcx.sforcebase.StatementFactory factory,
      ResultSet result, com.obvivio.jdbcx.sforcebase.ConnectionWrapper context)
      throws SQLException
  {
    return new com.obvivio.jdbcx.sforcebase.ResultSetProxy(factory, result, context);
  }

  /**
   * Unlike createRowMapper, uses the two-argument constructor, leaving out the StatementFactory.
   */
  public com.obvivio.jdbcx.sforcebase.ResultSetProxy createRowReader(
      ResultSet result, com.obvivio.jdbcx.sforcebase.ConnectionWrapper context) throws SQLException
  {
    return new com.obvivio.jdbcx.sforcebase.ResultSetProxy(result, context);
  }

  public com.obvivio.jdbcx.sforcebase.StatementFactory createStatementWrapper(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper parent, Statement result)
  {
    return new com.obvivio.jdbcx.sforcebase.StatementFactory(parent, result);
  }

  /**
   * A SqlExceptionGenerator can come from a single message text here or, in createMessages, from a
   * BaseMessages source plus an initialize flag.
   */
  public com.obvivio.jdbc.sforcebase.SqlExceptionGenerator createError(
      String errorMessage) throws SQLException
  {
    return new com.obvivio.jdbc.sforcebase.SqlExceptionGenerator(errorMessage);
  }

  public com.obvivio.jdbc.sforcebase.SqlExceptionGenerator createMessages(com.obvivio.jdbc.sforcebase.BaseMessages source, boolean initialize) throws SQLException
  {
    return new com.obvivio.jdbc.sforcebase.SqlExceptionGenerator(source, initialize);
  }
}
