/*
 * Adds the PreparedStatement calls to the Statement wrapper: ps() reaches the same delegate as
 * st(), cast to PreparedStatement, and every method forwards through call or run, so the closed
 * check and the error reporting to the logical connection work as for plain statements.
 * executeQuery wraps its result set with rows, while the metadata getters return the delegate's
 * objects as they are. Parameters, streams and calendars reach the delegate untouched, and it does
 * all index checks and conversions.
 */
package com.obvivio.jdbcx.sforcebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * The PreparedStatement of a logical connection.  The statement listeners of the pooled connection hear
 * when it is closed, or when an error leaves it unusable.
 */
public class StatementWrapper extends StatementFactory implements PreparedStatement
{
    /**
     * Leaves the delegate null; the later init call must be given a PreparedStatement, or ps()
     * fails its cast with a ClassCastException, which call does not catch.
     */
    public StatementWrapper()
    {
    }

    /**
     * Typing the parameter as PreparedStatement is what makes the cast in ps() hold on this path.
     */
    public StatementWrapper(ConnectionWrapper connection, PreparedStatement statement)
    {
        init(connection, statement);
    }

    /**
     * st() runs first, so a released statement or closed logical connection throws the closed
     * error before the cast is reached.
     */
    private PreparedStatement ps() throws SQLException
    {
        return (PreparedStatement) st();
    }

