/*
 * Implements the JDBC Statement, PreparedStatement and CallableStatement calls in one class,
 * handing every execution to a BaseCallable session that holds the results, update counts and
 * generated keys. init fills a StatementOptions and opens the session, which is given that same
 * options object, so setters and runWithKeys reach it without copying. prepare parses SQL once
 * into parsed, text and args; plain statements instead parse on every call and run with no args.
 * Parameter setters store converted values in args.values, and registerOutParameter marks
 * args.modes, which execute, checkArgs and the OUT getters all read. Batches collect either SQL
 * strings in batchSql or copies of args in batchArgs, and executeBatch empties both when it ends.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.LengthLimitedReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * The driver's Statement, PreparedStatement and CallableStatement.  A prepared statement parses its SQL
 * once (ParsedStatement: markers, escapes); a callable one (LegacyStatement) also has OUT parameters.
 * Executions run in the statement's session (BaseCallable).
 */
public class BaseStatement implements CallableStatement {
    /**
     * The connection supplies the error factory, the SQL dialect for parsing and the valueFactory
     * every parameter value is built with.
     */
    public BaseConnection connection;
    /**
     * Opened lazily by session(); null until then, which close checks for.
     */
    BaseCallable session;
    StatementOptions options;
    SqlExceptionGenerator errors;
    /** Whether the SQL was given when the statement was made (a PreparedStatement or CallableStatement). */
    boolean prepared;
    /** Whether OUT parameters may be registered (a CallableStatement). */
    boolean callable;
    /** The prepared SQL with its escapes translated, as the back end runs it. */
    String text;
    /** Whether parameter 1 is the value of a {?= call ...}, which the translated text has no marker for. */
    private boolean returnValue;
    /**
     * Null for a plain statement; for a prepared one, kept so initFrom can share it.
     */
    ParsedStatement parsed;
    /**
     * One slot per parameter, holding values, modes, SQL types, scales and optional names; size 0
     * for a plain statement.
     */
    StatementArgs args;
    /**
     * Result columns from the constructor or from the first describe(), reused by getMetaData
     * afterwards.
     */
    private ResultCache described;
    /**
     * Parameter sets queued by addBatch for a prepared statement, each a separate copy.
     */
    private final ArrayList<StatementArgs> batchArgs = new ArrayList<StatementArgs>();
    /**
     * Created on the first addBatch(String) and reused for every later plain batch entry.
     */
    private ParsedStatement batchSql;
    /**
     * Entries in batchSql; clearBatch resets it, and executeBatch sizes its counts array with it.
     */
    private int batchCount;
    private WarningList warnings;
    private boolean closed;
    private boolean wasNull;

    public BaseStatement() {
    }

    /**
     * Delegates to init, which also lets a subclass built with the no-argument constructor be set
     * up afterwards.
     */
    public BaseStatement(BaseConnection connection, String sql, int resultSetType, int concurrency, boolean prepared,
            ResultCache result, String[] keyColumns) throws SQLException {
        init(connection, sql, resultSetType, concurrency, prepared, result, keyColumns);
    }

    /**
     * @param sql the SQL of a prepared statement, null for a plain one
     * @param prepared whether its SQL takes parameter markers
     * @param result the columns of its results when already known, else null
     * @param keyColumns generated keys wanted from its executions, or null
     */
    public void init(BaseConnection connection, String sql, int resultSetType, int concurrency, boolean prepared,
            ResultCache result, String[] keyColumns) throws SQLException {
        // Fields are set before session() below, because the session is built from
        // options.resultSetType and options.concurrency.
        this.connection = connection;
        this.errors = connection.errorFactory();
        this.prepared = prepared;
        this.described = result;
        warnings = new WarningList(errors);
        options = new StatementOptions();
        options.resultSetType = resultSetType;
        options.concurrency = concurrency;
        // Statements given SQL for parameter markers start as poolable; plain ones do not.
        options.poolable = prepared;
        options.keyColumns = keyColumns;
        // Opened now so the session exists before prepare; it copies callable as it is at this
        // point.
        session();
        // Any SQL given here sets text, so checkPlain then rejects the SQL-taking execute calls
        // even when prepared is false.
        if (sql != null)
            prepare(sql);
    }

    /** Makes the statement from another one: it takes that statement's parsed SQL, and settings of its own. */
    void initFrom(BaseStatement source, StatementOptions settings) {
        // Takes the source's parsed SQL and translated text as they are, so no re-parse happens;
        // escape processing is not reapplied with the new settings.
        connection = source.connection;
        errors = source.errors;
        prepared = source.prepared;
        warnings = new WarningList(errors);
        // The statement keeps the result of copy(), not the settings object passed in.
        options = settings.copy();
        parsed = source.parsed;
        text = source.text;
        returnValue = source.returnValue;
        described = source.described;
        // Same number of slots as the source, but none of its values; the names array is the same
        // one the source holds.
        args = new StatementArgs(source.args == null ? 0 : source.args.size(), errors);
        if (source.args != null)
            args.names = source.args.names;
    }

    /** The session the statement runs in, opened on first use. */
    final BaseCallable session() throws SQLException {
        // Built only once; a statement made through initFrom has no session until its first call
        // here.
        if (session == null) {
            session = newSession(options.resultSetType, options.concurrency);
            session.owner = this;
            // callable and options are set only when the session opens, so a later change to
            // callable does not reach it.
            session.call = callable;
            // The session holds this statement's options object itself, so later changes to it are
            // seen by the session.
            session.options = options;
        }
        return session;
    }

    /** The session the statement runs in. */
    protected BaseCallable newSession(int resultSetType, int concurrency) throws SQLException {
        // A subclass can override this to supply its own BaseCallable.
        return new BaseCallable(connection, resultSetType, concurrency);
    }

