/*
 * Tests the engine's request protocol in two ways, both against the data that StandInTestBase
 * seeds in SforceStub. One way goes through the JDBC driver with sqlenginemode=server against a
 * CloudDbServer on a daemon thread. The other calls JniCommunicator directly with requests
 * serialized into RowBuffer frames. The direct calls keep the order the protocol needs: CONNECT
 * yields a session id, and EXECDIRECT on that session yields the first rows and a statement id.
 * FETCH then continues that statement, and DISCONNECT ends the session. A log handler captures the
 * communicator's trace so the test can check that the password does not show in its text columns.
 */
package com.obvivio.sforcecloud.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.sforcecloud.sql.rowio.RowBuffer;
import com.obvivio.sforcecloud.sql.rowio.RowReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * The engine's request protocol (JniCommunicator, CommandTable) and sqlenginemode=server through a
 * Cloud DB server running in-process on a free port.
 */
public class ServerModeTest extends StandInTestBase
{
    /**
     * The URL ends with serverportnumber= so that the port chosen at run time, followed by
     * databaseName, can be appended.
     */
    static final String URL = "jdbc:obvivio:sforce://localhost;user=admin@standin.example.com;password=standin1;"
        + "securitytoken=STANDINTOKEN;transactionmode=BatchEmulated;sqlenginemode=server;serverportnumber=";

    /**
     * Collects column 1 of every remaining row and leaves the result set open.
     */
    static List<Object> column(ResultSet rs) throws SQLException
    {
        List<Object> values = new ArrayList<Object>();
        while (rs.next())
            values.add(rs.getObject(1));
        return values;
    }

    @Test
    public void jdbcThroughTheServer() throws Exception
    {
        // Port 0 lets the server pick a free port, which is read back through getPort.
        CloudDbServer server = new CloudDbServer(0);
        Thread serving = new Thread(server);
        // As a daemon thread, the server does not keep the JVM alive if it is still running at the
        // end.
        serving.setDaemon(true);
        serving.start();
        String url = URL + server.getPort() + ";databaseName=" + new File(tmp.getRoot(), "srv");
        try (Connection c = DriverManager.getConnection(url))
        {
            Statement s = c.createStatement();
            // Four rows match, so with a fetch size of 2 the result spans more than one fetch.
            s.setFetchSize(2);
            assertEquals(List.of("Gibbons", "Grimes", "Lumbergh", "Scorpio"), column(s.executeQuery(
                "SELECT c.LASTNAME, a.SYS_NAME FROM Contact c JOIN Account a ON c.ACCOUNTID = a.ROWID "
                + "WHERE a.INDUSTRY = 'Technology' ORDER BY 1")));
            PreparedStatement insert = c.prepareStatement("INSERT INTO Lead (LASTNAME, COMPANY) VALUES (?, 'Srv Co')",
                Statement.RETURN_GENERATED_KEYS);
            insert.setString(1, "Kept");
            assertEquals(1, insert.executeUpdate());
            assertTrue(insert.getGeneratedKeys().next());
            // Under manual commit, rollback discards the row inserted with Gone. The row with a
            // null last name is only rejected at commit time.
            c.setAutoCommit(false);
            insert.setString(1, "Gone");
            insert.executeUpdate();
            c.rollback();
            insert.setString(1, null);
            insert.executeUpdate();
            try
            {
                c.commit();
                fail("a row without its last name");
            }
            catch (SQLException e)
            {
                assertNotNull(e.getNextException()); // the row's own error
            }
            c.setAutoCommit(true);
            // Only the auto-committed row remains; both the rolled-back row and the failed row are
            // absent.
            assertEquals(List.of("Kept"), column(s.executeQuery("SELECT LASTNAME FROM Lead WHERE COMPANY = 'Srv Co'")));
            assertTrue(c.getMetaData().getColumns(null, "SFORCE", "ACCOUNT", "SYS_NAME").next());
        }
        // After the server is closed, connecting to port 1 must fail with SQLState 08001, the
        // standard class for a client unable to connect.
        server.close();
        try
        {
            DriverManager.getConnection(url.replace(";serverportnumber=" + server.getPort(), ";serverportnumber=1"));
            fail("no server on the port");
        }
        catch (SQLException e)
        {
            assertEquals("08001", e.getSQLState());
        }
    }

