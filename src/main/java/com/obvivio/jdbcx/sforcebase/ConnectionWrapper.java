/*
 * Gives callers a Connection whose calls all reach the physical BaseConnection through the pooled
 * connection in helper, read afresh on each call, so once ConnectionHelper.closeLogical calls
 * release the handle no longer reaches it and reports itself closed. Statements made here are
 * wrapped and recorded in prepared or plain, so closing one, or the whole handle, lets
 * ConnectionHelper close them and tell its statement listeners. notifyError passes errors to
 * ConnectionHelper.handle while the handle is attached. Local transaction calls first go through
 * local, which refuses them with SQLState 25000 while the helper's inXATransaction flag is set.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.jdbc.sforcebase.DriverFactory;
import com.obvivio.jdbc.sforcebase.SqlExceptionGenerator;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The logical connection a pooled connection (ConnectionHelper) hands out.  Its statements and metadata
 * are wrapped too, so that they lead back to it; close returns the physical connection to the pool.
 * While an XA branch is associated, the local transaction calls are refused.
 */
public class ConnectionWrapper extends WrapperBase implements Connection
{
    /**
     * The pooled connection this handle belongs to; null once release has run, which makes
     * isClosed true, close a no-op and base() unable to reach the physical connection.
     */
    ConnectionHelper helper;

    /**
     * Makes this handle's own errors, such as the 08003 of closedError and the 25000 of local; it
     * is a generator separate from the physical connection's, built in
     * ConnectionHelper.getConnection.
     */
    SqlExceptionGenerator exceptions;

    /** The open statement wrappers of prepareStatement and prepareCall. */
    final List<StatementFactory> prepared = Collections.synchronizedList(new ArrayList<StatementFactory>());

    /** The open statement wrappers of createStatement. */
    final List<StatementFactory> plain = Collections.synchronizedList(new ArrayList<StatementFactory>());

    /**
     * Leaves both fields unset; init must run before the handle is used.
     */
    public ConnectionWrapper()
    {
    }

    public ConnectionWrapper(ConnectionHelper helper, SqlExceptionGenerator exceptions)
    {
        init(helper, exceptions);
    }

    /**
     * connectionWrapper is the handle itself, the same WrapperBase field that MetaDataHelper.init
     * sets to its owning logical connection.
     */
    public void init(ConnectionHelper helper, SqlExceptionGenerator exceptions)
    {
        this.helper = helper;
        this.exceptions = exceptions;
        connectionWrapper = this;
    }

    /** Detaches the connection from its pooled connection: from now on it is closed. */
    public void release()
    {
        // closeLogical calls this before it resets the statements, so any call made on the handle
        // from then on already sees it as closed.
        helper = null;
    }

    public Object getDelegate()
    {
        // helper is read once into a local so that a release on another thread between the null
        // check and the dereference cannot cause a NullPointerException; notifyError,
        // closeStatement, close, isClosed and abort use the same pattern.
        ConnectionHelper h = helper;
        return h == null ? null : h.baseConnection;
    }

    private BaseConnection base() throws SQLException
    {
        // Reads helper at the moment of the call, so a lambda built before release still cannot
        // reach the physical connection when it runs afterwards.
        return live(helper).baseConnection;
    }

    /** Reports an error of a call on the connection or on one of its objects to the pooled connection. */
    public void notifyError(SQLException e)
    {
        // After release the error is dropped here, since the pooled connection has already taken
        // the physical connection back.
        ConnectionHelper h = helper;
        if (h != null)
            h.handle(e);
    }

    @Override
    SQLException closedError()
    {
        // The same code and SQLState 08003 that ConnectionHelper.getConnection raises for a closed
        // physical connection; abort also passes this error to ConnectionHelper.handle.
        return exceptions.createException(6009, "08003");
    }

    /** Refuses a local transaction call while an XA branch is associated with the connection. */
    private void local(String operation) throws SQLException
    {
        // The operation name fills the message, so commit() during an XA branch fails with 6193
        // naming "commit" and SQLState 25000.
        if (live(helper).inXATransaction)
            throw exceptions.createException(6193, new String[] { operation }, "25000");
    }

    private <T extends StatementFactory> T add(List<StatementFactory> list, T s)
    {
        // Returns s typed as the caller passed it, so each wrap overload records the wrapper and
        // returns it as its own type in one step.
        list.add(s);
        return s;
    }

    /**
     * Overloads are picked by static type: createStatement results land here in plain,
     * prepareStatement results in wrap(PreparedStatement), and prepareCall results in
     * wrap(CallableStatement), the most specific since CallableStatement extends
     * PreparedStatement.
     */
    private StatementFactory wrap(Statement s) throws SQLException
    {
        return add(plain, DriverFactory.factory.createStatementWrapper(this, s));
    }

