package com.obvivio.jdbc.sforcebase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * The execution session of a statement: holds its back end (BaseStatementImpl) and the results of its
 * last execution, and makes the ResultSetBase objects over them.
 */
public class BaseCallable {
    public BaseConnection connection;
    /** The statement the session runs for; null for the sessions of DatabaseMetaData. */
    BaseStatement owner;
    StatementOptions options = new StatementOptions();
    int resultSetType;
    int concurrency;
    /** Whether its result sets stay open over a commit. */
    boolean holdable;
    /** Whether it runs CALL statements, through the connection's callable back ends. */
    boolean call;
    private BaseStatementImpl impl;
    private ResultSetBase resultSet;
    private int updateCount = -1;
    private final ArrayList<ResultSetBase> kept = new ArrayList<ResultSetBase>();
    private boolean closing;

    public BaseCallable() {
    }

    public BaseCallable(BaseConnection connection, int resultSetType, int concurrency) throws SQLException {
        init(connection, resultSetType, concurrency, false);
    }

    public void init(BaseConnection connection, int resultSetType, int concurrency, boolean holdable) throws SQLException {
        this.connection = connection;
        this.resultSetType = resultSetType;
        this.concurrency = concurrency;
        this.holdable = holdable;
        options.resultSetType = resultSetType;
        options.concurrency = concurrency;
        connection.addSession(this);
    }

    /** java.sql.ResultSet type of the results. */
    public int getResultSetType() {
        return resultSetType;
    }

    private BaseStatementImpl impl() throws SQLException {
        if (impl == null)
            impl = call ? connection.callables().newCallable(getResultSetType(), concurrency)
                : connection.impl.newStatement(getResultSetType(), concurrency);
        return impl;
    }

    /** Runs SQL whose escapes are translated; true when its first result is rows. */
    boolean execute(String sql, StatementArgs args) throws SQLException {
        closeResults();
        return take(impl().execute(sql, args, options));
    }

    int[] executeBatch(String sql, StatementArgs[] sets) throws SQLException {
        closeResults();
        return impl().executeBatch(sql, sets, options);
    }

    ResultCache describe(String sql, StatementArgs args) throws SQLException {
        return impl().describe(sql, args);
    }

    private boolean take(boolean rows) throws SQLException {
        resultSet = rows ? newResultSet(impl.getRows()) : null;
        updateCount = rows ? -1 : impl.getUpdateCount();
        return rows;
    }

    /** The java.sql.ResultSet over a cursor of this session. */
    ResultSetBase newResultSet(BaseResultSet cursor) throws SQLException {
        if (cursor.statement == null)
            cursor.statement = owner;
        return new ResultSetBase(this, cursor.metadata, cursor);
    }

    ResultSetBase getResultSet() {
        return resultSet;
    }

    int getUpdateCount() {
        return updateCount;
    }

    boolean getMoreResults(int current) throws SQLException {
        if (resultSet != null) {
            if (current == Statement.KEEP_CURRENT_RESULT)
                kept.add(resultSet);
            else
                close(resultSet);
            resultSet = null;
        }
        if (current == Statement.CLOSE_ALL_RESULTS)
            closeResults();
        if (impl == null) {
            updateCount = -1;
            return false;
        }
        return take(impl.moreResults());
    }

    /** The keys the last execution generated; an empty result when there are none. */
    ResultSet getGeneratedKeys() throws SQLException {
        BaseResultSet keys = impl == null ? null : impl.getGeneratedKeys();
        if (keys == null) {
            keys = new RowListResultSet(new RowList());
            keys.metadata = new ResultCache(new ColumnMetadata[0]);
        }
        return newResultSet(keys);
    }

    private void close(ResultSetBase rs) throws SQLException {
        boolean was = closing;
        closing = true;
        try {
            rs.close();
        } finally {
            closing = was;
        }
    }

    /** Closes the results of the last execution. */
    void closeResults() throws SQLException {
        if (resultSet != null)
            close(resultSet);
        for (ResultSetBase rs : new ArrayList<ResultSetBase>(kept))
            close(rs);
        kept.clear();
        resultSet = null;
        updateCount = -1;
    }

    /**
     * A result set of the session was closed.  With its last one a metadata session closes, and so does
     * a statement set to close on completion.
     */
    void resultClosed(ResultSetBase rs) throws SQLException {
        if (rs == resultSet)
            resultSet = null;
        kept.remove(rs);
        if (closing || resultSet != null || !kept.isEmpty())
            return;
        if (owner == null)
            close();
        else if (options.closeOnCompletion)
            owner.close();
    }

    /** The connection committed: result sets that are not holdable close. */
    void committed() throws SQLException {
        if (!holdable)
            closeResults();
    }

    void cancel() throws SQLException {
        if (impl != null)
            impl.cancel();
    }

    void close() throws SQLException {
        try {
            closeResults();
            if (impl != null)
                impl.close();
        } finally {
            impl = null;
            connection.removeSession(this);
        }
    }
}