    private ParsedStatement parse(String sql, boolean markers) throws SQLException {
        // Combines the two parse options; for example, escape processing on and markers wanted
        // give OPT_ESCAPES | OPT_PARAMS, and both off give 0.
        int flags = (options.escapeProcessing ? ParsedStatement.OPT_ESCAPES : 0) | (markers ? ParsedStatement.OPT_PARAMS : 0);
        return new ParsedStatement(sql, flags, false, connection.dialect(), errors);
    }

    /** The SQL the back end runs: escapes translated when escape processing is on. */
    private String translate(ParsedStatement p) {
        // Read at call time, so plain SQL follows the current escape setting, while prepared text
        // keeps the setting it had when prepare ran.
        return options.escapeProcessing ? p.getNormalizedSql() : p.getSql();
    }

    void prepare(String sql) throws SQLException {
        parsed = parse(sql, prepared);
        text = translate(parsed);
        // Only a prepared statement can have a return value; with it, the parameter count grows by
        // one slot in front of the markers.
        returnValue = prepared && parsed.hasReturnValue();
        // For example, a call with a return value and two markers gives three slots: slot 1 for
        // the value, slots 2 and 3 for the markers.
        args = new StatementArgs(prepared ? parsed.countParams() + (returnValue ? 1 : 0) : 0, errors);
    }

    final void checkOpen() throws SQLException {
        // The statement's own closed flag is checked before the connection's state.
        if (closed)
            throw errors.createException(6009);
        connection.checkOpen();
    }

    /** Calls that take SQL are not for prepared statements. */
    private void checkPlain() throws SQLException {
        checkOpen();
        // text is set whenever SQL was given at init, so plain-SQL calls fail there.
        if (text != null)
            throw errors.createException(6017);
    }

    private void checkPrepared(String method) throws SQLException {
        checkOpen();
        // The failing method's name goes into the error message.
        if (text == null)
            throw errors.createException(6069, new String[] { method });
    }

    private SQLException unsupported(String feature) {
        return errors.createException(6189, new String[] { feature });
    }

    // ---- execution

    private boolean run(String sql) throws SQLException {
        // Warnings describe only the latest execution.
        warnings.clear();
        // Plain SQL is parsed without markers, so it always runs with null args.
        return session().execute(translate(parse(sql, false)), null);
    }

    public boolean execute(String sql) throws SQLException {
        checkPlain();
        return run(sql);
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        checkPlain();
        // The session already ran the SQL before this throws, when it produced no rows.
        if (!run(sql))
            throw errors.createException(6014, "07005");
        return session().getResultSet();
    }

    public int executeUpdate(String sql) throws SQLException {
        checkPlain();
        return updateCount(run(sql));
    }

    private int updateCount(boolean rows) throws SQLException {
        if (rows) {
            // The unwanted rows are closed before throwing, so no result set stays open in the
            // session.
            session().closeResults();
            throw errors.createException(6015, "07003");
        }
        // A negative count from the session reads as 0, so executeUpdate never returns below 0.
        return Math.max(session().getUpdateCount(), 0);
    }

    /** Runs a plain statement with the generated keys wanted for this execution only. */
    private boolean runWithKeys(String sql, String[] columns, int[] indexes) throws SQLException {
        checkPlain();
        // The statement's own key settings are saved here and put back in the finally block, even
        // when run throws.
        String[] c = options.keyColumns;
        int[] i = options.keyIndexes;
        // The session reads these through the shared options while run executes.
        options.keyColumns = columns;
        options.keyIndexes = indexes;
        try {
            return run(sql);
        } finally {
            options.keyColumns = c;
            options.keyIndexes = i;
        }
    }