    private StatementWrapper wrap(PreparedStatement s) throws SQLException
    {
        return add(prepared, DriverFactory.factory.createPreparedWrapper(this, s));
    }

    private CallableStatementWrapper wrap(CallableStatement s) throws SQLException
    {
        // Callable statements share the prepared list, so commonReset treats them as prepared and
        // the statement listeners hear of them.
        return add(prepared, DriverFactory.factory.createCallable(this, s));
    }

    /** Closes one of the connection's statements; the statement listeners hear of a prepared one. */
    void closeStatement(StatementFactory s) throws SQLException
    {
        // The wrappers from prepareStatement and prepareCall are PreparedStatements, as their
        // return types show, so this test finds the list wrap filed them in.
        boolean isPrepared = s instanceof PreparedStatement;
        (isPrepared ? prepared : plain).remove(s);
        // commonReset takes a prepared list and an other list; a callable gives ([s], []) and a
        // plain statement ([], [s]).
        List<StatementFactory> one = new ArrayList<StatementFactory>();
        one.add(s);
        List<StatementFactory> none = new ArrayList<StatementFactory>();
        ConnectionHelper h = helper;
        // On a released handle only the removal happens, since closeLogical has already passed
        // both lists to commonReset.
        if (h != null)
            h.commonReset(isPrepared ? one : none, isPrepared ? none : one);
    }

    public void close() throws SQLException
    {
        ConnectionHelper h = helper;
        // notify true makes closeLogical fire connectionClosed; a second close finds helper null
        // and does nothing.
        if (h != null)
            h.closeLogical(this, true);
    }

    public boolean isClosed() throws SQLException
    {
        ConnectionHelper h = helper;
        // True when released, or when the physical connection itself is closed, for example after
        // abort.
        return h == null || h.baseConnection.isClosed();
    }

    /** Aborts the physical connection: the pool hears that it can no longer be used. */
    public void abort(Executor a) throws SQLException
    {
        ConnectionHelper h = helper;
        if (h == null)
            return;
        // Uses the captured h rather than base(); only when the abort returns normally are the
        // handle closed and the pool told.
        run(() -> h.baseConnection.abort(a));
        try
        {
            // notify false, so no connectionClosed fires; the pool instead gets the 08003 error
            // from the finally step, which ConnectionHelper.handle passes on when isSessionInvalid
            // accepts it.
            h.closeLogical(this, false);
        }
        finally
        {
            h.handle(closedError());
        }
    }

    public boolean isValid(int a) throws SQLException
    {
        // A released handle answers false without calling the physical connection; a is the
        // timeout in seconds as in Connection.isValid.
        return helper != null && call(() -> base().isValid(a));
    }

    public void commit() throws SQLException
    {
        // local runs before base(), so a refused commit never touches the physical connection.
        local("commit");
        run(() -> base().commit());
    }

    public void rollback() throws SQLException
    {
        local("rollback");
        run(() -> base().rollback());
    }

    public void rollback(Savepoint a) throws SQLException
    {
        local("rollback");
        run(() -> base().rollback(a));
    }

    public Savepoint setSavepoint() throws SQLException
    {
        local("setSavepoint");
        return call(() -> base().setSavepoint());
    }

    public Savepoint setSavepoint(String a) throws SQLException
    {
        local("setSavepoint");
        return call(() -> base().setSavepoint(a));
    }

    public void setAutoCommit(boolean a) throws SQLException
    {
        // Only switching auto-commit on is refused during an XA branch, since in JDBC that commits
        // the open transaction; switching it off passes through.
        if (a)
            local("setAutoCommit");
        run(() -> base().setAutoCommit(a));
    }

    public void setClientInfo(String a, String b) throws SQLClientInfoException
    {
        // setClientInfo may throw only SQLClientInfoException, so it calls the physical connection
        // directly and clientInfo converts the error of reaching it.
        clientInfo().setClientInfo(a, b);
    }

    public void setClientInfo(Properties a) throws SQLClientInfoException
    {
        clientInfo().setClientInfo(a);
    }

