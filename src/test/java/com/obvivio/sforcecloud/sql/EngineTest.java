/*
 * Tests CloudSqlEngine on its own against a fresh database file in a temporary directory. setUp
 * opens the engine and fills DEPT with three rows and EMP with four, one of which (Dan) has no
 * department, so every test starts from the same data. tearDown closes the engine. Statements go
 * through run, which returns the result object, or through rows, which takes that result's rows as
 * an array. The persistence test closes the engine and reopens it on the same directory.
 */
package com.obvivio.sforcecloud.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The engine alone, on local tables of PUBLIC.
 */
public class EngineTest
{
    /**
     * Temporary directory holding the database files, created anew by setUp so tests do not share
     * data.
     */
    private File dir;
    private CloudSqlEngine engine;

    /**
     * Points clouddb.database at a file under dir, so a reopen after close finds the same data.
     */
    private CloudSqlEngine open() throws AdapterException
    {
        ConfigReader config = new ConfigReader();
        config.setString("clouddb.database", new File(dir, "test").getPath());
        config.setBoolean("shutdown", true);
        return CloudSqlEngine.open(config, "", 0, 1, 0, "localhost", 0, false);
    }

    @Before
    public void setUp() throws Exception
    {
        dir = Files.createTempDirectory("enginetest").toFile();
        engine = open();
        run("CREATE TABLE PUBLIC.DEPT (ID INTEGER PRIMARY KEY, NAME VARCHAR(20))");
        run("CREATE TABLE EMP (ID INTEGER IDENTITY, NAME VARCHAR(30) NOT NULL, DEPT INTEGER, SALARY DECIMAL(10,2))");
        run("INSERT INTO DEPT VALUES (1, 'Sales'), (2, 'Research'), (3, 'Empty')");
        // One prepared statement is reused for all four rows. SALARY is given both as the string
        // "100.50" and as integers, and Dan's DEPT is given as null.
        SqlQuery insert = engine.prepare("INSERT INTO EMP (NAME, DEPT, SALARY) VALUES (?, ?, ?)");
        assertEquals(3, insert.getParameterCount());
        Object[][] emps = { { "Ann", 1, "100.50" }, { "Bob", 1, 200 }, { "Cid", 2, 300 }, { "Dan", null, 50 } };
        for (Object[] e : emps)
            assertEquals(1, engine.execute(insert, e, 0, 0).getUpdateCount());
    }

    @After
    public void tearDown()
    {
        // setUp can fail before engine is assigned, so this closes only an engine that was opened.
        if (engine != null)
            engine.close();
    }

    private CloudSqlException run(String sql) throws AdapterException
    {
        return engine.execute(sql, 0, 0);
    }

    private Object[][] rows(String sql) throws AdapterException
    {
        return run(sql).takeRows();
    }

    @Test
    public void selectWhereOrderGroupJoin() throws Exception
    {
        // Dan drops out for both his 50 salary and his null department, leaving Cid at 300, Bob at
        // 200 and Ann at 100.50 in that order.
        Object[][] r = rows("SELECT NAME, SALARY FROM EMP WHERE SALARY >= 100 AND DEPT IS NOT NULL ORDER BY SALARY DESC");
        assertEquals(3, r.length);
        assertEquals("Cid", r[0][0]);
        assertEquals("Ann", r[2][0]);
        // The outer join keeps Empty with one null-extended row, so COUNT(*) is 1 and SUM is null.
        // Sales sums 100.50 + 200.
        r = rows("SELECT d.NAME, COUNT(*), SUM(e.SALARY) FROM DEPT d LEFT OUTER JOIN EMP e ON e.DEPT = d.ID "
            + "GROUP BY d.NAME ORDER BY 1");
        assertEquals(3, r.length);
        assertArrayEquals(new Object[] { "Empty", 1L, null }, r[0]);
        assertEquals("Research", r[1][0]);
        // compareTo is used rather than equals, so the scale of the decimal sum does not affect
        // the check.
        assertEquals(0, new java.math.BigDecimal("300.50").compareTo((java.math.BigDecimal) r[2][2]));
        // an integer and a decimal of one value are one distinct value
        assertEquals(2L, rows("SELECT COUNT(DISTINCT COALESCE(DEPT * 10, SALARY - 30)) FROM EMP")[0][0]);
        // Only department 2 matches 'Res%', and Cid is its only employee.
        r = rows("SELECT e.NAME FROM EMP e, DEPT d WHERE e.DEPT = d.ID AND d.NAME LIKE 'Res%'");
        assertEquals(1, r.length);
        assertEquals("Cid", r[0][0]);
        // The subquery yields ID 1, so Ann and Bob match.
        r = rows("SELECT NAME FROM EMP WHERE DEPT IN (SELECT ID FROM DEPT WHERE NAME = 'Sales') ORDER BY NAME");
        assertEquals(2, r.length);
        // Metadata indexes columns from zero and reports the alias K as the label.
        CloudSqlException.ErrorList meta = run("SELECT ID AS K, NAME FROM DEPT").getMetaData();
        assertEquals("K", meta.getColumnLabel(0));
        assertEquals(java.sql.Types.INTEGER, meta.getColumnType(0));
    }

