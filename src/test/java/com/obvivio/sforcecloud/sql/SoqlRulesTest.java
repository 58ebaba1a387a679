/*
 * Checks how SQL conditions reach the Salesforce query by reading the SOQL that SforceStub logs to
 * System.err. For each case in CASES, a COUNT(*) query must give the expected count, and the first
 * logged query must end with the expected tail. A second test inserts many accounts and checks
 * that a keyed join sends its keys as several IN lists. Each list must stay under a length bound,
 * and the lists must hold 1006 keys in all. A third test maps insert faults, a bulk row error, a
 * lost session and a failed login to SQLStates, error codes and messages.
 */
package com.obvivio.sforcecloud.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.stubs.sforce.SforceStub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The rules the engine's jobs rest on: WHERE push-down to SOQL text (SforceQueryWriter through
 * CloudTableCursor), IN-list chunking of keyed lookups (SforceRowCursor), faults and row errors
 * to SQLState (SforceErrorMapper).
 */
public class SoqlRulesTest extends StandInTestBase
{
    /**
     * Captures the text after "] query" on a log line. queries trims each match and keeps them in
     * log order.
     */
    private static final Pattern QUERY = Pattern.compile("\\] +query (.*)");

    /** { table, SQL condition, the SOQL's tail, rows }: each operator class, and one that is not pushed. */
    private static final String[][] CASES = {
        { "Account", "NUMBEROFEMPLOYEES >= 85 AND NUMBEROFEMPLOYEES < 4500",
            "WHERE (Account.NumberOfEmployees >= 85) AND (Account.NumberOfEmployees < 4500)", "2" },
        { "Account", "NUMBEROFEMPLOYEES > 4500 OR NUMBEROFEMPLOYEES <= 40",
            "WHERE (Account.NumberOfEmployees > 4500) OR (Account.NumberOfEmployees <= 40)", "2" },
        // SOQL's != also returns the nulls; SQL's <> does not
        { "Account", "NUMBEROFEMPLOYEES <> 85", "WHERE Account.NumberOfEmployees != 85", "4" },
        { "Account", "SYS_NAME LIKE 'G%'", "WHERE Account.Name LIKE 'G%'", "1" },
        { "Account", "SYS_NAME NOT LIKE 'G%'", "WHERE NOT (Account.Name LIKE 'G%')", "5" },
        // a lone IN list goes through the keyed cursor (SforceRowCursor), inside OR through the writer
        { "Account", "INDUSTRY IN ('Energy', 'Banking')", "FROM Account WHERE Industry IN ('Energy','Banking')", "2" },
        { "Account", "INDUSTRY IN ('Energy') OR ACTIVE = FALSE",
            "WHERE (Account.Industry IN ('Energy')) OR (Account.Active__c = false)", "1" },
        { "Account", "PARENTID IS NULL", "WHERE Account.ParentId = null", "5" },
        { "Account", "PARENTID IS NOT NULL", "WHERE NOT (Account.ParentId = null)", "1" },
        { "Account", "NOT (INDUSTRY = 'Technology' OR ACTIVE = FALSE)",
            "WHERE NOT ((Account.Industry = 'Technology') OR (Account.Active__c = false))", "3" },
        { "Account", "SYS_NAME = 'O''Brien'", "WHERE Account.Name = 'O\\'Brien'", "0" },
        { "Contact", "BIRTHDATE > DATE '1965-01-01' AND DONOTCALL = TRUE",
            "WHERE (Contact.Birthdate > 1965-01-01) AND (Contact.DoNotCall = true)", "1" },
        { "Opportunity", "AMOUNT > 10000.5", "WHERE Opportunity.Amount > 10000.5", "4" },
        { "Account", "UPPER(SYS_NAME) = 'INITECH'", "SELECT Id, Name FROM Account", "1" },
    };

