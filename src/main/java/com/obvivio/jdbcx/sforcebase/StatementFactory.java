/*
 * Wraps a physical Statement for a logical connection: every JDBC call goes through call or run,
 * which get the delegate with st() and pass any SQLException to the logical connection's
 * notifyError before rethrowing it. st() refuses once the delegate has been released or the
 * logical connection's helper is null, so the wrapper stops working with either. Result sets pass
 * through rows, which has DriverFactory wrap them with this statement and the logical connection.
 * Both constructor paths must end in init before any other call, since live reads
 * connectionWrapper.helper.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.DriverFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * The Statement of a logical connection (ConnectionWrapper): it wraps the physical connection's statement,
 * and its result sets lead back to it.  Its close goes through the logical connection.
 */
public class StatementFactory extends WrapperBase implements Statement
{
    /**
     * Null once release or closeDelegate has run; st() then throws the closed error instead of
     * reaching a dropped delegate, and isClosed reports true.
     */
    protected Statement statement;

    /** The pooled connection that hears of the errors of the statement. */
    ConnectionHelper errorHandler;

    /**
     * Leaves every field null; init must follow before any other method, since live and call
     * dereference connectionWrapper.
     */
    public StatementFactory()
    {
    }

    public StatementFactory(ConnectionWrapper connection, Statement statement)
    {
        init(connection, statement);
    }

    public void init(ConnectionWrapper connection, Statement statement)
    {
        connectionWrapper = connection;
        // Taken once here from the logical connection's helper, so it keeps naming the pooled
        // connection even if connectionWrapper.helper later becomes null and live starts refusing.
        errorHandler = connection.helper;
        this.statement = statement;
    }

    /** Drops the reference to the wrapped statement. */
    public void release()
    {
        statement = null;
    }

    public Object getDelegate()
    {
        return statement;
    }

    /**
     * Every forwarding method calls this inside its lambda, so the closed error from live also
     * passes through call and reaches notifyError, like an error of the delegate.
     */
    final Statement st() throws SQLException
    {
        return live(statement);
    }

    /** Closes the wrapped statement and drops it. */
    void closeDelegate() throws SQLException
    {
        // The delegate is read before release clears the field, so the wrapper reads as closed
        // even when the delegate's close throws, and a second call finds null and does nothing.
        Statement s = statement;
        release();
        if (s != null)
            s.close();
    }

    final ResultSet rows(ResultSet rs) throws SQLException
    {
        // Null stays null, so getResultSet with no current result returns null; otherwise the
        // result set is wrapped with this wrapper as its statement.
        return rs == null ? null : DriverFactory.factory.createRowMapper(this, rs, connectionWrapper);
    }

    public void close() throws SQLException
    {
        // A null delegate means the statement is already released, so closing twice does nothing;
        // otherwise the logical connection does the closing, and its SQLException goes through
        // run.
        if (statement != null)
            run(() -> connectionWrapper.closeStatement(this));
    }

    public boolean isClosed() throws SQLException
    {
        // Read into a local once, so the null test and the delegate's isClosed use the same
        // reference even if release runs in between; only the delegate is asked, not the logical
        // connection.
        Statement s = statement;
        return s == null || call(() -> s.isClosed());
    }

    public Connection getConnection() throws SQLException
    {
        // Called only for its check: a released statement or closed logical connection throws, and
        // otherwise the logical connection, not the physical one, is returned.
        st();
        return connectionWrapper;
    }

