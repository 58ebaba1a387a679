package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.stubs.sforce.SforceStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets a fresh stand-in (seed data) and a fresh engine database on it, opened as
 * CloudConnection opens it; the stand-in's request log (sforce.stub.log) is captured from System.err.
 */
abstract class StandInTestBase
{
    static final String LOGIN = "userid=admin@standin.example.com;password=standin1;securitytoken=STANDINTOKEN;"
        + "loginhost=localhost;enabletestprocs=1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream savedErr;
    CloudSqlEngine engine;

    @Before
    public void startStandIn() throws Exception
    {
        savedErr = System.err;
        System.setErr(new PrintStream(log, true));
        System.setProperty("sforce.stub.log", "true");
        SforceStub.stop();
        SforceStub.start();
        engine = open(tmp.getRoot(), "");
        takeLog();
    }

    @After
    public void stopStandIn()
    {
        if (engine != null)
            engine.close();
        SforceStub.stop();
        System.clearProperty("sforce.stub.log");
        System.setErr(savedErr);
    }

    /** The engine on the database in dir, with the stand-in's login and the extra adapter options. */
    static CloudSqlEngine open(File dir, String options) throws AdapterException
    {
        return CloudSqlEngine.open(config(dir, options), "", 0, 1, 0, "localhost", 0, false);
    }

    /** The properties CloudConnection hands the engine. */
    static ConfigReader config(File dir, String options)
    {
        ConfigReader config = new ConfigReader();
        config.setString("clouddb.database", new File(dir, "sf").getPath());
        config.setString("cloudadapter", "Salesforce");
        config.setString("clouduser", "admin@standin.example.com");
        config.setString("cloudpassword", "standin1");
        config.setString("cloudschema", "SFORCE");
        config.setString("cloudconnectionstring", LOGIN + options);
        config.setBoolean("shutdown", true);
        return config;
    }

    /** What the stand-in logged since the last call. */
    final String takeLog()
    {
        String s = log.toString();
        log.reset();
        return s;
    }

    static int occurrences(String text, String part)
    {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
            n++;
        return n;
    }

    final Object[][] rows(String sql) throws AdapterException
    {
        return engine.execute(sql, 0, 0).takeRows();
    }

    final long count(String sql) throws AdapterException
    {
        return ((Number) rows(sql)[0][0]).longValue();
    }

    final int update(String sql) throws AdapterException
    {
        return engine.execute(sql, 0, 0).getUpdateCount();
    }

    /** INSERT INTO table (columns) VALUES of n rows made by format(i). */
    final int insert(String table, String columns, int n, String format) throws AdapterException
    {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(columns).append(") VALUES ");
        for (int i = 0; i < n; i++)
            sql.append(i == 0 ? "" : ", ").append('(').append(String.format(format, i)).append(')');
        return update(sql.toString());
    }
}
