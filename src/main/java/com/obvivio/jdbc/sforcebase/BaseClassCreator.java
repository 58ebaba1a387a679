/*
 * Declares the factory through which the driver creates its internal objects: connections, XA
 * connections, statements, cursors, sessions, result sets, metadata, wrappers around standard JDBC
 * objects, and SQL exception generators. BaseDriver reaches it through DriverFactory.factory,
 * using createMetaData to read the driver version and createError followed by createMessages to
 * build the exception generator for each connection.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.jdbcx.sforcebase.CallableStatementWrapper;
import com.obvivio.jdbcx.sforcebase.ConnectionHelper;
import com.obvivio.jdbcx.sforcebase.ConnectionWrapper;
import com.obvivio.jdbcx.sforcebase.MetaDataHelper;
import com.obvivio.jdbcx.sforcebase.StatementFactory;
import com.obvivio.jdbcx.sforcebase.StatementWrapper;
import com.obvivio.jdbcx.sforcebase.ResultSetProxy;
import com.obvivio.jdbcx.sforcebase.XaConnection;
import com.obvivio.jdbcx.sforcebase.XaSource;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface BaseClassCreator {
    /**
     * Revision marker string; as an interface field it is implicitly public, static and final, so
     * every implementing class inherits it.
     */
    String footprint = "$Revision: #1 $";

    BaseConnection getConnection();

    XaConnection createXaConnection(XaSource source, BaseConnection connection) throws SQLException;

    LegacyStatement createStatementHandle(BaseConnection connection, String sql, int type, int concurrency) throws SQLException;

    ResultHandler createStatement(LegacyStatement statement, StatementOptions options);

    ResultSetWrapper createConnectionInfo(Connection connection);

    /**
     * BaseDriver.printDriverVersion calls this with a null result factory and only reads
     * getDriverVersion from the result, so implementations are reached with null on that path.
     */
    BaseDatabaseMetaData createMetaData(BaseConnection connection, CloudResultFactory resultFactory) throws SQLException;

    StatementHandler createCursor(StatementArgs args);

    BaseStatement createTable(BaseConnection connection, String sql, int type, int concurrency, boolean flag, ResultCache descriptor, String[] names) throws SQLException;

    ResultWrapper createResultWrapper(BaseStatement statement, StatementOptions options);

    ResultSetBase createResultSet(BaseCallable session, ResultCache descriptor, BaseResultSet resultSet) throws SQLException;

    ObjectHolder createFailure(Object source, SqlExceptionGenerator exceptions);

    BaseCallable createSession(BaseConnection connection, int type, int concurrency) throws SQLException;

    /**
     * This method and the later create methods through createStatementWrapper take a
     * ConnectionWrapper together with a standard java.sql object, one pairing per JDBC type.
     */
    CallableStatementWrapper createCallable(ConnectionWrapper connection, CallableStatement statement);

    ConnectionWrapper createParameterSet(ConnectionHelper helper, SqlExceptionGenerator exceptions);

    MetaDataHelper createDatabaseInfo(DatabaseMetaData metaData, ConnectionWrapper connection);

    ConnectionHelper createContext(BaseConnection connection);

    StatementWrapper createPreparedWrapper(ConnectionWrapper connection, PreparedStatement statement);

    ResultSetProxy createRowMapper(StatementFactory statement, ResultSet resultSet, ConnectionWrapper connection) throws SQLException;

    ResultSetProxy createRowReader(ResultSet resultSet, ConnectionWrapper connection) throws SQLException;

    StatementFactory createStatementWrapper(ConnectionWrapper connection, Statement statement);

    /**
     * BaseDriver calls this at most once per driver instance and caches the generator it returns.
     */
    SqlExceptionGenerator createError(String driverName) throws SQLException;

    /**
     * Called on every connect with the cached generator's messages and vendor-code flag, so each
     * connection gets its own generator built from shared messages.
     */
    SqlExceptionGenerator createMessages(BaseMessages messages, boolean returnVendorCode) throws SQLException;
}
