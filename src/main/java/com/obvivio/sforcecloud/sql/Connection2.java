package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.ConnectionRegistry;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.metadata.TableDefinition;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.BatchAdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.lib.ResourceLoader;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * A session of the engine: one connection's view of a database. It holds
 * the adapter statements of the connection (through its registry), the
 * transaction of local tables, the queue of deferred cloud writes and the
 * warnings the adapters report.
 */
public class Connection2 implements ErrorListener
{
    /** Makes the names of a session's temporary objects. */
    static final class KeyFactory
    {
        private int next;

        ColumnKey keyFor(String prefix)
        {
            return Catalog.keyFor(prefix + "_" + (next++), null);
        }
    }

    private static final HashSet<String> loggingConfigured = new HashSet<String>();
    private static final HashMap<Integer, Connection2> bridged = new HashMap<Integer, Connection2>();
    private static int nextBridgeId = 1;

    final CloudAdapter database;
    ConnectionRegistry registry;
    final Logger logger;
    final CallLimits limits = new CallLimits(this);
    final KeyFactory keys = new KeyFactory();
    final ArrayList<TableOp> pendingOps = new ArrayList<TableOp>();
    final boolean readOnly;
    final int callLimit;
    final int callBehavior;
    String defaultSchema = "PUBLIC";
    boolean replaying;
    Object[] groupValues;
    Object[] aggregateValues;
    int runId;
    private final String userName;
    private boolean deferred;
    private boolean flushing;
    private boolean autoCommit = true;
    private int writeMode;
    private final ArrayList<AdapterException> warnings = new ArrayList<AdapterException>();
    private final ArrayList<Object[]> undo = new ArrayList<Object[]>();
    private final ArrayList<Object[]> savepoints = new ArrayList<Object[]>();
    private final HashMap<ColumnKey, Integer> positions = new HashMap<ColumnKey, Integer>();
    private final HashMap<String, TableDefinition[]> procedures = new HashMap<String, TableDefinition[]>();
    boolean closed;

    Connection2(CloudAdapter database, String userName, boolean readOnly, int callLimit, int callBehavior)
    {
        this.database = database;
        this.userName = userName == null ? "" : userName;
        this.readOnly = readOnly;
        this.callLimit = callLimit;
        this.callBehavior = callBehavior;
        this.logger = database.logger;
    }

    // ---- adapters

    /** The adapter statement of the data source a table belongs to. */
    final Statement2 getStatement(SourceTable table)
    {
        Statement2 s = registry == null ? null : registry.getConnectionFor(table);
        if (s == null)
            throw new IllegalStateException("No connection to the data source of " + table.getName());
        return s;
    }

    final Statement2 getStatement(String schema)
    {
        return registry == null ? null : registry.getConnection(schema);
    }

    /** A procedure (report or test procedure) of a data source, by name. */
    final TableDefinition findProcedure(Statement2 stmt, String schema, String name) throws AdapterException
    {
        for (TableDefinition p : listProcedures(stmt, schema))
            if (p.getName3().equals(name))
                return p;
        for (TableDefinition p : listProcedures(stmt, schema))
            if (p.getName3().equalsIgnoreCase(name))
                return p;
        return null;
    }

    final TableDefinition[] listProcedures(Statement2 stmt, String schema) throws AdapterException
    {
        TableDefinition[] list = procedures.get(schema);
        if (list == null)
        {
            list = stmt.listObjects();
            procedures.put(schema, list);
        }
        return list;
    }

    public ResourceLoader getResourceLoader()
    {
        return database.loader;
    }

    public void handleError(AdapterException error)
    {
        synchronized (warnings)
        {
            warnings.add(error);
        }
    }

    final AdapterException[] takeErrors()
    {
        synchronized (warnings)
        {
            if (warnings.isEmpty())
                return null;
            AdapterException[] list = warnings.toArray(new AdapterException[warnings.size()]);
            warnings.clear();
            return list;
        }
    }

    /** The key of a schema; null names the session's default schema. */
    final ColumnKey resolveSchema(String schema)
    {
        return database.getCatalog().getSchema(schema == null ? defaultSchema : schema).key;
    }

