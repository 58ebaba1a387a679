/*
 * Serves a read-only java.sql.ResultSet over a BaseResultSet cursor that belongs to a statement
 * session. init wires the connection, the error factory and one ResultCache shared by this object
 * and the cursor, and copies the statement options. When a scrollable type is requested over a
 * forward-only cursor of type 1, it puts a caching cursor in front of the original. Positioning
 * keeps row at 0 before the first row and -1 after the last; go moves the cursor and enforces
 * maxRows, and total reads to the end when the row count is not yet known. Each getter reads the
 * current row through value, which records wasNull, and every update method throws.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * The java.sql.ResultSet: reads a cursor (BaseResultSet) for a statement session.  A scrollable result
 * over a forward-only cursor reads it through a cache; the result set is read only.
 */
public class ResultSetBase implements ResultSet {
    /**
     * Supplies the connection, the statement options, the owning Statement and the holdability,
     * and is told when this result closes.
     */
    protected BaseCallable session;
    protected ResultCache metadata;
    protected BaseResultSet cursor;
    protected BaseConnection connection;
    protected SqlExceptionGenerator errors;
    /** Current row; 0 before the first, -1 after the last. */
    private int row;
    /**
     * Set once go has landed on a row. isAfterLast uses it on forward-only results, where the
     * total is never computed.
     */
    private boolean sawRow;
    /**
     * Fixed in init and never changed. It gates every scrolling call and the fetch directions that
     * setFetchDirection accepts.
     */
    private boolean scrollable;
    private boolean closed;
    /**
     * Overwritten by every value call, so it only describes the last column read.
     */
    private boolean wasNull;
    /**
     * Zero or less means no limit; otherwise go refuses rows past it and total caps the count at
     * it.
     */
    private int maxRows;
    /**
     * Applied only by getString(int), and so by the getters built on it (getNString,
     * getUnicodeStream, getURL, getSQLXML).
     */
    private int maxFieldSize;
    /**
     * Validated by setFetchSize and reported by getFetchSize.
     */
    private int fetchSize;
    private int fetchDirection = FETCH_FORWARD;
    private WarningList warnings;

    /**
     * Leaves every field null until init runs, so init must be called before any other method.
     */
    public ResultSetBase() {
    }

    public ResultSetBase(BaseCallable session, ResultCache metadata, BaseResultSet cursor) throws SQLException {
        init(session, metadata, cursor);
    }

    /**
     * The order of steps matters. The metadata is chosen first (the given one, or else the
     * cursor's own), then it receives the error factory, and then the cursor is pointed at the
     * same object, so getColumn failures raised through either side use this connection's errors.
     */
    public void init(BaseCallable session, ResultCache metadata, BaseResultSet cursor) throws SQLException {
        this.session = session;
        this.connection = session.connection;
        this.errors = connection.errorFactory();
        this.metadata = metadata != null ? metadata : cursor.metadata;
        this.metadata.errors = errors;
        cursor.metadata = this.metadata;
        // A value factory already set on the cursor is kept; only a missing one takes the
        // connection's.
        if (cursor.valueFactory == null)
            cursor.valueFactory = connection.valueFactory;
        // The options are copied once at open, so later changes to the statement's options do not
        // reach this result.
        StatementOptions o = session.options;
        maxRows = o.maxRows;
        maxFieldSize = o.maxFieldSize;
        fetchSize = o.fetchSize;
        fetchDirection = o.fetchDirection;
        warnings = new WarningList(errors);
        // Computed before the cache decision because that decision depends on it.
        scrollable = isScrollable();
        if (scrollable && cursor.getCursorType() == 1 && cursor.resultSetType() == TYPE_FORWARD_ONLY) {
            // statement results are cached in a temporary file, the small metadata results in memory
            BaseResultSet2 cache = session.owner == null ? new InMemoryResultSet() : new TempFileResultSet(connection);
            cache.setSource(cursor, errors);
            cache.setFetchSize(maxFieldSize);
            cache.initialize();
            // Only the local variable is replaced; the original cursor becomes the cache's source,
            // and the field below receives the cache.
            cursor = cache;
        }
        this.cursor = cursor;
    }

    /** Whether the result can scroll: its session asks for a scrollable type. */
    protected boolean isScrollable() {
        // Protected so that a subclass can decide scrollability some other way. The base rule is
        // that any requested type other than forward-only scrolls.
        return session.getResultSetType() != TYPE_FORWARD_ONLY;
    }