    @Test
    public void pushDownOfEachOperatorClass() throws Exception
    {
        for (String[] c : CASES)
        {
            // The count is checked first. takeLog then returns and clears the log, so queries()[0]
            // is this case's query alone. For the UPPER case the tail has no WHERE, so the engine
            // filters the fetched rows itself.
            assertEquals(c[1], Long.parseLong(c[3]), count("SELECT COUNT(*) FROM " + c[0] + " WHERE " + c[1]));
            String soql = queries(takeLog())[0];
            assertTrue(c[1] + " -> " + soql, soql.endsWith(c[2]));
        }
        // Only the shape of the timestamp in the query is checked: date, T, time and Z. Its digits
        // are not checked.
        count("SELECT COUNT(*) FROM Contact WHERE LASTCUREQUESTDATE < TIMESTAMP '2014-01-01 00:00:00'");
        String soql = queries(takeLog())[0];
        assertTrue(soql, soql.matches(".* WHERE Contact\\.LastCURequestDate < \\d{4}-\\d\\d-\\d\\dT[0-9:.]+Z"));
        // a parent's column in a relationship query
        assertEquals(1, rows("SELECT c.LASTNAME FROM Contact c JOIN Account a ON c.ACCOUNTID = a.ROWID WHERE a.INDUSTRY = 'Energy'").length);
        // The join is pushed as a relationship query on Contact. The parent's column is reached
        // through Contact.Account, and a not-null condition on AccountId is added.
        soql = queries(takeLog())[0];
        assertTrue(soql, soql.endsWith("WHERE (Contact.Account.Industry = 'Energy') AND (Contact.AccountId != null)"));
    }

    @Test
    public void keyedLookupSplitsTheInList() throws Exception
    {
        // Adds 1000 accounts named from A and the index. Together with the 6 seeded accounts this
        // makes 1006 keys.
        assertEquals(1000, insert("Account", "SYS_NAME", 1000, "'A%d'"));
        // Clears the log left by the insert, so only the join's queries are scanned.
        takeLog();
        Object[] r = rows("SELECT COUNT(*), COUNT(o.ROWID) FROM Account a LEFT JOIN Opportunity o ON o.ACCOUNTID = a.ROWID")[0];
        // 1006 accounts each give one row, and 1007 rows with 5 matches means the five
        // opportunities sit on four accounts.
        assertEquals(1007L, r[0]);
        assertEquals(5L, r[1]);
        int lists = 0, keys = 0;
        // There must be more than one IN list on AccountId, and each must stay under 10000
        // characters. The occurrences of '001 across all lists must add up to all 1006 accounts.
        for (String q : queries(takeLog()))
            if (q.contains("AccountId IN ("))
            {
                assertTrue(q.length() < 10000);
                lists++;
                keys += occurrences(q, "'001");
            }
        assertTrue(lists > 1);
        assertEquals(1006, keys);
    }

    @Test
    public void faultsAndRowErrorsToSqlState() throws Exception
    {
        // Each entry holds a column, a value and the expected SQLState. All four inserts are
        // expected to fail with error code 10005.
        String[][] rows = { { "EXTERNAL_ID", "'ACME-001'", "23000" }, { "EXTERNAL_ID", "'" + "x".repeat(21) + "'", "22001" },
            { "NUMBEROFEMPLOYEES", "1234567890", "22003" }, { "PARENTID", "'001000000000000AAA'", "HY000" } };
        for (String[] row : rows)
            try
            {
                update("INSERT INTO Account (SYS_NAME, " + row[0] + ") VALUES ('Bad', " + row[1] + ")");
                fail(row[0]);
            }
            catch (AdapterException e)
            {
                assertEquals(row[0], row[2], e.getSqlState());
                assertEquals(10005, e.getErrorCode());
            }
        // a row error of a bulk job
        engine.close();
        // Reopens the engine on the same files with bulk load enabled and a threshold of 1. It
        // then inserts two rows that share one EXTERNAL_ID.
        engine = open(tmp.getRoot(), ";enablebulkload=true;bulkloadthreshold=1");
        try
        {
            insert("Account", "SYS_NAME, EXTERNAL_ID", 2, "'Twin', 'TWIN-1'");
            fail("duplicate in bulk");
        }
        catch (AdapterException e)
        {
            assertEquals("23000", e.getSqlState());
            assertTrue(e.getMessage().startsWith("DUPLICATE_VALUE:"));
        }
        // a lost session (INVALID_SESSION_ID, 08S01) logs in again and leaves a warning
        SforceStub.stop();
        SforceStub.start();
        assertEquals(6, count("SELECT COUNT(*) FROM Account"));
        assertEquals(-540, engine.takeErrors()[0].getErrorCode());
        // a login fault
        try
        {
            // On a fresh folder, a wrong password must fail with code 10015 and a message starting
            // with INVALID_LOGIN.
            open(tmp.newFolder(), ";password=wrong").close();
            fail("bad login");
        }
        catch (AdapterException e)
        {
            assertEquals(10015, e.getErrorCode());
            assertTrue(e.getMessage().startsWith("INVALID_LOGIN"));
        }
    }

    /**
     * Returns an empty array when nothing matched, so a caller reading [0] fails if no query was
     * sent.
     */
    private static String[] queries(String log)
    {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        for (Matcher m = QUERY.matcher(log); m.find();)
            list.add(m.group(1).trim());
        return list.toArray(new String[list.size()]);
    }
}
