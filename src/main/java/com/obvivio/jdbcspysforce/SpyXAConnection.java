/*
 * Logs an XAConnection through one proxy held both as xa and as the inherited pooled, so pooled
 * and XA calls share one label; getXAResource works only after this init, since only it sets xa.
 */
package com.obvivio.jdbcspysforce;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/** The logged XAConnection; its XAResource is logged too. */
public class SpyXAConnection extends SpyPooledConnection40 implements XAConnection {
    private XAConnection xa;

    public void init(XAConnection connection, SpyLoggerForDataSource logger) {
        xa = (XAConnection) SpyHandler.open(logger, connection, XAConnection.class, this, null).proxy;
        pooled = xa;
    }

    public XAResource getXAResource() throws SQLException { return xa.getXAResource(); }
}
