/*
 * Keeps one database object per file location, or per persistence id and location, in a static map
 * while sessions are attached. attach logs each session in to the adapter metadata; the first
 * attach also builds a TableNode for each table of the remote data source maps and replays the
 * stored script. closeSession checkpoints the files and unregisters the database when the last
 * session leaves. change runs DDL: local tables and views are rebuilt in the catalog and appended
 * to the script, while DDL on a remote schema goes through the data source's statement and then
 * reloads that schema. Each catalog change goes through changed, which bumps version and fires a
 * schema event.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.NamedMetadataContainer;
import com.obvivio.sforcecloud.adapter.StatementBase;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.CloudMetadata;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.DatabaseMap;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.index.IndexIterator;
import com.obvivio.sforcecloud.sql.lib.FileResourceLoader;
import com.obvivio.sforcecloud.sql.lib.JdbcFileStore;
import com.obvivio.sforcecloud.sql.lib.ResourceLoader;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * A database of the engine, shared by the sessions that open the same
 * files: its catalog of schemas and tables (one TableNode per adapter
 * table, local tables and views of PUBLIC), the adapter metadata, and the
 * files that keep local tables, views and caches.
 */
final class CloudAdapter
{
    /**
     * Databases by key, guarded by synchronizing on the map itself; an entry is removed when its
     * last session closes or when the first attach fails.
     */
    private static final HashMap<String, CloudAdapter> open = new HashMap<String, CloudAdapter>();

    final String name;
    /**
     * The key this database is stored under in open, kept so the entry can be removed.
     */
    private final String openKey;
    final ResourceLoader loader;
    final Logger logger;
    private final Catalog catalog;
    final TableRegistry tableRegistry;
    final SchemaEvents events = new SchemaEvents();
    final ArrayList<DataSourceConfig> schemaDefinitions = new ArrayList<DataSourceConfig>();
    SchemaCatalog schemaCatalog;
    CloudMetadata metadata;
    final String adapterName;
    final ScriptStore files;
    /**
     * Bumped by changed on each table added or removed and each cache change.
     */
    int version;
    /**
     * Set only after the first successful attach has loaded the maps and replayed the script.
     */
    private boolean loaded;
    /**
     * Whether the files are checkpointed when the last session closes; each attach overwrites it
     * from its config, so the latest attach decides.
     */
    private boolean shutdown = true;
    private final ArrayList<Connection2> sessions = new ArrayList<Connection2>();

    private CloudAdapter(String name, String key, String adapterName, String persistenceInfo, String persistenceID)
        throws AdapterException
    {
        this.name = name;
        this.openKey = key;
        this.adapterName = adapterName;
        this.logger = Logger.getLogger("datadirect.cloud.sql." + (adapterName == null ? "engine" : adapterName));
        // Without a persistence id, files go through a FileResourceLoader; with one, through a
        // JdbcFileStore under the parsed id.
        this.loader = persistenceID == null ? new FileResourceLoader(null)
            : new JdbcFileStore(new DbContext(logger), persistenceInfo, parseId(persistenceID));
        this.catalog = new Catalog(this);
        this.tableRegistry = catalog.tables;
        this.files = new ScriptStore(this);
        // PUBLIC is requested at construction, before any data source schema.
        catalog.getSchema("PUBLIC");
    }

    private static int parseId(String id) throws AdapterException
    {
        try
        {
            // Whitespace around the id is ignored; a value that is not an integer raises error 503
            // naming persistenceID.
            return Integer.parseInt(id.trim());
        }
        catch (NumberFormatException e)
        {
            throw ErrorCodes.create(503, "persistenceID");
        }
    }

