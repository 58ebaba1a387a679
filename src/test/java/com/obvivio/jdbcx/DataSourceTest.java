/*
 * Runs SforceDataSource against the SforceStub server, which is started once for the whole class.
 * Each data source keeps its database location in a temporary folder. The tests open plain
 * connections and round-trip the JNDI Reference through the factory it names. They also follow a
 * PooledConnection's listener events, drive the XAResource through its branch protocol and read
 * back the spy log file. Helpers build a fresh data source for each test and collect the first
 * column of a result set into a list.
 */
package com.obvivio.jdbcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.jdbcx.sforce.SforceDataSource;
import com.obvivio.jdbcx.sforcecloud.CloudDataSourceLoader;
import com.obvivio.stubs.sforce.SforceStub;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEvent;
import javax.sql.StatementEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SforceDataSource as DataSource, JNDI Referenceable, ConnectionPoolDataSource and XADataSource, and its spy log. */
public class DataSourceTest
{
    /**
     * As a ClassRule, the folder lives for the whole class, so every test's data source names the
     * same ds path in it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // The stub must be running before any data source connects; stopStandIn shuts it down
        // after the last test.
        SforceStub.start();
    }

    @AfterClass
    public static void stopStandIn()
    {
        SforceStub.stop();
    }

    /** Salesforce takes the security token appended to the password. */
    static SforceDataSource dataSource()
    {
        SforceDataSource ds = new SforceDataSource();
        ds.setServerName("localhost");
        ds.setUser("admin@standin.example.com");
        ds.setPassword("standin1STANDINTOKEN");
        // The database name is a path inside the class's temporary folder.
        ds.setDatabaseName(tmp.getRoot() + "/ds");
        return ds;
    }

    static List<Object> column(ResultSet rs) throws SQLException
    {
        // Reads the first column of every row until next() returns false, then closes the result
        // set; the statement behind it stays open.
        List<Object> values = new ArrayList<Object>();
        while (rs.next())
            values.add(rs.getObject(1));
        rs.close();
        return values;
    }

    /**
     * One parameter marker, which lastNames binds as a string; ORDER BY makes the expected lists
     * deterministic.
     */
    static final String CONTACTS = "SELECT LASTNAME FROM Contact WHERE MAILINGCITY = ? ORDER BY LASTNAME";

    static final String LEADS = "SELECT LASTNAME FROM Lead WHERE COMPANY = ? ORDER BY LASTNAME";

    static List<Object> lastNames(Connection c, String sql, String value) throws SQLException
    {
        // try-with-resources closes the prepared statement after column has drained and closed its
        // result set.
        try (PreparedStatement p = c.prepareStatement(sql))
        {
            p.setString(1, value);
            return column(p.executeQuery());
        }
    }

    @Test
    public void connects() throws Exception
    {
        try (Connection c = dataSource().getConnection())
        {
            // Two Technology accounts are expected, in name order.
            assertEquals(List.of("Globex Inc", "Initech"),
                column(c.createStatement().executeQuery("SELECT SYS_NAME FROM Account WHERE INDUSTRY = 'Technology' ORDER BY SYS_NAME")));
        }
    }

    @Test
    public void referenceComesBackThroughTheObjectFactory() throws Exception
    {
        SforceDataSource ds = dataSource();
        // Non-default fetch size, createdb and transaction mode are set so the round trip shows
        // these values survive in the Reference.
        ds.setFetchSize(50);
        ds.setCreateDb("ForceNew");
        ds.setTransactionMode("BatchEmulated");
        Reference ref = ds.getReference();
        assertEquals(SforceDataSource.class.getName(), ref.getClassName());
        assertEquals(CloudDataSourceLoader.class.getName(), ref.getFactoryClassName());
        // The factory is loaded by the class name the Reference carries and built with its
        // no-argument constructor.
        ObjectFactory factory = (ObjectFactory) Class.forName(ref.getFactoryClassName()).getDeclaredConstructor().newInstance();
        // getObjectInstance receives only the Reference; the name, context and environment are
        // null.
        SforceDataSource back = (SforceDataSource) factory.getObjectInstance(ref, null, null, null);
        assertNotSame(ds, back);
        // A copy that yields an equal Reference shows its properties were restored; the password
        // is among them, as the last assertion checks.
        assertEquals(ref, back.getReference());
        // createdb is stored in the Reference under the lower-case address type createdb.
        assertEquals("ForceNew", ref.get("createdb").getContent());
        assertEquals("ForceNew", back.getCreateDb());
        assertEquals(50, back.getFetchSize());
        assertEquals("BatchEmulated", back.getTransactionMode());
        assertEquals("standin1STANDINTOKEN", back.getPassword());
    }

