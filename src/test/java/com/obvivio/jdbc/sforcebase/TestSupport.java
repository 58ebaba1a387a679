/*
 * Builds the fixtures that the package's tests share. errors() gives a message generator.
 * connection() opens a BaseConnection over an anonymous CloudConnectionBase whose hooks do nothing
 * or return fixed answers. scrollSession() gives a scrollable read-only BaseCallable on that
 * connection. columns() builds ResultCache metadata from name and type pairs, and Rows serves
 * in-memory arrays through the connection's value factory.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * What the tests of the package share: the message catalogue, an opened connection over a back end
 * that holds no data, and a forward-only row source over fixed rows.
 */
final class TestSupport {
    /**
     * Private, so the class serves only through its static helpers.
     */
    private TestSupport() {
    }

    static SqlExceptionGenerator errors(boolean returnVendorCode) throws SQLException {
        // init must run before the generator is used; it binds the BaseMessages catalogue and the
        // vendor-code flag.
        TypedSqlExceptionGenerator g = new TypedSqlExceptionGenerator();
        g.init(new BaseMessages(), returnVendorCode);
        return g;
    }

    /** A connection opened on a back end without an engine (statements are not run). */
    static BaseConnection connection() throws SQLException {
        // name and impl are set before open is called on the connection.
        BaseConnection c = new BaseConnection();
        c.name = "Test";
        // Transactions, batches and scrolling are reported as supported and the encoding is utf-8;
        // the commit, rollback and close hooks do nothing.
        c.impl = new CloudConnectionBase() {
            protected void describeProperties(DriverPropertyStore store) { }
            public void addPersistenceSettings() { }
            public void close() { }
            protected String getDefaultCatalog() { return ""; }
            public String getEncoding() { return "utf-8"; }
            public boolean supportsTransactions() { return true; }
            protected boolean supportsBatch() { return true; }
            public boolean isScrollable() { return true; }
            protected boolean isScrollableOnly() { return false; }
            // Asking for a result or callable factory returns null.
            protected CloudResultFactory newStatementFactory() { return null; }
            // Any path that reaches statement creation on the back end fails with
            // UnsupportedOperationException.
            protected BaseStatementImpl newStatement(int type, int concurrency) { throw new UnsupportedOperationException(); }
            public CloudStatementFactory newCallableFactory() { return null; }
            public EscapeTranslator newProcedureDialect() { return new EscapeTranslator(); }
            public void applyAutoCommit(boolean autoCommit) { }
            protected void flushPending() { }
            protected void beginTransaction() { }
            protected void commit() { }
            protected void rollback() { }
            // The server version reported is the engine version passed in, unchanged.
            protected String getServerVersion(String engineVersion) { return engineVersion; }
        };
        // DriverProperties wraps the connection's own settings, and a generator from errors(false)
        // is handed to open, so driver errors on this connection report vendor code 0.
        c.open(new DriverProperties(c.settings), errors(false), new Assertions());
        return c;
    }

    /** A session whose results scroll. */
    static BaseCallable scrollSession(BaseConnection c) throws SQLException {
        return new BaseCallable(c, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Arguments come in pairs, a name and then its type as a decimal string: columns("ID", "4",
     * "NAME", "12") gives two ColumnMetadata. A trailing unpaired name is dropped by the integer
     * division, and a non-numeric type throws NumberFormatException.
     */
    static ResultCache columns(String... nameAndType) {
        ColumnMetadata[] c = new ColumnMetadata[nameAndType.length / 2];
        for (int i = 0; i < c.length; i++)
            c[i] = new ColumnMetadata(nameAndType[2 * i], Integer.parseInt(nameAndType[2 * i + 1]));
        return new ResultCache(c);
    }

    /** A forward-only row source over fixed rows, as the back end delivers them. */
    static class Rows extends BaseResultSet {
        private final Object[][] rows;
        /**
         * The 1-based number of the current row; 0 means before the first row.
         */
        private int next;

        Rows(BaseConnection c, ResultCache metadata, Object[]... rows) {
            this.rows = rows;
            this.metadata = metadata;
            this.valueFactory = c.valueFactory;
            // The metadata's error generator is replaced with the connection's, so column errors
            // are raised through that connection.
            metadata.errors = c.errorFactory();
        }

        public boolean fetchNext() {
            // The pre-increment moves to the next row and returns false once past the last one:
            // with three rows the calls return true, true, true and then false.
            return ++next <= rows.length;
        }

        public ColumnValue getColumnValue(int column, int valueType) {
            // Row and column are both 1-based and are shifted to array indexes. Calling this
            // before fetchNext makes next - 1 equal -1, and the array access throws.
            return valueFactory.create(valueType, null, rows[next - 1][column - 1]);
        }
    }
}
