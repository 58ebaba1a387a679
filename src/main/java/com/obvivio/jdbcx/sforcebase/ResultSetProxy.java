/*
 * Wraps a physical JDBC ResultSet so it can be handed out on a logical connection. Every delegated
 * ResultSet method gets the wrapped result set through rs(), which passes it to the inherited live
 * helper, and runs the delegate call through call when there is a result or through run for void
 * ones. init sets the wrapped result set, the statement wrapper and the inherited
 * connectionWrapper field, and the constructors only call it, so an instance made with the
 * no-argument constructor needs init before use. release and close set the wrapped reference to
 * null, after which isClosed reports true and each delegated method hands null to live.
 * getStatement answers from the stored wrapper, not from the delegate.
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A ResultSet of a logical connection: getStatement gives the statement wrapper that made it, or null for
 * the result sets of DatabaseMetaData.
 */
public class ResultSetProxy extends WrapperBase implements ResultSet
{
    /**
     * The physical result set that calls forward to. It is null before init on the no-argument
     * constructor, after init with a null argument, and after release or close. Delegated methods
     * read it only through rs(), while close and isClosed read it directly so they can test it for
     * null themselves.
     */
    protected ResultSet resultSet;

    /**
     * Returned by getStatement in place of the delegate's own statement, and null when a
     * two-argument constructor or init overload was used. The return in getStatement compiles only
     * because StatementFactory is a subtype of Statement.
     */
    protected StatementFactory statement;

    /**
     * Leaves every field unset so that an init method can set the proxy up later; until then
     * isClosed reports true and delegated calls hand null to live.
     */
    public ResultSetProxy()
    {
    }

    public ResultSetProxy(StatementFactory statement, ResultSet resultSet, ConnectionWrapper connection)
    {
        init(statement, resultSet, connection);
    }

    /**
     * Stores no statement wrapper, so getStatement on this proxy returns null.
     */
    public ResultSetProxy(ResultSet resultSet, ConnectionWrapper connection)
    {
        init(null, resultSet, connection);
    }

    /**
     * Overwrites all three fields with no null checks, so calling it again points the same proxy
     * at a new result set, statement and connection. Passing a null resultSet makes isClosed
     * report true at once.
     */
    public void init(StatementFactory statement, ResultSet resultSet, ConnectionWrapper connection)
    {
        this.statement = statement;
        this.resultSet = resultSet;
        connectionWrapper = connection;
    }

    /**
     * Same as the three-argument init with a null statement, so any statement wrapper set earlier
     * is dropped.
     */
    public void init(ResultSet resultSet, ConnectionWrapper connection)
    {
        init(null, resultSet, connection);
    }

    /** Drops the reference to the wrapped result set. */
    public void release()
    {
        // Does not close the delegate itself; close calls this first and then closes the reference
        // it saved beforehand.
        resultSet = null;
    }

    /**
     * Gives the raw delegate, or null once released; calls made on the returned object skip rs(),
     * call and run.
     */
    public Object getDelegate()
    {
        return resultSet;
    }

    /**
     * Reads the field at the moment of the call, so a release done by an earlier close is seen
     * here, and the value returned by live is the object each delegated lambda calls its method
     * on.
     */
    private ResultSet rs() throws SQLException
    {
        return live(resultSet);
    }

    public void close() throws SQLException
    {
        // Copies the field into a local before release clears it; the lambda below closes this
        // local, because reading the field there would find null.
        ResultSet r = resultSet;
        // Clearing before closing means the proxy counts as closed even if the delegate's close
        // throws, and a second close finds null and never reaches the delegate again.
        release();
        if (r != null)
            run(() -> r.close());
    }

    public boolean isClosed() throws SQLException
    {
        ResultSet r = resultSet;
        // A null field returns true without asking anything; otherwise the delegate's own answer
        // is returned through call, so a delegate closed directly, or through its statement as
        // JDBC allows, also reports closed here.
        return r == null || call(() -> r.isClosed());
    }

    public Statement getStatement() throws SQLException
    {
        // The result is discarded; the call is made so that getStatement passes the field through
        // live just as every delegated method does before the stored wrapper is returned.
        rs();
        // The delegate's getStatement is never asked, so callers get the logical statement
        // wrapper, or null for a proxy built without one.
        return statement;
    }

