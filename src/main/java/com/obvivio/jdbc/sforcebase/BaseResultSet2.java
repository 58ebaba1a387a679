package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.SforceException;

import java.sql.SQLException;

/**
 * A cursor that decorates another cursor, its source: caches that make it scrollable
 * (InMemoryResultSet, TempFileResultSet) or a filter (FilteredResultSet).
 * The reader positions it with moveTo and then sets currentRow to the row it reached.
 */
public abstract class BaseResultSet2 extends BaseResultSet {
    public BaseResultSet source;
    /** Context the values' getters build their exceptions with. */
    public SqlExceptionGenerator context;

    /** Takes the source it decorates, its columns and the exception context. */
    public void setSource(BaseResultSet source, SqlExceptionGenerator context) {
        this.source = source;
        this.metadata = source.metadata;
        if (source.valueFactory != null)
            this.valueFactory = source.valueFactory;
        this.statement = source.statement;
        this.context = context;
    }

    /** Prepares for reading, before the first row. */
    public void initialize() throws SQLException {
        currentRow = 0;
        totalRowCount = -1;
    }

    public abstract boolean moveTo(int row) throws SQLException;

    public ColumnValue getColumnValue(int column, int valueType) throws SQLException {
        return source.getValue(column, valueType);
    }

    public void close() throws SQLException {
        source.close();
    }

    public void release() throws SQLException {
        source.release();
    }

    /** Largest number of bytes or chars a cached stream value keeps, 0 for all. */
    void setFetchSize(int size) {
    }

    SQLException wrapException(SforceException e) {
        return context.wrapException(e);
    }
}
