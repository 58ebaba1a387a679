package com.obvivio.jdbc.extensions;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;

import javax.sql.PooledConnection;

/**
 * A JDBC 4.0 pooled connection that makes NClob and SQLXML values on its physical connection,
 * without a logical connection being open.
 */
public interface ExtPooledConnection40 extends PooledConnection
{
    NClob createNClob() throws SQLException;

    SQLXML createSQLXML() throws SQLException;
}
