package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The back end of one statement: runs SQL on the engine for BaseCallable.  CloudConnectionBase.newStatement
 * and CloudStatementFactory.newCallable create it; the JDBC layer has already translated the escapes.
 */
public abstract class BaseStatementImpl {
    /**
     * Runs one SQL statement.  Its '?' markers take args in order (args is null without markers); after a CALL
     * the values of OUT and INOUT parameters are stored back into args.values.  Options carry the limits
     * (maxRows, queryTimeout, fetchSize) and the generated keys wanted (keyColumns, keyIndexes).
     *
     * @return true when the first result is rows, false when it is an update count
     */
    public abstract boolean execute(String sql, StatementArgs args, StatementOptions options) throws SQLException;

    /** Rows of the current result, their columns in the cursor's metadata; null when the current result is a count. */
    public abstract BaseResultSet getRows() throws SQLException;

    /** Update count of the current result; -1 when it is rows or there are no more results. */
    public abstract int getUpdateCount() throws SQLException;

    /** Moves to the next result of the last execution; true when it is rows. */
    public abstract boolean moreResults() throws SQLException;

    /** Rows of the keys the last execution generated, as options asked, or null when there are none. */
    public abstract BaseResultSet getGeneratedKeys() throws SQLException;

    /**
     * Runs one statement once per parameter set, in order.
     *
     * @return the update count of each set (Statement.SUCCESS_NO_INFO when unknown); a failure throws a
     *         java.sql.BatchUpdateException holding the counts of the sets run
     */
    public abstract int[] executeBatch(String sql, StatementArgs[] sets, StatementOptions options) throws SQLException;

    /**
     * The columns sql returns, without running it, or null when they are not known before it runs.
     * Fills args.sqlTypes and args.names for the parameters it knows.
     */
    public abstract ResultCache describe(String sql, StatementArgs args) throws SQLException;

    /** Stops the running execution, from another thread. */
    public abstract void cancel() throws SQLException;

    /** Releases the back end's resources; the object is not used again. */
    public abstract void close() throws SQLException;
}