    /**
     * The reply begins with a 4-byte length that counts itself. RowReader therefore reads the body
     * from offset 4, and the body is 4 bytes shorter than that length. An error reply fails the
     * assertion and shows its error text.
     */
    static CloudSqlException call(JniCommunicator jni, CloudSqlException request) throws Exception
    {
        RowBuffer out = new RowBuffer(new byte[64], null);
        request.write(out);
        byte[] reply = jni.execute(out.toBytes());
        CloudSqlException r = new CloudSqlException(new RowReader(reply, 4, JniCommunicator.extractInt(reply, 0) - 4, null));
        assertFalse(r.getErrorText(), r.isError());
        return r;
    }

    /**
     * Sets opcode, session, statement and fetch size on public fields. The type goes both to the
     * constructor and to opcode.
     */
    static CloudSqlException request(int type, int session, int statement, int fetchSize)
    {
        CloudSqlException r = new CloudSqlException(type);
        r.opcode = type;
        r.sessionId = session;
        r.statementId = statement;
        r.fetchSize = fetchSize;
        return r;
    }

    @Test
    public void requestsConnectWholeFetchInStepsAndHideThePassword() throws Exception
    {
        StringBuilder log = new StringBuilder();
        // The communicator below is named test, and its trace is read from the logger whose name
        // ends in that name. FINEST lets the request dumps through.
        Logger logger = Logger.getLogger("com.obvivio.sforcecloud.drivercommunication.test");
        logger.setLevel(Level.FINEST);
        Handler h = new Handler()
        {
            public void publish(LogRecord record) { log.append(record.getMessage()); }
            public void flush() { }
            public void close() { }
        };
        logger.addHandler(h);
        try
        {
            // The second argument is the engine's protocol version with a 0 appended.
            JniCommunicator jni = new JniCommunicator("test", CloudSqlEngine.PROTOCOL_VERSION + "0");
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // The saved properties text, read as ISO-8859-1, becomes the main string of the
            // CONNECT request.
            config(tmp.getRoot(), "").save(text, null); // the connection string is ';'-separated, with the password
            CloudSqlException connect = request(CloudSqlException.CONNECT, 0, 0, 0);
            connect.mainString = text.toString(StandardCharsets.ISO_8859_1);
            int session = call(jni, connect).sessionId;

            // A fetch size of 1 on EXECDIRECT returns only the first account. The FETCH with size
            // 2 then returns the next two, continuing the same statement through its id.
            CloudSqlException exec = request(CloudSqlException.EXECDIRECT, session, 0, 1);
            exec.mainString = "SELECT SYS_NAME FROM Account";
            CloudSqlException first = call(jni, exec);
            assertArrayEquals(new Object[][] { { "Acme Corporation" } }, first.takeRows());
            CloudSqlException next = call(jni, request(CloudSqlException.FETCH, session, first.statementId, 2));
            assertArrayEquals(new Object[][] { { "Globex Inc" }, { "Initech" } }, next.takeRows());
            call(jni, request(CloudSqlException.DISCONNECT, session, 0, 0));
        }
        finally
        {
            logger.removeHandler(h);
        }
        assertTrue(log.indexOf("CONNECT") >= 0);
        // the dump's text columns, joined, hold no password
        StringBuilder ascii = new StringBuilder();
        // Each CRLF-separated line is taken to carry its text column after character 104. Lines no
        // longer than that add nothing.
        for (String line : log.toString().split("\r\n"))
            if (line.length() > 104)
                ascii.append(line.substring(104));
        assertFalse(ascii.toString(), ascii.indexOf("standin1") >= 0);
    }
}
