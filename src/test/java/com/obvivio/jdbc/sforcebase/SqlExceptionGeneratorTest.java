/*
 * Checks how SqlExceptionGenerator turns a message number, its text arguments and a SQLState into
 * a SQLException. The class of the state picks the JDBC subclass, and some message numbers pick
 * one without any state. The vendor code is filled in only when the generator was built to report
 * it or a code is passed in. chainException links a new exception after or before an existing
 * chain, and wrapException converts SforceException and other Throwables. The last test shows that
 * a connection-class state raised through a connection's own generator closes that connection's
 * back end.
 */
package com.obvivio.jdbc.sforcebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvivio.sforceutil.SforceException;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;

import org.junit.Test;

public class SqlExceptionGeneratorTest {

    @Test
    public void sqlStateClassesGiveTypedExceptions() throws SQLException {
        // With false, exceptions report vendor code 0 unless a code is passed explicitly, as
        // vendorCodes shows.
        SqlExceptionGenerator g = TestSupport.errors(false);
        String[] text = { "boom" };
        // Each state here is a different standard class: 08 connection, 22 data, 23 integrity
        // constraint, 28 authorization, 42 syntax or access rule, 40 transaction rollback.
        assertEquals(SQLNonTransientConnectionException.class, g.createException(6001, text, "08001").getClass());
        assertEquals(SQLDataException.class, g.createException(6001, text, "22003").getClass());
        assertEquals(SQLIntegrityConstraintViolationException.class, g.createException(6001, text, "23000").getClass());
        assertEquals(SQLInvalidAuthorizationSpecException.class, g.createException(6001, text, "28000").getClass());
        assertEquals(SQLSyntaxErrorException.class, g.createException(6001, text, "42S02").getClass());
        assertEquals(SQLTransactionRollbackException.class, g.createException(6001, text, "40001").getClass());
        // HY000 belongs to no typed class, so the plain SQLException class comes back.
        assertEquals(SQLException.class, g.createException(6001, text, "HY000").getClass());
        // Without a state argument, message 6009 also gives the plain class; its state is HY000,
        // as driverCodesGiveTypedExceptions checks.
        assertEquals(SQLException.class, g.createException(6009).getClass());
    }

    @Test
    public void driverCodesGiveTypedExceptions() throws SQLException {
        SqlExceptionGenerator g = TestSupport.errors(false);
        // Message 6189 chooses SQLFeatureNotSupportedException by itself and puts its argument
        // into the text.
        SQLException e = g.createException(6189, new String[] { "Array" });
        assertTrue(e instanceof SQLFeatureNotSupportedException);
        // endsWith is used because the text may carry a prefix before the catalogue message.
        assertTrue(e.getMessage().endsWith("The feature Array is not supported."));
        assertTrue(g.createException(6003) instanceof SQLFeatureNotSupportedException);
        // Message 6085 with the timeout state HYT00 gives SQLTimeoutException.
        assertTrue(g.createException(6085, "HYT00") instanceof SQLTimeoutException);
        assertEquals("HY000", g.createException(6009).getSQLState());
    }

    @Test
    public void vendorCodes() throws SQLException {
        // The flag passed to errors() decides whether message number 6009 becomes the vendor error
        // code; with false the code is 0.
        assertEquals(0, TestSupport.errors(false).createException(6009).getErrorCode());
        assertEquals(6009, TestSupport.errors(true).createException(6009).getErrorCode());
        // An explicit vendor code of 1234 is kept even though the generator was built with false,
        // and state 42000 still picks SQLSyntaxErrorException.
        SQLException e = TestSupport.errors(false).createException(6001, new String[] { "engine said no" }, "42000", 1234);
        assertEquals(1234, e.getErrorCode());
        assertEquals("42000", e.getSQLState());
        assertTrue(e instanceof SQLSyntaxErrorException);
        assertTrue(e.getMessage().endsWith("engine said no"));
    }

    @Test
    public void chainsBeforeAndAfter() throws SQLException {
        SqlExceptionGenerator g = TestSupport.errors(false);
        SQLException first = g.createException(6005, new String[] { "1" }, "07009");
        // CHAIN_AFTER appends at the end of the chain and returns the same head, so adding 2 and
        // then 3 to first gives first, 2, 3, then null.
        SQLException head = g.chainException(first, SqlExceptionGenerator.CHAIN_AFTER, 6005, new String[] { "2" }, "07009");
        head = g.chainException(head, SqlExceptionGenerator.CHAIN_AFTER, 6005, new String[] { "3" }, "07009");
        assertSame(first, head);
        assertTrue(head.getNextException().getMessage().endsWith("Invalid parameter index 2."));
        assertTrue(head.getNextException().getNextException().getMessage().endsWith("Invalid parameter index 3."));
        assertNull(head.getNextException().getNextException().getNextException());

        // Without a position argument, the new exception goes in front: it becomes the head, and
        // first becomes its next exception.
        SQLException batch = g.chainException(first, 6001, new String[] { "batch failed" }, "HY000");
        assertSame(first, batch.getNextException());
        assertTrue(batch.getMessage().endsWith("batch failed"));
    }

    @Test
    public void wrapsDriverErrors() throws SQLException {
        SqlExceptionGenerator g = TestSupport.errors(false);
        // SforceException 1069 becomes a connection failure with state 08S01, and the timeout
        // state HYT00 is carried by the exception chained after it.
        SQLException timeout = g.wrapException(new SforceException(1069, ""));
        assertEquals("08S01", timeout.getSQLState());
        assertTrue(timeout instanceof SQLNonTransientConnectionException);
        assertEquals("HYT00", timeout.getNextException().getSQLState());
        // Code 1001 maps to state 08006 instead.
        assertEquals("08006", g.wrapException(new SforceException(1001, "")).getSQLState());
        // Any other Throwable, here an IOException, becomes a generic HY000 whose message ends
        // with the cause's message.
        SQLException io = g.wrapException(new java.io.IOException("disk full"));
        assertEquals("HY000", io.getSQLState());
        assertTrue(io.getMessage().endsWith("disk full"));
    }

    @Test
    public void connectionErrorsCloseTheBackEnd() throws SQLException {
        BaseConnection c = TestSupport.connection();
        // The generator taken from the connection is bound to it, so a connection-class state
        // changes impl.state.
        SqlExceptionGenerator g = c.errorFactory();
        // A 42000 syntax error leaves the back end open.
        g.createException(6001, new String[] { "x" }, "42000");
        assertEquals(CloudConnectionBase.STATE_OPEN, c.impl.state);
        // State 08S01 moves the back end to STATE_CLOSED, and isClosed() then reports true.
        g.createException(6001, new String[] { "lost" }, "08S01");
        assertEquals(CloudConnectionBase.STATE_CLOSED, c.impl.state);
        assertTrue(c.isClosed());
    }
}
