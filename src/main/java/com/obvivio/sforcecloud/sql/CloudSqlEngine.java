package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.sforcecloud.sql.rowio.RowBuffer;
import com.obvivio.sforcecloud.sql.rowio.RowReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;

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
 *
 * In server mode the session is in a Cloud DB server (CloudDbServer): each
 * call goes there as a request of the engine's protocol (CommandTable).
 */
public final class CloudSqlEngine
{
    static final String PROTOCOL_VERSION = "1.";
    public static final String ENGINE_VERSION = "Cloud SQL engine (1.0)";

    private static final String[] KEYS = { "adapter", "user", "password", "connectionstring", "configoptions",
        "createdb", "schema" };

    /** How long opening the socket to a Cloud DB server may take. */
    private static final int CONNECT_TIMEOUT = 10000;

    private final Connection2 session;
    private final int engineMode;
    // server mode: the socket to the server and the session there
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int remoteSession;
    private final Calendar calendar = new GregorianCalendar();

    private CloudSqlEngine(Connection2 session, int engineMode)
    {
        this.session = session;
        this.engineMode = engineMode;
    }

    /**
     * Opens a session. callBehavior: 1 an exceeded call limit is an error,
     * 2 the rows fetched so far are returned; engineMode: 0 direct, 1 the
     * Cloud DB server at host:port, 2 direct through the serialized request
     * protocol.
     */
    public static CloudSqlEngine open(ConfigReader config, String catalog, int callLimit, int callBehavior, int engineMode,
        String host, int port, boolean readOnly) throws AdapterException
    {
        ErrorCodes.check(engineMode >= 0 && engineMode <= 2, 73);
        if (engineMode == 1)
            return connect(config, callLimit, callBehavior, host, port, readOnly);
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

    /** The database's name; null in server mode, where the session is the server's. */
    public String getDatabaseName()
    {
        return session == null ? null : session.database.name;
    }

    /** The schema unqualified names are looked up in (then PUBLIC); null in server mode. */
    public String getSchemaName()
    {
        return session == null ? null : session.defaultSchema;
    }

    public String getEngineVersion()
    {
        return ENGINE_VERSION;
    }

    public void close()
    {
        if (engineMode != 1)
        {
            session.close();
            return;
        }
        try
        {
            if (remoteSession != 0)
                send(CloudSqlException.DISCONNECT, 0, 0);
        }
        catch (AdapterException e)
        {
            // the server has gone: so has the session
        }
        try
        {
            socket.close();
        }
        catch (IOException e)
        {
        }
    }

    // ---- transactions

    public void setAutoCommit(boolean autoCommit) throws AdapterException
    {
        if (engineMode == 1)
            send(CloudSqlException.AUTOCOMMIT, 0, autoCommit ? 1 : 0);
        else
            session.setAutoCommit(autoCommit);
    }

    /** Sends the deferred writes now. */
    public void flush() throws AdapterException
    {
        if (engineMode == 1)
            send(CloudSqlException.FLUSH, 0, 0);
        else
            session.flush();
    }

    public void rollback() throws AdapterException
    {
        if (engineMode == 1)
            send(CloudSqlException.ROLLBACK, 0, 0);
        else
            session.rollback();
    }

    /** Commits: sends the deferred writes (a BatchAdapterException lists the rows that failed); begin starts a deferred batch. */
    public void commitBatch(boolean begin) throws AdapterException
    {
        if (engineMode == 1)
            send(CloudSqlException.COMMIT, 0, begin ? 1 : 0);
        else
            session.commitBatch(begin);
    }

    /** The warnings since the last call, or null. */
    public AdapterException[] takeErrors()
    {
        if (engineMode != 1)
            return session.takeErrors();
        try
        {
            Object[][] rows = send(CloudSqlException.TAKEERRORS, 0, 0).takeRows();
            AdapterException[] errors = new AdapterException[rows.length];
            for (int i = 0; i < rows.length; i++)
                errors[i] = new AdapterException((String) rows[i][0], (String) rows[i][1], ((Integer) rows[i][2]).intValue());
            return rows.length == 0 ? null : errors;
        }
        catch (AdapterException e)
        {
            return new AdapterException[] { e };
        }
    }

    // ---- statements

    public SqlQuery prepare(String sql) throws AdapterException
    {
        if (engineMode != 1)
            return session.prepare(sql);
        CloudSqlException r = request(CloudSqlException.PREPARE, 0, 0);
        r.mainString = sql;
        CloudSqlException reply = send(r);
        SqlQuery q = new SqlQuery(sql);
        q.kind = reply.opcode;
        q.remote = this;
        q.remoteId = reply.statementId;
        q.callMeta = reply.meta.getColumnCount() == 0 ? null : reply.meta;
        Object[] types = reply.takeRows()[0];
        q.remoteTypes = new int[types.length];
        for (int i = 0; i < types.length; i++)
            q.remoteTypes[i] = ((Integer) types[i]).intValue();
        return q;
    }

    /**
     * Executes a prepared statement with its parameter values (index 0 is
     * the first ?). maxRows 0: no limit. A query result holds its first
     * fetchSize rows (all if 0); fetch() gets more.
     */
    public CloudSqlException execute(SqlQuery statement, Object[] parameters, int maxRows, int fetchSize)
        throws AdapterException
    {
        if (engineMode == 1)
        {
            CloudSqlException r = request(CloudSqlException.EXECUTE, statement.remoteId, maxRows);
            r.parameters = parameters == null ? new Object[0] : parameters;
            r.fetchSize = fetchSize;
            return remoteResult(send(r));
        }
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
        if (engineMode != 1)
            return session.executeBatch(statement, sets);
        CloudSqlException r = request(CloudSqlException.EXECBATCH, statement.remoteId, 0);
        r.parameters = sets;
        Object[] row = send(r).takeRows()[0];
        int[] counts = new int[row.length];
        for (int i = 0; i < row.length; i++)
            counts[i] = ((Integer) row[i]).intValue();
        return counts;
    }

    public CloudSqlException execute(String sql, int maxRows, int fetchSize) throws AdapterException
    {
        return execute(prepare(sql), null, maxRows, fetchSize);
    }

    /** Adds up to count more rows to a query result (all if 0); answers how many. */
    public int fetch(CloudSqlException result, int count) throws AdapterException
    {
        return engineMode == 1 ? result.fetch(count) : session.fetch(result, count);
    }

    // ---- catalog (result layouts of java.sql.DatabaseMetaData; patterns as in LIKE, null for all)

    public CloudSqlException getSchemas() throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.SCHEMAS);
        return EngineMetadata.schemas(session);
    }

    /** types: TABLE, VIEW, LOCAL TEMPORARY; null for all. */
    public CloudSqlException getTables(String schemaPattern, String tablePattern, String[] types) throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.TABLES, schemaPattern, tablePattern, types);
        return EngineMetadata.tables(session, schemaPattern, tablePattern, types);
    }

    public CloudSqlException getColumns(String schemaPattern, String tablePattern, String columnPattern)
        throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.COLUMNS, schemaPattern, tablePattern, columnPattern);
        return EngineMetadata.columns(session, schemaPattern, tablePattern, columnPattern);
    }

    public CloudSqlException getPrimaryKeys(String schema, String table) throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.PRIMARY_KEYS, schema, table);
        return EngineMetadata.primaryKeys(session, schema, table);
    }

    /** Foreign keys of the DatabaseMap: imported (fk table given), exported (pk table given) or both given. */
    public CloudSqlException getForeignKeys(String pkSchema, String pkTable, String fkSchema, String fkTable)
        throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.FOREIGN_KEYS, pkSchema, pkTable, fkSchema, fkTable);
        return EngineMetadata.foreignKeys(session, pkSchema, pkTable, fkSchema, fkTable);
    }

    /** The reports and test procedures of the data sources. */
    public CloudSqlException getProcedures(String schemaPattern, String procedurePattern) throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.PROCEDURES, schemaPattern, procedurePattern);
        return EngineMetadata.procedures(session, schemaPattern, procedurePattern, null, false);
    }

    public CloudSqlException getProcedureColumns(String schemaPattern, String procedurePattern, String columnPattern)
        throws AdapterException
    {
        if (engineMode == 1)
            return catalog(CommandTable.PROCEDURE_COLUMNS, schemaPattern, procedurePattern, columnPattern);
        return EngineMetadata.procedures(session, schemaPattern, procedurePattern, columnPattern, true);
    }

    // ---- server mode

    /** Opens a session in the Cloud DB server at host:port with the properties of a direct one. */
    private static CloudSqlEngine connect(ConfigReader config, int callLimit, int callBehavior, String host, int port,
        boolean readOnly) throws AdapterException
    {
        CloudSqlEngine e = new CloudSqlEngine(null, 1);
        try
        {
            e.socket = new Socket();
            e.socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            e.in = new DataInputStream(new BufferedInputStream(e.socket.getInputStream()));
            e.out = new BufferedOutputStream(e.socket.getOutputStream());
            ByteArrayOutputStream properties = new ByteArrayOutputStream();
            config.save(properties, null);
            CloudSqlException r = e.request(CloudSqlException.CONNECT, 0, 0);
            r.mainString = properties.toString(StandardCharsets.ISO_8859_1);
            r.parameters = new Object[] { Integer.valueOf(callLimit), Integer.valueOf(callBehavior), Boolean.valueOf(readOnly) };
            e.remoteSession = e.send(r).sessionId;
            return e;
        }
        catch (IOException | AdapterException x)
        {
            e.close();
            if (x instanceof AdapterException && !"08S01".equals(((AdapterException) x).getSqlState()))
                throw (AdapterException) x;
            throw new AdapterException("Cannot connect to the Cloud DB server at " + host + ":" + port + ": " + x.getMessage(),
                "08001", 98);
        }
    }

    private CloudSqlException request(int type, int statementId, int count)
    {
        CloudSqlException r = new CloudSqlException(type);
        r.opcode = type;
        r.statementId = statementId;
        r.updateCount = count;
        return r;
    }

    private CloudSqlException send(int type, int statementId, int count) throws AdapterException
    {
        return send(request(type, statementId, count));
    }

    private CloudSqlException catalog(int call, Object... arguments) throws AdapterException
    {
        CloudSqlException r = new CloudSqlException(CloudSqlException.CATALOG);
        r.group = 1;
        r.opcode = call;
        r.parameters = arguments;
        return send(r);
    }

    /** Sends a request to the server and reads its reply; an error reply is thrown. */
    private synchronized CloudSqlException send(CloudSqlException request) throws AdapterException
    {
        request.sessionId = remoteSession;
        RowBuffer buffer = new RowBuffer(new byte[256], calendar);
        request.write(buffer);
        CloudSqlException reply;
        try
        {
            out.write(buffer.toBytes(), 0, buffer.size());
            out.flush();
            int length = in.readInt();
            byte[] bytes = new byte[length];
            in.readFully(bytes, 4, length - 4);
            reply = new CloudSqlException(new RowReader(bytes, 4, length - 4, calendar));
        }
        catch (IOException e)
        {
            throw new AdapterException(ErrorCodes.getMessage(98) + ": " + e, "08S01", 98);
        }
        if (reply.isError())
            throw reply.toException();
        return reply;
    }

    /** A result of the server: one the server keeps open brings its further rows from there. */
    private CloudSqlException remoteResult(CloudSqlException r)
    {
        if (r.isData() && r.updateCount != 0)
            r.setProducer(new RemoteRows(r.statementId));
        if (r.isData())
            r.updateCount = 0;
        return r;
    }

    /** Frees a statement or result the server keeps for this session. */
    void free(int id)
    {
        try
        {
            send(CloudSqlException.FREESTMT, id, 0);
        }
        catch (AdapterException e)
        {
            // the server has gone: so has the statement
        }
    }

    /** The further rows of a result the server keeps open. */
    private final class RemoteRows implements CloudSqlException.Producer
    {
        private final int id;

        RemoteRows(int id)
        {
            this.id = id;
        }

        public boolean produce(CloudSqlException target, int max) throws AdapterException
        {
            CloudSqlException r = request(CloudSqlException.FETCH, id, 0);
            r.fetchSize = max == Integer.MAX_VALUE ? 0 : max;
            CloudSqlException reply = send(r);
            for (Object[] row : reply.takeRows())
                target.add(row);
            return reply.updateCount != 0;
        }

        public void close()
        {
            free(id);
        }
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