    /**
     * The database of the files named by the base path, opened if no session
     * has it; with persistenceInfo and persistenceID the files are rows of an
     * external database (JdbcFileStore) under that id.
     */
    static CloudAdapter get(String base, String adapterName, String persistenceInfo, String persistenceID)
        throws AdapterException
    {
        // Made absolute so different relative spellings of one place share a database.
        String path = new File(base).getAbsolutePath();
        boolean external = persistenceInfo != null && persistenceInfo.length() > 0 && persistenceID != null
            && persistenceID.length() > 0;
        // External storage needs both persistenceInfo and persistenceID non-empty. The key then
        // puts the trimmed id before the path: id " 7 " and path /data/db give "7@/data/db", so
        // one location under different ids gives separate databases.
        String key = external ? persistenceID.trim() + "@" + path : path;
        synchronized (open)
        {
            // Lookup and creation happen under one lock, so two sessions cannot create two
            // databases for one key.
            CloudAdapter db = open.get(key);
            if (db == null)
            {
                db = new CloudAdapter(path, key, adapterName, persistenceInfo, external ? persistenceID : null);
                open.put(key, db);
            }
            return db;
        }
    }

    Catalog getCatalog()
    {
        return catalog;
    }

    /** Attaches a new session: the adapter logs it in, the first one loads the tables and the files. */
    synchronized void attach(Connection2 session, ConfigReader config) throws AdapterException
    {
        // Any value but "false" (ignoring case), including a missing property, keeps shutdown on.
        shutdown = !"false".equalsIgnoreCase(config.getProperty("shutdown"));
        if (adapterName != null)
        {
            // The adapter metadata is created by the first attach and shared; each session gets
            // its own registry from it and receives that registry's errors.
            if (metadata == null)
                metadata = new CloudMetadata(adapterName, name);
            session.registry = metadata.open(config, session);
            session.registry.setErrorListener(session);
        }
        sessions.add(session);
        if (!loaded)
        {
            try
            {
                loadMaps(session);
                if (defaultRemoteSchema(session) != null)
                    session.defaultSchema = defaultRemoteSchema(session); // the script's names were written with it
                // replaying stops logChange, so replayed statements are not appended to the script
                // again; the finally block resets it even when loading fails.
                session.replaying = true;
                files.replay(session);
            }
            catch (AdapterException | RuntimeException e)
            {
                // A failed first load detaches the session and, if no session is left, unregisters
                // the database so a later get builds a fresh one; loaded stays false.
                sessions.remove(session);
                if (sessions.isEmpty())
                    synchronized (open)
                    {
                        open.remove(openKey);
                    }
                throw e;
            }
            finally
            {
                session.replaying = false;
            }
            loaded = true;
            // Runs once, after loading: each cloud table node is dispatched with the session that
            // loaded it.
            for (Node2 n : tableRegistry.list())
                if (n.type == Node2.TYPE_CLOUD)
                    n.dispatch(session, 1, 0);
        }
        // Every session, first or not, starts in the default remote schema when there is one.
        String remote = defaultRemoteSchema(session);
        if (remote != null)
            session.defaultSchema = remote;
    }

    synchronized void closeSession(Connection2 session)
    {
        sessions.remove(session);
        if (sessions.isEmpty())
        {
            // The last session to leave checkpoints the files only when shutdown is on; either way
            // the database is then unregistered.
            if (shutdown)
                files.checkpoint();
            synchronized (open)
            {
                open.remove(openKey);
            }
        }
    }

    // ---- schemas and tables

    /** One TableNode per table of each data source map, in the schema of its data source. */
    private void loadMaps(Connection2 session) throws AdapterException
    {
        // Local data sources and those without an adapter map are skipped, so schemaDefinitions
        // holds only remote ones, in metadata order.
        schemaDefinitions.clear();
        if (metadata != null)
            for (int i = 0; i < metadata.getSchemaCount(); i++)
            {
                DataSourceConfig ds = metadata.getSchema(i);
                if (ds.isLocal() || ds.getAdapter() == null)
                    continue;
                schemaDefinitions.add(ds);
                loadMap(session, ds);
            }
        schemaCatalog = new SchemaCatalog(this);
        events.addListener(schemaCatalog);
    }

