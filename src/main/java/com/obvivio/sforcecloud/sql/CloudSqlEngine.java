package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.sforcecloud.sql.rowio.RowBuffer;
import com.obvivio.sforcecloud.sql.rowio.RowReader;

import java.io.File;
import java.io.IOException;

/**
 * The engine as a JDBC connection uses it: open a session on a database,
 * prepare and execute statements, fetch the rows of big results, drive
 * the transaction, and read the catalog for DatabaseMetaData.
 *
 * The configuration names the database files (clouddb.database, else
 * databaseName, else clouddb/&lt;user&gt; in the user's home) and carries the
 * adapter settings (cloudadapter, clouduser, cloudpassword,
 * cloudconnectionstring, cloudconfigoptions, cloudcreatedb, cloudschema;
 * each also as clouddb.&lt;name without "cloud"&gt;, as in clouddb.adapter).
 */
public final class CloudSqlEngine
{
    static final String PROTOCOL_VERSION = "1.";
    public static final String ENGINE_VERSION = "Cloud SQL engine (1.0)";

    private static final String[] KEYS = { "adapter", "user", "password", "connectionstring", "configoptions",
        "createdb", "schema" };

    private final Connection2 session;
    private final int engineMode;

    private CloudSqlEngine(Connection2 session, int engineMode)
    {
        this.session = session;
        this.engineMode = engineMode;
    }

    /**
     * Opens a session. callBehavior: 1 an exceeded call limit is an error,
     * 2 the rows fetched so far are returned; engineMode: 0 direct, 2 direct
     * through the serialized request protocol (1, a separate engine server,
     * is not available in this build).
     */
    public static CloudSqlEngine open(ConfigReader config, String catalog, int callLimit, int callBehavior, int engineMode,
        String host, int port, boolean readOnly) throws AdapterException
    {
        ErrorCodes.check(engineMode == 0 || engineMode == 2, 73);
        ConfigReader cloud = new ConfigReader();
        for (String k : KEYS)
        {
            String v = config.getProperty("cloud" + k);
            if (v == null)
                v = config.getProperty("clouddb." + (k.equals("connectionstring") ? "connection_string" : k));
            cloud.setString("cloud" + k, v);
        }
        cloud.setString("shutdown", config.getProperty("shutdown"));
        String base = config.getProperty("clouddb.database");
        if (base == null || base.length() == 0)
            base = config.getProperty("databaseName");
        if (base == null || base.length() == 0)
        {
            String user = cloud.getProperty("clouduser");
            base = System.getProperty("user.home") + File.separator + "clouddb" + File.separator
                + (user == null || user.length() == 0 ? "local" : user.replaceAll("[^A-Za-z0-9_.@-]", "_"));
        }
        CloudAdapter db = CloudAdapter.get(base, cloud.getProperty("cloudadapter"),
            config.getProperty("clouddb.persistence_info"), config.getProperty("clouddb.persistence_id"));
        Connection2 s = new Connection2(db, cloud.getProperty("clouduser"), readOnly, callLimit, callBehavior);
        db.attach(s, cloud);
        return new CloudSqlEngine(s, engineMode);
    }

    public Connection2 getSession()
    {
        return session;
    }

    public String getDatabaseName()
    {
        return session.database.name;
    }

    /** The schema unqualified names are looked up in (then PUBLIC). */
    public String getSchemaName()
    {
        return session.defaultSchema;
    }

    public String getEngineVersion()
    {
        return ENGINE_VERSION;
    }

    public void close()
    {
        session.close();
    }

    // ---- transactions

    public void setAutoCommit(boolean autoCommit) throws AdapterException
    {
        session.setAutoCommit(autoCommit);
    }

    /** Sends the deferred writes now. */
    public void flush() throws AdapterException
    {
        session.flush();
    }

    public void rollback() throws AdapterException
    {
        session.rollback();
    }

    /** Commits: sends the deferred writes (a BatchAdapterException lists the rows that failed); begin starts a deferred batch. */
    public void commitBatch(boolean begin) throws AdapterException
    {
        session.commitBatch(begin);
    }