    final void setPosition(ColumnKey table, int position)
    {
        positions.put(table, Integer.valueOf(position));
    }

    final int getPosition(ColumnKey table)
    {
        Integer p = positions.get(table);
        return p == null ? 0 : p.intValue();
    }

    final boolean isAdmin()
    {
        return true;
    }

    final String getUserName()
    {
        return userName;
    }

    /** While a table's rows are written to an adapter, running out of calls is an error. */
    final void setWriteMode(int mode)
    {
        writeMode = mode;
        if (registry != null)
            registry.setFetchSize(mode != 0 ? 1 : callBehavior);
    }

    // ---- transactions

    final boolean isDeferred()
    {
        return deferred && !flushing && !replaying;
    }

    final boolean isInBatch()
    {
        return deferred;
    }

    final boolean getAutoCommit()
    {
        return autoCommit;
    }

    final void logRow(Node2 table, Row row, boolean inserted)
    {
        if (!replaying)
            undo.add(new Object[] { table, row, Boolean.valueOf(inserted) });
    }

    final int mark()
    {
        return undo.size();
    }

    /** Undoes the changes of local tables made since the mark. */
    final void undoTo(int mark)
    {
        for (int i = undo.size() - 1; i >= mark; i--)
        {
            Object[] u = undo.remove(i);
            Node2 t = (Node2) u[0];
            Row row = (Row) u[1];
            try
            {
                if (((Boolean) u[2]).booleanValue())
                    t.deleteRow(null, row);
                else
                    t.restoreRow(row);
            }
            catch (AdapterException e)
            {
                logger.log(Level.WARNING, "rollback of " + t.key, e);
            }
        }
    }

    /** Makes the changes of local tables durable. */
    final void commitLocal() throws AdapterException
    {
        if (undo.isEmpty())
            return;
        ArrayList<String> lines = new ArrayList<String>();
        for (Object[] u : undo)
        {
            Node2 t = (Node2) u[0];
            Row row = (Row) u[1];
            if (t.type == Node2.TYPE_MEMORY)
                lines.add(((Boolean) u[2]).booleanValue() ? ScriptStore.insertStatement(t, row.values)
                    : ScriptStore.deleteStatement(t, row.values));
        }
        undo.clear();
        database.log(lines);
    }

    final void setAutoCommit(boolean on) throws AdapterException
    {
        if (on && !autoCommit)
        {
            commitLocal();
            flushOps();
            deferred = false;
        }
        autoCommit = on;
    }

    /** Sends the deferred writes; stays in the transaction. */
    final void flush() throws AdapterException
    {
        flushOps();
    }

    /** Sends the deferred writes and commits; begin starts the next deferred batch. */
    final void commitBatch(boolean begin) throws AdapterException
    {
        savepoints.clear();
        try
        {
            flushOps();
            commitLocal();
        }
        finally
        {
            deferred = begin || deferred && !autoCommit;
        }
    }

    final void rollback()
    {
        pendingOps.clear();
        undoTo(0);
        savepoints.clear();
    }

    /** A savepoint: the place in the local undo list and in the deferred writes; a name set again moves. */
    final void savepoint(String name)
    {
        for (int i = 0; i < savepoints.size(); i++)
            if (savepoints.get(i)[0].equals(name))
                savepoints.remove(i);
        savepoints.add(new Object[] { name, Integer.valueOf(mark()), Integer.valueOf(pendingOps.size()) });
    }

    /** Undoes what came after the savepoint, which stays; the later savepoints go. */
    final void rollbackTo(String name) throws AdapterException
    {
        int i = savepointIndex(name);
        Object[] sp = savepoints.get(i);
        savepoints.subList(i + 1, savepoints.size()).clear();
        pendingOps.subList(Math.min(((Integer) sp[2]).intValue(), pendingOps.size()), pendingOps.size()).clear();
        undoTo(((Integer) sp[1]).intValue());
    }

    final void releaseSavepoint(String name) throws AdapterException
    {
        savepoints.subList(savepointIndex(name), savepoints.size()).clear();
    }