    private BaseConnection clientInfo() throws SQLClientInfoException
    {
        try
        {
            return base();
        }
        catch (SQLException e)
        {
            // Keeps message, SQLState, vendor code and cause; no failed properties are known, so
            // the map is null.
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), null, e);
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        // The metadata is wrapped with this handle, so its getConnection returns this logical
        // connection, not the physical one.
        return DriverFactory.factory.createDatabaseInfo(call(() -> base().getMetaData()), this);
    }

    /**
     * Each statement factory call wraps its result through wrap, which records it in plain or
     * prepared for closeStatement and closeLogical.
     */
    public Statement createStatement() throws SQLException { return wrap(call(() -> base().createStatement())); }
    public Statement createStatement(int a, int b) throws SQLException { return wrap(call(() -> base().createStatement(a, b))); }
    public Statement createStatement(int a, int b, int c) throws SQLException { return wrap(call(() -> base().createStatement(a, b, c))); }
    public PreparedStatement prepareStatement(String a) throws SQLException { return wrap(call(() -> base().prepareStatement(a))); }
    public PreparedStatement prepareStatement(String a, String[] b) throws SQLException { return wrap(call(() -> base().prepareStatement(a, b))); }
    public PreparedStatement prepareStatement(String a, int b) throws SQLException { return wrap(call(() -> base().prepareStatement(a, b))); }
    public PreparedStatement prepareStatement(String a, int[] b) throws SQLException { return wrap(call(() -> base().prepareStatement(a, b))); }
    public PreparedStatement prepareStatement(String a, int b, int c) throws SQLException { return wrap(call(() -> base().prepareStatement(a, b, c))); }
    public PreparedStatement prepareStatement(String a, int b, int c, int d) throws SQLException { return wrap(call(() -> base().prepareStatement(a, b, c, d))); }
    public CallableStatement prepareCall(String a) throws SQLException { return wrap(call(() -> base().prepareCall(a))); }
    public CallableStatement prepareCall(String a, int b, int c) throws SQLException { return wrap(call(() -> base().prepareCall(a, b, c))); }
    public CallableStatement prepareCall(String a, int b, int c, int d) throws SQLException { return wrap(call(() -> base().prepareCall(a, b, c, d))); }
    /**
     * From here on calls delegate through base() with no wrapping; LOBs, arrays, structs and
     * warnings are returned unchanged.
     */
    public void clearWarnings() throws SQLException { run(() -> base().clearWarnings()); }
    public Array createArrayOf(String a, Object[] b) throws SQLException { return call(() -> base().createArrayOf(a, b)); }
    public Blob createBlob() throws SQLException { return call(() -> base().createBlob()); }
    public Clob createClob() throws SQLException { return call(() -> base().createClob()); }
    public NClob createNClob() throws SQLException { return call(() -> base().createNClob()); }
    public SQLXML createSQLXML() throws SQLException { return call(() -> base().createSQLXML()); }
    public Struct createStruct(String a, Object[] b) throws SQLException { return call(() -> base().createStruct(a, b)); }
    /**
     * Reports the physical connection's mode, which ConnectionHelper.resetTransaction switches
     * back on, after a rollback, when a handle is closed with it off.
     */
    public boolean getAutoCommit() throws SQLException { return call(() -> base().getAutoCommit()); }
    public String getCatalog() throws SQLException { return call(() -> base().getCatalog()); }
    public Properties getClientInfo() throws SQLException { return call(() -> base().getClientInfo()); }
    public String getClientInfo(String a) throws SQLException { return call(() -> base().getClientInfo(a)); }
    public int getHoldability() throws SQLException { return call(() -> base().getHoldability()); }
    public int getNetworkTimeout() throws SQLException { return call(() -> base().getNetworkTimeout()); }
    public String getSchema() throws SQLException { return call(() -> base().getSchema()); }
    public int getTransactionIsolation() throws SQLException { return call(() -> base().getTransactionIsolation()); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { return call(() -> base().getTypeMap()); }
    public SQLWarning getWarnings() throws SQLException { return call(() -> base().getWarnings()); }
    public boolean isReadOnly() throws SQLException { return call(() -> base().isReadOnly()); }
    public String nativeSQL(String a) throws SQLException { return call(() -> base().nativeSQL(a)); }
    public void releaseSavepoint(Savepoint a) throws SQLException { run(() -> base().releaseSavepoint(a)); }
    public void setCatalog(String a) throws SQLException { run(() -> base().setCatalog(a)); }
    public void setHoldability(int a) throws SQLException { run(() -> base().setHoldability(a)); }
    public void setNetworkTimeout(Executor a, int b) throws SQLException { run(() -> base().setNetworkTimeout(a, b)); }
    public void setReadOnly(boolean a) throws SQLException { run(() -> base().setReadOnly(a)); }
    public void setSchema(String a) throws SQLException { run(() -> base().setSchema(a)); }
    /**
     * Isolation, catalog, schema, read-only and the other settings stay on the physical connection
     * after close, since resetTransaction restores only auto-commit.
     */
    public void setTransactionIsolation(int a) throws SQLException { run(() -> base().setTransactionIsolation(a)); }
    public void setTypeMap(Map<String, Class<?>> a) throws SQLException { run(() -> base().setTypeMap(a)); }
}