    /** The warnings since the last call, or null. */
    public AdapterException[] takeErrors()
    {
        return session.takeErrors();
    }

    // ---- statements

    public SqlQuery prepare(String sql) throws AdapterException
    {
        return session.prepare(sql);
    }

    /**
     * Executes a prepared statement with its parameter values (index 0 is
     * the first ?). maxRows 0: no limit. A query result holds its first
     * fetchSize rows (all if 0); fetch() gets more.
     */
    public CloudSqlException execute(SqlQuery statement, Object[] parameters, int maxRows, int fetchSize)
        throws AdapterException
    {
        if (engineMode == 2)
            return CommandTable.serial(session, statement, parameters, maxRows, fetchSize);
        return run(session, statement, parameters, maxRows, fetchSize);
    }

    static CloudSqlException run(Connection2 session, SqlQuery statement, Object[] parameters, int maxRows, int fetchSize)
        throws AdapterException
    {
        CloudSqlException r = session.execute(statement, parameters, maxRows, true);
        if (r.hasMoreRows())
            session.fetch(r, fetchSize);
        return r;
    }

    /** Executes a statement once per parameter set, its writes sent as one batch: see Connection2.executeBatch. */
    public int[] executeBatch(SqlQuery statement, Object[][] sets) throws AdapterException
    {
        return session.executeBatch(statement, sets);
    }

    public CloudSqlException execute(String sql, int maxRows, int fetchSize) throws AdapterException
    {
        return execute(prepare(sql), null, maxRows, fetchSize);
    }

    /** Adds up to count more rows to a query result (all if 0); answers how many. */
    public int fetch(CloudSqlException result, int count) throws AdapterException
    {
        return session.fetch(result, count);
    }

    // ---- catalog (result layouts of java.sql.DatabaseMetaData; patterns as in LIKE, null for all)

    public CloudSqlException getSchemas() throws AdapterException
    {
        return EngineMetadata.schemas(session);
    }

    /** types: TABLE, VIEW, LOCAL TEMPORARY; null for all. */
    public CloudSqlException getTables(String schemaPattern, String tablePattern, String[] types) throws AdapterException
    {
        return EngineMetadata.tables(session, schemaPattern, tablePattern, types);
    }

    public CloudSqlException getColumns(String schemaPattern, String tablePattern, String columnPattern)
        throws AdapterException
    {
        return EngineMetadata.columns(session, schemaPattern, tablePattern, columnPattern);
    }

    public CloudSqlException getPrimaryKeys(String schema, String table) throws AdapterException
    {
        return EngineMetadata.primaryKeys(session, schema, table);
    }

    /** Foreign keys of the DatabaseMap: imported (fk table given), exported (pk table given) or both given. */
    public CloudSqlException getForeignKeys(String pkSchema, String pkTable, String fkSchema, String fkTable)
        throws AdapterException
    {
        return EngineMetadata.foreignKeys(session, pkSchema, pkTable, fkSchema, fkTable);
    }

    /** The reports and test procedures of the data sources. */
    public CloudSqlException getProcedures(String schemaPattern, String procedurePattern) throws AdapterException
    {
        return EngineMetadata.procedures(session, schemaPattern, procedurePattern, null, false);
    }

    public CloudSqlException getProcedureColumns(String schemaPattern, String procedurePattern, String columnPattern)
        throws AdapterException
    {
        return EngineMetadata.procedures(session, schemaPattern, procedurePattern, columnPattern, true);
    }

    /** Round trip of a request through the serialized form, as the native bridge sends it. */
    static CloudSqlException roundTrip(CloudSqlException message) throws AdapterException
    {
        RowBuffer out = new RowBuffer(new byte[256], null);
        message.write(out);
        byte[] bytes = out.toBytes();
        try
        {
            return new CloudSqlException(new RowReader(bytes, 4, out.size() - 4, null));
        }
        catch (IOException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
    }
}