    @Test
    public void pooledConnectionTellsItsListeners() throws Exception
    {
        PooledConnection pc = dataSource().getPooledConnection();
        List<String> events = new ArrayList<String>();
        // Listeners record each event as text, so the order of events can be checked afterwards.
        pc.addConnectionEventListener(new ConnectionEventListener()
        {
            public void connectionClosed(ConnectionEvent e) { events.add("connection closed"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add("connection error"); }
        });
        pc.addStatementEventListener(new StatementEventListener()
        {
            public void statementClosed(StatementEvent e) { events.add("statement closed"); }
            public void statementErrorOccurred(StatementEvent e) { events.add("statement error"); }
        });
        // The logical handle from getConnection wraps the pooled physical connection.
        Connection c = pc.getConnection();
        assertEquals(List.of("Coyote", "Runner"), lastNames(c, CONTACTS, "Phoenix"));
        Statement s = c.createStatement();
        assertEquals(1, column(s.executeQuery("SELECT SYS_NAME FROM Account WHERE SYS_NAME = 'Initech'")).size());
        // Closing the logical handle also closes the statement opened on it. Listeners hear the
        // statement close before the connection close, and no error events are recorded.
        c.close();
        assertTrue(c.isClosed() && s.isClosed());
        assertEquals(List.of("statement closed", "connection closed"), events);
        try
        {
            // Using the handle after close fails with state 08003, connection does not exist.
            c.createStatement();
            fail("a closed handle");
        }
        catch (SQLException e)
        {
            assertEquals("08003", e.getSQLState());
        }
        // the closed handle's error left the physical connection to serve the next logical one
        try (Connection next = pc.getConnection())
        {
            assertFalse(next.isClosed());
            assertEquals(List.of("Coyote", "Runner"), lastNames(next, CONTACTS, "Phoenix"));
        }
        // Closing the PooledConnection itself ends the physical connection.
        pc.close();
    }

    static Xid xid(int n)
    {
        // The global id is the single byte n, and the format id and branch qualifier are fixed, so
        // two calls to xid(1) give distinct objects with equal contents.
        return new Xid()
        {
            public int getFormatId() { return 1; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) n }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to refused.
     */
    interface XaCall
    {
        void run() throws Exception;
    }

    /**
     * Passes only if call throws an XAException with exactly this code; a normal return fails the
     * test, and any other exception escapes to it.
     */
    static void refused(int code, XaCall call) throws Exception
    {
        try
        {
            call.run();
            fail("no XAException " + code);
        }
        catch (XAException e)
        {
            assertEquals(code, e.errorCode);
        }
    }

    @Test
    public void xaResourceBracketsTheWork() throws Exception
    {
        SforceDataSource ds = dataSource();
        ds.setTransactionMode("BatchEmulated");
        XAConnection xc = ds.getXAConnection();
        XAResource xa = xc.getXAResource();
        Connection c = xc.getConnection();
        Xid kept = xid(1);
        Xid undone = xid(2);

        xa.start(kept, XAResource.TMNOFLAGS);
        // A new but equal Xid is refused as a duplicate, so the resource compares Xids by content.
        refused(XAException.XAER_DUPID, () -> xa.start(xid(1), XAResource.TMNOFLAGS));
        // Starting a second branch while kept is active is a protocol error.
        refused(XAException.XAER_PROTO, () -> xa.start(undone, XAResource.TMNOFLAGS));
        c.createStatement().executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Kept', 'Xa Co')");
        // A local commit inside an active branch is refused with state 25000, invalid transaction
        // state.
        try
        {
            c.commit();
            fail("local commit inside a branch");
        }
        catch (SQLException e)
        {
            assertEquals("25000", e.getSQLState());
        }
        // prepare is a protocol error until the branch has ended with TMSUCCESS.
        refused(XAException.XAER_PROTO, () -> xa.prepare(kept));
        xa.end(kept, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xa.prepare(kept));
        // A full recovery scan lists exactly one Xid, the prepared branch.
        assertEquals(1, xa.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN).length);
        // false means two-phase commit, which is allowed after the successful prepare.
        xa.commit(kept, false);

        xa.start(undone, XAResource.TMNOFLAGS);
        // A branch can be suspended with TMSUSPEND and taken up again with TMRESUME under the same
        // Xid.
        xa.end(undone, XAResource.TMSUSPEND);
        xa.start(undone, XAResource.TMRESUME);
        c.createStatement().executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Undone', 'Xa Co')");
        // kept has already committed, so ending it again gives XAER_NOTA, unknown Xid.
        refused(XAException.XAER_NOTA, () -> xa.end(kept, XAResource.TMSUCCESS));
        assertTrue(xa.isSameRM(xa));
        xa.end(undone, XAResource.TMSUCCESS);
        // Rolling back undone discards its insert; with no branch left, the connection is back in
        // auto-commit mode.
        xa.rollback(undone);
        assertTrue(c.getAutoCommit());
        xc.close();

        try (Connection other = dataSource().getConnection())
        {
            // A separate connection finds only Kept under Xa Co, so the commit reached the back
            // end and the rollback did not.
            assertEquals(List.of("Kept"), lastNames(other, LEADS, "Xa Co"));
        }
    }

    @Test
    public void spyLogShowsTheCallsOfAQuery() throws Exception
    {
        String log = tmp.getRoot() + "/spy.log";
        SforceDataSource ds = dataSource();
        // The log=(file) entry sends the spy output to the given path; the attribute list is
        // wrapped in parentheses.
        ds.setSpyAttributes("(log=(file)" + log + ";logIS=yes)");
        try (Connection c = ds.getConnection())
        {
            assertEquals(List.of("Coyote", "Runner"), lastNames(c, CONTACTS, "Phoenix"));
        }
        // Each call is logged with its arguments, followed by a spy>> line giving OK and the
        // returned value, such as a ResultSet or the string Runner.
        String text = new String(Files.readAllBytes(new java.io.File(log).toPath()), "UTF-8");
        assertTrue(text, text.contains(".prepareStatement(\"" + CONTACTS + "\")"));
        assertTrue(text, text.contains(".setString(1, \"Phoenix\")"));
        assertTrue(text, text.contains(".executeQuery()\nspy>> OK (ResultSet["));
        assertTrue(text, text.contains(".getObject(1)\nspy>> OK (\"Runner\")"));
    }
}