    private void checkOpen() throws SQLException {
        // Guards nearly every public method, so any use after close fails here.
        if (closed)
            throw errors.createException(6009);
    }

    private void checkScrollable() throws SQLException {
        checkOpen();
        // Every scrolling call passes through here; on a forward-only result they fail even while
        // it is open.
        if (!scrollable)
            throw errors.createException(6010, "24000");
    }

    private SQLException notUpdatable() {
        // Uses the same error as unsupported, with a fixed feature text naming updatable result
        // sets.
        return errors.createException(6189, new String[] { "updatable result sets" });
    }

    private SQLException unsupported(String feature) {
        return errors.createException(6189, new String[] { feature });
    }

    // ---- positioning

    /** Moves to a row from 1; after the last when there is none. */
    private boolean go(int target) throws SQLException {
        // The maxRows limit is checked before the cursor is asked to move. With maxRows 10, a
        // target of 11 fails without touching the cursor. On success both this row and the
        // cursor's currentRow take the target.
        if ((maxRows <= 0 || target <= maxRows) && cursor.moveTo(target)) {
            cursor.currentRow = row = target;
            sawRow = true;
            return true;
        }
        // Any failed move leaves the result after the last row, never before the first.
        row = -1;
        return false;
    }

    /** Number of rows, read to the end if not yet known. */
    private int total() throws SQLException {
        // A negative totalRowCount means the count is unknown; fetchAll(-1) reads to the end so
        // the count becomes known.
        if (cursor.totalRowCount < 0)
            cursor.fetchAll(-1);
        int t = cursor.totalRowCount;
        // The count is capped at maxRows: 25 rows with maxRows 10 gives 10.
        return maxRows > 0 && t > maxRows ? maxRows : t;
    }

    public boolean next() throws SQLException {
        checkOpen();
        // After the last row, next stays false without moving the cursor. From before the first
        // row (0) it moves to row 1.
        return row != -1 && go(row + 1);
    }

    public boolean previous() throws SQLException {
        checkScrollable();
        // From after the last row, stepping back starts at total + 1. With 5 rows, row -1 gives
        // target 5; at row 1 the target is 0, so the result moves to before the first row and
        // returns false.
        int target = (row == -1 ? total() + 1 : row) - 1;
        if (target < 1) {
            row = 0;
            return false;
        }
        return go(target);
    }

    public boolean first() throws SQLException {
        checkScrollable();
        return go(1);
    }

    public boolean last() throws SQLException {
        checkScrollable();
        int t = total();
        // On an empty result total is 0, and go(1) fails, so last returns false with the position
        // after the last row.
        return t > 0 ? go(t) : go(1);
    }

    public void beforeFirst() throws SQLException {
        checkScrollable();
        // Only the position marker changes; the cursor itself is repositioned by the next go.
        row = 0;
    }

    public void afterLast() throws SQLException {
        checkScrollable();
        // Like beforeFirst, this only moves the marker. next then returns false at once, and
        // previous starts from total.
        row = -1;
    }

    public boolean absolute(int r) throws SQLException {
        checkScrollable();
        // A negative r counts from the end. With 5 rows, -1 gives 5, -5 gives 1, and -6 gives 0,
        // which means before the first row. An r of 0 also lands before the first row, and a
        // target past the end fails in go and lands after the last.
        int target = r >= 0 ? r : total() + 1 + r;
        if (target < 1) {
            row = 0;
            return false;
        }
        return go(target);
    }

    public boolean relative(int rows) throws SQLException {
        checkScrollable();
        // Counts from the current row, or from total + 1 when after the last. With 5 rows and row
        // -1, rows -2 gives 4. Overshooting the end fails in go and leaves the position after the
        // last row.
        int target = (row == -1 ? total() + 1 : row) + rows;
        if (target < 1) {
            row = 0;
            return false;
        }
        return go(target);
    }

    public boolean isBeforeFirst() throws SQLException {
        checkScrollable();
        // An empty result is never before its first row, even though row is 0.
        return row == 0 && total() > 0;
    }

    public boolean isAfterLast() throws SQLException {
        checkOpen();
        // && binds tighter than ||, so this reads sawRow || (scrollable && total() > 0). A
        // forward-only result counts as after the last only if it ever reached a row, which avoids
        // reading a total it cannot compute.
        return row == -1 && (sawRow || scrollable && total() > 0);
    }