    @Test
    public void updateDeleteViewAndRollback() throws Exception
    {
        // Ann and Bob in department 1 are doubled, to 201.00 and 400.
        assertEquals(2, run("UPDATE EMP SET SALARY = SALARY * 2 WHERE DEPT = 1").getUpdateCount());
        assertEquals(1, run("DELETE FROM EMP WHERE DEPT IS NULL").getUpdateCount());
        // With Dan deleted, Bob at 400 and Cid at 300 pass the view's filter.
        run("CREATE VIEW RICH AS SELECT NAME, SALARY FROM EMP WHERE SALARY > 250");
        Object[][] r = rows("SELECT * FROM RICH ORDER BY NAME");
        assertEquals(2, r.length);
        assertEquals("Bob", r[0][0]);
        // With autocommit off the delete stays pending, so rollback brings back the three
        // remaining rows.
        engine.setAutoCommit(false);
        run("DELETE FROM EMP");
        assertEquals(0, rows("SELECT * FROM EMP").length);
        engine.rollback();
        assertEquals(3, rows("SELECT * FROM EMP").length);
        engine.setAutoCommit(true);
        try
        {
            // ID 1 already exists in DEPT, so the primary key rejects this insert.
            run("INSERT INTO DEPT VALUES (1, 'Twice')");
            fail("duplicate key");
        }
        catch (AdapterException e)
        {
            assertEquals(3, e.getErrorCode());
        }
        try
        {
            // The unknown column in the subquery makes the whole delete fail.
            run("DELETE FROM EMP WHERE DEPT IN (SELECT NOPE FROM DEPT)");
            fail("unknown column");
        }
        catch (AdapterException e)
        {
            assertEquals(28, e.getErrorCode());
        }
    }

    @Test
    public void persistsAcrossReopen() throws Exception
    {
        run("CREATE VIEW SALES AS SELECT e.NAME FROM EMP e JOIN DEPT d ON e.DEPT = d.ID WHERE d.NAME = 'Sales'");
        run("UPDATE DEPT SET NAME = 'Sold' WHERE ID = 3");
        // Reopening on the same directory checks that both the view and the update were kept.
        engine.close();
        engine = open();
        assertEquals(2, rows("SELECT * FROM SALES").length);
        assertEquals("Sold", rows("SELECT NAME FROM DEPT WHERE ID = 3")[0][0]);
        CloudSqlException keys = run("INSERT INTO EMP (NAME) VALUES ('Eve')").getGeneratedKeys();
        assertNotNull(keys);
        // The four rows from setUp took the earlier identity values, so the test expects Eve to
        // get 5.
        assertEquals(5, ((Number) keys.takeRows()[0][0]).intValue());
        Object[][] tables = engine.getTables("PUBLIC", "%", null).takeRows();
        // DEPT, EMP and the SALES view make three entries in PUBLIC.
        assertEquals(3, tables.length);
        // No errors are left queued after these successful calls.
        assertNull(engine.takeErrors());
    }
}