    private int savepointIndex(String name) throws AdapterException
    {
        for (int i = 0; i < savepoints.size(); i++)
            if (savepoints.get(i)[0].equals(name))
                return i;
        throw ErrorCodes.create(20, name);
    }

    private void flushOps() throws AdapterException
    {
        flushOps(null);
    }

    /** Sends the deferred writes; counts, if given, are the rows each set of a statement batch queued. */
    private void flushOps(int[] counts) throws AdapterException
    {
        if (pendingOps.isEmpty())
            return;
        ArrayList<TableOp> ops = TableOp.mergeAll(new ArrayList<TableOp>(pendingOps));
        pendingOps.clear();
        ArrayList<AdapterException> failed = new ArrayList<AdapterException>();
        ArrayList<AdapterException> rowErrors = new ArrayList<AdapterException>();
        flushing = true;
        Object saved = limits.acquire(callLimit, callBehavior);
        try
        {
            for (TableOp op : ops)
                for (AdapterException e : op.execute(this))
                {
                    rowErrors.add(e);
                    if (e != null)
                        failed.add(e);
                }
        }
        finally
        {
            limits.release(saved);
            flushing = false;
        }
        if (!failed.isEmpty())
        {
            AdapterException e = ErrorCodes.createWithArgs(17, new Object[] { Integer.valueOf(failed.size()), Integer.valueOf(rowErrors.size()) });
            for (int i = 0, row = 0; counts != null && i < counts.length; i++)
                for (int n = counts[i]; n > 0 && row < rowErrors.size(); n--)
                    if (rowErrors.get(row++) != null)
                        counts[i] = java.sql.Statement.EXECUTE_FAILED;
            throw new BatchAdapterException(e.getMessage(), failed.get(0).getSqlState(), failed.get(0).getErrorCode(),
                failed.toArray(new AdapterException[failed.size()])).setUpdateCounts(counts);
        }
    }

    /**
     * Runs a statement once per parameter set, its cloud writes held back and then sent together (one
     * RowBatch per table: SOAP calls of 200 rows, or a Bulk job), unless a deferred transaction holds them
     * until commit. A failure is a BatchAdapterException with the counts of the sets that ran.
     */
    final int[] executeBatch(SqlQuery q, Object[][] sets) throws AdapterException
    {
        int[] counts = new int[sets.length];
        boolean send = !deferred;
        deferred = true;
        int done = 0;
        AdapterException failure = null;
        try
        {
            for (; done < sets.length; done++)
                counts[done] = execute(q, sets[done], 0, false).getUpdateCount();
        }
        catch (AdapterException e)
        {
            failure = e;
        }
        finally
        {
            deferred = !send;
        }
        counts = Arrays.copyOf(counts, done);
        if (send)
            flushOps(counts);
        if (failure != null)
            throw new BatchAdapterException(failure.getMessage(), failure.getSqlState(), failure.getErrorCode(), null)
                .setUpdateCounts(counts);
        return counts;
    }

    // ---- statements

    final SqlQuery prepare(String sql) throws AdapterException
    {
        SqlQuery q = new SqlQuery(sql);
        synchronized (database)
        {
            compile(q);
        }
        return q;
    }

    private void compile(SqlQuery q) throws AdapterException
    {
        q.version = database.version;
        PlanBuilder builder = new PlanBuilder(this, database, new SqlRecord(q.sql));
        builder.compileStatement(q);
    }

    /** Runs a statement with its parameter values. */
    final CloudSqlException execute(SqlQuery q, Object[] params, int maxRows, boolean stream) throws AdapterException
    {
        ErrorCodes.check(!closed && !q.isClosed(), 516);
        synchronized (database)
        {
            if (q.version != database.version)
                compile(q);
            q.bindParameters(params);
            if (readOnly && !q.isQuery() && q.kind < SqlQuery.COMMIT)
                throw ErrorCodes.create(33, q.sql);
            if (q.isDDL())
                commitLocal();
            runId++;
            int mark = mark();
            Object saved = limits.acquire(callLimit, callBehavior);
            try
            {
                CloudSqlException r = q.run(this, maxRows, stream && !replaying);
                if (autoCommit && !r.hasMoreRows())
                    commitLocal();
                return r;
            }
            catch (AdapterException | RuntimeException e)
            {
                undoTo(mark);
                throw e;
            }
            finally
            {
                limits.release(saved);
            }
        }
    }

