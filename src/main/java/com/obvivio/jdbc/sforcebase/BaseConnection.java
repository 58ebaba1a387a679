/*
 * Implements java.sql.Connection over a back end, impl, which must be set before open is called.
 * open initializes the back end when needed, builds the escape translator, statement factories,
 * savepoint manager and client info store from it, and turns auto-commit on; most public calls
 * afterwards begin with checkOpen. Each statement's BaseCallable session registers here, and
 * commit, rollback and close walk a copy of that list to close results or whole statements.
 * Transactions go through impl, while savepoint commands are sent as SQL through a short-lived
 * statement.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;
import com.obvivio.sforceutil.ByteStore;

import java.io.StringReader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The driver's java.sql.Connection.  Its back end (impl) is the CloudConnectionBase of the driver,
 * which runs everything on the engine.
 */
public class BaseConnection implements Connection {
    /** The driver's name, such as "Sforce". */
    public String name;
    public CloudConnectionBase impl;
    public ConnectionSettings settings = new ConnectionSettings();
    /** 0, or 1 when the back end returns scrollable results only (the Extended statement classes). */
    public int mode;
    public ValueFactory valueFactory;
    /** 1 when names in SQL are adjusted to the case the back end stores them in. */
    public int caseMode;
    /** 1 when qualified names are adjusted to the case the back end stores them in. */
    public int identifierCase;
    /**
     * Four flags from the back end; open sets both caseMode and identifierCase to 1 when any one
     * of them is true.
     */
    private boolean[] caseSettings = new boolean[4];
    private SqlExceptionGenerator exceptions;
    private Assertions logger;
    private EscapeTranslator dialect;
    private CloudResultFactory metadataSource;
    private CloudStatementFactory callables;
    private SavepointManager savepoints;
    private ResultSetWrapper clientInfo;
    /**
     * Each BaseCallable adds itself in init and removes itself in close; the list is locked on
     * itself and walked only through the copy that sessions() returns.
     */
    private final ArrayList<BaseCallable> sessions = new ArrayList<BaseCallable>();
    /**
     * Set by open once addPersistenceSettings succeeds; close and abort clear it first, so a
     * second call to either returns at once.
     */
    private boolean open;
    private boolean autoCommit = true;
    private boolean readOnly;
    /**
     * Only stored: getTransactionIsolation reports it when the back end supports transactions, and
     * TRANSACTION_NONE otherwise.
     */
    private int isolation = TRANSACTION_READ_COMMITTED;
    /**
     * The holdability given to statements created without one; setHoldability changes it for later
     * statements only.
     */
    private int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();

    public BaseConnection() {
    }

    /** The connection properties the back end accepts. */
    public DriverPropertyStore getPropertyStore() {
        // A new store on each call; with no back end set it stays empty.
        DriverPropertyStore store = new DriverPropertyStore();
        if (impl != null)
            impl.describeProperties(store);
        return store;
    }

    /** Opens the back end with the validated connect properties. */
    public void open(DriverProperties properties, SqlExceptionGenerator exceptions, Assertions logger) throws SQLException {
        this.exceptions = exceptions;
        this.logger = logger;
        // With name "Sforce" the error names com.obvivio.jdbc.sforce.SforceImplConnection, the
        // class the back end is expected to be.
        if (impl == null)
            throw exceptions.createException(6026,
                new String[] { "com.obvivio.jdbc." + name.toLowerCase() + "." + name + "ImplConnection" }, "08001");
        // initialize runs only when the back end has no options yet, so a back end initialized
        // earlier keeps its settings.
        if (impl.connectionOptions == null)
            impl.initialize(properties, this, exceptions);
        exceptions.setConnection(this);
        valueFactory = new ValueFactory(exceptions);
        // Must follow initialize because it reads the options initialize filled; the Salesforce
        // back end builds its adapter connection string from them here.
        impl.addPersistenceSettings();
        open = true;
        dialect = impl.newProcedureDialect();
        dialect.setSettings(settings);
        dialect.setExceptions(exceptions);
        metadataSource = impl.newStatementFactory();
        callables = impl.newCallableFactory();
        // Chooses the statement class: 1 makes statement() build ExtendedStatement instead of
        // BaseStatement.
        mode = impl.isScrollableOnly() ? 1 : 0;
        caseSettings = impl.getCaseSettings();
        // Example: flags {false, true, false, false} give 1 for both fields; all false gives 0.
        caseMode = identifierCase = caseSettings[0] || caseSettings[1] || caseSettings[2] || caseSettings[3] ? 1 : 0;
        readOnly = settings.readOnly;
        savepoints = new SavepointManager(exceptions, this);
        clientInfo = new ResultSetWrapper(this);
        // The back end starts in auto-commit mode, matching the field's initial true.
        impl.applyAutoCommit(true);
    }

