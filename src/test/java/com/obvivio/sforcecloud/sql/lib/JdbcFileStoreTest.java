/*
 * Checks through the driver that, given persistenceInfo and persistenceID, the engine keeps its
 * files as rows of the CloudDB_* tables of an external database, leaving the local folder empty.
 * It first clears those tables for one UserDSID, then creates a view and a cache in one
 * connection. A second connection with its own local files changes a row at SforceStub. Reopening
 * the first store must find the view still defined and the cached row unchanged. Finally it checks
 * which tables received rows and that the stored script holds both statements. The test is skipped
 * unless clouddb.url is set.
 */
package com.obvivio.sforcecloud.sql.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvivio.stubs.sforce.SforceStub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine's files as rows of the CloudDB_* tables (clouddb.sql) in the database named by the system
 * properties clouddb.url, clouddb.user, clouddb.password (.ci/run sets them); skipped without them.
 */
public class JdbcFileStoreTest
{
    static final String URL = "jdbc:obvivio:sforce://localhost;user=admin@standin.example.com;password=standin1;"
        + "securitytoken=STANDINTOKEN;databaseName=";
    /**
     * Every row of this test is stored and cleared under this UserDSID.
     */
    static final int DSID = 4711;
    /**
     * Suffixes of the CloudDB_ tables; Log is the one expected to stay empty.
     */
    static final String[] TABLES = { "Config", "Native", "Map", "Script", "Log", "Properties" };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsViewsAndCachesInTheDatabase() throws Exception
    {
        String db = System.getProperty("clouddb.url");
        Assume.assumeTrue("no clouddb.url", db != null && db.length() > 0);
        String user = System.getProperty("clouddb.user", ""), password = System.getProperty("clouddb.password", "");
        Properties store = new Properties();
        // The store's URL, user and password go together in one parenthesized persistenceInfo
        // value.
        store.setProperty("persistenceInfo", "(url=" + db + ";user=" + user + ";password=" + password + ")");
        store.setProperty("persistenceID", Integer.toString(DSID));
        try (Connection pg = DriverManager.getConnection(db, user, password); Statement s = pg.createStatement())
        {
            // Clears rows from earlier runs, so the counts below reflect this run alone.
            for (String t : TABLES)
                s.executeUpdate("DELETE FROM CloudDB_" + t + " WHERE UserDSID = " + DSID);
            SforceStub.start();
            String files = tmp.newFolder().getPath();
            try (Connection c = DriverManager.getConnection(URL + files + "/sf", store))
            {
                c.createStatement().executeUpdate(
                    "CREATE VIEW PUBLIC.TECH AS SELECT SYS_NAME FROM Account WHERE INDUSTRY = 'Technology'");
                // The reopen below expects the cached value, so the cache must not refresh within
                // the test.
                c.createStatement().executeUpdate("CREATE CACHE ON Opportunity REFRESH_INTERVAL 60 M");
                assertEquals(5, column(c, "SELECT SYS_NAME FROM Opportunity").size());
            }
            // behind the cache's back: a connection with its files on disk changes the row at the stand-in
            try (Connection c = DriverManager.getConnection(URL + tmp.newFolder().getPath() + "/sf"))
            {
                // This connection uses a plain local folder and no store, so it does not see the
                // cache and updates the row at the stub.
                assertEquals(1, c.createStatement().executeUpdate(
                    "UPDATE Opportunity SET NEXTSTEP = 'Changed' WHERE SYS_NAME = 'Acme - Anvils'"));
            }
            try (Connection c = DriverManager.getConnection(URL + files + "/sf", store))
            {
                assertEquals(List.of("Globex Inc", "Initech"), column(c, "SELECT * FROM TECH ORDER BY 1"));
                // The reopened store still serves the cached NEXTSTEP, which is null, not the
                // Changed value written at the stub.
                List<Object> cached = column(c, "SELECT NEXTSTEP FROM Opportunity WHERE SYS_NAME = 'Acme - Anvils'");
                assertEquals(1, cached.size());
                assertEquals(null, cached.get(0));
            }
            // Nothing may be written to the local folder, since every file went to the database.
            assertEquals(0, new java.io.File(files).list().length);
            for (String t : TABLES)
            {
                ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM CloudDB_" + t + " WHERE UserDSID = " + DSID);
                rs.next();
                // Math.min turns any count into 0 or 1. Every table except Log must hold at least
                // one row for this DSID, and Log must hold none.
                assertEquals(t, t.equals("Log") ? 0 : 1, Math.min(rs.getInt(1), 1));
            }
            ResultSet rs = s.executeQuery("SELECT XMLData FROM CloudDB_Script WHERE UserDSID = " + DSID);
            rs.next();
            // The stored script is decoded as UTF-8 and must contain both the view and the cache
            // statement.
            String script = new String(rs.getBytes(1), "UTF-8");
            assertTrue(script, script.contains("CREATE VIEW PUBLIC.TECH") && script.contains("CREATE CACHE ON"));
        }
        finally
        {
            SforceStub.stop();
        }
    }

    /**
     * Reads column 1 of every row and closes the result set when done.
     */
    static List<Object> column(Connection c, String sql) throws Exception
    {
        List<Object> values = new ArrayList<Object>();
        try (ResultSet rs = c.createStatement().executeQuery(sql))
        {
            while (rs.next())
                values.add(rs.getObject(1));
        }
        return values;
    }
}
