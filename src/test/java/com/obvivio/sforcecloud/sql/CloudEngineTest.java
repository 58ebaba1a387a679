/*
 * Runs CloudSqlEngine against the SforceStub server through StandInTestBase helpers. Tests search
 * the text of takeLog for the calls sent since the last take, or call it only to discard earlier
 * traffic. Each test checks results against the seed data and then checks which partner, bulk,
 * metadata or SOQL calls a statement caused, and how many. The tests cover metadata files on
 * connect, query push-down and joins, write batching, bulk load, deferred commits, procedures, DDL
 * and table caches.
 */
package com.obvivio.sforcecloud.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.sforcecloud.error.BatchAdapterException;

import java.io.File;

import org.junit.Test;

/**
 * The engine's jobs on the Salesforce adapter, against the stand-in (seed data in sforce-data.xml).
 */
public class CloudEngineTest extends StandInTestBase
{
    @Test
    public void connectWritesThenReadsTheMetadataFiles() throws Exception
    {
        // Connecting leaves the config, native and map files in the database folder.
        for (String f : new String[] { "sf.config", "sf.SFORCE.native", "sf.SFORCE.map" })
            assertTrue(f, new File(tmp.getRoot(), f).isFile());
        assertEquals(5, engine.getTables("SFORCE", "%", null).takeRows().length);
        // A view created here must survive a reopen of the same folder. Reopening reads the files,
        // so no describeGlobal call is logged and the view still counts two rows.
        update("CREATE VIEW PUBLIC.TECH AS SELECT SYS_NAME FROM Account WHERE INDUSTRY = 'Technology'");
        engine.close();
        engine = open(tmp.getRoot(), "");
        assertFalse(takeLog().contains("describeGlobal"));
        assertEquals(2, count("SELECT COUNT(*) FROM TECH"));
    }

    @Test
    public void selectWithPushDownOrderAggregatesAndJoins() throws Exception
    {
        Object[][] r = rows("SELECT SYS_NAME FROM Account WHERE INDUSTRY = 'Technology' ORDER BY SYS_NAME DESC");
        assertArrayEquals(new Object[][] { { "Initech" }, { "Globex Inc" } }, r);
        // The filter reaches the logged query under Salesforce field names: INDUSTRY becomes
        // Account.Industry.
        assertTrue(takeLog().contains("FROM Account WHERE Account.Industry = 'Technology'"));

        // ORDER BY 2 DESC puts the largest group first: Technology with two rows. COUNT comes back
        // as a Long, SUM as a Double and MAX as an Integer.
        r = rows("SELECT INDUSTRY, COUNT(*), SUM(ANNUALREVENUE), MAX(NUMBEROFEMPLOYEES) FROM Account GROUP BY INDUSTRY "
            + "ORDER BY 2 DESC, 1");
        assertEquals(5, r.length);
        assertArrayEquals(new Object[] { "Technology", 2L, 1.325E7, 4500 }, r[0]);
        // Clears the log so the next check sees only the join's calls.
        takeLog();

        // relationship join: one SOQL query through JoinCursor
        r = rows("SELECT c.LASTNAME, a.SYS_NAME FROM Contact c JOIN Account a ON c.ACCOUNTID = a.ROWID "
            + "WHERE a.INDUSTRY = 'Technology' ORDER BY 1");
        assertEquals(4, r.length);
        assertArrayEquals(new Object[] { "Gibbons", "Initech" }, r[0]);
        String log = takeLog();
        // Exactly one partner query is sent; it selects Account.Name and filters through the
        // Contact.Account relationship.
        assertEquals(1, occurrences(log, "partner query"));
        assertTrue(log, log.contains("Account.Name") && log.contains("Contact.Account.Industry = 'Technology'"));

        // outer join: keyed lookup of the inner table (IndexJoinNode)
        r = rows("SELECT a.SYS_NAME, o.SYS_NAME FROM Account a LEFT JOIN Opportunity o ON o.ACCOUNTID = a.ROWID ORDER BY 1, 2");
        assertEquals(7, r.length);
        // Stark Farms has no opportunity, so the left join fills its second column with null.
        assertArrayEquals(new Object[] { "Stark Farms", null }, r[4]);
        // Inner rows are fetched with AccountId IN (...) for the outer keys.
        assertTrue(takeLog().contains("FROM Opportunity WHERE AccountId IN ("));

        // join on columns of no relationship (JoinNode)
        r = rows("SELECT c.LASTNAME, o.SYS_NAME FROM Contact c JOIN Opportunity o ON c.ACCOUNTID = o.ACCOUNTID "
            + "WHERE o.AMOUNT > 100000 ORDER BY 1");
        assertArrayEquals(new Object[] { "Abernathy", "Umbrella - Research Grant" }, r[0]);
        assertEquals(3, r.length);
    }