    /** The exception generator of the connection. */
    public SqlExceptionGenerator errorFactory() {
        return exceptions;
    }

    /** Whether LOB values read on this connection are buffered. */
    public boolean lobSettings() {
        return impl != null && impl.isBufferingEnabled();
    }

    /** How the back end stores identifiers: see CloudConnectionBase.getCaseSettings. */
    public boolean[] getCaseSettings() {
        return caseSettings;
    }

    EscapeTranslator dialect() {
        return dialect;
    }

    CloudStatementFactory callables() {
        return callables;
    }

    CloudResultFactory metadataSource() {
        return metadataSource;
    }

    ResultSetWrapper clientInfo() {
        return clientInfo;
    }

    /** Whether an error means the login session is no longer valid: a connection error, or the back end has closed. */
    public boolean isSessionInvalid(SQLException e) {
        // && binds tighter than ||: SQLState 08S01 counts as an invalid session and 42000 does
        // not, while a null state counts only when the back end is missing or closed.
        return impl == null || impl.state == CloudConnectionBase.STATE_CLOSED
            || e.getSQLState() != null && e.getSQLState().startsWith("08");
    }

    /** Records the login session; null forgets it, so that the session is not used again. */
    public void setSessionInfo(SessionInfo info) {
        // A null info stores an empty string, not null.
        settings.sessionId = info == null ? "" : info.sessionId;
    }

