/*
 * Checks scrolling over a TempFileResultSet that caches a 300-row forward-only source, and checks
 * that a forward-only ResultSetBase over that source refuses to move back. open() connects source,
 * cache and a scroll session, and calls initialize() after setSource() and before the result set
 * is built. The tests move with absolute, relative, first, last, previous and afterLast, and read
 * text and CLOB columns back after jumps. They also cover the empty result and SQLState 24000 when
 * there is no current row or when a forward-only cursor is asked to move back.
 */
package com.obvivio.jdbc.sforcebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Before;
import org.junit.Test;

public class ScrollableResultSetTest {
    private static final int ROWS = 300;
    private BaseConnection connection;

    @Before
    public void setUp() throws SQLException {
        connection = TestSupport.connection();
    }

    /** Rows of an id, a name, a text long enough to spread the cache over many pages, and a CLOB. */
    private TestSupport.Rows source() {
        Object[][] rows = new Object[ROWS][];
        for (int i = 0; i < ROWS; i++)
            rows[i] = new Object[] { Integer.valueOf(i + 1), i % 7 == 0 ? null : "name" + (i + 1),
                "text of row " + (i + 1) + " " + "x".repeat(i % 50), "clob " + (i + 1) };
        return new TestSupport.Rows(connection, TestSupport.columns("ID", "" + Types.INTEGER, "NAME", "" + Types.VARCHAR,
            "NOTE", "" + Types.LONGVARCHAR, "DOC", "" + Types.CLOB), rows);
    }

    private ResultSet open(BaseResultSet source) throws SQLException {
        TempFileResultSet cache = new TempFileResultSet(256, connection);
        cache.setSource(source, connection.errorFactory());
        cache.initialize();
        return new ResultSetBase(TestSupport.scrollSession(connection), source.metadata, cache);
    }

    private static void assertRow(ResultSet rs, int row) throws SQLException {
        assertEquals(row, rs.getRow());
        assertEquals(row, rs.getInt(1));
        // Since row = i + 1, row % 7 == 1 picks the same rows whose NAME is null.
        assertEquals(row % 7 == 1 ? null : "name" + row, rs.getString("NAME"));
        assertEquals(rs.getString(2) == null, (row - 1) % 7 == 0);
        assertTrue(rs.getString(3).startsWith("text of row " + row + " "));
        // Asking for 20 chars returns the whole shorter CLOB value.
        assertEquals("clob " + row, rs.getClob(4).getSubString(1, 20));
    }

    @Test
    public void positionsAcrossTheTempFile() throws SQLException {
        ResultSet rs = open(source());
        assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
        assertTrue(rs.isBeforeFirst());
        for (int row = 1; row <= 5; row++) {
            assertTrue(rs.next());
            assertRow(rs, row);
        }
        assertTrue(rs.absolute(250));
        assertRow(rs, 250);
        assertTrue(rs.previous());
        assertRow(rs, 249);
        // Moving from 249 by -200 lands on 49, and then +100 lands on 149.
        assertTrue(rs.relative(-200));
        assertRow(rs, 49);
        assertTrue(rs.relative(100));
        assertRow(rs, 149);
        assertTrue(rs.last());
        assertRow(rs, ROWS);
        assertTrue(rs.isLast());
        // A negative absolute position counts from the end: -2 is row 299.
        assertTrue(rs.absolute(-2));
        assertRow(rs, ROWS - 1);
        assertTrue(rs.first());
        assertTrue(rs.isFirst());
        assertRow(rs, 1);
        // previous() from the first row moves before the first row and returns false.
        assertFalse(rs.previous());
        assertTrue(rs.isBeforeFirst());
        assertTrue(rs.next());
        assertRow(rs, 1);
        rs.afterLast();
        assertTrue(rs.isAfterLast());
        assertTrue(rs.previous());
        assertRow(rs, ROWS);
        // Moving past the last row returns false and leaves the cursor after the last row.
        assertFalse(rs.absolute(ROWS + 1));
        assertTrue(rs.isAfterLast());
        // From after-last (301), moving by -305 goes past the start, so the cursor ends before the
        // first row.
        assertFalse(rs.relative(-ROWS - 5));
        assertTrue(rs.isBeforeFirst());
        try {
            // With no current row, reading a column fails with SQLState 24000.
            rs.getInt(1);
            fail();
        } catch (SQLException e) {
            assertEquals("24000", e.getSQLState());
        }
        rs.close();
        assertTrue(rs.isClosed());
    }

    @Test
    public void readsStreamsBackFromTheTempFile() throws Exception {
        ResultSet rs = open(source());
        assertTrue(rs.absolute(120));
        // The reader is read before the cursor moves again, and the later jumps check that rows 3
        // and 120 still read back from the cache.
        java.io.Reader r = rs.getCharacterStream(3);
        assertTrue(new java.io.BufferedReader(r).readLine().startsWith("text of row 120 "));
        assertTrue(rs.absolute(3));
        // Row 3 has i = 2, so its note ends with two x's.
        assertEquals("text of row 3 xx", rs.getString(3));
        assertTrue(rs.absolute(120));
        // The column label is matched without regard to case.
        assertTrue(rs.getString("note").startsWith("text of row 120 "));
        rs.close();
    }

    @Test
    public void emptyResult() throws SQLException {
        ResultSet rs = open(new TestSupport.Rows(connection, TestSupport.columns("ID", "" + Types.INTEGER)));
        // An empty result is not before-first, and getRow() gives 0.
        assertFalse(rs.isBeforeFirst());
        assertFalse(rs.next());
        assertFalse(rs.last());
        assertFalse(rs.first());
        assertFalse(rs.isAfterLast());
        assertEquals(0, rs.getRow());
    }

    @Test
    public void forwardOnlyResultRefusesToScroll() throws SQLException {
        BaseCallable session = new BaseCallable(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        TestSupport.Rows source = source();
        // The source is used directly, with no temp-file cache, under a forward-only session.
        ResultSet rs = new ResultSetBase(session, source.metadata, source);
        assertTrue(rs.next());
        assertTrue(rs.next());
        assertRow(rs, 2);
        try {
            // previous() on a forward-only cursor fails with 24000, but the cursor keeps its
            // place, so counting on from row 2 still reaches 300.
            rs.previous();
            fail();
        } catch (SQLException e) {
            assertEquals("24000", e.getSQLState());
        }
        int rows = 2;
        while (rs.next())
            rows++;
        assertEquals(ROWS, rows);
        assertTrue(rs.isAfterLast());
    }
}