    /**
     * From here each one-line method builds a lambda that calls rs() inside it, so the field is
     * read only when call or run invokes the lambda, and arguments reach the delegate unchanged.
     * For example absolute(3) becomes rs().absolute(3) inside call, and the boolean comes back as
     * the delegate gave it.
     */
    public boolean absolute(int a) throws SQLException { return call(() -> rs().absolute(a)); }
    public void afterLast() throws SQLException { run(() -> rs().afterLast()); }
    public void beforeFirst() throws SQLException { run(() -> rs().beforeFirst()); }
    /**
     * Per JDBC, cancelRowUpdates drops pending update values on the delegate's current row; the
     * proxy holds no copy of them to clear.
     */
    public void cancelRowUpdates() throws SQLException { run(() -> rs().cancelRowUpdates()); }
    public void clearWarnings() throws SQLException { run(() -> rs().clearWarnings()); }
    public void deleteRow() throws SQLException { run(() -> rs().deleteRow()); }
    /**
     * Column lookup is done by the delegate, so name matching rules are those of the wrapped
     * driver.
     */
    public int findColumn(String a) throws SQLException { return call(() -> rs().findColumn(a)); }
    public boolean first() throws SQLException { return call(() -> rs().first()); }
    public Array getArray(String a) throws SQLException { return call(() -> rs().getArray(a)); }
    public Array getArray(int a) throws SQLException { return call(() -> rs().getArray(a)); }
    public InputStream getAsciiStream(String a) throws SQLException { return call(() -> rs().getAsciiStream(a)); }
    public InputStream getAsciiStream(int a) throws SQLException { return call(() -> rs().getAsciiStream(a)); }
    public BigDecimal getBigDecimal(String a) throws SQLException { return call(() -> rs().getBigDecimal(a)); }
    public BigDecimal getBigDecimal(int a) throws SQLException { return call(() -> rs().getBigDecimal(a)); }
    /**
     * The scale argument b is passed through as given; this proxy does no rounding of its own.
     */
    public BigDecimal getBigDecimal(String a, int b) throws SQLException { return call(() -> rs().getBigDecimal(a, b)); }
    public BigDecimal getBigDecimal(int a, int b) throws SQLException { return call(() -> rs().getBigDecimal(a, b)); }
    public InputStream getBinaryStream(String a) throws SQLException { return call(() -> rs().getBinaryStream(a)); }
    public InputStream getBinaryStream(int a) throws SQLException { return call(() -> rs().getBinaryStream(a)); }
    public Blob getBlob(String a) throws SQLException { return call(() -> rs().getBlob(a)); }
    public Blob getBlob(int a) throws SQLException { return call(() -> rs().getBlob(a)); }
    public boolean getBoolean(String a) throws SQLException { return call(() -> rs().getBoolean(a)); }
    public boolean getBoolean(int a) throws SQLException { return call(() -> rs().getBoolean(a)); }
    public byte getByte(String a) throws SQLException { return call(() -> rs().getByte(a)); }
    public byte getByte(int a) throws SQLException { return call(() -> rs().getByte(a)); }
    public byte[] getBytes(String a) throws SQLException { return call(() -> rs().getBytes(a)); }
    public byte[] getBytes(int a) throws SQLException { return call(() -> rs().getBytes(a)); }
    public Reader getCharacterStream(String a) throws SQLException { return call(() -> rs().getCharacterStream(a)); }
    public Reader getCharacterStream(int a) throws SQLException { return call(() -> rs().getCharacterStream(a)); }
    /**
     * Lob and stream getters return the delegate's objects directly, so reading them after close
     * depends on the wrapped driver, not on this proxy.
     */
    public Clob getClob(String a) throws SQLException { return call(() -> rs().getClob(a)); }
    public Clob getClob(int a) throws SQLException { return call(() -> rs().getClob(a)); }
    public int getConcurrency() throws SQLException { return call(() -> rs().getConcurrency()); }
    public String getCursorName() throws SQLException { return call(() -> rs().getCursorName()); }
    public Date getDate(String a) throws SQLException { return call(() -> rs().getDate(a)); }
    public Date getDate(int a) throws SQLException { return call(() -> rs().getDate(a)); }
    public Date getDate(String a, Calendar b) throws SQLException { return call(() -> rs().getDate(a, b)); }
    public Date getDate(int a, Calendar b) throws SQLException { return call(() -> rs().getDate(a, b)); }
    public double getDouble(String a) throws SQLException { return call(() -> rs().getDouble(a)); }
    public double getDouble(int a) throws SQLException { return call(() -> rs().getDouble(a)); }
    public int getFetchDirection() throws SQLException { return call(() -> rs().getFetchDirection()); }
    public int getFetchSize() throws SQLException { return call(() -> rs().getFetchSize()); }
    public float getFloat(String a) throws SQLException { return call(() -> rs().getFloat(a)); }
    public float getFloat(int a) throws SQLException { return call(() -> rs().getFloat(a)); }
    public int getHoldability() throws SQLException { return call(() -> rs().getHoldability()); }
    public int getInt(String a) throws SQLException { return call(() -> rs().getInt(a)); }
    public int getInt(int a) throws SQLException { return call(() -> rs().getInt(a)); }
    public long getLong(String a) throws SQLException { return call(() -> rs().getLong(a)); }
    public long getLong(int a) throws SQLException { return call(() -> rs().getLong(a)); }
    /**
     * Returns the delegate's metadata object as it is, without any wrapper; getWarnings, getArray,
     * getRef and the other object getters do the same.
     */
    public ResultSetMetaData getMetaData() throws SQLException { return call(() -> rs().getMetaData()); }
    public Reader getNCharacterStream(String a) throws SQLException { return call(() -> rs().getNCharacterStream(a)); }
    public Reader getNCharacterStream(int a) throws SQLException { return call(() -> rs().getNCharacterStream(a)); }
    public NClob getNClob(String a) throws SQLException { return call(() -> rs().getNClob(a)); }
    public NClob getNClob(int a) throws SQLException { return call(() -> rs().getNClob(a)); }
    public String getNString(String a) throws SQLException { return call(() -> rs().getNString(a)); }
    public String getNString(int a) throws SQLException { return call(() -> rs().getNString(a)); }
    public Object getObject(String a) throws SQLException { return call(() -> rs().getObject(a)); }
    public Object getObject(int a) throws SQLException { return call(() -> rs().getObject(a)); }
    /**
     * The typed getObject overloads keep the generic type T from the Class argument, and the Map
     * forms pass the caller's type map to the delegate unchanged.
     */
    public <T> T getObject(String a, Class<T> b) throws SQLException { return call(() -> rs().getObject(a, b)); }
    public Object getObject(String a, Map<String, Class<?>> b) throws SQLException { return call(() -> rs().getObject(a, b)); }
    public <T> T getObject(int a, Class<T> b) throws SQLException { return call(() -> rs().getObject(a, b)); }
    public Object getObject(int a, Map<String, Class<?>> b) throws SQLException { return call(() -> rs().getObject(a, b)); }
    public Ref getRef(String a) throws SQLException { return call(() -> rs().getRef(a)); }
    public Ref getRef(int a) throws SQLException { return call(() -> rs().getRef(a)); }
    /**
     * Row numbers come from the delegate's cursor; the proxy keeps no row count or position of its
     * own.
     */
    public int getRow() throws SQLException { return call(() -> rs().getRow()); }
    public RowId getRowId(String a) throws SQLException { return call(() -> rs().getRowId(a)); }
    public RowId getRowId(int a) throws SQLException { return call(() -> rs().getRowId(a)); }
    public SQLXML getSQLXML(String a) throws SQLException { return call(() -> rs().getSQLXML(a)); }
    public SQLXML getSQLXML(int a) throws SQLException { return call(() -> rs().getSQLXML(a)); }
    public short getShort(String a) throws SQLException { return call(() -> rs().getShort(a)); }
    public short getShort(int a) throws SQLException { return call(() -> rs().getShort(a)); }
    public String getString(String a) throws SQLException { return call(() -> rs().getString(a)); }
    public String getString(int a) throws SQLException { return call(() -> rs().getString(a)); }
    public Time getTime(String a) throws SQLException { return call(() -> rs().getTime(a)); }
    public Time getTime(int a) throws SQLException { return call(() -> rs().getTime(a)); }
    public Time getTime(String a, Calendar b) throws SQLException { return call(() -> rs().getTime(a, b)); }
    public Time getTime(int a, Calendar b) throws SQLException { return call(() -> rs().getTime(a, b)); }
    public Timestamp getTimestamp(String a) throws SQLException { return call(() -> rs().getTimestamp(a)); }
    public Timestamp getTimestamp(int a) throws SQLException { return call(() -> rs().getTimestamp(a)); }
    public Timestamp getTimestamp(String a, Calendar b) throws SQLException { return call(() -> rs().getTimestamp(a, b)); }
    public Timestamp getTimestamp(int a, Calendar b) throws SQLException { return call(() -> rs().getTimestamp(a, b)); }
    public int getType() throws SQLException { return call(() -> rs().getType()); }
    public URL getURL(String a) throws SQLException { return call(() -> rs().getURL(a)); }
    public URL getURL(int a) throws SQLException { return call(() -> rs().getURL(a)); }
    public InputStream getUnicodeStream(String a) throws SQLException { return call(() -> rs().getUnicodeStream(a)); }
    public InputStream getUnicodeStream(int a) throws SQLException { return call(() -> rs().getUnicodeStream(a)); }
    /**
     * The warning chain is the delegate's, and clearWarnings above clears that same chain.
     */
    public SQLWarning getWarnings() throws SQLException { return call(() -> rs().getWarnings()); }
    public void insertRow() throws SQLException { run(() -> rs().insertRow()); }
    public boolean isAfterLast() throws SQLException { return call(() -> rs().isAfterLast()); }
    public boolean isBeforeFirst() throws SQLException { return call(() -> rs().isBeforeFirst()); }
    public boolean isFirst() throws SQLException { return call(() -> rs().isFirst()); }
    public boolean isLast() throws SQLException { return call(() -> rs().isLast()); }
    public boolean last() throws SQLException { return call(() -> rs().last()); }
    public void moveToCurrentRow() throws SQLException { run(() -> rs().moveToCurrentRow()); }
    public void moveToInsertRow() throws SQLException { run(() -> rs().moveToInsertRow()); }
    /**
     * Cursor moves happen only on the delegate, so next, previous, relative, absolute, first and
     * last all act on one shared cursor, and a call after close reaches live with null before any
     * move happens.
     */
    public boolean next() throws SQLException { return call(() -> rs().next()); }
    public boolean previous() throws SQLException { return call(() -> rs().previous()); }
    public void refreshRow() throws SQLException { run(() -> rs().refreshRow()); }
    public boolean relative(int a) throws SQLException { return call(() -> rs().relative(a)); }
    public boolean rowDeleted() throws SQLException { return call(() -> rs().rowDeleted()); }
    public boolean rowInserted() throws SQLException { return call(() -> rs().rowInserted()); }
    public boolean rowUpdated() throws SQLException { return call(() -> rs().rowUpdated()); }
    /**
     * Fetch direction and size are hints passed straight to the delegate; the proxy stores neither
     * value.
     */
    public void setFetchDirection(int a) throws SQLException { run(() -> rs().setFetchDirection(a)); }
    public void setFetchSize(int a) throws SQLException { run(() -> rs().setFetchSize(a)); }
    /**
     * Per JDBC, update methods change the current row or the insert row on the delegate, and the
     * values reach the database only when updateRow or insertRow is called, both of which forward
     * here too.
     */
    public void updateArray(String a, Array b) throws SQLException { run(() -> rs().updateArray(a, b)); }
    public void updateArray(int a, Array b) throws SQLException { run(() -> rs().updateArray(a, b)); }
    public void updateAsciiStream(String a, InputStream b) throws SQLException { run(() -> rs().updateAsciiStream(a, b)); }
    public void updateAsciiStream(int a, InputStream b) throws SQLException { run(() -> rs().updateAsciiStream(a, b)); }
    /**
     * The int and long length overloads are separate delegate methods; each passes its length on
     * as given, so a value beyond int range must use the long form.
     */
    public void updateAsciiStream(String a, InputStream b, int c) throws SQLException { run(() -> rs().updateAsciiStream(a, b, c)); }
    public void updateAsciiStream(String a, InputStream b, long c) throws SQLException { run(() -> rs().updateAsciiStream(a, b, c)); }
    public void updateAsciiStream(int a, InputStream b, int c) throws SQLException { run(() -> rs().updateAsciiStream(a, b, c)); }
    public void updateAsciiStream(int a, InputStream b, long c) throws SQLException { run(() -> rs().updateAsciiStream(a, b, c)); }
    public void updateBigDecimal(String a, BigDecimal b) throws SQLException { run(() -> rs().updateBigDecimal(a, b)); }
    public void updateBigDecimal(int a, BigDecimal b) throws SQLException { run(() -> rs().updateBigDecimal(a, b)); }
    public void updateBinaryStream(String a, InputStream b) throws SQLException { run(() -> rs().updateBinaryStream(a, b)); }
    public void updateBinaryStream(int a, InputStream b) throws SQLException { run(() -> rs().updateBinaryStream(a, b)); }
    public void updateBinaryStream(String a, InputStream b, int c) throws SQLException { run(() -> rs().updateBinaryStream(a, b, c)); }
    public void updateBinaryStream(String a, InputStream b, long c) throws SQLException { run(() -> rs().updateBinaryStream(a, b, c)); }
    public void updateBinaryStream(int a, InputStream b, int c) throws SQLException { run(() -> rs().updateBinaryStream(a, b, c)); }
    public void updateBinaryStream(int a, InputStream b, long c) throws SQLException { run(() -> rs().updateBinaryStream(a, b, c)); }
    public void updateBlob(String a, Blob b) throws SQLException { run(() -> rs().updateBlob(a, b)); }
    /**
     * Stream and Reader forms without a length leave it to the delegate to read the source to its
     * end; the proxy neither reads nor closes the stream.
     */
    public void updateBlob(String a, InputStream b) throws SQLException { run(() -> rs().updateBlob(a, b)); }
    public void updateBlob(int a, Blob b) throws SQLException { run(() -> rs().updateBlob(a, b)); }
    public void updateBlob(int a, InputStream b) throws SQLException { run(() -> rs().updateBlob(a, b)); }
    public void updateBlob(String a, InputStream b, long c) throws SQLException { run(() -> rs().updateBlob(a, b, c)); }
    public void updateBlob(int a, InputStream b, long c) throws SQLException { run(() -> rs().updateBlob(a, b, c)); }
    public void updateBoolean(String a, boolean b) throws SQLException { run(() -> rs().updateBoolean(a, b)); }
    public void updateBoolean(int a, boolean b) throws SQLException { run(() -> rs().updateBoolean(a, b)); }
    public void updateByte(String a, byte b) throws SQLException { run(() -> rs().updateByte(a, b)); }
    public void updateByte(int a, byte b) throws SQLException { run(() -> rs().updateByte(a, b)); }
    public void updateBytes(String a, byte[] b) throws SQLException { run(() -> rs().updateBytes(a, b)); }
    public void updateBytes(int a, byte[] b) throws SQLException { run(() -> rs().updateBytes(a, b)); }
    public void updateCharacterStream(String a, Reader b) throws SQLException { run(() -> rs().updateCharacterStream(a, b)); }
    public void updateCharacterStream(int a, Reader b) throws SQLException { run(() -> rs().updateCharacterStream(a, b)); }
    public void updateCharacterStream(String a, Reader b, int c) throws SQLException { run(() -> rs().updateCharacterStream(a, b, c)); }
    public void updateCharacterStream(String a, Reader b, long c) throws SQLException { run(() -> rs().updateCharacterStream(a, b, c)); }
    public void updateCharacterStream(int a, Reader b, int c) throws SQLException { run(() -> rs().updateCharacterStream(a, b, c)); }
    public void updateCharacterStream(int a, Reader b, long c) throws SQLException { run(() -> rs().updateCharacterStream(a, b, c)); }
    public void updateClob(String a, Clob b) throws SQLException { run(() -> rs().updateClob(a, b)); }
    public void updateClob(String a, Reader b) throws SQLException { run(() -> rs().updateClob(a, b)); }
    public void updateClob(int a, Clob b) throws SQLException { run(() -> rs().updateClob(a, b)); }
    public void updateClob(int a, Reader b) throws SQLException { run(() -> rs().updateClob(a, b)); }
    public void updateClob(String a, Reader b, long c) throws SQLException { run(() -> rs().updateClob(a, b, c)); }
    public void updateClob(int a, Reader b, long c) throws SQLException { run(() -> rs().updateClob(a, b, c)); }
    public void updateDate(String a, Date b) throws SQLException { run(() -> rs().updateDate(a, b)); }
    public void updateDate(int a, Date b) throws SQLException { run(() -> rs().updateDate(a, b)); }
    public void updateDouble(String a, double b) throws SQLException { run(() -> rs().updateDouble(a, b)); }
    public void updateDouble(int a, double b) throws SQLException { run(() -> rs().updateDouble(a, b)); }
    public void updateFloat(String a, float b) throws SQLException { run(() -> rs().updateFloat(a, b)); }
    public void updateFloat(int a, float b) throws SQLException { run(() -> rs().updateFloat(a, b)); }
    public void updateInt(String a, int b) throws SQLException { run(() -> rs().updateInt(a, b)); }
    public void updateInt(int a, int b) throws SQLException { run(() -> rs().updateInt(a, b)); }
    public void updateLong(String a, long b) throws SQLException { run(() -> rs().updateLong(a, b)); }
    public void updateLong(int a, long b) throws SQLException { run(() -> rs().updateLong(a, b)); }
    public void updateNCharacterStream(String a, Reader b) throws SQLException { run(() -> rs().updateNCharacterStream(a, b)); }
    public void updateNCharacterStream(int a, Reader b) throws SQLException { run(() -> rs().updateNCharacterStream(a, b)); }
    public void updateNCharacterStream(String a, Reader b, long c) throws SQLException { run(() -> rs().updateNCharacterStream(a, b, c)); }
    public void updateNCharacterStream(int a, Reader b, long c) throws SQLException { run(() -> rs().updateNCharacterStream(a, b, c)); }
    public void updateNClob(String a, NClob b) throws SQLException { run(() -> rs().updateNClob(a, b)); }
    public void updateNClob(String a, Reader b) throws SQLException { run(() -> rs().updateNClob(a, b)); }
    public void updateNClob(int a, NClob b) throws SQLException { run(() -> rs().updateNClob(a, b)); }
    public void updateNClob(int a, Reader b) throws SQLException { run(() -> rs().updateNClob(a, b)); }
    public void updateNClob(String a, Reader b, long c) throws SQLException { run(() -> rs().updateNClob(a, b, c)); }
    public void updateNClob(int a, Reader b, long c) throws SQLException { run(() -> rs().updateNClob(a, b, c)); }
    public void updateNString(String a, String b) throws SQLException { run(() -> rs().updateNString(a, b)); }
    public void updateNString(int a, String b) throws SQLException { run(() -> rs().updateNString(a, b)); }
    /**
     * Sets the column to SQL NULL on the delegate's current or insert row, same as the other
     * update methods.
     */
    public void updateNull(String a) throws SQLException { run(() -> rs().updateNull(a)); }
    public void updateNull(int a) throws SQLException { run(() -> rs().updateNull(a)); }
    public void updateObject(String a, Object b) throws SQLException { run(() -> rs().updateObject(a, b)); }
    public void updateObject(int a, Object b) throws SQLException { run(() -> rs().updateObject(a, b)); }
    /**
     * The int c is forwarded as the scale or length argument of the delegate's updateObject
     * without any checks.
     */
    public void updateObject(String a, Object b, int c) throws SQLException { run(() -> rs().updateObject(a, b, c)); }
    public void updateObject(int a, Object b, int c) throws SQLException { run(() -> rs().updateObject(a, b, c)); }
    public void updateRef(String a, Ref b) throws SQLException { run(() -> rs().updateRef(a, b)); }
    public void updateRef(int a, Ref b) throws SQLException { run(() -> rs().updateRef(a, b)); }
    /**
     * Writes the pending updates of the current row through the delegate; the proxy keeps no
     * pending state that would need flushing.
     */
    public void updateRow() throws SQLException { run(() -> rs().updateRow()); }
    public void updateRowId(String a, RowId b) throws SQLException { run(() -> rs().updateRowId(a, b)); }
    public void updateRowId(int a, RowId b) throws SQLException { run(() -> rs().updateRowId(a, b)); }
    public void updateSQLXML(String a, SQLXML b) throws SQLException { run(() -> rs().updateSQLXML(a, b)); }
    public void updateSQLXML(int a, SQLXML b) throws SQLException { run(() -> rs().updateSQLXML(a, b)); }
    public void updateShort(String a, short b) throws SQLException { run(() -> rs().updateShort(a, b)); }
    public void updateShort(int a, short b) throws SQLException { run(() -> rs().updateShort(a, b)); }
    public void updateString(String a, String b) throws SQLException { run(() -> rs().updateString(a, b)); }
    public void updateString(int a, String b) throws SQLException { run(() -> rs().updateString(a, b)); }
    public void updateTime(String a, Time b) throws SQLException { run(() -> rs().updateTime(a, b)); }
    public void updateTime(int a, Time b) throws SQLException { run(() -> rs().updateTime(a, b)); }
    public void updateTimestamp(String a, Timestamp b) throws SQLException { run(() -> rs().updateTimestamp(a, b)); }
    public void updateTimestamp(int a, Timestamp b) throws SQLException { run(() -> rs().updateTimestamp(a, b)); }
    /**
     * Refers to the last column read on the delegate; since every getter here forwards to that
     * same delegate, it reflects the most recent getter called through this proxy unless code read
     * the delegate from getDelegate in between.
     */
    public boolean wasNull() throws SQLException { return call(() -> rs().wasNull()); }
}
