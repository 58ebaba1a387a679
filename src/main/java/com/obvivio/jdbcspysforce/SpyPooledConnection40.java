package com.obvivio.jdbcspysforce;

import javax.sql.StatementEventListener;

/** The logged PooledConnection with the JDBC 4.0 statement event methods: the one used from Java 6 on. */
public class SpyPooledConnection40 extends SpyPooledConnection {
    public void addStatementEventListener(StatementEventListener listener) { pooled.addStatementEventListener(relay(listener)); }
    public void removeStatementEventListener(StatementEventListener listener) { pooled.removeStatementEventListener(relay(listener)); }
}
