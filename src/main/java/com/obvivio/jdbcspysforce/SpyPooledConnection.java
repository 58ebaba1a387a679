/*
 * Puts a logging proxy between the pool and the driver's pooled connection: init opens it with
 * this object as wrapper, and each method passes the call through it. Listeners are not registered
 * directly; relay gives each application listener one Relay, which the proxy hands to the driver
 * and which rebuilds each event with this object as source.
 */
package com.obvivio.jdbcspysforce;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;

/**
 * The logged PooledConnection (JDBC 3.0 part). The listeners get their events with this object as the source,
 * since the pool knows only this object. SpyPooledConnection40 adds the statement event methods.
 */
public abstract class SpyPooledConnection implements PooledConnection {
    /** The logging proxy over the driver's pooled connection. */
    PooledConnection pooled;
    /**
     * Keyed by the application's listener, so a remove hands the driver the same Relay it got on
     * add.
     */
    private final Map<Object, Relay> relays = new HashMap<Object, Relay>();

    public void init(PooledConnection connection, SpyLoggerForDataSource logger) {
        // init must run before any other method, since each of them calls through pooled.
        pooled = (PooledConnection) SpyHandler.open(logger, connection, PooledConnection.class, this, null).proxy;
    }

    public Connection getConnection() throws SQLException { return pooled.getConnection(); }
    public void close() throws SQLException { pooled.close(); }
    public void addConnectionEventListener(ConnectionEventListener listener) { pooled.addConnectionEventListener(relay(listener)); }
    public void removeConnectionEventListener(ConnectionEventListener listener) { pooled.removeConnectionEventListener(relay(listener)); }

    /** The listener registered with the driver's pooled connection for the application's listener. */
    final Relay relay(Object listener) {
        // Locked so concurrent add and remove calls agree on one Relay per listener.
        synchronized (relays) {
            Relay relay = relays.get(listener);
            if (relay == null) {
                relay = new Relay(listener);
                relays.put(listener, relay);
            }
            return relay;
        }
    }

    final class Relay implements ConnectionEventListener, StatementEventListener {
        private final Object listener;

        Relay(Object listener) {
            this.listener = listener;
        }

        /**
         * The driver event's SQLException is kept; only the source changes.
         */
        public void connectionClosed(ConnectionEvent event) {
            ((ConnectionEventListener) listener).connectionClosed(new ConnectionEvent(SpyPooledConnection.this, event.getSQLException()));
        }

        public void connectionErrorOccurred(ConnectionEvent event) {
            ((ConnectionEventListener) listener).connectionErrorOccurred(new ConnectionEvent(SpyPooledConnection.this, event.getSQLException()));
        }

        /**
         * The statement is passed on as the driver's event gives it.
         */
        public void statementClosed(StatementEvent event) {
            ((StatementEventListener) listener).statementClosed(new StatementEvent(SpyPooledConnection.this, event.getStatement(), event.getSQLException()));
        }

        public void statementErrorOccurred(StatementEvent event) {
            ((StatementEventListener) listener).statementErrorOccurred(new StatementEvent(SpyPooledConnection.this, event.getStatement(), event.getSQLException()));
        }

        /**
         * In the log, a relay argument prints as the application's listener.
         */
        public String toString() {
            return String.valueOf(listener);
        }
    }
}
