package com.obvivio.jdbcx.sforcebase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * The StatementEventListeners of a pooled connection: they hear when a PreparedStatement of its logical
 * connection is closed, and when an error leaves one unusable.
 */
class StatementEventListenerSupport
{
    private final PooledConnection source;

    private final List<StatementEventListener> listeners = new CopyOnWriteArrayList<StatementEventListener>();

    StatementEventListenerSupport(PooledConnection source)
    {
        this.source = source;
    }

    void addListener(StatementEventListener listener)
    {
        if (listener != null)
            listeners.add(listener);
    }

    void removeListener(StatementEventListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Closes the statement wrappers of both lists and empties them; the listeners hear of each one of the
     * prepared list.  All are closed before the first error is thrown.
     */
    void commonReset(List prepared, List others) throws SQLException
    {
        SQLException error = null;
        for (List list : new List[] { prepared, others })
        {
            for (Object o : list.toArray())
            {
                try
                {
                    ((StatementFactory) o).closeDelegate();
                }
                catch (SQLException e)
                {
                    if (error == null)
                        error = e;
                }
                if (list == prepared)
                {
                    StatementEvent event = new StatementEvent(source, (PreparedStatement) o);
                    for (StatementEventListener l : listeners)
                        l.statementClosed(event);
                }
            }
            list.clear();
        }
        if (error != null)
            throw error;
    }

    /** Tells the listeners that the error has left the prepared statements unusable. */
    void handleErrors(SQLException e, List prepared)
    {
        for (Object o : prepared.toArray())
        {
            StatementEvent event = new StatementEvent(source, (PreparedStatement) o, e);
            for (StatementEventListener l : listeners)
                l.statementErrorOccurred(event);
        }
    }
}
