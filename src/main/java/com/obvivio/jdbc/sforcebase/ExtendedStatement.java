package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The statement of a connection whose back end offers scrollable results only: it runs in an ExtendedCallable.
 */
public class ExtendedStatement extends BaseStatement {
    public ExtendedStatement() {
    }

    public ExtendedStatement(BaseConnection connection, String sql, int resultSetType, int concurrency, boolean prepared,
            ResultCache result, String[] keyColumns) throws SQLException {
        super(connection, sql, resultSetType, concurrency, prepared, result, keyColumns);
    }

    protected BaseCallable newSession(int resultSetType, int concurrency) throws SQLException {
        return new ExtendedCallable(connection, resultSetType, concurrency);
    }
}
