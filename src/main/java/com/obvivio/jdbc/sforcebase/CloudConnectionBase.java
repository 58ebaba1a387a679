package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The back end of a connection, which the JDBC layer (BaseConnection) reaches the engine through.
 * CloudConnection implements it on the SQL engine.
 */
public abstract class CloudConnectionBase {
    public static final int STATE_OPEN = 0;
    public static final int STATE_CLOSED = 1;

    /** STATE_OPEN, or STATE_CLOSED once closed or after a communication failure. */
    public int state = STATE_OPEN;
    /** The connection's options: the URL and connect properties, with the defaults describeProperties gives. */
    public DriverProperties connectionOptions;
    public SqlExceptionGenerator exceptions;
    /** Warnings for the connection, returned by Connection.getWarnings. */
    public WarningList warnings;
    /** The JDBC connection this back end serves. */
    protected BaseConnection connection;

    /** Takes the options, connection and exception generator, before describeProperties and opening. */
    public void initialize(DriverProperties options, BaseConnection connection, SqlExceptionGenerator exceptions) {
        this.connectionOptions = options;
        this.connection = connection;
        this.exceptions = exceptions;
        this.warnings = new WarningList(exceptions);
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Whether LOB data arrives whole with its row, so that streams over it may be buffered. */
    public boolean isBufferingEnabled() {
        return true;
    }

    /**
     * How the back end stores identifiers: {lower case unquoted, lower case quoted, upper case unquoted,
     * upper case quoted}.  The engine stores unquoted names in upper case.
     */
    protected boolean[] getCaseSettings() {
        return new boolean[] { false, false, true, false };
    }

    /** Adds the connection properties the back end accepts, with their defaults. */
    protected abstract void describeProperties(DriverPropertyStore store);

    /** Opens the back end with the connection options. */
    public abstract void addPersistenceSettings() throws SQLException;

    public abstract void close() throws SQLException;

    protected abstract String getDefaultCatalog() throws SQLException;

    public abstract String getEncoding();

    public abstract boolean supportsTransactions();

    protected abstract boolean supportsBatch();

    /** Whether the back end can return scrollable results. */
    public abstract boolean isScrollable();

    /** Whether it returns scrollable results only. */
    protected abstract boolean isScrollableOnly();

    /** The source of DatabaseMetaData rows. */
    protected abstract CloudResultFactory newStatementFactory() throws SQLException;

    /** The back end of a statement whose results have a java.sql.ResultSet type and concurrency. */
    protected abstract BaseStatementImpl newStatement(int resultSetType, int concurrency) throws SQLException;

    /** The creator of the back ends of callable statements. */
    public abstract CloudStatementFactory newCallableFactory();

    /** The translator of the JDBC escapes into the back end's SQL. */
    public abstract EscapeTranslator newProcedureDialect() throws SQLException;

    public abstract void applyAutoCommit(boolean autoCommit) throws SQLException;

    /** Sends the changes queued so far. */
    protected abstract void flushPending() throws SQLException;

    protected abstract void beginTransaction() throws SQLException;

    protected abstract void commit() throws SQLException;

    protected abstract void rollback() throws SQLException;

    /** The product version getDatabaseProductVersion reports for the engine's version text. */
    protected abstract String getServerVersion(String engineVersion);
}