    /**
     * Parses an option string "name=value;name=value..."; a value may hold ';' inside parentheses,
     * and one pair of enclosing parentheses is dropped.
     */
    public static Properties toProperties(String options) {
        Properties p = new Properties();
        String s = options.trim();
        // One pair of enclosing parentheses is dropped: "(a=1;b=(x;y))" becomes "a=1;b=(x;y)",
        // giving a=1 and b=(x;y) because the ';' inside the inner parentheses is passed over at
        // depth 1.
        if (s.startsWith("(") && s.endsWith(")"))
            s = s.substring(1, s.length() - 1);
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            // The position just past the end acts as a final ';', so the last pair is stored
            // without a trailing separator.
            char c = i < s.length() ? s.charAt(i) : ';';
            if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == ';' && depth <= 0) {
                String pair = s.substring(start, i);
                int eq = pair.indexOf('=');
                // Pairs with no '=' or an empty name are dropped, names and values are trimmed,
                // and a repeated name overwrites the earlier value.
                if (eq > 0)
                    p.setProperty(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                start = i + 1;
            }
        }
        return p;
    }

    void addSession(BaseCallable session) {
        synchronized (sessions) {
            sessions.add(session);
        }
    }

    void removeSession(BaseCallable session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    private BaseCallable[] sessions() {
        synchronized (sessions) {
            // Callers walk a copy, because closing a session removes it from the list during the
            // walk.
            return sessions.toArray(new BaseCallable[0]);
        }
    }

    final void checkOpen() throws SQLException {
        // Fails with 08003 when the back end itself has closed, even if close was never called on
        // this connection.
        if (!open || impl.state == CloudConnectionBase.STATE_CLOSED)
            throw exceptions.createException(6009, "08003");
    }

    private SQLException unsupported(String feature) {
        return exceptions.createException(6189, new String[] { feature });
    }

    // ---- statements

    /** Downgrades a result set type or concurrency the back end cannot give, with a warning. */
    private int[] resultOptions(int type, int concurrency) {
        // Scroll-sensitive is always downgraded, to scroll-insensitive when the back end can
        // scroll and otherwise to forward-only; any other scrollable type becomes forward-only on
        // a back end that cannot scroll.
        if (type == ResultSet.TYPE_SCROLL_SENSITIVE || type != ResultSet.TYPE_FORWARD_ONLY && !impl.isScrollable()) {
            int to = impl.isScrollable() ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY;
            impl.warnings.addWarning(6027, new String[] { Integer.toString(type), Integer.toString(to) }, "01S02", 0);
            type = to;
        }
        // Any updatable concurrency becomes read-only, with warning 6028 instead of an error.
        if (concurrency != ResultSet.CONCUR_READ_ONLY) {
            impl.warnings.addWarning(6028, null, "01S02", 0);
            concurrency = ResultSet.CONCUR_READ_ONLY;
        }
        return new int[] { type, concurrency };
    }

    private void checkHoldability(int holdability) throws SQLException {
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw exceptions.createException(6069, new String[] { "holdability" });
    }

    private BaseStatement statement(String sql, int type, int concurrency, int holdability, boolean prepared,
            String[] keyColumns, int[] keyIndexes) throws SQLException {
        checkOpen();
        checkHoldability(holdability);
        int[] o = resultOptions(type, concurrency);
        // Column names for generated keys go to the constructor; column indexes are set by setUp.
        BaseStatement s = mode == 0 ? new BaseStatement(this, null, o[0], o[1], prepared, null, keyColumns)
            : new ExtendedStatement(this, null, o[0], o[1], prepared, null, keyColumns);
        return setUp(s, sql, holdability, keyIndexes);
    }

    private BaseStatement setUp(BaseStatement s, String sql, int holdability, int[] keyIndexes) throws SQLException {
        // The session's holdability and key indexes are set before prepare, so they are already in
        // place when the SQL is prepared.
        s.session().holdable = holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
        s.options.keyIndexes = keyIndexes;
        try {
            if (sql != null)
                s.prepare(sql);
        } catch (SQLException e) {
            s.close();
            throw e;
        }
        return s;
    }

    public Statement createStatement() throws SQLException {
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int type, int concurrency) throws SQLException {
        // The connection's current holdability fills in the omitted argument.
        return createStatement(type, concurrency, holdability);
    }

    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException {
        return statement(null, type, concurrency, holdability, false, null, null);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException {
        return prepareStatement(sql, type, concurrency, holdability);
    }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException {
        return statement(sql, type, concurrency, holdability, true, null, null);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // RETURN_GENERATED_KEYS becomes an empty name array, which differs from the null passed
        // for any other value.
        String[] keys = autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS ? new String[0] : null;
        return statement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability, true, keys, null);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        return statement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability, true, null, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        return statement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability, true, columnNames, null);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException {
        return prepareCall(sql, type, concurrency, holdability);
    }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException {
        checkOpen();
        checkHoldability(holdability);
        int[] o = resultOptions(type, concurrency);
        // Calls always use LegacyStatement, whatever mode is, and take no key columns or indexes.
        return (CallableStatement) setUp(new LegacyStatement(this, null, o[0], o[1]), sql, holdability, null);
    }

    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        // Only translates escapes through the connection's dialect; nothing is sent to the back
        // end.
        return new ParsedStatement(sql, ParsedStatement.OPT_ESCAPES, false, dialect, exceptions).getNormalizedSql();
    }

    /** Runs a statement of the driver's own, such as a savepoint command. */
    private void run(String sql) throws SQLException {
        // A plain forward-only statement that is closed even when the command fails.
        BaseStatement s = new BaseStatement(this, null, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, false, null, null);
        try {
            s.session().execute(sql, null);
        } finally {
            s.close();
        }
    }

    // ---- transactions

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Setting the current value does nothing, so a transaction is never begun twice.
        if (autoCommit == this.autoCommit)
            return;
        if (autoCommit) {
            // the transaction in progress ends with its changes sent
            impl.flushPending();
            savepoints.releaseAll();
        }
        impl.applyAutoCommit(autoCommit);
        // A transaction is begun only after the back end has left auto-commit mode.
        if (!autoCommit)
            impl.beginTransaction();
        // The flag changes last, so a failure above leaves the old mode recorded.
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    private void checkTransaction(String operation) throws SQLException {
        checkOpen();
        // Transaction calls in auto-commit mode fail with SQLState 25000.
        if (autoCommit)
            throw exceptions.createException(6022, new String[] { operation }, "25000");
    }

    public void commit() throws SQLException {
        checkTransaction("commit");
        impl.commit();
        // After the back end commits, all savepoints are dropped and every session closes its
        // results unless they are holdable; rollback does the same.
        savepoints.releaseAll();
        for (BaseCallable s : sessions())
            s.committed();
    }

    public void rollback() throws SQLException {
        checkTransaction("rollback");
        impl.rollback();
        savepoints.releaseAll();
        for (BaseCallable s : sessions())
            s.committed();
    }

    public Savepoint setSavepoint() throws SQLException {
        return setSavepoint(null);
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        checkTransaction("setSavepoint");
        // The manager assigns the name that the SAVEPOINT command then uses.
        Savepoint sp = savepoints.setSavepoint(name);
        run("SAVEPOINT " + savepoints.getName(sp));
        return sp;
    }

    private void checkSavepoint(Savepoint savepoint) throws SQLException {
        // A null savepoint, or one the manager does not accept, gives SQLState 3B001.
        if (savepoint == null || !savepoints.isUsable(savepoint, true))
            throw exceptions.createException(6023, "3B001");
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        checkTransaction("rollback");
        checkSavepoint(savepoint);
        run("ROLLBACK TO SAVEPOINT " + savepoints.getName(savepoint));
        // the savepoints set after it are gone, the savepoint itself stays
        SavepointImpl sp = (SavepointImpl) savepoint;
        // next is the savepoint set right after this one; when none exists nothing is released.
        if (sp.next != null)
            savepoints.releaseSavepoint(sp.next, true);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        checkTransaction("releaseSavepoint");
        checkSavepoint(savepoint);
        run("RELEASE SAVEPOINT " + savepoints.getName(savepoint));
        // The manager forgets the savepoint only after the RELEASE command has succeeded.
        savepoints.releaseSavepoint(savepoint, true);
    }

    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        // Checked against a new DatabaseMetaData; the level is stored here and not sent to the
        // back end.
        if (!getMetaData().supportsTransactionIsolationLevel(level))
            throw exceptions.createException(6069, new String[] { "setTransactionIsolation" });
        isolation = level;
    }

    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        return impl.supportsTransactions() ? isolation : TRANSACTION_NONE;
    }

    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        checkHoldability(holdability);
        this.holdability = holdability;
    }

    public int getHoldability() throws SQLException {
        checkOpen();
        return holdability;
    }

    // ---- state

    public void close() throws SQLException {
        if (!open)
            return;
        // open is cleared before release, so a repeated close returns at once even when release
        // threw.
        open = false;
        release();
    }

    /** Closes the statements and the back end. */
    private void release() throws SQLException {
        try {
            for (BaseCallable s : sessions()) {
                // Sessions owned by a statement are closed through it so the statement closes too;
                // metadata sessions, which have no owner, close directly.
                if (s.owner != null)
                    s.owner.close();
                else
                    s.close();
            }
            if (savepoints != null)
                savepoints.releaseAll();
        } finally {
            // Runs in finally, so the back end is marked closed and closed even when a statement
            // fails to close; that earlier failure still propagates.
            impl.setState(CloudConnectionBase.STATE_CLOSED);
            impl.close();
        }
    }

    public boolean isClosed() {
        return !open || impl.state == CloudConnectionBase.STATE_CLOSED;
    }

    public boolean isValid(int timeout) throws SQLException {
        if (timeout < 0)
            throw exceptions.createException(6069, new String[] { "isValid" });
        // Validity is only whether the connection is open; the timeout is checked for sign but not
        // otherwise used.
        return !isClosed();
    }

    /** Marks the connection closed at once and releases it through the executor. */
    public void abort(Executor executor) throws SQLException {
        if (executor == null)
            throw exceptions.createException(6069, new String[] { "abort" });
        if (!open)
            return;
        // open goes false before the task runs, so isClosed and checkOpen report closed at once;
        // release errors are logged because no caller waits for the task.
        open = false;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    release();
                } catch (SQLException e) {
                    logger.log(e.getMessage());
                }
            }
        });
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        // A new metadata object over the connection's metadata factory on each call.
        SforceDatabaseMetaData md = new SforceDatabaseMetaData();
        md.init(this, metadataSource);
        return md;
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() throws SQLException {
        checkOpen();
        return readOnly;
    }

    /** There is one catalog, so the request is ignored as JDBC allows. */
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
    }

    public String getCatalog() throws SQLException {
        checkOpen();
        return impl.getDefaultCatalog();
    }

    /** Schemas are named in the SQL, so the request is ignored as JDBC allows. */
    public void setSchema(String schema) throws SQLException {
        checkOpen();
    }

    public String getSchema() throws SQLException {
        checkOpen();
        // Always null, since setSchema stores nothing.
        return null;
    }

    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return impl.warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        checkOpen();
        impl.warnings.clear();
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOpen();
        return typeMap;
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkOpen();
        // The map passed in is stored as given, so later changes to it are seen here.
        typeMap = map;
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
        // checkOpen runs first, so a closed connection reports 08003 rather than the
        // unsupported-feature error.
        throw unsupported("network timeouts");
    }

    public int getNetworkTimeout() throws SQLException {
        checkOpen();
        throw unsupported("network timeouts");
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        clientInfo.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Each property is set in turn through the single-name form.
        for (String name : properties.stringPropertyNames())
            clientInfo.setClientInfo(name, properties.getProperty(name));
    }

    public String getClientInfo(String name) throws SQLException {
        checkOpen();
        return clientInfo.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException {
        checkOpen();
        return clientInfo.getClientInfo();
    }

    // ---- values

    public Clob createClob() throws SQLException {
        checkOpen();
        // New character LOBs start empty, over an empty reader.
        return new ClobWrapper(new Utf16Clob(exceptions, new StringReader("")), this, exceptions);
    }

    public NClob createNClob() throws SQLException {
        checkOpen();
        return new NClobWrapper(new Utf16Clob(exceptions, new StringReader("")), this, exceptions);
    }

    public Blob createBlob() throws SQLException {
        checkOpen();
        return new LobStore(new StreamBackedBlob(exceptions, new ByteStore(2048)), 0, this, exceptions);
    }

    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return new SqlXmlValue(exceptions);
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkOpen();
        // Array and Struct values are refused with error 6189 naming the feature.
        throw unsupported("Array");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkOpen();
        throw unsupported("Struct");
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        Object o = SforceWrapperUtil.unwrap(iface, this);
        // A null from SforceWrapperUtil becomes an SQLException naming the requested class.
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        return iface.cast(o);
    }

    public boolean isWrapperFor(Class<?> iface) {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }
}
