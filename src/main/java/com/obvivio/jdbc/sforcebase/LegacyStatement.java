package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The CallableStatement of Connection.prepareCall: a prepared statement that may register OUT parameters,
 * run by the connection's callable back end.
 */
public class LegacyStatement extends BaseStatement {
    public LegacyStatement() {
    }

    public LegacyStatement(BaseConnection connection, String sql, int resultSetType, int concurrency) throws SQLException {
        init(connection, sql, resultSetType, concurrency);
    }

    public void init(BaseConnection connection, String sql, int resultSetType, int concurrency) throws SQLException {
        callable = true;
        init(connection, sql, resultSetType, concurrency, true, null, null);
    }
}