    /** Adds up to max more rows to a result. */
    final int fetch(CloudSqlException result, int max) throws AdapterException
    {
        synchronized (database)
        {
            Object saved = limits.acquire(callLimit, callBehavior);
            try
            {
                return result.fetch(max);
            }
            finally
            {
                limits.release(saved);
            }
        }
    }

    final void close()
    {
        if (closed)
            return;
        pendingOps.clear();
        undoTo(0);
        closed = true;
        database.closeSession(this);
    }

    // ---- the native bridge

    /** Checks that a native driver proxy and this engine fit together. */
    static void verify(String java, String driver)
    {
        if (driver == null || driver.length() == 0)
            throw new IllegalArgumentException("No driver name");
        if (java == null || !java.startsWith(CloudSqlEngine.PROTOCOL_VERSION))
            throw new IllegalArgumentException("Driver proxy protocol " + java + " does not match " + CloudSqlEngine.PROTOCOL_VERSION);
    }

    /** The logger name part for a driver name: its letters and digits in lower case. */
    static String loggerSuffix(String driver)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : driver.toCharArray())
            if (Character.isLetterOrDigit(c))
                sb.append(Character.toLowerCase(c));
        return sb.length() == 0 ? "driver" : sb.toString();
    }

    /**
     * Opens a session for a connect request: the request's main string holds
     * the properties CloudSqlEngine.open takes, in java.util.Properties
     * syntax (each value whole), its parameters the call limit, the call
     * behavior and read-only. The reply carries the session id.
     */
    static CloudSqlException open(Logger logger, ErrorBuilder errors, CloudSqlException request) throws AdapterException
    {
        ConfigReader config = new ConfigReader();
        String text = request.mainString == null ? "" : request.mainString;
        try
        {
            config.load(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
        }
        catch (IOException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
        Object[] p = Arrays.copyOf(request.parameters, 3);
        CloudSqlEngine engine = CloudSqlEngine.open(config, "", p[0] == null ? 0 : ((Integer) p[0]).intValue(),
            p[1] == null ? 1 : ((Integer) p[1]).intValue(), 0, null, 0, Boolean.TRUE.equals(p[2]));
        int id;
        synchronized (bridged)
        {
            id = nextBridgeId++;
            bridged.put(Integer.valueOf(id), engine.getSession());
        }
        logger.fine("Driver proxy session " + id + " opened");
        CloudSqlException reply = CloudSqlException.updateCount(0);
        reply.sessionId = id;
        return reply;
    }

    static Connection2 bridgedSession(int id) throws AdapterException
    {
        synchronized (bridged)
        {
            Connection2 c = bridged.get(Integer.valueOf(id));
            ErrorCodes.check(c != null && !c.closed, 516);
            return c;
        }
    }

    static Connection2 forgetBridged(int id)
    {
        synchronized (bridged)
        {
            return bridged.remove(Integer.valueOf(id));
        }
    }

    /**
     * Reads a java.util.logging configuration once per file: the named file
     * if it exists, else the default one if it exists; without either the
     * host program's logging set-up stays as it is.
     */
    public static void configureLogging(String configFileName, String defaultFileName)
    {
        String name = configFileName != null && new File(configFileName).isFile() ? configFileName : defaultFileName;
        if (name == null || !new File(name).isFile())
            return;
        synchronized (loggingConfigured)
        {
            if (!loggingConfigured.add(name))
                return;
        }
        try (InputStream in = new FileInputStream(name))
        {
            LogManager.getLogManager().readConfiguration(in);
        }
        catch (IOException e)
        {
            Logger.getLogger("com.obvivio.sforcecloud.sql").fine("Cannot read logging configuration " + name + ": " + e);
        }
    }
}
