/*
 * Exercises the driver end to end through DriverManager against the SforceStub server. It covers
 * URL handling, login and option errors, queries and scrolling, inserts with generated keys and
 * batches, transaction modes, catalog metadata, procedure calls and escapes, error states, schema
 * changes, views and caches, and LOB types. Every connection comes from connect, which points
 * databaseName at the same path under one temporary directory. Anything the driver stores there
 * therefore survives across connections and across tests in the class. The server starts once
 * before all tests and stops after them.
 */
package com.obvivio.jdbc.sforce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.stubs.sforce.SforceStub;

import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The driver's jobs from DriverManager.getConnection, against the Salesforce stand-in.
 */
public class DriverTest
{
    /**
     * One temporary directory for the whole class; JUnit removes it after the last test, and every
     * connect reuses it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Base URL shared by every connection; connect appends the database location and any extra
     * options.
     */
    static final String URL = "jdbc:obvivio:sforce://localhost;user=admin@standin.example.com;password=standin1;"
        + "securitytoken=STANDINTOKEN;enabletestprocs=1";

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        SforceStub.start();
    }

    @AfterClass
    public static void stopStandIn()
    {
        SforceStub.stop();
    }

    /**
     * Options must start with a semicolon: connect(";fetchsize=-1") yields URL +
     * ";databaseName=<tmp>/sf;fetchsize=-1".
     */
    static Connection connect(String options) throws SQLException
    {
        return DriverManager.getConnection(URL + ";databaseName=" + tmp.getRoot() + "/sf" + options);
    }

    /**
     * Collects column 1 of every remaining row and closes the result set; with no rows it returns
     * an empty list.
     */
    static List<Object> column(ResultSet rs) throws SQLException
    {
        List<Object> values = new ArrayList<Object>();
        while (rs.next())
            values.add(rs.getObject(1));
        rs.close();
        return values;
    }

    /**
     * Returns the first row's first value. A query with no rows makes get(0) throw
     * IndexOutOfBoundsException instead of returning null.
     */
    static Object single(Connection c, String sql) throws SQLException
    {
        try (Statement s = c.createStatement())
        {
            return column(s.executeQuery(sql)).get(0);
        }
    }

    /**
     * Returns the SQLException the statement raises, and fails the test with an AssertionError if
     * it runs without one.
     */
    static SQLException failure(Connection c, String sql)
    {
        try (Statement s = c.createStatement())
        {
            s.execute(sql);
        }
        catch (SQLException e)
        {
            return e;
        }
        throw new AssertionError("no error from " + sql);
    }

    @Test
    public void loadsAndDescribesItself() throws Exception
    {
        // A URL with the driver's prefix resolves to SforceDriver, while an unrelated prefix is
        // refused; getPropertyInfo must list user as required.
        Driver driver = DriverManager.getDriver("jdbc:obvivio:sforce://anyhost");
        assertTrue(driver instanceof SforceDriver);
        assertFalse(driver.acceptsURL("jdbc:other://localhost"));
        assertEquals(1, driver.getMajorVersion());
        boolean user = false;
        for (java.sql.DriverPropertyInfo info : driver.getPropertyInfo("jdbc:obvivio:sforce://localhost", new Properties()))
            user |= info.name.equals("user") && info.required;
        assertTrue(user);
    }

    @Test
    public void connectsAndRefusesBadLoginsAndOptions() throws Exception
    {
        // A first successful connection creates sf.config beside the database path in the
        // temporary folder.
        try (Connection c = connect(""))
        {
            assertFalse(c.isClosed());
        }
        assertTrue(new java.io.File(tmp.getRoot(), "sf.config").isFile());
        SQLException e = null;
        try
        {
            // A wrong password against a separate database path must fail with the server's
            // INVALID_LOGIN text in the message.
            DriverManager.getConnection(URL.replace("standin1", "wrong") + ";databaseName=" + tmp.getRoot() + "/bad");
        }
        catch (SQLException ex)
        {
            e = ex;
        }
        assertTrue(e.getMessage(), e.getMessage().contains("INVALID_LOGIN"));
        try
        {
            // An invalid option value is rejected at connect time with SQLState 08001 and vendor
            // code 7005.
            connect(";fetchsize=-1");
            fail("a negative fetch size");
        }
        catch (SQLException ex)
        {
            assertEquals("08001", ex.getSQLState());
            assertEquals(7005, ex.getErrorCode());
        }
    }

    @Test
    public void selectsThroughStatementsAndScrollableResults() throws Exception
    {
        try (Connection c = connect(""))
        {
            // The scalar subquery finds the account id from a bound name, and ORDER BY fixes the
            // list order for the comparison.
            PreparedStatement p = c.prepareStatement("SELECT LASTNAME FROM Contact WHERE ACCOUNTID = "
                + "(SELECT ROWID FROM Account WHERE SYS_NAME = ?) ORDER BY LASTNAME");
            p.setString(1, "Acme Corporation");
            assertEquals(List.of("Coyote", "Runner"), column(p.executeQuery()));
            Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // A scrollable result with fetch size 2 still allows jumping to the last row and back
            // to the first; previous from row 1 moves before the first row and returns false.
            s.setFetchSize(2);
            ResultSet rs = s.executeQuery("SELECT a.SYS_NAME, COUNT(*) FROM Account a JOIN Contact c ON c.ACCOUNTID = a.ROWID "
                + "GROUP BY a.SYS_NAME ORDER BY 1");
            assertTrue(rs.last());
            assertEquals("Umbrella Health", rs.getString(1));
            assertTrue(rs.absolute(1));
            assertEquals("Acme Corporation", rs.getString(1));
            assertEquals(2, rs.getInt(2));
            assertFalse(rs.previous());
            // setMaxRows(2) caps later queries on this statement at two rows.
            s.setMaxRows(2);
            assertEquals(2, column(s.executeQuery("SELECT SYS_NAME FROM Account")).size());
            // NULL keys match no row: a contact without an account keeps its row, each account comes once
            assertEquals(9, column(c.createStatement().executeQuery(
                "SELECT c.LASTNAME, a.SYS_NAME FROM Contact c LEFT JOIN Account a ON c.ACCOUNTID = a.ROWID")).size());
            assertEquals(5, column(c.createStatement().executeQuery(
                "SELECT SYS_NAME FROM Account WHERE ROWID IN (SELECT ACCOUNTID FROM Contact)")).size());
        }
    }

    @Test
    public void writesWithKeysAndBatches() throws Exception
    {
        try (Connection c = connect(";enablebulkload=true;bulkloadthreshold=2"))
        {
            // The keyed insert returns one generated key, and only its prefix is checked.
            PreparedStatement insert = c.prepareStatement("INSERT INTO Lead (LASTNAME, COMPANY) VALUES (?, ?)",
                Statement.RETURN_GENERATED_KEYS);
            insert.setString(1, "Keyed");
            insert.setString(2, "Writes Co");
            assertEquals(1, insert.executeUpdate());
            ResultSet keys = insert.getGeneratedKeys();
            assertTrue(keys.next());
            assertTrue(keys.getString(1).startsWith("00Q"));
            // Only parameter 1 is reset per batch entry; parameter 2 keeps its earlier value, so
            // every batched row goes to the same company.
            for (String name : new String[] { "B1", "B2" })
            {
                insert.setString(1, name);
                insert.addBatch();
            }
            assertArrayEquals(new int[] { 1, 1 }, insert.executeBatch());
            // above the threshold the sets go as one Bulk job; a failed row is counted and chained
            for (String name : new String[] { "B3", null, "B4" })
            {
                insert.setString(1, name);
                insert.addBatch();
            }
            try
            {
                insert.executeBatch();
                fail("a row without its last name");
            }
            catch (BatchUpdateException e)
            {
                // The failed middle row shows EXECUTE_FAILED between two counts of 1, and the
                // server's error is chained as the next exception.
                assertArrayEquals(new int[] { 1, Statement.EXECUTE_FAILED, 1 }, e.getUpdateCounts());
                assertTrue(e.getNextException().getMessage(), e.getNextException().getMessage().contains("REQUIRED_FIELD_MISSING"));
            }
            Statement s = c.createStatement();
            assertEquals(1, s.executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Plain', 'Writes Co')",
                Statement.RETURN_GENERATED_KEYS));
            assertTrue(s.getGeneratedKeys().next());
            // Six rows share the company here: the keyed insert, B1, B2, B3, B4 and Plain; the
            // null row was never written.
            assertEquals(6, s.executeUpdate("UPDATE Lead SET TITLE = 'Buyer' WHERE COMPANY = 'Writes Co'"));
            PreparedStatement stamp = c.prepareStatement("UPDATE Contact SET LASTCUREQUESTDATE = ? WHERE LASTNAME = 'Coyote'");
            // The fractional seconds check that the timestamp comes back without losing its
            // milliseconds.
            java.sql.Timestamp when = java.sql.Timestamp.valueOf("2024-05-06 07:08:09.25");
            stamp.setTimestamp(1, when);
            assertEquals(1, stamp.executeUpdate());
            assertEquals(when, single(c, "SELECT LASTCUREQUESTDATE FROM Contact WHERE LASTNAME = 'Coyote'"));
            assertEquals(6, s.executeUpdate("DELETE FROM Lead WHERE COMPANY = 'Writes Co'"));
            assertEquals(0L, ((Number) single(c, "SELECT COUNT(*) FROM Lead WHERE COMPANY = 'Writes Co'")).longValue());
        }
        // Naming ROWID as the key column returns the id of the inserted row, which must equal what
        // a query finds for it.
        try (Connection c = connect(";sqlenginemode=directserial"); Statement s = c.createStatement())
        {
            s.executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Serial', 'Writes Co')", new String[] { "ROWID" });
            ResultSet keys = s.getGeneratedKeys();
            assertTrue(keys.next());
            assertEquals(keys.getString(1), single(c, "SELECT ROWID FROM Lead WHERE LASTNAME = 'Serial'"));
            s.executeUpdate("DELETE FROM Lead WHERE LASTNAME = 'Serial'");
        }
    }

    @Test
    public void transactionsFollowTheTransactionMode() throws Exception
    {
        // In BatchEmulated mode with autocommit off, rollback discards the pending insert, and
        // rolling back to a savepoint discards only what came after it, so only Kept survives the
        // commit.
        try (Connection c = connect(";transactionmode=BatchEmulated"))
        {
            c.setAutoCommit(false);
            Statement s = c.createStatement();
            s.executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Gone', 'Tx Co')");
            c.rollback();
            s.executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Kept', 'Tx Co')");
            Savepoint sp = c.setSavepoint("before");
            s.executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Undone', 'Tx Co')");
            c.rollback(sp);
            c.commit();
            c.setAutoCommit(true);
            assertEquals(List.of("Kept"), column(s.executeQuery("SELECT LASTNAME FROM Lead WHERE COMPANY = 'Tx Co'")));
        }
        try (Connection c = connect(""))
        {
            // With no transactionmode option, the insert is sent at once and commit fails with
            // vendor code 7001.
            c.setAutoCommit(false);
            c.createStatement().executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Sent', 'NoTx Co')");
            try
            {
                c.commit();
                fail("NoTransactions commits");
            }
            catch (SQLException e)
            {
                assertEquals(7001, e.getErrorCode());
            }
        }
        // A new connection sees the row, which shows it was written despite the failed commit.
        try (Connection c = connect(""))
        {
            assertEquals(List.of("Sent"), column(c.createStatement().executeQuery("SELECT LASTNAME FROM Lead WHERE COMPANY = 'NoTx Co'")));
        }
    }

    @Test
    public void describesTheCatalog() throws Exception
    {
        try (Connection c = connect(""))
        {
            DatabaseMetaData md = c.getMetaData();
            // Identifiers are stored in upper case, so catalog patterns such as ACC% and names
            // such as CONTACT are given in upper case.
            assertEquals("1.0.1", md.getDriverVersion());
            assertEquals(5, column(md.getTables(null, "SFORCE", "%", new String[] { "TABLE" })).size());
            ResultSet tables = md.getTables(null, "SFORCE", "ACC%", null);
            assertTrue(tables.next());
            assertEquals("ACCOUNT", tables.getString("TABLE_NAME"));
            // CONTACT's BIRTHDATE reports DATE, ACCOUNT's key column is ROWID, and CONTACT imports
            // ACCOUNT through ACCOUNTID.
            ResultSet columns = md.getColumns(null, "SFORCE", "CONTACT", "BIRTHDATE");
            assertTrue(columns.next());
            assertEquals(Types.DATE, columns.getInt("DATA_TYPE"));
            ResultSet pk = md.getPrimaryKeys(null, "SFORCE", "ACCOUNT");
            assertTrue(pk.next());
            assertEquals("ROWID", pk.getString("COLUMN_NAME"));
            List<String> parents = new ArrayList<String>();
            ResultSet fk = md.getImportedKeys(null, "SFORCE", "CONTACT");
            while (fk.next())
                parents.add(fk.getString("PKTABLE_NAME") + "<-" + fk.getString("FKCOLUMN_NAME"));
            assertTrue(parents.toString(), parents.contains("ACCOUNT<-ACCOUNTID"));
            // GETROWCOUNT must be listed exactly once, and the local PUBLIC schema appears
            // alongside SFORCE.
            assertTrue(column(md.getProcedures(null, null, "GETROWCOUNT")).size() == 1);
            assertTrue(md.storesUpperCaseIdentifiers() && !md.storesMixedCaseIdentifiers());
            // a report's parameters are listed before it is called
            assertEquals(4, column(md.getProcedureColumns(null, null, "SAMPLE_REPORTS_CONTACTS_BY_ACCOUNT", null)).size());
            assertTrue(column(md.getSchemas()).contains("PUBLIC"));
            assertTrue(md.getTypeInfo().next());
        }
    }

    @Test
    public void callsProceduresAndTranslatesEscapes() throws Exception
    {
        try (Connection c = connect(""))
        {
            // The escaped call form binds the table name, and the count comes back as the string
            // "6".
            CallableStatement call = c.prepareCall("{call GETROWCOUNT(?)}");
            call.setString(1, "ACCOUNT");
            assertEquals(List.of("6"), column(call.executeQuery()));
            // Calling without the argument fails SqlQuery.call's arity check and yields vendor
            // code 200.
            assertEquals(200, failure(c, "CALL GETROWCOUNT()").getErrorCode());
            // AMOUNT's precision 18 and scale 2 come from the metadata that call builds from the
            // returned row set.
            ResultSet updated = c.createStatement()
                .executeQuery("CALL GETUPDATEDROWS('OPPORTUNITY', TIMESTAMP '2000-01-01 00:00:00', NULL)");
            int amount = updated.findColumn("AMOUNT");
            assertEquals(18, updated.getMetaData().getPrecision(amount));
            assertEquals(2, updated.getMetaData().getScale(amount));
            ResultSet report = c.createStatement().executeQuery("{call SAMPLE_REPORTS_ACCOUNTS_BY_INDUSTRY()}");
            assertTrue(report.next());
            assertEquals("Agriculture", report.getString(1));
            // {fn UCASE} maps to UPPER, and {escape '!'} makes '!%' a literal percent sign, so the
            // LIKE branch needs a name starting with "G%". Since AND binds tighter than OR, the
            // row matches through the revenue comparison, with CURDATE required to be later than
            // the date literal.
            assertEquals("GLOBEX INC", single(c, "SELECT {fn UCASE(SYS_NAME)} FROM Account WHERE SYS_NAME LIKE 'G!%%' {escape '!'}"
                + " OR ANNUALREVENUE = 12500000 AND {fn CURDATE()} > {d '2000-01-01'}"));
        }
    }

    @Test
    public void reportsErrorsWithStatesAndVendorCodes() throws Exception
    {
        try (Connection c = connect(";transactionmode=BatchEmulated"))
        {
            // An unknown table raises the syntax-error subclass with SQLState 42S02 and vendor
            // code 22, and the message starts with the vendor, driver and data-source prefixes.
            SQLException e = failure(c, "SELECT * FROM NoSuchTable");
            assertTrue(e instanceof SQLSyntaxErrorException);
            assertEquals("42S02", e.getSQLState());
            assertEquals(22, e.getErrorCode());
            assertTrue(e.getMessage(), e.getMessage().startsWith("[ExampleVendor][Sforce JDBC Driver][Sforce]"));
            c.setAutoCommit(false);
            Statement s = c.createStatement();
            // Both inserts wait until commit. The one missing LASTNAME makes commit fail, with the
            // row's error chained and naming the LastName field.
            s.executeUpdate("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Fine', 'Batch Co')");
            s.executeUpdate("INSERT INTO Lead (COMPANY) VALUES ('Batch Co')");
            try
            {
                c.commit();
                fail("a row without its required last name");
            }
            catch (SQLException ex)
            {
                SQLException row = ex.getNextException();
                assertNotNull(ex.getMessage(), row);
                assertTrue(row.getMessage(), row.getMessage().contains("LastName"));
            }
            c.setAutoCommit(true);
        }
    }

    @Test
    public void changesTheSchemaThroughTheMetadataApi() throws Exception
    {
        try (Connection c = connect(""))
        {
            Statement s = c.createStatement();
            // TEXT, NUMBER and REFERENCE LOOKUP field types create the table, and the lookup
            // column shows in catalog metadata right away.
            s.executeUpdate("CREATE TABLE Gizmo (Label TEXT(40), Qty NUMBER(8,0), Maker REFERENCE LOOKUP ACCOUNT)");
            assertTrue(c.getMetaData().getColumns(null, "SFORCE", "GIZMO", "MAKER").next());
            s.executeUpdate("ALTER TABLE Gizmo ADD COLUMN Color TEXT(20)");
            // SYS_NAME is filled although the CREATE TABLE did not list it, so the new table
            // carries that column too.
            s.executeUpdate("INSERT INTO Gizmo (SYS_NAME, LABEL, QTY, COLOR) VALUES ('g1', 'first', 3, 'red')");
            assertEquals("red", single(c, "SELECT COLOR FROM Gizmo WHERE QTY = 3"));
            s.executeUpdate("ALTER TABLE Gizmo DROP COLUMN Qty");
            // After the drop, the column must no longer be listed, and after DROP TABLE a query on
            // it fails with 42S02.
            assertEquals(0, c.getMetaData().getColumns(null, "SFORCE", "GIZMO", "QTY").next() ? 1 : 0);
            s.executeUpdate("DROP TABLE Gizmo");
            assertEquals("42S02", failure(c, "SELECT * FROM Gizmo").getSQLState());
        }
    }

    @Test
    public void keepsViewsAndCachesAcrossConnections() throws Exception
    {
        try (Connection c = connect(""))
        {
            Statement s = c.createStatement();
            // The view lives in the local PUBLIC schema and renames its column to N.
            s.executeUpdate("CREATE VIEW PUBLIC.TECH (N) AS SELECT SYS_NAME FROM Account WHERE INDUSTRY = 'Technology'");
            s.executeUpdate("CREATE CACHE ON Opportunity REFRESH_INTERVAL 60 M");
            s.executeUpdate("CREATE CACHE ON Account"); // AnnualRevenue 1.25E7 goes into the script
            assertEquals(5L, ((Number) single(c, "SELECT COUNT(*) FROM Opportunity")).longValue());
        }
        // A second connection to the same database still has the view and the Account cache, from
        // which ANNUALREVENUE comes back as the double 12500000.0.
        try (Connection c = connect(""))
        {
            assertEquals(List.of("Globex Inc", "Initech"), column(c.createStatement().executeQuery("SELECT N FROM TECH ORDER BY 1")));
            assertEquals(12500000.0, single(c, "SELECT ANNUALREVENUE FROM Account WHERE SYS_NAME = 'Globex Inc'"));
            c.createStatement().executeUpdate("DROP CACHE ON Account");
            // The update on cached Opportunity reports one row, and REFRESH CACHE makes the new
            // NEXTSTEP visible to the next query.
            assertEquals(1, c.createStatement().executeUpdate("UPDATE Opportunity SET NEXTSTEP = 'Call' WHERE SYS_NAME = 'Acme - Anvils'"));
            c.createStatement().executeUpdate("REFRESH CACHE ON Opportunity");
            assertEquals("Call", single(c, "SELECT NEXTSTEP FROM Opportunity WHERE SYS_NAME = 'Acme - Anvils'"));
        }
    }

    @Test
    public void readsAndWritesLobs() throws Exception
    {
        try (Connection c = connect(""))
        {
            ResultSet rs = c.createStatement().executeQuery("SELECT DESCRIPTION FROM Opportunity WHERE SYS_NAME LIKE 'Globex%'");
            assertTrue(rs.next());
            Clob description = rs.getClob(1);
            // Clob positions are 1-based: the text begins at position 1, and after skipping six
            // characters the rest of the reader equals getSubString from position 7 to the end.
            assertEquals(1, description.position("Large deal", 1));
            java.io.Reader reader = description.getCharacterStream();
            assertEquals(6, reader.skip(6));
            java.io.StringWriter rest = new java.io.StringWriter();
            reader.transferTo(rest);
            assertEquals(description.getSubString(7, (int) description.length()), rest.toString());
            Clob text = c.createClob();
            text.setString(1, "A new description");
            PreparedStatement p = c.prepareStatement("UPDATE Opportunity SET DESCRIPTION = ? WHERE SYS_NAME LIKE 'Globex%'");
            // Values from createClob and createBlob are written through parameters, and the three
            // bytes read back unchanged.
            p.setClob(1, text);
            assertEquals(1, p.executeUpdate());
            Blob photo = c.createBlob();
            photo.setBytes(1, new byte[] { 1, 2, 3 });
            p = c.prepareStatement("UPDATE Contact SET PHOTO = ? WHERE LASTNAME = 'Coyote'");
            p.setBlob(1, photo);
            assertEquals(1, p.executeUpdate());
            rs = c.createStatement().executeQuery("SELECT PHOTO FROM Contact WHERE LASTNAME = 'Coyote'");
            assertTrue(rs.next());
            assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBlob(1).getBytes(1, 3));
            Statement scroll = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // With setMaxFieldSize(2), the scrollable result still returns all three bytes of the
            // binary column.
            scroll.setMaxFieldSize(2);
            rs = scroll.executeQuery("SELECT PHOTO FROM Contact WHERE LASTNAME = 'Coyote'");
            assertTrue(rs.last());
            assertArrayEquals(new byte[] { 1, 2, 3 }, rs.getBytes(1));
            java.sql.SQLXML xml = c.createSQLXML();
            xml.setString("<note>x</note>");
            // An SQLXML value is stored in the text DESCRIPTION column and read back as the same
            // string.
            p = c.prepareStatement("UPDATE Opportunity SET DESCRIPTION = ? WHERE SYS_NAME LIKE 'Acme - A%'");
            p.setSQLXML(1, xml);
            assertEquals(1, p.executeUpdate());
            rs = c.createStatement().executeQuery("SELECT DESCRIPTION FROM Opportunity WHERE SYS_NAME LIKE 'Acme - A%'");
            assertTrue(rs.next());
            assertEquals("<note>x</note>", rs.getSQLXML(1).getString());
        }
    }
}