    @Test
    public void writesGoOutInSoapCallsOf200() throws Exception
    {
        // execute with 0, 0, followed by getGeneratedKeys, returns the new row's id, which equals
        // its ROWID.
        Object[][] key = engine.execute("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('One', 'Co')", 0, 0)
            .getGeneratedKeys().takeRows();
        assertEquals(key[0][0], rows("SELECT ROWID FROM Lead WHERE LASTNAME = 'One'")[0][0]);
        takeLog();
        // 450 rows go out in 3 partner create calls, 200 + 200 + 50; update and delete split the
        // same way.
        assertEquals(450, insert("Lead", "LASTNAME, COMPANY", 450, "'L%d', 'Batch'"));
        assertEquals(3, occurrences(takeLog(), "partner create"));
        assertEquals(450, update("UPDATE Lead SET TITLE = 'T' WHERE COMPANY = 'Batch'"));
        assertEquals(3, occurrences(takeLog(), "partner update"));
        assertEquals(450, count("SELECT COUNT(*) FROM Lead WHERE TITLE = 'T'"));
        // 451 is the 450 Batch rows plus the single row One under company Co.
        assertEquals(451, update("DELETE FROM Lead WHERE COMPANY IN ('Batch', 'Co')"));
        assertEquals(3, occurrences(takeLog(), "partner delete"));
        // Four Lead rows are left, as in the seed data.
        assertEquals(4, count("SELECT COUNT(*) FROM Lead"));
    }

    @Test
    public void bulkJobAboveTheThreshold() throws Exception
    {
        engine.close();
        // A fresh engine over the same folder turns on bulk loading with a threshold of 100 rows.
        engine = open(tmp.getRoot(), ";enablebulkload=true;bulkloadthreshold=100");
        takeLog();
        // 150 rows exceed the threshold, so they go as one bulk job with 150 processed, and no
        // partner create is logged.
        assertEquals(150, insert("Lead", "LASTNAME, COMPANY", 150, "'B%d', 'Bulk'"));
        String log = takeLog();
        assertTrue(log, log.contains("bulk job") && log.contains("processed=150 failed=0"));
        assertFalse(log.contains("partner create"));
        // 2 rows are under the threshold and go through partner create.
        assertEquals(2, insert("Lead", "LASTNAME, COMPANY", 2, "'S%d', 'Bulk'"));
        assertTrue(takeLog().contains("partner create"));
        assertEquals(152, update("DELETE FROM Lead WHERE COMPANY = 'Bulk'"));
        assertTrue(takeLog().contains(" delete Lead"));
        assertEquals(4, count("SELECT COUNT(*) FROM Lead"));
    }

    @Test
    public void deferredWritesCommitAndRollback() throws Exception
    {
        // With auto-commit off, writes are held: rollback drops Gone, and no partner create is
        // logged before commitBatch.
        engine.setAutoCommit(false);
        engine.commitBatch(true);
        update("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Gone', 'Co')");
        engine.rollback();
        engine.commitBatch(false);
        update("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Kept', 'Co')");
        update("INSERT INTO Account (SYS_NAME, EXTERNAL_ID) VALUES ('Twin', 'ACME-001')");
        update("INSERT INTO Lead (LASTNAME) VALUES ('NoCompany')");
        assertFalse(takeLog().contains("partner create"));
        try
        {
            // commitBatch sends the held rows and reports every failing row in one
            // BatchAdapterException. The duplicate EXTERNAL_ID gives 23000, and the lead without a
            // company gives a message naming Company.
            engine.commitBatch(false);
            fail("two rows fail");
        }
        catch (BatchAdapterException e)
        {
            assertEquals(2, e.getCount());
            assertEquals("23000", e.getError(0).getSqlState());
            assertTrue(e.getError(1).getMessage().contains("Company"));
        }
        engine.setAutoCommit(true);
        // Kept is still written, although the other two rows failed.
        assertArrayEquals(new Object[][] { { "Kept" } }, rows("SELECT LASTNAME FROM Lead WHERE COMPANY = 'Co'"));
    }

