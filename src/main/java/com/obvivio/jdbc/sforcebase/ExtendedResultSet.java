package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The result set of a connection whose back end offers scrollable results only: it always scrolls
 * and reads its whole result into the cache when it opens.
 */
public class ExtendedResultSet extends ResultSetBase {
    public ExtendedResultSet() {
    }

    public ExtendedResultSet(BaseCallable session, ResultCache metadata, BaseResultSet cursor) throws SQLException {
        super(session, metadata, cursor);
    }

    public void init(BaseCallable session, ResultCache metadata, BaseResultSet cursor) throws SQLException {
        super.init(session, metadata, cursor);
        this.cursor.fetchAll(-1);
    }

    protected boolean isScrollable() {
        return true;
    }
}