    public boolean isFirst() throws SQLException {
        checkOpen();
        // Needs no scrollability, so a forward-only result can ask it too.
        return row == 1;
    }

    public boolean isLast() throws SQLException {
        checkScrollable();
        // May read the whole result to learn total before comparing.
        return row > 0 && row == total();
    }

    public int getRow() throws SQLException {
        checkOpen();
        // Both markers, 0 (before the first) and -1 (after the last), are reported as 0.
        return row > 0 ? row : 0;
    }

    // ---- values

    public int findColumn(String label) throws SQLException {
        checkOpen();
        // Matching ignores case, and the first match wins. The 0 that ResultCache uses for "not
        // found" becomes an exception here.
        int column = metadata.findColumn(label);
        if (column == 0)
            throw errors.createException(6004, new String[] { label }, "42S22");
        return column;
    }

    /** The value of a column of the current row. */
    protected ColumnValue value(int column) throws SQLException {
        checkOpen();
        // Rejects reads before the first row and after the last, because row is 0 or -1 there.
        if (row <= 0)
            throw errors.createException(6007, "24000");
        ColumnMetadata c = metadata.getColumn(column);
        // The cursor is asked for the value in the column's value type. When it returns null, the
        // connection's value factory builds a value from that type and the column's description
        // instead.
        ColumnValue v = cursor.getValue(column, c.valueType);
        if (v == null)
            v = connection.valueFactory.create(c.valueType, c);
        // Recorded before returning, so wasNull reflects this column even if the typed conversion
        // in the caller then fails.
        wasNull = v.isNull();
        return v;
    }

    public boolean wasNull() throws SQLException {
        checkOpen();
        return wasNull;
    }

    /**
     * Only getString passes maxFieldSize to the value; the other getters take the value as
     * delivered.
     */
    public String getString(int i) throws SQLException { return value(i).getString(maxFieldSize, errors); }
    public boolean getBoolean(int i) throws SQLException { return value(i).getBoolean(errors); }
    public byte getByte(int i) throws SQLException { return value(i).getByte(errors); }
    public short getShort(int i) throws SQLException { return value(i).getShort(errors); }
    public int getInt(int i) throws SQLException { return value(i).getInt(errors); }
    public long getLong(int i) throws SQLException { return value(i).getLong(errors); }
    public float getFloat(int i) throws SQLException { return value(i).getFloat(errors); }
    public double getDouble(int i) throws SQLException { return value(i).getDouble(errors); }
    public BigDecimal getBigDecimal(int i) throws SQLException { return value(i).getBigDecimal(errors); }
    public byte[] getBytes(int i) throws SQLException { return value(i).getBytes(errors); }
    public Date getDate(int i) throws SQLException { return value(i).getDate(null, errors); }
    public Time getTime(int i) throws SQLException { return value(i).getTime(null, errors); }
    public Timestamp getTimestamp(int i) throws SQLException { return value(i).getTimestamp(null, errors); }
    public Date getDate(int i, Calendar cal) throws SQLException { return value(i).getDate(cal, errors); }
    public Time getTime(int i, Calendar cal) throws SQLException { return value(i).getTime(cal, errors); }
    public Timestamp getTimestamp(int i, Calendar cal) throws SQLException { return value(i).getTimestamp(cal, errors); }
    public InputStream getAsciiStream(int i) throws SQLException { return value(i).getAsciiStream(errors); }
    public InputStream getBinaryStream(int i) throws SQLException { return value(i).getBinaryStream(errors); }
    public Reader getCharacterStream(int i) throws SQLException { return value(i).getCharacterStream(errors); }
    /**
     * The national-character variants share the plain character path.
     */
    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    public String getNString(int i) throws SQLException { return getString(i); }
    public Object getObject(int i) throws SQLException { return value(i).toJdbcObject(connection, errors); }
    public Blob getBlob(int i) throws SQLException { return value(i).getBlob(connection, errors); }
    public Clob getClob(int i) throws SQLException { return value(i).getClob(connection, errors); }
    public NClob getNClob(int i) throws SQLException { return value(i).getNClob(connection, errors); }
    /**
     * Ref, Array and RowId are refused after the column index is resolved, so an unknown label
     * still fails with the lookup error first.
     */
    public Ref getRef(int i) throws SQLException { throw unsupported("Ref"); }
    public Array getArray(int i) throws SQLException { throw unsupported("Array"); }
    public RowId getRowId(int i) throws SQLException { throw unsupported("RowId"); }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(i);
        // Rounds half up: 2.345 at scale 2 gives 2.35. A null value stays null and is not
        // rescaled.
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    /** Deprecated JDBC form: the characters as big-endian UTF-16 bytes. */
    public InputStream getUnicodeStream(int i) throws SQLException {
        String s = getString(i);
        // Each char becomes two bytes, high byte first, so "AB" gives 4 bytes. A null string gives
        // a null stream.
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        // Only a null or empty type map is accepted; a non-empty map is refused, not ignored.
        if (map != null && !map.isEmpty())
            throw unsupported("type maps");
        return getObject(i);
    }