    /**
     * The result set is wrapped as for executeQuery(String), with this wrapper as its statement.
     */
    public ResultSet executeQuery() throws SQLException { return rows(call(() -> ps().executeQuery())); }
    public void addBatch() throws SQLException { run(() -> ps().addBatch()); }
    public void clearParameters() throws SQLException { run(() -> ps().clearParameters()); }
    /**
     * A result set produced by execute is fetched with the inherited getResultSet, which wraps it.
     */
    public boolean execute() throws SQLException { return call(() -> ps().execute()); }
    public long executeLargeUpdate() throws SQLException { return call(() -> ps().executeLargeUpdate()); }
    public int executeUpdate() throws SQLException { return call(() -> ps().executeUpdate()); }
    /**
     * Returned unwrapped: the metadata is the delegate's own, so calls on it do not pass through
     * this wrapper's closed check or error reporting.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return call(() -> ps().getMetaData()); }
    public ParameterMetaData getParameterMetaData() throws SQLException { return call(() -> ps().getParameterMetaData()); }
    /**
     * The index a goes to the delegate as given, 1-based per JDBC; a bad index raises the
     * delegate's SQLException, which call sends to notifyError before rethrowing.
     */
    public void setArray(int a, Array b) throws SQLException { run(() -> ps().setArray(a, b)); }
    /**
     * Each stream overload forwards to the delegate's overload with the same length type, int or
     * long; the stream is read by the delegate, not here.
     */
    public void setAsciiStream(int a, InputStream b) throws SQLException { run(() -> ps().setAsciiStream(a, b)); }
    public void setAsciiStream(int a, InputStream b, int c) throws SQLException { run(() -> ps().setAsciiStream(a, b, c)); }
    public void setAsciiStream(int a, InputStream b, long c) throws SQLException { run(() -> ps().setAsciiStream(a, b, c)); }
    public void setBigDecimal(int a, BigDecimal b) throws SQLException { run(() -> ps().setBigDecimal(a, b)); }
    public void setBinaryStream(int a, InputStream b) throws SQLException { run(() -> ps().setBinaryStream(a, b)); }
    public void setBinaryStream(int a, InputStream b, int c) throws SQLException { run(() -> ps().setBinaryStream(a, b, c)); }
    public void setBinaryStream(int a, InputStream b, long c) throws SQLException { run(() -> ps().setBinaryStream(a, b, c)); }
    public void setBlob(int a, Blob b) throws SQLException { run(() -> ps().setBlob(a, b)); }
    public void setBlob(int a, InputStream b) throws SQLException { run(() -> ps().setBlob(a, b)); }
    public void setBlob(int a, InputStream b, long c) throws SQLException { run(() -> ps().setBlob(a, b, c)); }
    public void setBoolean(int a, boolean b) throws SQLException { run(() -> ps().setBoolean(a, b)); }
    public void setByte(int a, byte b) throws SQLException { run(() -> ps().setByte(a, b)); }
    public void setBytes(int a, byte[] b) throws SQLException { run(() -> ps().setBytes(a, b)); }
    public void setCharacterStream(int a, Reader b) throws SQLException { run(() -> ps().setCharacterStream(a, b)); }
    public void setCharacterStream(int a, Reader b, int c) throws SQLException { run(() -> ps().setCharacterStream(a, b, c)); }
    public void setCharacterStream(int a, Reader b, long c) throws SQLException { run(() -> ps().setCharacterStream(a, b, c)); }
    public void setClob(int a, Clob b) throws SQLException { run(() -> ps().setClob(a, b)); }
    public void setClob(int a, Reader b) throws SQLException { run(() -> ps().setClob(a, b)); }
    public void setClob(int a, Reader b, long c) throws SQLException { run(() -> ps().setClob(a, b, c)); }
    /**
     * The Calendar, when given, reaches the delegate as is, so time zone handling is the
     * delegate's.
     */
    public void setDate(int a, Date b) throws SQLException { run(() -> ps().setDate(a, b)); }
    public void setDate(int a, Date b, Calendar c) throws SQLException { run(() -> ps().setDate(a, b, c)); }
    public void setDouble(int a, double b) throws SQLException { run(() -> ps().setDouble(a, b)); }
    public void setFloat(int a, float b) throws SQLException { run(() -> ps().setFloat(a, b)); }
    public void setInt(int a, int b) throws SQLException { run(() -> ps().setInt(a, b)); }
    public void setLong(int a, long b) throws SQLException { run(() -> ps().setLong(a, b)); }
    public void setNCharacterStream(int a, Reader b) throws SQLException { run(() -> ps().setNCharacterStream(a, b)); }
    public void setNCharacterStream(int a, Reader b, long c) throws SQLException { run(() -> ps().setNCharacterStream(a, b, c)); }
    public void setNClob(int a, NClob b) throws SQLException { run(() -> ps().setNClob(a, b)); }
    public void setNClob(int a, Reader b) throws SQLException { run(() -> ps().setNClob(a, b)); }
    public void setNClob(int a, Reader b, long c) throws SQLException { run(() -> ps().setNClob(a, b, c)); }
    public void setNString(int a, String b) throws SQLException { run(() -> ps().setNString(a, b)); }
    /**
     * The SQL type code b, and in the three-argument form the type name c, reach the delegate
     * unchanged.
     */
    public void setNull(int a, int b) throws SQLException { run(() -> ps().setNull(a, b)); }
    public void setNull(int a, int b, String c) throws SQLException { run(() -> ps().setNull(a, b, c)); }
    /**
     * The conversion of b, and the target type c and scale d where given, are left to the
     * delegate.
     */
    public void setObject(int a, Object b) throws SQLException { run(() -> ps().setObject(a, b)); }
    public void setObject(int a, Object b, int c) throws SQLException { run(() -> ps().setObject(a, b, c)); }
    public void setObject(int a, Object b, int c, int d) throws SQLException { run(() -> ps().setObject(a, b, c, d)); }
    public void setRef(int a, Ref b) throws SQLException { run(() -> ps().setRef(a, b)); }
    public void setRowId(int a, RowId b) throws SQLException { run(() -> ps().setRowId(a, b)); }
    public void setSQLXML(int a, SQLXML b) throws SQLException { run(() -> ps().setSQLXML(a, b)); }
    public void setShort(int a, short b) throws SQLException { run(() -> ps().setShort(a, b)); }
    public void setString(int a, String b) throws SQLException { run(() -> ps().setString(a, b)); }
    public void setTime(int a, Time b) throws SQLException { run(() -> ps().setTime(a, b)); }
    public void setTime(int a, Time b, Calendar c) throws SQLException { run(() -> ps().setTime(a, b, c)); }
    public void setTimestamp(int a, Timestamp b) throws SQLException { run(() -> ps().setTimestamp(a, b)); }
    public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { run(() -> ps().setTimestamp(a, b, c)); }
    public void setURL(int a, URL b) throws SQLException { run(() -> ps().setURL(a, b)); }
    /**
     * Forwarded like the other setters although JDBC deprecates setUnicodeStream; whether it works
     * depends on the delegate.
     */
    public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { run(() -> ps().setUnicodeStream(a, b, c)); }
}