    /**
     * RETURN_GENERATED_KEYS asks for keys with an empty column list; any other flag value gives
     * null, which asks for none.
     */
    private static String[] keys(int autoGeneratedKeys) {
        return autoGeneratedKeys == RETURN_GENERATED_KEYS ? new String[0] : null;
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return runWithKeys(sql, keys(autoGeneratedKeys), null); }
    public boolean execute(String sql, int[] columns) throws SQLException { return runWithKeys(sql, null, columns); }
    public boolean execute(String sql, String[] columns) throws SQLException { return runWithKeys(sql, columns, null); }
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return updateCount(runWithKeys(sql, keys(autoGeneratedKeys), null)); }
    public int executeUpdate(String sql, int[] columns) throws SQLException { return updateCount(runWithKeys(sql, null, columns)); }
    public int executeUpdate(String sql, String[] columns) throws SQLException { return updateCount(runWithKeys(sql, columns, null)); }
    /**
     * The large variants widen the int results; they add no range of their own.
     */
    public long executeLargeUpdate(String sql) throws SQLException { return executeUpdate(sql); }
    public long executeLargeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql, autoGeneratedKeys); }
    public long executeLargeUpdate(String sql, int[] columns) throws SQLException { return executeUpdate(sql, columns); }
    public long executeLargeUpdate(String sql, String[] columns) throws SQLException { return executeUpdate(sql, columns); }

    /** Every IN parameter must have a value. */
    private void checkArgs() throws SQLException {
        // Only OUT parameters may stay unset; an IN or INOUT slot with no value fails, its number
        // given 1-based, e.g. slot index 1 is reported as "2".
        for (int i = 0; i < args.size(); i++)
            if (args.values[i] == null && args.modes[i] != ParameterMetaData.parameterModeOut)
                throw errors.createException(6006, new String[] { Integer.toString(i + 1) }, "07001");
    }

    public boolean execute() throws SQLException {
        checkPrepared("execute");
        checkArgs();
        warnings.clear();
        // With no return value, an empty args list goes to the session as null, the same as plain
        // SQL.
        if (!returnValue)
            return session().execute(text, args.size() == 0 ? null : args);
        // the markers of the text are the parameters from 2; the function's value comes back as the first row
        StatementArgs markers = args.slice(1);
        boolean rows = session().execute(text, markers.size() == 0 ? null : markers);
        // OUT values the session wrote into the slice are copied back to args from slot 1, so
        // out() finds them by their original numbers.
        System.arraycopy(markers.values, 0, args.values, 1, markers.size());
        if (rows) {
            ResultSetBase rs = session().getResultSet();
            // The first column of the first row becomes parameter 1; with no row it stays null,
            // which out() reads as a null of the registered type.
            args.values[0] = rs.next() ? rs.value(1).copy() : null;
            // The rows are consumed here, so the caller sees no result set.
            session().closeResults();
        }
        // Always false on this path, so executeQuery on a call with a return value throws, and
        // executeUpdate returns the session's update count.
        return false;
    }

    public ResultSet executeQuery() throws SQLException {
        // The rows of a prepared query come from the session, as for plain SQL.
        if (!execute())
            throw errors.createException(6014, "07005");
        return session().getResultSet();
    }

    public int executeUpdate() throws SQLException {
        return updateCount(execute());
    }

    public long executeLargeUpdate() throws SQLException {
        return executeUpdate();
    }

    public void addBatch(String sql) throws SQLException {
        checkPlain();
        // Escapes are taken per entry at add time, so a later setEscapeProcessing does not change
        // entries already queued.
        if (batchSql == null)
            batchSql = new ParsedStatement(false, connection.dialect(), errors);
        batchSql.addBatch(sql, options.escapeProcessing ? ParsedStatement.OPT_ESCAPES : 0);
        batchCount++;
    }

    public void addBatch() throws SQLException {
        checkPrepared("addBatch");
        checkArgs();
        // A copy is queued, so setting parameters for the next entry leaves this one unchanged.
        batchArgs.add(args.copy());
    }

    public void clearBatch() throws SQLException {
        checkOpen();
        // batchSql exists only once addBatch(String) has run, so it is cleared only when entries
        // were added.
        if (batchCount > 0)
            batchSql.clearBatch();
        batchCount = 0;
        batchArgs.clear();
    }

    public int[] executeBatch() throws SQLException {
        checkOpen();
        warnings.clear();
        try {
            // A prepared statement runs its queued parameter sets in one session call; with none
            // queued, nothing runs.
            if (text != null)
                return batchArgs.isEmpty() ? new int[0] : session().executeBatch(text, batchArgs.toArray(new StatementArgs[0]));
            // One count per plain entry; if advanceBatch ends early, the remaining counts stay 0.
            int[] counts = new int[batchCount];
            int done = 0;
            try {
                while (done < batchCount && batchSql.advanceBatch()) {
                    // Each entry is translated with the current escape setting and run with no
                    // args.
                    if (session().execute(translate(batchSql), null)) {
                        session().closeResults();
                        throw errors.createException(6015, "07003");
                    }
                    counts[done++] = session().getUpdateCount();
                }
            } catch (SQLException e) {
                // The counts passed on cover only the entries that finished; for example, if the
                // second of three fails, the array holds one count.
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), Arrays.copyOf(counts, done), e);
            }
            return counts;
        } finally {
            // The batch is emptied whether or not the execution succeeded.
            clearBatch();
        }
    }

    public long[] executeLargeBatch() throws SQLException {
        // Widens each int count to a long.
        return Arrays.stream(executeBatch()).asLongStream().toArray();
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return session().getResultSet();
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        return session().getUpdateCount();
    }

    public long getLargeUpdateCount() throws SQLException {
        return getUpdateCount();
    }

    public boolean getMoreResults() throws SQLException {
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        return session().getMoreResults(current);
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        checkOpen();
        return session().getGeneratedKeys();
    }

    public void cancel() throws SQLException {
        checkOpen();
        session().cancel();
    }

    public void close() throws SQLException {
        // A second close does nothing.
        if (closed)
            return;
        closed = true;
        batchArgs.clear();
        // A statement whose session never opened has nothing to close.
        if (session != null)
            session.close();
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- settings

    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    public int getMaxFieldSize() throws SQLException {
        checkOpen();
        return options.maxFieldSize;
    }

    /**
     * 0 is accepted; only negative sizes are rejected.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        checkOpen();
        if (max < 0)
            throw errors.createException(6069, new String[] { "setMaxFieldSize" });
        options.maxFieldSize = max;
    }

    public int getMaxRows() throws SQLException {
        checkOpen();
        return options.maxRows;
    }

    public void setMaxRows(int max) throws SQLException {
        checkOpen();
        if (max < 0)
            throw errors.createException(6069, new String[] { "setMaxRows" });
        options.maxRows = max;
    }

    public long getLargeMaxRows() throws SQLException {
        return getMaxRows();
    }

    public void setLargeMaxRows(long max) throws SQLException {
        // Values above Integer.MAX_VALUE are cut to it; negative values pass on to setMaxRows,
        // which rejects them.
        setMaxRows((int) Math.min(max, Integer.MAX_VALUE));
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        checkOpen();
        options.escapeProcessing = enable;
    }

    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return options.queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        checkOpen();
        if (seconds < 0)
            throw errors.createException(6069, new String[] { "setQueryTimeout" });
        options.queryTimeout = seconds;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    public void setCursorName(String name) throws SQLException {
        checkOpen();
        // The check runs first, so a closed statement reports that rather than the unsupported
        // feature.
        throw unsupported("positioned updates");
    }

    public void setFetchDirection(int direction) throws SQLException {
        checkOpen();
        // Only the three ResultSet fetch constants are accepted.
        if (direction != ResultSet.FETCH_FORWARD && direction != ResultSet.FETCH_REVERSE && direction != ResultSet.FETCH_UNKNOWN)
            throw errors.createException(6069, new String[] { "setFetchDirection" });
        options.fetchDirection = direction;
    }

    public int getFetchDirection() throws SQLException {
        checkOpen();
        return options.fetchDirection;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkOpen();
        if (rows < 0)
            throw errors.createException(6069, new String[] { "setFetchSize" });
        options.fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        checkOpen();
        return options.fetchSize;
    }

    public int getResultSetConcurrency() throws SQLException {
        checkOpen();
        // Concurrency, type and holdability come from the session, not from options.
        return session().concurrency;
    }

    public int getResultSetType() throws SQLException {
        checkOpen();
        return session().getResultSetType();
    }

    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        return session().holdable ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public void setPoolable(boolean poolable) throws SQLException {
        checkOpen();
        options.poolable = poolable;
    }

    public boolean isPoolable() throws SQLException {
        checkOpen();
        return options.poolable;
    }

    public void closeOnCompletion() throws SQLException {
        checkOpen();
        options.closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException {
        checkOpen();
        return options.closeOnCompletion;
    }

    // ---- parameters

    private int param(int index) throws SQLException {
        // The bounds come from args, so a plain statement, with size 0, rejects every index here.
        checkPrepared("parameter");
        if (index < 1 || index > args.size())
            throw errors.createException(6005, new String[] { Integer.toString(index) }, "07009");
        // Returns the 0-based slot; for a call with a return value, index 1 is that value's slot.
        return index - 1;
    }

    /** Sets a parameter to a value of a value type; a registered OUT parameter becomes INOUT. */
    private void set(int index, int type, Object x) throws SQLException {
        int i = param(index);
        // The value is built by the connection's valueFactory from the given value type and
        // object.
        args.values[i] = connection.valueFactory.create(type, null, x);
        // Setting a value on an OUT-only slot makes it INOUT, so checkArgs and the session then
        // treat it as an input too.
        if (args.modes[i] == ParameterMetaData.parameterModeOut)
            args.modes[i] = ParameterMetaData.parameterModeInOut;
    }

    /** A value given with a calendar, moved to the same wall-clock time in the default zone. */
    private static long fromZone(java.util.Date x, Calendar cal) {
        // Without a calendar the millisecond value is kept; with one, it is moved from the
        // calendar's zone to the default zone, keeping the same wall-clock time.
        return cal == null ? x.getTime() : ColumnValue.moveZone(x.getTime(), cal.getTimeZone(), TimeZone.getDefault());
    }

    private byte[] read(InputStream x, long length) throws SQLException {
        try {
            // Reads at most length bytes, fewer if the stream ends first; lengths beyond the int
            // range are cut to Integer.MAX_VALUE.
            return x.readNBytes((int) Math.min(length, Integer.MAX_VALUE));
        } catch (IOException e) {
            throw errors.wrapException(e);
        }
    }

    public void clearParameters() throws SQLException {
        checkPrepared("clearParameters");
        // Only values are cleared; modes, types and scales from registerOutParameter stay.
        Arrays.fill(args.values, null);
    }

    /**
     * The value type is derived from the JDBC SQL type; the typeName overload ignores its name.
     */
    public void setNull(int i, int sqlType) throws SQLException { set(i, ColumnValue.toValueType(sqlType), null); }
    public void setNull(int i, int sqlType, String typeName) throws SQLException { setNull(i, sqlType); }
    public void setBoolean(int i, boolean x) throws SQLException { set(i, ColumnValue.TYPE_BOOLEAN, Boolean.valueOf(x)); }
    public void setByte(int i, byte x) throws SQLException { set(i, ColumnValue.TYPE_BYTE, Byte.valueOf(x)); }
    public void setShort(int i, short x) throws SQLException { set(i, ColumnValue.TYPE_SHORT, Short.valueOf(x)); }
    public void setInt(int i, int x) throws SQLException { set(i, ColumnValue.TYPE_INT, Integer.valueOf(x)); }
    public void setLong(int i, long x) throws SQLException { set(i, ColumnValue.TYPE_LONG, Long.valueOf(x)); }
    public void setFloat(int i, float x) throws SQLException { set(i, ColumnValue.TYPE_FLOAT, Float.valueOf(x)); }
    public void setDouble(int i, double x) throws SQLException { set(i, ColumnValue.TYPE_DOUBLE, Double.valueOf(x)); }
    public void setBigDecimal(int i, BigDecimal x) throws SQLException { set(i, ColumnValue.TYPE_DECIMAL, x); }
    public void setString(int i, String x) throws SQLException { set(i, ColumnValue.TYPE_STRING, x); }
    public void setNString(int i, String x) throws SQLException { setString(i, x); }
    public void setBytes(int i, byte[] x) throws SQLException { set(i, ColumnValue.TYPE_BYTES, x); }
    public void setDate(int i, Date x) throws SQLException { setDate(i, x, null); }
    public void setTime(int i, Time x) throws SQLException { setTime(i, x, null); }
    public void setTimestamp(int i, Timestamp x) throws SQLException { setTimestamp(i, x, null); }
    /**
     * A null date stays null; otherwise a new Date is built from the shifted milliseconds.
     */
    public void setDate(int i, Date x, Calendar c) throws SQLException { set(i, ColumnValue.TYPE_DATE, x == null ? null : new Date(fromZone(x, c))); }
    public void setTime(int i, Time x, Calendar c) throws SQLException { set(i, ColumnValue.TYPE_TIME, x == null ? null : new Time(fromZone(x, c))); }
    public void setURL(int i, URL x) throws SQLException { set(i, ColumnValue.TYPE_STRING, x == null ? null : x.toString()); }
    public void setRef(int i, Ref x) throws SQLException { throw unsupported("Ref"); }
    public void setArray(int i, Array x) throws SQLException { throw unsupported("Array"); }
    public void setRowId(int i, RowId x) throws SQLException { throw unsupported("RowId"); }
    public void setSQLXML(int i, SQLXML x) throws SQLException {
        // the driver's own SQLXML is read past the state a user's setString leaves it in
        set(i, ColumnValue.TYPE_STRING, x == null ? null : x instanceof SqlXmlValue ? ((SqlXmlValue) x).readString() : x.getString());
    }
    public void setBinaryStream(int i, InputStream x) throws SQLException { set(i, ColumnValue.TYPE_BINARY_STREAM, x); }
    public void setBinaryStream(int i, InputStream x, int len) throws SQLException { setBinaryStream(i, x, (long) len); }
    /**
     * With a length, the stream is read into a byte array now; without one, the stream itself is
     * stored.
     */
    public void setBinaryStream(int i, InputStream x, long len) throws SQLException { set(i, ColumnValue.TYPE_BINARY_STREAM, x == null ? null : read(x, len)); }
    /**
     * ASCII bytes are decoded as US-ASCII and stored as a character stream.
     */
    public void setAsciiStream(int i, InputStream x) throws SQLException { setCharacterStream(i, x == null ? null : new InputStreamReader(x, StandardCharsets.US_ASCII)); }
    public void setAsciiStream(int i, InputStream x, int len) throws SQLException { setAsciiStream(i, x, (long) len); }
    public void setAsciiStream(int i, InputStream x, long len) throws SQLException { setCharacterStream(i, x == null ? null : new InputStreamReader(x, StandardCharsets.US_ASCII), len); }
    /**
     * The length is given in bytes and each UTF-16BE char takes two, so it is halved; for example,
     * 10 bytes become 5 chars.
     */
    public void setUnicodeStream(int i, InputStream x, int len) throws SQLException { setCharacterStream(i, x == null ? null : new InputStreamReader(x, StandardCharsets.UTF_16BE), len / 2); }
    public void setCharacterStream(int i, Reader x) throws SQLException { set(i, ColumnValue.TYPE_CHAR_STREAM, x); }
    public void setCharacterStream(int i, Reader x, int len) throws SQLException { setCharacterStream(i, x, (long) len); }
    /**
     * The reader is wrapped in a LengthLimitedReader with len, so that many chars at most are
     * taken.
     */
    public void setCharacterStream(int i, Reader x, long len) throws SQLException { set(i, ColumnValue.TYPE_CHAR_STREAM, x == null ? null : new LengthLimitedReader(x, len)); }
    public void setNCharacterStream(int i, Reader x) throws SQLException { setCharacterStream(i, x); }
    public void setNCharacterStream(int i, Reader x, long len) throws SQLException { setCharacterStream(i, x, len); }
    /**
     * The Clob's contents are taken through its character stream.
     */
    public void setClob(int i, Clob x) throws SQLException { set(i, ColumnValue.TYPE_CLOB, x == null ? null : new ClobContent(x.getCharacterStream(), errors)); }
    public void setClob(int i, Reader x) throws SQLException { set(i, ColumnValue.TYPE_CLOB, x == null ? null : new ClobContent(x, errors)); }
    public void setClob(int i, Reader x, long len) throws SQLException { setClob(i, x == null ? null : new LengthLimitedReader(x, len)); }
    public void setNClob(int i, NClob x) throws SQLException { setClob(i, x); }
    public void setNClob(int i, Reader x) throws SQLException { setClob(i, x); }
    public void setNClob(int i, Reader x, long len) throws SQLException { setClob(i, x, len); }
    public void setBlob(int i, Blob x) throws SQLException { set(i, ColumnValue.TYPE_BLOB, x == null ? null : new BlobContent(x.getBinaryStream(), errors)); }
    public void setBlob(int i, InputStream x) throws SQLException { set(i, ColumnValue.TYPE_BLOB, x == null ? null : new BlobContent(x, errors)); }
    /**
     * With a length, the bytes are read now, like setBinaryStream with a length.
     */
    public void setBlob(int i, InputStream x, long len) throws SQLException { set(i, ColumnValue.TYPE_BLOB, x == null ? null : new BlobContent(read(x, len), errors)); }

    public void setTimestamp(int i, Timestamp x, Calendar c) throws SQLException {
        Timestamp t = null;
        if (x != null) {
            // The Timestamp built from milliseconds keeps only the millisecond fraction, so the
            // full nanoseconds are set again; for example, a fraction of 123456789 ns would become
            // 123000000 without this line.
            t = new Timestamp(fromZone(x, c));
            t.setNanos(x.getNanos());
        }
        set(i, ColumnValue.TYPE_TIMESTAMP, t);
    }

    /** A java.time value becomes its java.sql counterpart. */
    private static Object jdbcValue(Object x) {
        // java.time values become their java.sql counterparts, so typeOf and the value factory see
        // JDBC types.
        if (x instanceof java.time.LocalDate)
            return Date.valueOf((java.time.LocalDate) x);
        if (x instanceof java.time.LocalTime)
            return Time.valueOf((java.time.LocalTime) x);
        if (x instanceof java.time.LocalDateTime)
            return Timestamp.valueOf((java.time.LocalDateTime) x);
        // A Character is passed as a one-character String.
        if (x instanceof Character)
            return x.toString();
        return x;
    }

    public void setObject(int i, Object x) throws SQLException {
        // Conversion runs before the type tests, so java.time and Character values follow the
        // plain path.
        x = jdbcValue(x);
        if (x instanceof Clob)
            setClob(i, (Clob) x);
        else if (x instanceof Blob)
            setBlob(i, (Blob) x);
        else if (x instanceof SQLXML)
            setSQLXML(i, (SQLXML) x);
        else
            set(i, x == null ? ColumnValue.TYPE_STRING : ColumnValue.typeOf(x), x);
    }

    public void setObject(int i, Object x, int sqlType) throws SQLException {
        // -1 means no scale is applied.
        setObject(i, x, sqlType, -1);
    }

    /** Converts the object to the type given, through the values' conversions; scale applies to decimals. */
    public void setObject(int i, Object x, int sqlType, int scale) throws SQLException {
        // The value is first built with the type of the object itself, then converted by as() to
        // the requested type.
        int type = ColumnValue.toValueType(sqlType);
        x = jdbcValue(x);
        Object v = connection.valueFactory.create(ColumnValue.typeOf(x), null, x).as(type, errors);
        // Scale applies only when the converted value is a BigDecimal; for example, 2.345 with
        // scale 2 becomes 2.35 under HALF_UP.
        if (v instanceof BigDecimal && scale >= 0)
            v = ((BigDecimal) v).setScale(scale, RoundingMode.HALF_UP);
        set(i, type, v);
    }

    /**
     * SQLType forms use the type's vendor number as the JDBC SQL type.
     */
    public void setObject(int i, Object x, SQLType t, int scale) throws SQLException { setObject(i, x, t.getVendorTypeNumber().intValue(), scale); }
    public void setObject(int i, Object x, SQLType t) throws SQLException { setObject(i, x, t.getVendorTypeNumber().intValue()); }

    /** Asks the back end for the result columns and the parameters' types and names. */
    private ResultCache describe() throws SQLException {
        // Without a return value, the session fills args with the parameter types and names
        // directly.
        if (!returnValue)
            return session().describe(text, args);
        StatementArgs markers = args.slice(1);
        ResultCache r = session().describe(text, markers);
        // Described types are shifted by one so they line up with the statement's numbering; slot
        // 0 keeps its own type.
        System.arraycopy(markers.sqlTypes, 0, args.sqlTypes, 1, markers.size());
        if (markers.names != null) {
            // A new names array is made with slot 0 left null, so the return value has no name for
            // index() to match.
            args.names = new String[args.size()];
            System.arraycopy(markers.names, 0, args.names, 1, markers.size());
        }
        return r;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkPrepared("getMetaData");
        // Described once per statement and then reused.
        if (described == null)
            described = describe();
        // The metadata builds its errors with this statement's factory.
        if (described != null)
            described.errors = errors;
        return described;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkPrepared("getParameterMetaData");
        // describe() also fills args with parameter types and names, which the returned
        // StatementHandler reads.
        if (described == null)
            described = describe();
        return new StatementHandler(args);
    }

    // ---- OUT parameters

    private void checkCallable() throws SQLException {
        checkOpen();
        // OUT registration, OUT getters and the named forms all need callable.
        if (!callable)
            throw errors.createException(6021);
    }

    /** 1-based index of a named parameter, by the names the back end declares. */
    private int index(String name) throws SQLException {
        checkCallable();
        // Names are fetched by describe() on first use; its result columns are not kept here.
        if (args.names == null)
            describe();
        for (int i = 0; args.names != null && i < args.names.length; i++)
            if (args.names[i] != null && args.names[i].equalsIgnoreCase(name))
                return i + 1;
        // An unknown name, or no names from the back end, fails here.
        throw errors.createException(6020, new String[] { name }, "42S22");
    }

    public void registerOutParameter(int index, int sqlType) throws SQLException {
        registerOutParameter(index, sqlType, 0);
    }

    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException {
        checkCallable();
        int i = param(index);
        // A slot that already has a value becomes INOUT; otherwise it is OUT, and a later set()
        // turns it INOUT, so the order of setX and registration does not change the mode.
        args.modes[i] = args.values[i] == null ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeInOut;
        args.sqlTypes[i] = sqlType;
        args.scales[i] = scale;
    }

    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException {
        // The type name is ignored; scale 0 is used.
        registerOutParameter(index, sqlType, 0);
    }

    public void registerOutParameter(int index, SQLType t) throws SQLException { registerOutParameter(index, t.getVendorTypeNumber().intValue()); }
    public void registerOutParameter(int index, SQLType t, int scale) throws SQLException { registerOutParameter(index, t.getVendorTypeNumber().intValue(), scale); }
    public void registerOutParameter(int index, SQLType t, String typeName) throws SQLException { registerOutParameter(index, t.getVendorTypeNumber().intValue(), typeName); }
    public void registerOutParameter(String n, SQLType t) throws SQLException { registerOutParameter(index(n), t); }
    public void registerOutParameter(String n, SQLType t, int scale) throws SQLException { registerOutParameter(index(n), t, scale); }
    public void registerOutParameter(String n, SQLType t, String typeName) throws SQLException { registerOutParameter(index(n), t, typeName); }

    /** The value the last execution returned for an OUT parameter. */
    private ColumnValue out(int index) throws SQLException {
        checkCallable();
        int i = param(index);
        // A slot never registered stays IN and cannot be read back as OUT.
        if (args.modes[i] == ParameterMetaData.parameterModeIn)
            throw errors.createException(6024, new String[] { Integer.toString(index) }, "07009");
        ColumnValue v = args.values[i];
        // With no value returned, a null of the registered SQL type is built, so the getters
        // return their null forms.
        if (v == null)
            v = connection.valueFactory.create(ColumnValue.toValueType(args.sqlTypes[i]), null);
        // Recorded on every read, so wasNull answers for the latest getter call.
        wasNull = v.isNull();
        return v;
    }

    public boolean wasNull() throws SQLException {
        checkCallable();
        return wasNull;
    }

    public String getString(int i) throws SQLException { return out(i).getString(-1, errors); }
    public boolean getBoolean(int i) throws SQLException { return out(i).getBoolean(errors); }
    public byte getByte(int i) throws SQLException { return out(i).getByte(errors); }
    public short getShort(int i) throws SQLException { return out(i).getShort(errors); }
    public int getInt(int i) throws SQLException { return out(i).getInt(errors); }
    public long getLong(int i) throws SQLException { return out(i).getLong(errors); }
    public float getFloat(int i) throws SQLException { return out(i).getFloat(errors); }
    public double getDouble(int i) throws SQLException { return out(i).getDouble(errors); }
    public BigDecimal getBigDecimal(int i) throws SQLException { return out(i).getBigDecimal(errors); }
    public byte[] getBytes(int i) throws SQLException { return out(i).getBytes(errors); }
    public Date getDate(int i) throws SQLException { return out(i).getDate(null, errors); }
    public Time getTime(int i) throws SQLException { return out(i).getTime(null, errors); }
    public Timestamp getTimestamp(int i) throws SQLException { return out(i).getTimestamp(null, errors); }
    public Date getDate(int i, Calendar c) throws SQLException { return out(i).getDate(c, errors); }
    public Time getTime(int i, Calendar c) throws SQLException { return out(i).getTime(c, errors); }
    public Timestamp getTimestamp(int i, Calendar c) throws SQLException { return out(i).getTimestamp(c, errors); }
    /**
     * getObject builds the JDBC object through the value, with the connection supplied.
     */
    public Object getObject(int i) throws SQLException { return out(i).toJdbcObject(connection, errors); }
    public Blob getBlob(int i) throws SQLException { return out(i).getBlob(connection, errors); }
    public Clob getClob(int i) throws SQLException { return out(i).getClob(connection, errors); }
    public NClob getNClob(int i) throws SQLException { return out(i).getNClob(connection, errors); }
    public String getNString(int i) throws SQLException { return getString(i); }
    public Reader getCharacterStream(int i) throws SQLException { return out(i).getCharacterStream(errors); }
    public Reader getNCharacterStream(int i) throws SQLException { return getCharacterStream(i); }
    public <T> T getObject(int i, Class<T> type) throws SQLException { return new ObjectHolder(out(i), errors).getObject(type, connection); }
    public Ref getRef(int i) throws SQLException { throw unsupported("Ref"); }
    public Array getArray(int i) throws SQLException { throw unsupported("Array"); }
    public RowId getRowId(int i) throws SQLException { throw unsupported("RowId"); }

    public BigDecimal getBigDecimal(int i, int scale) throws SQLException {
        // The scale is set with HALF_UP rounding; a null decimal stays null.
        BigDecimal d = getBigDecimal(i);
        return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
    }

    public Object getObject(int i, Map<String, Class<?>> map) throws SQLException {
        // Only a null or empty type map is accepted.
        if (map != null && !map.isEmpty())
            throw unsupported("type maps");
        return getObject(i);
    }

    public URL getURL(int i) throws SQLException {
        // The URL is built from the string value of the parameter.
        return ColumnValue.toURL(getString(i), errors);
    }

    public SQLXML getSQLXML(int i) throws SQLException {
        return ColumnValue.toSQLXML(getString(i), errors);
    }

    // ---- named parameters

    public String getString(String n) throws SQLException { return getString(index(n)); }
    /**
     * Every named getter and setter resolves through index(), so named setters also need a
     * callable statement.
     */
    public boolean getBoolean(String n) throws SQLException { return getBoolean(index(n)); }
    public byte getByte(String n) throws SQLException { return getByte(index(n)); }
    public short getShort(String n) throws SQLException { return getShort(index(n)); }
    public int getInt(String n) throws SQLException { return getInt(index(n)); }
    public long getLong(String n) throws SQLException { return getLong(index(n)); }
    public float getFloat(String n) throws SQLException { return getFloat(index(n)); }
    public double getDouble(String n) throws SQLException { return getDouble(index(n)); }
    public byte[] getBytes(String n) throws SQLException { return getBytes(index(n)); }
    public Date getDate(String n) throws SQLException { return getDate(index(n)); }
    public Time getTime(String n) throws SQLException { return getTime(index(n)); }
    public Timestamp getTimestamp(String n) throws SQLException { return getTimestamp(index(n)); }
    public Object getObject(String n) throws SQLException { return getObject(index(n)); }
    public BigDecimal getBigDecimal(String n) throws SQLException { return getBigDecimal(index(n)); }
    public Ref getRef(String n) throws SQLException { return getRef(index(n)); }
    public Blob getBlob(String n) throws SQLException { return getBlob(index(n)); }
    public Clob getClob(String n) throws SQLException { return getClob(index(n)); }
    public Array getArray(String n) throws SQLException { return getArray(index(n)); }
    public URL getURL(String n) throws SQLException { return getURL(index(n)); }
    public RowId getRowId(String n) throws SQLException { return getRowId(index(n)); }
    public NClob getNClob(String n) throws SQLException { return getNClob(index(n)); }
    public SQLXML getSQLXML(String n) throws SQLException { return getSQLXML(index(n)); }
    public String getNString(String n) throws SQLException { return getNString(index(n)); }
    public Reader getNCharacterStream(String n) throws SQLException { return getNCharacterStream(index(n)); }
    public Reader getCharacterStream(String n) throws SQLException { return getCharacterStream(index(n)); }
    public Object getObject(String n, Map<String, Class<?>> m) throws SQLException { return getObject(index(n), m); }
    public Date getDate(String n, Calendar c) throws SQLException { return getDate(index(n), c); }
    public Time getTime(String n, Calendar c) throws SQLException { return getTime(index(n), c); }
    public Timestamp getTimestamp(String n, Calendar c) throws SQLException { return getTimestamp(index(n), c); }
    public <T> T getObject(String n, Class<T> type) throws SQLException { return getObject(index(n), type); }
    public void setURL(String n, URL x) throws SQLException { setURL(index(n), x); }
    public void setNull(String n, int t) throws SQLException { setNull(index(n), t); }
    public void setNull(String n, int t, String tn) throws SQLException { setNull(index(n), t, tn); }
    public void setBoolean(String n, boolean x) throws SQLException { setBoolean(index(n), x); }
    public void setByte(String n, byte x) throws SQLException { setByte(index(n), x); }
    public void setShort(String n, short x) throws SQLException { setShort(index(n), x); }
    public void setInt(String n, int x) throws SQLException { setInt(index(n), x); }
    public void setLong(String n, long x) throws SQLException { setLong(index(n), x); }
    public void setFloat(String n, float x) throws SQLException { setFloat(index(n), x); }
    public void setDouble(String n, double x) throws SQLException { setDouble(index(n), x); }
    public void setBigDecimal(String n, BigDecimal x) throws SQLException { setBigDecimal(index(n), x); }
    public void setString(String n, String x) throws SQLException { setString(index(n), x); }
    public void setNString(String n, String x) throws SQLException { setNString(index(n), x); }
    public void setBytes(String n, byte[] x) throws SQLException { setBytes(index(n), x); }
    public void setDate(String n, Date x) throws SQLException { setDate(index(n), x); }
    public void setTime(String n, Time x) throws SQLException { setTime(index(n), x); }
    public void setTimestamp(String n, Timestamp x) throws SQLException { setTimestamp(index(n), x); }
    public void setDate(String n, Date x, Calendar c) throws SQLException { setDate(index(n), x, c); }
    public void setTime(String n, Time x, Calendar c) throws SQLException { setTime(index(n), x, c); }
    public void setTimestamp(String n, Timestamp x, Calendar c) throws SQLException { setTimestamp(index(n), x, c); }
    public void setObject(String n, Object x) throws SQLException { setObject(index(n), x); }
    public void setObject(String n, Object x, int t) throws SQLException { setObject(index(n), x, t); }
    public void setObject(String n, Object x, int t, int s) throws SQLException { setObject(index(n), x, t, s); }
    public void setRowId(String n, RowId x) throws SQLException { setRowId(index(n), x); }
    public void setSQLXML(String n, SQLXML x) throws SQLException { setSQLXML(index(n), x); }
    public void setBlob(String n, Blob x) throws SQLException { setBlob(index(n), x); }
    public void setClob(String n, Clob x) throws SQLException { setClob(index(n), x); }
    public void setNClob(String n, NClob x) throws SQLException { setNClob(index(n), x); }
    public void setAsciiStream(String n, InputStream x) throws SQLException { setAsciiStream(index(n), x); }
    public void setAsciiStream(String n, InputStream x, int len) throws SQLException { setAsciiStream(index(n), x, len); }
    public void setAsciiStream(String n, InputStream x, long len) throws SQLException { setAsciiStream(index(n), x, len); }
    public void setBinaryStream(String n, InputStream x) throws SQLException { setBinaryStream(index(n), x); }
    public void setBinaryStream(String n, InputStream x, int len) throws SQLException { setBinaryStream(index(n), x, len); }
    public void setBinaryStream(String n, InputStream x, long len) throws SQLException { setBinaryStream(index(n), x, len); }
    public void setCharacterStream(String n, Reader x) throws SQLException { setCharacterStream(index(n), x); }
    public void setCharacterStream(String n, Reader x, int len) throws SQLException { setCharacterStream(index(n), x, len); }
    public void setCharacterStream(String n, Reader x, long len) throws SQLException { setCharacterStream(index(n), x, len); }
    public void setNCharacterStream(String n, Reader x) throws SQLException { setNCharacterStream(index(n), x); }
    public void setNCharacterStream(String n, Reader x, long len) throws SQLException { setNCharacterStream(index(n), x, len); }
    public void setClob(String n, Reader x) throws SQLException { setClob(index(n), x); }
    public void setClob(String n, Reader x, long len) throws SQLException { setClob(index(n), x, len); }
    public void setBlob(String n, InputStream x) throws SQLException { setBlob(index(n), x); }
    public void setBlob(String n, InputStream x, long len) throws SQLException { setBlob(index(n), x, len); }
    public void setNClob(String n, Reader x) throws SQLException { setNClob(index(n), x); }
    public void setNClob(String n, Reader x, long len) throws SQLException { setNClob(index(n), x, len); }
    public void registerOutParameter(String n, int t) throws SQLException { registerOutParameter(index(n), t); }
    public void registerOutParameter(String n, int t, int s) throws SQLException { registerOutParameter(index(n), t, s); }
    public void registerOutParameter(String n, int t, String tn) throws SQLException { registerOutParameter(index(n), t, tn); }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // SforceWrapperUtil decides what this statement can be unwrapped to; null means none.
        Object o = SforceWrapperUtil.unwrap(iface, this);
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        // The cast is checked against the requested interface.
        return iface.cast(o);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }
}