    public <T> T getObject(int i, Class<T> type) throws SQLException {
        // The value is handed to ObjectHolder, which performs the conversion to the requested
        // class.
        return new ObjectHolder(value(i), errors).getObject(type, connection);
    }

    public URL getURL(int i) throws SQLException {
        // Built from getString, so a maxFieldSize limit also applies to URLs and XML.
        return ColumnValue.toURL(getString(i), errors);
    }

    public SQLXML getSQLXML(int i) throws SQLException {
        return ColumnValue.toSQLXML(getString(i), errors);
    }

    /**
     * Each label overload resolves the column through findColumn, so an unknown label fails before
     * any row or value check.
     */
    public String getString(String l) throws SQLException { return getString(findColumn(l)); }
    public boolean getBoolean(String l) throws SQLException { return getBoolean(findColumn(l)); }
    public byte getByte(String l) throws SQLException { return getByte(findColumn(l)); }
    public short getShort(String l) throws SQLException { return getShort(findColumn(l)); }
    public int getInt(String l) throws SQLException { return getInt(findColumn(l)); }
    public long getLong(String l) throws SQLException { return getLong(findColumn(l)); }
    public float getFloat(String l) throws SQLException { return getFloat(findColumn(l)); }
    public double getDouble(String l) throws SQLException { return getDouble(findColumn(l)); }
    public BigDecimal getBigDecimal(String l, int scale) throws SQLException { return getBigDecimal(findColumn(l), scale); }
    public BigDecimal getBigDecimal(String l) throws SQLException { return getBigDecimal(findColumn(l)); }
    public byte[] getBytes(String l) throws SQLException { return getBytes(findColumn(l)); }
    public Date getDate(String l) throws SQLException { return getDate(findColumn(l)); }
    public Time getTime(String l) throws SQLException { return getTime(findColumn(l)); }
    public Timestamp getTimestamp(String l) throws SQLException { return getTimestamp(findColumn(l)); }
    public Date getDate(String l, Calendar cal) throws SQLException { return getDate(findColumn(l), cal); }
    public Time getTime(String l, Calendar cal) throws SQLException { return getTime(findColumn(l), cal); }
    public Timestamp getTimestamp(String l, Calendar cal) throws SQLException { return getTimestamp(findColumn(l), cal); }
    public InputStream getAsciiStream(String l) throws SQLException { return getAsciiStream(findColumn(l)); }
    public InputStream getUnicodeStream(String l) throws SQLException { return getUnicodeStream(findColumn(l)); }
    public InputStream getBinaryStream(String l) throws SQLException { return getBinaryStream(findColumn(l)); }
    public Reader getCharacterStream(String l) throws SQLException { return getCharacterStream(findColumn(l)); }
    public Reader getNCharacterStream(String l) throws SQLException { return getNCharacterStream(findColumn(l)); }
    public String getNString(String l) throws SQLException { return getNString(findColumn(l)); }
    public Object getObject(String l) throws SQLException { return getObject(findColumn(l)); }
    public Object getObject(String l, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(l), map); }
    public <T> T getObject(String l, Class<T> type) throws SQLException { return getObject(findColumn(l), type); }
    public Ref getRef(String l) throws SQLException { return getRef(findColumn(l)); }
    public Blob getBlob(String l) throws SQLException { return getBlob(findColumn(l)); }
    public Clob getClob(String l) throws SQLException { return getClob(findColumn(l)); }
    public NClob getNClob(String l) throws SQLException { return getNClob(findColumn(l)); }
    public Array getArray(String l) throws SQLException { return getArray(findColumn(l)); }
    public URL getURL(String l) throws SQLException { return getURL(findColumn(l)); }
    public RowId getRowId(String l) throws SQLException { return getRowId(findColumn(l)); }
    public SQLXML getSQLXML(String l) throws SQLException { return getSQLXML(findColumn(l)); }

    // ---- properties

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return metadata;
    }

    public Statement getStatement() throws SQLException {
        checkOpen();
        // The owner can be null; init uses the in-memory cache for sessions without one.
        return session.owner;
    }

    public int getType() throws SQLException {
        checkOpen();
        // Reports scroll-insensitive for any scrollable result, whatever scrollable type was
        // requested.
        return scrollable ? TYPE_SCROLL_INSENSITIVE : TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        checkOpen();
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        checkOpen();
        // Follows the session's holdable flag.
        return session.holdable ? HOLD_CURSORS_OVER_COMMIT : CLOSE_CURSORS_AT_COMMIT;
    }

    public String getCursorName() throws SQLException {
        throw unsupported("positioned updates");
    }

    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // Forward is always accepted. Reverse and unknown are accepted only on a scrollable
        // result, and any other value is rejected. For example, FETCH_REVERSE on a forward-only
        // result throws.
        if (direction != FETCH_FORWARD && (!scrollable || direction != FETCH_REVERSE && direction != FETCH_UNKNOWN))
            throw errors.createException(6069, new String[] { "setFetchDirection" });
        fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException {
        checkOpen();
        return fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        // Zero is allowed; only negative sizes are rejected.
        if (rows < 0)
            throw errors.createException(6069, new String[] { "setFetchSize" });
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        // Both calls go to the list created in init with this result's error factory.
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() throws SQLException {
        // Closing twice is a no-op. The cursor is closed before the session is told, and checkOpen
        // rejects later calls.
        if (closed)
            return;
        closed = true;
        cursor.close();
        session.resultClosed(this);
    }

    public boolean rowUpdated() throws SQLException {
        checkOpen();
        // This result never changes rows, so all three row-state checks report false once it is
        // open.
        return false;
    }

    public boolean rowInserted() throws SQLException {
        checkOpen();
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        checkOpen();
        return false;
    }

    /**
     * Every update, insert and delete method throws the same not-updatable error, without checking
     * whether the result is open or the column exists.
     */
    public void insertRow() throws SQLException { throw notUpdatable(); }
    public void updateRow() throws SQLException { throw notUpdatable(); }
    public void deleteRow() throws SQLException { throw notUpdatable(); }
    public void refreshRow() throws SQLException { throw notUpdatable(); }
    public void cancelRowUpdates() throws SQLException { throw notUpdatable(); }
    public void moveToInsertRow() throws SQLException { throw notUpdatable(); }
    public void moveToCurrentRow() throws SQLException { throw notUpdatable(); }
    public void updateNull(int a) throws SQLException { throw notUpdatable(); }
    public void updateNull(String a) throws SQLException { throw notUpdatable(); }
    public void updateBoolean(int a, boolean x) throws SQLException { throw notUpdatable(); }
    public void updateBoolean(String a, boolean x) throws SQLException { throw notUpdatable(); }
    public void updateByte(int a, byte x) throws SQLException { throw notUpdatable(); }
    public void updateByte(String a, byte x) throws SQLException { throw notUpdatable(); }
    public void updateShort(int a, short x) throws SQLException { throw notUpdatable(); }
    public void updateShort(String a, short x) throws SQLException { throw notUpdatable(); }
    public void updateInt(int a, int x) throws SQLException { throw notUpdatable(); }
    public void updateInt(String a, int x) throws SQLException { throw notUpdatable(); }
    public void updateLong(int a, long x) throws SQLException { throw notUpdatable(); }
    public void updateLong(String a, long x) throws SQLException { throw notUpdatable(); }
    public void updateFloat(int a, float x) throws SQLException { throw notUpdatable(); }
    public void updateFloat(String a, float x) throws SQLException { throw notUpdatable(); }
    public void updateDouble(int a, double x) throws SQLException { throw notUpdatable(); }
    public void updateDouble(String a, double x) throws SQLException { throw notUpdatable(); }
    public void updateBigDecimal(int a, BigDecimal x) throws SQLException { throw notUpdatable(); }
    public void updateBigDecimal(String a, BigDecimal x) throws SQLException { throw notUpdatable(); }
    public void updateString(int a, String x) throws SQLException { throw notUpdatable(); }
    public void updateString(String a, String x) throws SQLException { throw notUpdatable(); }
    public void updateBytes(int a, byte[] x) throws SQLException { throw notUpdatable(); }
    public void updateBytes(String a, byte[] x) throws SQLException { throw notUpdatable(); }
    public void updateDate(int a, Date x) throws SQLException { throw notUpdatable(); }
    public void updateDate(String a, Date x) throws SQLException { throw notUpdatable(); }
    public void updateTime(int a, Time x) throws SQLException { throw notUpdatable(); }
    public void updateTime(String a, Time x) throws SQLException { throw notUpdatable(); }
    public void updateTimestamp(int a, Timestamp x) throws SQLException { throw notUpdatable(); }
    public void updateTimestamp(String a, Timestamp x) throws SQLException { throw notUpdatable(); }
    public void updateAsciiStream(int a, InputStream x, int n) throws SQLException { throw notUpdatable(); }
    public void updateAsciiStream(String a, InputStream x, int n) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(int a, InputStream x, int n) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(String a, InputStream x, int n) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(int a, Reader x, int n) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(String a, Reader x, int n) throws SQLException { throw notUpdatable(); }
    public void updateObject(int a, Object x, int n) throws SQLException { throw notUpdatable(); }
    public void updateObject(String a, Object x, int n) throws SQLException { throw notUpdatable(); }
    public void updateObject(int a, Object x) throws SQLException { throw notUpdatable(); }
    public void updateObject(String a, Object x) throws SQLException { throw notUpdatable(); }
    public void updateRef(int a, Ref x) throws SQLException { throw notUpdatable(); }
    public void updateRef(String a, Ref x) throws SQLException { throw notUpdatable(); }
    public void updateBlob(int a, Blob x) throws SQLException { throw notUpdatable(); }
    public void updateBlob(String a, Blob x) throws SQLException { throw notUpdatable(); }
    public void updateClob(int a, Clob x) throws SQLException { throw notUpdatable(); }
    public void updateClob(String a, Clob x) throws SQLException { throw notUpdatable(); }
    public void updateArray(int a, Array x) throws SQLException { throw notUpdatable(); }
    public void updateArray(String a, Array x) throws SQLException { throw notUpdatable(); }
    public void updateRowId(int a, RowId x) throws SQLException { throw notUpdatable(); }
    public void updateRowId(String a, RowId x) throws SQLException { throw notUpdatable(); }
    public void updateNString(int a, String x) throws SQLException { throw notUpdatable(); }
    public void updateNString(String a, String x) throws SQLException { throw notUpdatable(); }
    public void updateNClob(int a, NClob x) throws SQLException { throw notUpdatable(); }
    public void updateNClob(String a, NClob x) throws SQLException { throw notUpdatable(); }
    public void updateSQLXML(int a, SQLXML x) throws SQLException { throw notUpdatable(); }
    public void updateSQLXML(String a, SQLXML x) throws SQLException { throw notUpdatable(); }
    public void updateNCharacterStream(int a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateNCharacterStream(String a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateAsciiStream(int a, InputStream x, long n) throws SQLException { throw notUpdatable(); }
    public void updateAsciiStream(String a, InputStream x, long n) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(int a, InputStream x, long n) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(String a, InputStream x, long n) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(int a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(String a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateBlob(int a, InputStream x, long n) throws SQLException { throw notUpdatable(); }
    public void updateBlob(String a, InputStream x, long n) throws SQLException { throw notUpdatable(); }
    public void updateClob(int a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateClob(String a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateNClob(int a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateNClob(String a, Reader x, long n) throws SQLException { throw notUpdatable(); }
    public void updateNCharacterStream(int a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateNCharacterStream(String a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateAsciiStream(int a, InputStream x) throws SQLException { throw notUpdatable(); }
    public void updateAsciiStream(String a, InputStream x) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(int a, InputStream x) throws SQLException { throw notUpdatable(); }
    public void updateBinaryStream(String a, InputStream x) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(int a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateCharacterStream(String a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateBlob(int a, InputStream x) throws SQLException { throw notUpdatable(); }
    public void updateBlob(String a, InputStream x) throws SQLException { throw notUpdatable(); }
    public void updateClob(int a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateClob(String a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateNClob(int a, Reader x) throws SQLException { throw notUpdatable(); }
    public void updateNClob(String a, Reader x) throws SQLException { throw notUpdatable(); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // As in ResultCache, a null from the wrapper helper becomes an exception, so unwrap never
        // returns null.
        Object o = SforceWrapperUtil.unwrap(iface, this);
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        return iface.cast(o);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }
}