    private void loadMap(Connection2 session, DataSourceConfig ds) throws AdapterException
    {
        // The schema is taken by the data source's name and bound to it; each table is keyed by
        // its name within that schema's key.
        CatalogSchema schema = catalog.getSchema(ds.getName());
        schema.source = ds;
        DatabaseMap map = ds.getAdapter();
        for (int j = 0; j < map.getTableCount(); j++)
        {
            SourceTable st = map.getTable(j);
            ColumnKey key = Catalog.keyFor(st.getName(), schema.key);
            // The source table is registered under the key before the node is built and
            // initialized, and the node is added last.
            tableRegistry.setSource(key, st);
            TableNode node = new TableNode(catalog, key, Node2.TYPE_CLOUD);
            node.initialize(session);
            tableRegistry.add(node);
        }
    }

    ArrayList<String> schemaNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        // PUBLIC first, then the remote schemas in metadata order.
        names.add("PUBLIC");
        for (DataSourceConfig ds : schemaDefinitions)
            names.add(ds.getName());
        return names;
    }

    String defaultRemoteSchema(Connection2 session)
    {
        // The metadata's default name is used only if the catalog holds that schema, otherwise the
        // first remote source. Null when there is no metadata or no remote source, and callers
        // then leave the session's default as it is.
        if (metadata != null && !schemaDefinitions.isEmpty())
        {
            String name = metadata.getDefaultSchemaName();
            return name != null && catalog.findSchema(name) != null ? name : schemaDefinitions.get(0).getName();
        }
        return null;
    }

    private String schemaOf(Connection2 session, ColumnKey name)
    {
        // Unqualified names take the session's default schema. A qualified name prefers an exact
        // match among known schemas, then a case-insensitive one with the known spelling, else the
        // name as written: with Sales known, "SALES" resolves to "Sales".
        if (name.scope == null)
            return session.defaultSchema;
        for (String s : schemaNames())
            if (s.equals(name.scope.name))
                return s;
        for (String s : schemaNames())
            if (s.equalsIgnoreCase(name.scope.name))
                return s;
        return name.scope.name;
    }

    boolean isRemoteSchema(Connection2 session, ColumnKey name)
    {
        CatalogSchema s = catalog.findSchema(schemaOf(session, name));
        // An unknown schema counts as local.
        return s != null && s.isRemote();
    }

    /** A table by name: in the schema given, else the default schema, then PUBLIC; exact names first. */
    Node2 findTable(Connection2 session, String schema, String table)
    {
        // The default schema is tried before PUBLIC; a null default schema matches no table.
        String[] schemas = schema != null ? new String[] { schema } : new String[] { session.defaultSchema, "PUBLIC" };
        for (String s : schemas)
        {
            Node2 found = null;
            for (Node2 n : tableRegistry.list())
            {
                // Schema names match ignoring case. A table whose name and schema both match
                // exactly wins at once; otherwise the first case-insensitive match in registry
                // order is kept as the fallback.
                String ns = n.key.scope == null ? null : n.key.scope.name;
                if (ns == null || !ns.equalsIgnoreCase(s))
                    continue;
                if (n.key.name.equals(table) && ns.equals(s))
                    return n;
                if (n.key.name.equalsIgnoreCase(table))
                    found = found == null ? n : found;
            }
            if (found != null)
                return found;
        }
        return null;
    }

    private void addTable(Node2 node)
    {
        tableRegistry.add(node);
        changed(node.key.scope);
    }

    private void removeTable(Node2 node)
    {
        // Removal goes through the catalog's release rather than straight to the registry.
        catalog.release(node);
        changed(node.key.scope);
    }

    private void changed(ColumnKey schema)
    {
        // Bumped even for tables without a schema; events fire only when there is one.
        version++;
        if (schema != null)
            events.fire(schema);
    }

    // ---- changes of tables, views and caches

    void change(Connection2 c, SqlQuery q) throws AdapterException
    {
        // An unknown kind raises error 73; SET_CACHE and REFRESH_CACHE are never written to the
        // script.
        switch (q.kind)
        {
        case SqlQuery.CREATE_TABLE:
            if (isRemoteSchema(c, q.name))
                remoteCreate(c, q);
            else
                createTable(c, q);
            break;
        case SqlQuery.ALTER_ADD: case SqlQuery.ALTER_DROP:
            alterTable(c, q);
            break;
        case SqlQuery.DROP_TABLE: case SqlQuery.DROP_VIEW:
            drop(c, q);
            break;
        case SqlQuery.CREATE_VIEW:
        {
            String schema = schemaOf(c, q.name);
            // Views are refused in a remote schema (error 33) and under a name already taken
            // (error 1); the definition kept is the SQL text from bodyStart on.
            ErrorCodes.check(!catalog.getSchema(schema).isRemote(), 33, schema);
            ColumnKey key = Catalog.keyFor(q.name.name, catalog.getSchema(schema).key);
            ErrorCodes.check(!tableRegistry.contains(key), 1, key.toString());
            addTable(new CachedQuery(c, this, key, q.sql.substring(q.bodyStart), q.viewColumns));
            logChange(c, q.sql);
            break;
        }
        case SqlQuery.CREATE_CACHE:
            createCache(c, (TableNode) q.table, q.cache, q.referencing);
            logChange(c, q.sql);
            break;
        case SqlQuery.DROP_CACHE:
            dropCache((TableNode) q.table);
            logChange(c, q.sql);
            break;
        case SqlQuery.SET_CACHE:
        {
            // cacheTimes holds the last refresh time and then the version.
            CacheStrategy.CacheState state = new CacheStrategy.CacheState();
            state.lastRefreshTime = q.cacheTimes[0];
            state.version = q.cacheTimes[1];
            state.status = q.cacheStatus;
            q.table.cacheStrategy.setState(state);
            break;
        }
        case SqlQuery.REFRESH_CACHE:
            q.table.dispatch(c, 2, 0);
            break;
        default:
            throw ErrorCodes.create(73);
        }
    }

    private void logChange(Connection2 c, String sql) throws AdapterException
    {
        // Nothing is appended during replay; otherwise the statement text is appended to the
        // script as one entry.
        if (!c.replaying)
        {
            ArrayList<String> lines = new ArrayList<String>();
            lines.add(sql);
            log(lines);
        }
    }

    void log(ArrayList<String> lines) throws AdapterException
    {
        files.append(lines);
    }

    private void createTable(Connection2 c, SqlQuery q) throws AdapterException
    {
        CatalogSchema schema = catalog.getSchema(schemaOf(c, q.name));
        ColumnKey key = Catalog.keyFor(q.name.name, schema.key);
        if (tableRegistry.contains(key))
            throw ErrorCodes.create(1, key.toString());
        Node2 t = new Node2(catalog, key, q.temp ? Node2.TYPE_TEMP : Node2.TYPE_MEMORY);
        t.baseTable = true;
        for (SqlColumn col : q.columns)
        {
            // Columns are copied with keys in the new table's scope. An identity column's source
            // is set at its position, which is fieldCount before it is added.
            SqlColumn own = new SqlColumn(Catalog.keyFor(col.getName(), key), col.type, col.size, col.scale);
            own.nullable = col.nullable;
            own.primaryKey = col.primaryKey;
            own.identity = col.identity;
            own.defaultValue = col.defaultValue;
            if (own.identity)
                t.identity = new TableSource(t.fieldCount, 1);
            t.addField(own);
        }
        // The primary key anchor is named SYS_PK_ followed by the table name.
        t.setAnchor(Catalog.keyFor("SYS_PK_" + q.name.name, key), q.primaryKey, true);
        t.phase = 1;
        addTable(t);
        // Temporary tables are never written to the script, so a replay does not recreate them.
        if (!q.temp)
            logChange(c, q.sql);
    }

    private Node2 localTable(Connection2 c, ColumnKey name) throws AdapterException
    {
        Node2 t = findTable(c, name.scope == null ? null : schemaOf(c, name), name.name);
        // Names without a schema go through the default schema and then PUBLIC; a table not found
        // raises error 22.
        if (t == null)
            throw ErrorCodes.create(22, name.toString());
        return t;
    }

    private void alterTable(Connection2 c, SqlQuery q) throws AdapterException
    {
        // Cloud tables are altered through the adapter. A local table is not changed in place: a
        // new Node2 gets the new column list and a copy of every row, then replaces the old one.
        Node2 t = localTable(c, q.name);
        if (t instanceof TableNode)
        {
            remoteAlter(c, q, (TableNode) t);
            return;
        }
        ErrorCodes.check(t.type != Node2.TYPE_VIEW, 55, t.key.name);
        Node2 now = new Node2(catalog, t.key, t.type);
        now.baseTable = true;
        int drop = -1;
        if (q.kind == SqlQuery.ALTER_DROP)
        {
            drop = t.columnIndexOf(q.columnName);
            // Dropping a missing column raises error 28, dropping a key column error 33, and
            // adding an existing name error 2.
            if (drop < 0)
                throw ErrorCodes.create(28, q.columnName);
            for (int k : t.keyColumns)
                ErrorCodes.check(k != drop, 33, q.columnName);
        }
        else if (t.columnIndexOf(q.column.getName()) >= 0)
            throw ErrorCodes.create(2, q.column.getName());
        for (int i = 0; i < t.fieldCount; i++)
            if (i != drop)
                now.addField(t.getColumn(i));
        Object fill = null;
        if (q.kind == SqlQuery.ALTER_ADD)
        {
            SqlColumn col = new SqlColumn(Catalog.keyFor(q.column.getName(), t.key), q.column.type, q.column.size, q.column.scale);
            col.nullable = q.column.nullable;
            col.defaultValue = q.column.defaultValue;
            now.addField(col);
            if (col.defaultValue != null)
                fill = SqlColumn.convert(col.defaultValue.evaluate(c), col.type);
            // A column that is neither nullable nor given a default can only be added to an empty
            // table (error 4).
            ErrorCodes.check(fill != null || col.nullable || t.isEmpty(), 4, col.getName());
        }
        // Key positions after the dropped column shift down by one: keys {0, 3} with column 2
        // dropped become {0, 2}.
        int[] pk = t.keyColumns.clone();
        for (int i = 0; i < pk.length; i++)
            if (drop >= 0 && pk[i] > drop)
                pk[i]--;
        now.setAnchor(t.getJoin(0).getTarget(), pk, true);
        // Dropping the identity column discards the identity; otherwise its position shifts like
        // the keys and peek carries its current value over.
        if (t.identity != null && t.identity.column != drop)
            now.identity = new TableSource(t.identity.column - (drop >= 0 && t.identity.column > drop ? 1 : 0), t.identity.peek());
        IndexIterator rows = t.scan();
        for (Row r = rows.next(); r != null; r = rows.next())
        {
            // Each row is copied without the dropped slot; an added column takes the converted
            // default, or null.
            Object[] values = new Object[now.fieldCount];
            for (int i = 0, j = 0; i < t.fieldCount; i++)
                if (i != drop)
                    values[j++] = r.values[i];
            if (q.kind == SqlQuery.ALTER_ADD)
                values[now.fieldCount - 1] = fill;
            now.insertRow(null, values);
        }
        // The old table is removed before the new one is added under the same key.
        removeTable(t);
        addTable(now);
        if (t.type != Node2.TYPE_TEMP)
            logChange(c, q.sql);
    }

    private void drop(Connection2 c, SqlQuery q) throws AdapterException
    {
        // A missing table is ignored under IF EXISTS and raises error 22 otherwise.
        Node2 t = findTable(c, q.name.scope == null ? null : schemaOf(c, q.name), q.name.name);
        if (t == null)
        {
            if (q.ifExists)
                return;
            throw ErrorCodes.create(22, q.name.toString());
        }
        boolean view = t.type == Node2.TYPE_VIEW;
        // DROP VIEW must name a view and DROP TABLE a table, else error 55.
        ErrorCodes.check(view == (q.kind == SqlQuery.DROP_VIEW), 55, t.key.name);
        if (t instanceof TableNode)
        {
            TableNode node = (TableNode) t;
            Statement2 stmt = c.getStatement(node.metadata);
            refreshSchema(c, node.metadata.getAdapter().getOwner(), stmt, stmt.getIndexes(node.metadata, q.cascade));
            return;
        }
        // Views built on the dropped view, or referencing the dropped table, block the drop with
        // error 15 unless CASCADE, which removes them first.
        for (Node2 n : tableRegistry.list())
        {
            if (n == t || n.type != Node2.TYPE_VIEW)
                continue;
            CachedQuery v = (CachedQuery) n;
            if (view ? v.dependsOn((CachedQuery) t) : v.referencesNode(t))
            {
                ErrorCodes.check(q.cascade, 15, t.key.name);
                removeTable(v);
            }
        }
        removeTable(t);
        if (t.type != Node2.TYPE_TEMP)
            logChange(c, q.sql);
    }

    // ---- DDL of a data source, through its adapter

    private Statement2 statementFor(Connection2 c, CatalogSchema schema) throws AdapterException
    {
        Statement2 stmt = c.getStatement(schema.source.getName());
        // Error 37 when the session has no statement for the data source.
        ErrorCodes.check(stmt != null, 37, schema.key.name);
        return stmt;
    }

    private void remoteCreate(Connection2 c, SqlQuery q) throws AdapterException
    {
        CatalogSchema schema = catalog.getSchema(schemaOf(c, q.name));
        Statement2 stmt = statementFor(c, schema);
        // The adapter describes a new object for the data source, named from the statement; it
        // runs the text from bodyStart on, and the changes it reports drive a reload of the
        // schema.
        NamedMetadataContainer object = metadata.getAdapter(schema.source.getType()).describeObject(schema.source);
        object.setName(q.name.name);
        object.execute(stmt, new SqlRecord(q.sql.substring(q.bodyStart)));
        refreshSchema(c, schema.source, stmt, stmt.getOrdinals(object));
    }

    private void remoteAlter(Connection2 c, SqlQuery q, TableNode t) throws AdapterException
    {
        Statement2 stmt = c.getStatement(t.metadata);
        DataSourceConfig ds = t.metadata.getAdapter().getOwner();
        if (q.kind == SqlQuery.ALTER_ADD)
        {
            StatementBase field = metadata.getAdapter(ds.getType()).getConnectionInfo();
            SqlRecord body = new SqlRecord(q.sql.substring(q.bodyStart));
            // The column name is read first from the body, and the rest of the body is passed to
            // init along with it.
            String column = body.readName();
            field.init(stmt, t.metadata, column, body);
            refreshSchema(c, ds, stmt, stmt.getIndexesFor(t.metadata, field, 0));
            return;
        }
        // A drop needs the column to exist in the table (error 28); the adapter's keys for that
        // column then drive the reload.
        int i = t.columnIndexOf(q.columnName);
        if (i < 0)
            throw ErrorCodes.create(28, q.columnName);
        ColumnMapping column = t.metadata.getColumn(i);
        refreshSchema(c, ds, stmt, stmt.getKeys(column));
    }

    /** Reloads a data source's map after a change of its objects and rebuilds its tables. */
    private void refreshSchema(Connection2 c, DataSourceConfig ds, Statement2 stmt, HashMap<String, Integer> changes)
        throws AdapterException
    {
        // Every table of the schema is removed after noting any cache definition it had, and the
        // map is reloaded into fresh TableNodes. Each noted definition is then run again as SQL.
        metadata.configureSchema(stmt, ds, false, changes);
        CatalogSchema schema = catalog.getSchema(ds.getName());
        ArrayList<String> caches = new ArrayList<String>();
        for (Node2 n : tableRegistry.list())
            if (n.key.scope == schema.key)
            {
                String def = n.cacheStrategy.getCacheTableName(n);
                if (def != null)
                    caches.add(def);
                removeTable(n);
            }
        loadMap(c, ds);
        String saved = c.defaultSchema;
        // The data source becomes the default schema while definitions run, so their unqualified
        // names resolve there; the finally block restores the session's own default even if one
        // fails.
        c.defaultSchema = ds.getName();
        try
        {
            for (String def : caches)
                c.execute(c.prepare(def), null, 0, false);
        }
        finally
        {
            c.defaultSchema = saved;
        }
        changed(schema.key);
    }

    // ---- caches

    /**
     * Puts a cache on a cloud table: an ExpiringCache over a cursor that
     * reads all its columns (with the cache's filter), or, with REFERENCING,
     * a QueryResultCache over one relationship query that fills the table
     * and the tables it references.
     */
    void createCache(Connection2 c, TableNode t, CacheDefinition def, ArrayList<String[]> referencing)
        throws AdapterException
    {
        t.setCacheable(true);
        // An existing cache matching this table is dropped before the new one is built.
        if (t.cacheStrategy.getTable() != null && t.cacheStrategy.matchesTable(t))
            dropCache(t);
        CloudTableCursor main = cacheCursor(t, t.key.name);
        if (def.filter != null)
        {
            // The filter is resolved against a scope whose only source is the main cursor, and is
            // kept as the definition's parent.
            Operator scope = new Operator();
            scope.from.add(main);
            scope.joinConditions.add(null);
            PlanBuilder p = new PlanBuilder(c, this, new SqlRecord(def.filter));
            Expression filter = p.parseExpression(scope);
            p.resolveIn(scope, filter);
            def.parent = filter;
            main.setWhere(c, filter);
        }
        CacheStrategy strategy;
        ArrayList<TableNode> covered = new ArrayList<TableNode>();
        covered.add(t);
        if (referencing == null)
        {
            main.prepare(c, new ArrayList<Cursor>());
            strategy = new ExpiringCache(def, main);
        }
        else
        {
            DatabaseMap map = t.metadata.getAdapter();
            HashMap<SourceTable, ForeignKeyRelation> refs = new HashMap<SourceTable, ForeignKeyRelation>();
            ArrayList<ColumnSource> edges = new ArrayList<ColumnSource>();
            HashMap<SourceTable, CloudTableCursor> cursors = new HashMap<SourceTable, CloudTableCursor>();
            cursors.put(t.metadata, main);
            for (String[] ref : referencing)
            {
                // Each entry is a table name and a relationship name, looked up in the cached
                // table's schema. Both ends of the relationship must already have a cursor (the
                // main table, this entry's table or an earlier entry's), else error 265, so entry
                // order matters.
                Node2 other = findTable(c, t.key.scope.name, ref[0]);
                ForeignKeyRelation rel = map.getRelation(ref[1]);
                if (!(other instanceof TableNode) || rel == null)
                    throw ErrorCodes.create(265, ref[0] + '.' + ref[1]);
                TableNode o = (TableNode) other;
                refs.put(o.metadata, rel);
                covered.add(o);
                CloudTableCursor oc = cursors.get(o.metadata);
                if (oc == null)
                {
                    oc = cacheCursor(o, o.key.name);
                    cursors.put(o.metadata, oc);
                }
                CloudTableCursor fk = cursors.get(rel.getForeignKeyTable()), pk = cursors.get(rel.getPrimaryKeyTable());
                if (fk == null || pk == null)
                    throw ErrorCodes.create(265, ref[0] + '.' + ref[1]);
                edges.add(new ColumnSource(fk, pk, fk, pk, rel));
            }
            def.setReferencing(refs);
            JoinCursor query = new JoinCursor(main);
            query.noBuffer = true;
            query.computeSelectivity(edges);
            strategy = new QueryResultCache(def, query);
        }
        // Every covered table shares one strategy, so dropCache on any of them turns caching off
        // for all.
        for (TableNode n : covered)
        {
            n.setCacheable(true);
            n.setState(strategy);
        }
        changed(t.key.scope);
    }

    private CloudTableCursor cacheCursor(TableNode t, String alias)
    {
        CloudTableCursor cursor = new CloudTableCursor(t, alias, false);
        // Every column is marked used, so the cache reads whole rows.
        for (int i = 0; i < t.columnCount; i++)
            cursor.markUsed(i);
        return cursor;
    }

    void dropCache(TableNode t) throws AdapterException
    {
        CacheStrategy strategy = t.cacheStrategy;
        // Only TableNodes sharing this table's strategy are turned off; the strategy object itself
        // is left on the nodes.
        for (Node2 n : tableRegistry.list())
            if (n.cacheStrategy == strategy && n instanceof TableNode)
                n.setCacheable(false);
        changed(t.key.scope);
    }
}
