package com.obvivio.jdbc.sforcebase;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The session of a connection whose back end offers scrollable results only: its results scroll
 * even when forward-only ones were asked for.
 */
public class ExtendedCallable extends BaseCallable {
    public ExtendedCallable() {
    }

    public ExtendedCallable(BaseConnection connection, int resultSetType, int concurrency) throws SQLException {
        super(connection, resultSetType, concurrency);
    }

    public int getResultSetType() {
        return resultSetType == ResultSet.TYPE_FORWARD_ONLY ? ResultSet.TYPE_SCROLL_INSENSITIVE : resultSetType;
    }

    ResultSetBase newResultSet(BaseResultSet cursor) throws SQLException {
        if (cursor.statement == null)
            cursor.statement = owner;
        return new ExtendedResultSet(this, cursor.metadata, cursor);
    }
}
