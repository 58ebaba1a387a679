/*
 * Gives the logged connection the JDBC 4.x methods of Connection by passing each call straight to
 * the connection field inherited from SpyConnection, which init there sets. Each method returns or
 * throws whatever that object does, and the methods here add no logging or result wrapping of
 * their own, so a Clob, Array or Struct comes back as that object gives it.
 */
package com.obvivio.jdbcspysforce;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/** The logged Connection with the JDBC 4.x methods: the one used from Java 6 on. */
public class SpyConnection40 extends SpyConnection {
    public Clob createClob() throws SQLException { return connection.createClob(); }
    public Blob createBlob() throws SQLException { return connection.createBlob(); }
    public NClob createNClob() throws SQLException { return connection.createNClob(); }
    public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
    /**
     * The elements array is passed on as given; spy proxies inside it are not swapped for the
     * driver's objects here.
     */
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { return connection.createArrayOf(typeName, elements); }
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { return connection.createStruct(typeName, attributes); }
    public boolean isValid(int timeout) throws SQLException { return connection.isValid(timeout); }
    public void setClientInfo(String name, String value) throws SQLClientInfoException { connection.setClientInfo(name, value); }
    public void setClientInfo(Properties properties) throws SQLClientInfoException { connection.setClientInfo(properties); }
    public String getClientInfo(String name) throws SQLException { return connection.getClientInfo(name); }
    public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
    public void setSchema(String schema) throws SQLException { connection.setSchema(schema); }
    public String getSchema() throws SQLException { return connection.getSchema(); }
    public void abort(Executor executor) throws SQLException { connection.abort(executor); }
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { connection.setNetworkTimeout(executor, milliseconds); }
    public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }
    /**
     * Both wrapper questions are answered by the inherited connection object, not by this class
     * itself.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { return connection.unwrap(iface); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return connection.isWrapperFor(iface); }
}
