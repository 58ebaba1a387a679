package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.jdbc.sforcebase.DriverFactory;
import com.obvivio.jdbc.sforcebase.SqlExceptionGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * The PooledConnection over a physical BaseConnection.  getConnection hands out a logical connection
 * (ConnectionWrapper); its close returns the physical connection to the pool, and the listeners hear of
 * it, or of an error that leaves the physical connection unusable.
 */
public class ConnectionHelper implements PooledConnection
{
    BaseConnection baseConnection;

    /** The logical connection handed out last, while it is open. */
    ConnectionWrapper logical;

    /** True while an XA branch is associated with the connection (XaConnection.setInXATransaction). */
    boolean inXATransaction;

    StatementEventListenerSupport statementEvents;

    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

    public ConnectionHelper()
    {
    }

    public ConnectionHelper(BaseConnection base)
    {
        init(base);
    }

    public void init(BaseConnection base)
    {
        baseConnection = base;
        statementEvents = new StatementEventListenerSupport(this);
    }

    /** A new logical connection; the one handed out before is closed first. */
    public synchronized Connection getConnection() throws SQLException
    {
        if (baseConnection.isClosed())
            throw baseConnection.errorFactory().createException(6009, "08003");
        if (logical != null)
            closeLogical(logical, false);
        // the handle's own errors (08003 once closed) must not close the physical connection
        SqlExceptionGenerator errors = baseConnection.errorFactory();
        logical = DriverFactory.factory.createParameterSet(this,
            DriverFactory.factory.createMessages(errors.getMessages(), errors.isReturnVendorCode()));
        return logical;
    }

    public synchronized void close() throws SQLException
    {
        try
        {
            if (logical != null)
                closeLogical(logical, false);
        }
        finally
        {
            baseConnection.close();
        }
    }

    public void addConnectionEventListener(ConnectionEventListener listener)
    {
        if (listener != null)
            listeners.add(listener);
    }

    public void removeConnectionEventListener(ConnectionEventListener listener)
    {
        listeners.remove(listener);
    }

    public void addStatementEventListener(StatementEventListener listener)
    {
        statementEvents.addListener(listener);
    }

    public void removeStatementEventListener(StatementEventListener listener)
    {
        statementEvents.removeListener(listener);
    }

    /** Closes the given statements of a logical connection, telling the statement listeners. */
    void commonReset(List prepared, List others) throws SQLException
    {
        statementEvents.commonReset(prepared, others);
    }

    /** Tells the statement listeners that the error has left the prepared statements unusable. */
    void handleErrors(SQLException e, List prepared)
    {
        statementEvents.handleErrors(e, prepared);
    }

    /**
     * Reports an error of the physical connection: when it has left the connection unusable (a connection
     * error, SQLState class 08, or the back end has closed), the statement and connection listeners hear of it.
     */
    void handle(SQLException e)
    {
        if (!baseConnection.isSessionInvalid(e))
            return;
        ConnectionWrapper w = logical;
        if (w != null)
            handleErrors(e, w.prepared);
        fire(e);
    }

    /**
     * Closes a logical connection: its statements are closed and the physical connection is made ready for
     * the next one; with notify the listeners hear that the connection is back.
     */
    synchronized void closeLogical(ConnectionWrapper w, boolean notify) throws SQLException
    {
        if (w.helper != this)
            return;
        w.release();
        if (logical == w)
            logical = null;
        SQLException error = null;
        try
        {
            commonReset(w.prepared, w.plain);
            resetTransaction();
        }
        catch (SQLException e)
        {
            handle(e);
            error = e;
        }
        if (notify)
            fire(null);
        if (error != null)
            throw error;
    }

    /** The work a closed logical connection left uncommitted is rolled back, and auto-commit comes back on. */
    void resetTransaction() throws SQLException
    {
        if (!baseConnection.isClosed() && !baseConnection.getAutoCommit())
        {
            baseConnection.rollback();
            baseConnection.setAutoCommit(true);
        }
    }

    /** connectionClosed when e is null, else connectionErrorOccurred. */
    private void fire(SQLException e)
    {
        ConnectionEvent event = new ConnectionEvent(this, e);
        for (ConnectionEventListener l : listeners)
        {
            if (e == null)
                l.connectionClosed(event);
            else
                l.connectionErrorOccurred(event);
        }
    }
}