    /**
     * Each forwarder resolves the delegate inside the lambda; the three methods that give result
     * sets wrap them with rows after call returns.
     */
    public ResultSet executeQuery(String a) throws SQLException { return rows(call(() -> st().executeQuery(a))); }
    public ResultSet getResultSet() throws SQLException { return rows(call(() -> st().getResultSet())); }
    public ResultSet getGeneratedKeys() throws SQLException { return rows(call(() -> st().getGeneratedKeys())); }
    /**
     * Void forwarders use run, which calls call with a lambda returning null, so their errors take
     * the same path as those of methods with a result.
     */
    public void addBatch(String a) throws SQLException { run(() -> st().addBatch(a)); }
    public void cancel() throws SQLException { run(() -> st().cancel()); }
    public void clearBatch() throws SQLException { run(() -> st().clearBatch()); }
    public void clearWarnings() throws SQLException { run(() -> st().clearWarnings()); }
    public void closeOnCompletion() throws SQLException { run(() -> st().closeOnCompletion()); }
    public boolean execute(String a) throws SQLException { return call(() -> st().execute(a)); }
    public boolean execute(String a, String[] b) throws SQLException { return call(() -> st().execute(a, b)); }
    public boolean execute(String a, int b) throws SQLException { return call(() -> st().execute(a, b)); }
    public boolean execute(String a, int[] b) throws SQLException { return call(() -> st().execute(a, b)); }
    public int[] executeBatch() throws SQLException { return call(() -> st().executeBatch()); }
    public long[] executeLargeBatch() throws SQLException { return call(() -> st().executeLargeBatch()); }
    public long executeLargeUpdate(String a) throws SQLException { return call(() -> st().executeLargeUpdate(a)); }
    public long executeLargeUpdate(String a, String[] b) throws SQLException { return call(() -> st().executeLargeUpdate(a, b)); }
    public long executeLargeUpdate(String a, int b) throws SQLException { return call(() -> st().executeLargeUpdate(a, b)); }
    public long executeLargeUpdate(String a, int[] b) throws SQLException { return call(() -> st().executeLargeUpdate(a, b)); }
    public int executeUpdate(String a) throws SQLException { return call(() -> st().executeUpdate(a)); }
    public int executeUpdate(String a, String[] b) throws SQLException { return call(() -> st().executeUpdate(a, b)); }
    public int executeUpdate(String a, int b) throws SQLException { return call(() -> st().executeUpdate(a, b)); }
    public int executeUpdate(String a, int[] b) throws SQLException { return call(() -> st().executeUpdate(a, b)); }
    /**
     * Getters also go through st(), so on a released statement they throw the closed error instead
     * of returning a default.
     */
    public int getFetchDirection() throws SQLException { return call(() -> st().getFetchDirection()); }
    public int getFetchSize() throws SQLException { return call(() -> st().getFetchSize()); }
    public long getLargeMaxRows() throws SQLException { return call(() -> st().getLargeMaxRows()); }
    public long getLargeUpdateCount() throws SQLException { return call(() -> st().getLargeUpdateCount()); }
    public int getMaxFieldSize() throws SQLException { return call(() -> st().getMaxFieldSize()); }
    public int getMaxRows() throws SQLException { return call(() -> st().getMaxRows()); }
    public boolean getMoreResults() throws SQLException { return call(() -> st().getMoreResults()); }
    public boolean getMoreResults(int a) throws SQLException { return call(() -> st().getMoreResults(a)); }
    public int getQueryTimeout() throws SQLException { return call(() -> st().getQueryTimeout()); }
    public int getResultSetConcurrency() throws SQLException { return call(() -> st().getResultSetConcurrency()); }
    public int getResultSetHoldability() throws SQLException { return call(() -> st().getResultSetHoldability()); }
    public int getResultSetType() throws SQLException { return call(() -> st().getResultSetType()); }
    public int getUpdateCount() throws SQLException { return call(() -> st().getUpdateCount()); }
    public SQLWarning getWarnings() throws SQLException { return call(() -> st().getWarnings()); }
    public boolean isCloseOnCompletion() throws SQLException { return call(() -> st().isCloseOnCompletion()); }
    public boolean isPoolable() throws SQLException { return call(() -> st().isPoolable()); }
    /**
     * Setters change only the delegate; the wrapper keeps no copy of the settings, so they go with
     * the delegate when it is released.
     */
    public void setCursorName(String a) throws SQLException { run(() -> st().setCursorName(a)); }
    public void setEscapeProcessing(boolean a) throws SQLException { run(() -> st().setEscapeProcessing(a)); }
    public void setFetchDirection(int a) throws SQLException { run(() -> st().setFetchDirection(a)); }
    public void setFetchSize(int a) throws SQLException { run(() -> st().setFetchSize(a)); }
    public void setLargeMaxRows(long a) throws SQLException { run(() -> st().setLargeMaxRows(a)); }
    public void setMaxFieldSize(int a) throws SQLException { run(() -> st().setMaxFieldSize(a)); }
    public void setMaxRows(int a) throws SQLException { run(() -> st().setMaxRows(a)); }
    public void setPoolable(boolean a) throws SQLException { run(() -> st().setPoolable(a)); }
    public void setQueryTimeout(int a) throws SQLException { run(() -> st().setQueryTimeout(a)); }
}