    @Test
    public void callReportsAndTestProcedures() throws Exception
    {
        Object[][] r = rows("CALL SAMPLE_REPORTS_ACCOUNTS_BY_INDUSTRY()");
        // The industry report gives six rows; its first row is Agriculture, with a null fourth
        // column.
        assertEquals(6, r.length);
        assertArrayEquals(new Object[] { "Agriculture", "Stark Farms", "Customer - Direct", null, "Gail Guide" }, r[0]);
        r = rows("CALL SAMPLE_REPORTS_CONTACTS_BY_ACCOUNT('equals', 'Technology', DATE '2000-01-01', NULL)");
        assertEquals(4, r.length);
        assertEquals("Technology", r[0][1]);
        // GETROWCOUNT returns the count as the string 6.
        assertEquals("6", rows("CALL GETROWCOUNT('ACCOUNT')")[0][0]);
        assertEquals(1, rows("CALL GETDELETED('CONTACT', TIMESTAMP '2000-01-01 00:00:00', NULL)").length);
        // The subquery supplies the lead's ROWID; after conversion, the fifth column is TRUE and
        // an account named Maybe Motors exists.
        r = rows("CALL CONVERTLEAD(NULL, NULL, 'Closed - Converted', TRUE, (SELECT ROWID FROM Lead WHERE LASTNAME = 'Maybe'), "
            + "NULL, FALSE, NULL, FALSE)");
        assertEquals("TRUE", r[0][4]);
        assertEquals(1, count("SELECT COUNT(*) FROM Account WHERE SYS_NAME = 'Maybe Motors'"));
    }

    @Test
    public void ddlThroughTheMetadataApi() throws Exception
    {
        // CREATE TABLE becomes a Metadata API create of the custom object GADGET__c.
        update("CREATE TABLE Gadget (Label TEXT(40), Qty NUMBER(8,0))");
        assertTrue(takeLog().contains("create CustomObject GADGET__c"));
        update("INSERT INTO Gadget (SYS_NAME, LABEL, QTY) VALUES ('g1', 'x', 3)");
        update("ALTER TABLE Gadget ADD COLUMN Color TEXT(20)");
        update("UPDATE Gadget SET COLOR = 'red'");
        update("ALTER TABLE Gadget DROP COLUMN Qty");
        // Dropping a column deletes the custom field Qty__c.
        assertTrue(takeLog().contains("delete CustomField GADGET__c.Qty__c"));
        assertArrayEquals(new Object[][] { { "g1", "x", "red" } }, rows("SELECT SYS_NAME, LABEL, COLOR FROM Gadget"));
        // The catalogue no longer lists QTY for the table.
        assertEquals(0, engine.getColumns("SFORCE", "GADGET", "QTY").takeRows().length);
        // The DDL dump includes the added column as COLOR TEXT(20).
        assertTrue(((String) rows("CALL GETALLTABLEANSIDDL()")[0][0]).contains("COLOR TEXT(20)"));
        update("DROP TABLE Gadget");
        assertTrue(takeLog().contains("delete CustomObject GADGET__c"));
        // After DROP TABLE, the five original tables remain.
        assertEquals(5, engine.getTables("SFORCE", "%", null).takeRows().length);
    }

    @Test
    public void cachesAndTheirRefresh() throws Exception
    {
        // With a cache on Lead, the row another engine inserts from a different folder is not
        // counted, and no query is logged.
        update("CREATE CACHE ON Lead REFRESH_INTERVAL 60");
        assertEquals(4, count("SELECT COUNT(*) FROM Lead"));
        takeLog();
        CloudSqlEngine other = open(tmp.newFolder(), "");
        assertEquals(1, other.execute("INSERT INTO Lead (LASTNAME, COMPANY) VALUES ('Elsewhere', 'Co')", 0, 0).getUpdateCount());
        other.close();
        takeLog();
        assertEquals(4, count("SELECT COUNT(*) FROM Lead"));
        assertFalse(takeLog().contains("query"));
        // REFRESH CACHE issues queryAll, and the count rises to 5.
        update("REFRESH CACHE ON Lead");
        assertTrue(takeLog().contains("queryAll"));
        assertEquals(5, count("SELECT COUNT(*) FROM Lead"));
        update("DELETE FROM Lead WHERE LASTNAME = 'Elsewhere'");
        // After the delete, the count is back to 4.
        assertEquals(4, count("SELECT COUNT(*) FROM Lead"));

        // one relationship query fills Account and Contact
        update("CREATE CACHE ON Account REFERENCING (Contact.ACCOUNTROWIDCONTACTACCOUNTID)");
        assertEquals(6, count("SELECT COUNT(*) FROM Account"));
        // The cache load is logged as a query holding a nested (SELECT Id, ...) subquery.
        assertTrue(takeLog().contains("(SELECT Id, "));
        Object[][] r = rows("SELECT a.SYS_NAME, c.LASTNAME FROM Account a JOIN Contact c ON c.ACCOUNTID = a.ROWID "
            + "WHERE a.INDUSTRY = 'Energy'");
        // The join is answered without any query call, and takeErrors returns null.
        assertArrayEquals(new Object[][] { { "Umbrella Health", "Abernathy" } }, r);
        assertFalse(takeLog().contains("query"));
        assertNull(engine.takeErrors());
    }
}
