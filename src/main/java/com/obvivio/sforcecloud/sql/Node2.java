package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.ColumnMap;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.query.QueryNode2;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.index.IndexIterator;
import com.obvivio.sforcecloud.sql.lib.ItemList;
import com.obvivio.sforcecloud.sql.lib.NamedItemList;
import com.obvivio.sforcecloud.sql.lib.ObjectCache;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A table of the engine: a local table of PUBLIC, a temporary table, a
 * cloud table (TableNode, whose local rows are its cache) or a view
 * (CachedQuery). Columns are its fields, the primary index its anchor and
 * every index a join of the table's rows.
 */
public class Node2 implements IndexAware
{
    static final int TYPE_MEMORY = 0;
    static final int TYPE_TEMP = 1;
    static final int TYPE_CLOUD = 4;
    static final int TYPE_VIEW = 7;

    final Catalog catalog;
    final CloudAdapter adapter;
    final ColumnKey key;
    final ColumnKey tableKey;
    final int type;
    boolean baseTable;
    boolean transientRows;
    boolean precompiled;
    int phase;
    CacheStrategy cacheStrategy = CacheStrategy.NO_CACHE;

    private SqlColumn[] fields = new SqlColumn[0];
    int fieldCount;
    int columnCount;
    int parameterCount;
    int[] keyColumns = new int[0];
    int anchorState;
    int joinState;
    private final ArrayList<IndexScan> joins = new ArrayList<IndexScan>();
    final ObjectCache cache = new ObjectCache();
    TableSource identity;
    private int rowCount;
    private int nextRowId;

    Node2(Catalog catalog, ColumnKey key, int type)
    {
        this.catalog = catalog;
        this.adapter = catalog.adapter;
        this.key = key;
        this.tableKey = key;
        this.type = type;
        this.transientRows = type == TYPE_TEMP;
    }

    Node2(CloudAdapter adapter, ColumnKey key, int type)
    {
        this(adapter.getCatalog(), key, type);
    }

    // ---- columns

    final void addField(SqlColumn column)
    {
        fields = Arrays.copyOf(fields, fieldCount + 1);
        fields[fieldCount++] = column;
        columnCount = parameterCount = fieldCount;
    }

    final SqlColumn getField(int i)
    {
        return fields[i];
    }

    public SqlColumn getColumn(int i)
    {
        return fields[i];
    }

    final int columnIndexOf(String name)
    {
        for (int i = 0; i < fieldCount; i++)
            if (fields[i].definition.name.equals(name))
                return i;
        int found = -1;
        for (int i = 0; i < fieldCount; i++)
            if (fields[i].definition.name.equalsIgnoreCase(name))
            {
                if (found >= 0)
                    return -1;
                found = i;
            }
        return found;
    }

    final ColumnKey getKey()
    {
        return key;
    }

    final boolean references(ColumnKey other)
    {
        return other != null && key.equals(other.tableKey);
    }

    final boolean isCloud()
    {
        return type == TYPE_CLOUD && isReadOnly();
    }

    public final boolean[] newUsedFlags()
    {
        return new boolean[columnCount];
    }

    /** The column types. */
    final int[] getFlags()
    {
        int[] types = new int[fieldCount];
        for (int i = 0; i < fieldCount; i++)
            types[i] = fields[i].type;
        return types;
    }

    /** Access flags of the table: 1 select, 2 delete, 4 insert, 8 update. */
    int getTableFlags()
    {
        return type == TYPE_VIEW ? 1 : 15;
    }

    /** Access flags of a column: 1 select, 4 insert, 8 update. */
    int getColumnFlags(int n)
    {
        return type == TYPE_VIEW ? 1 : 13;
    }

    /** The declared length of a column. */
    int getColumnType(int n)
    {
        return fields[n].size;
    }

    /** Local tables keep their rows; a cloud table only while its cache is enabled. */
    boolean isReadOnly()
    {
        return type == TYPE_VIEW;
    }

    int lookup(Connection2 conn, int option)
    {
        return Integer.MAX_VALUE;
    }

    /** Builds the columns and the primary key of a cloud table from its adapter table. */
    final void prepare(Connection2 conn) throws AdapterException
    {
        SourceTable source = catalog.tables.getTable(key);
        if (source == null || fieldCount > 0)
            return;
        int n = source.getColumnCount();
        int pkCount = 0;
        for (int i = 0; i < n; i++)
        {
            ColumnMapping m = source.getColumn(i);
            int sqlType = m.getSqlType();
            int size = SqlColumn.isNumber(sqlType) ? m.getPrecision() : m.getLength();
            SqlColumn col = new SqlColumn(Catalog.keyFor(m.getName(), key), sqlType, size, m.getScale());
            col.nullable = m.isNullable();
            col.primaryKey = m.isPrimaryKey() || m.getPrimaryKeyOrdinal() >= 0;
            if (col.primaryKey)
                pkCount++;
            addField(col);
        }
        int[] pk = new int[pkCount];
        for (int i = 0, j = 0; i < n; i++)
            if (fields[i].primaryKey)
                pk[j++] = i;
        setAnchor(Catalog.keyFor("SYS_PK_" + key.name, key), pk, true);
        phase = 1;
    }

    /** Sets the columns of a view from its result metadata. */
    final void setErrors(CloudSqlException.ErrorList meta, int count)
    {
        for (int i = 0; i < count; i++)
        {
            SqlColumn col = new SqlColumn(Catalog.keyFor(meta.labels[i], key), meta.types[i], meta.precisions[i], meta.scales[i]);
            col.nullable = meta.nullables[i] != 0;
            addField(col);
        }
        phase = 1;
    }

    /** Enabling or dropping a cache; only cloud tables have one. */
    void setCacheable(boolean enable) throws AdapterException
    {
        ErrorCodes.check(type == TYPE_CLOUD, 55);
        if (!enable)
        {
            cacheStrategy = CacheStrategy.NO_CACHE;
            clear(null);
        }
    }

    // ---- indexes

    final int getIndexCount()
    {
        return joins.size();
    }

    final IndexScan getJoin(int i)
    {
        return joins.get(i);
    }

    final int getJoinCount()
    {
        return joins.size();
    }

    /** Makes the primary index over the key columns (none: row order). */
    final void setAnchor(ColumnKey name, int[] columns, boolean forward)
    {
        keyColumns = columns.clone();
        Arrays.sort(keyColumns);
        int[] types = new int[columns.length];
        for (int i = 0; i < columns.length; i++)
            types[i] = fields[columns[i]].type;
        IndexScan primary = new IndexScan(null, name, this, columns, types, columns.length > 0, true, false, !forward,
            null, null, transientRows);
        primary.position = 0;
        if (joins.isEmpty())
            joins.add(primary);
        else
            joins.set(0, primary);
        anchorState = columns.length > 0 ? 1 : 0;
    }

    /** Adds an index like the given one (at the end when at is -1). */
    final void addJoin(IndexScan like, int at, int state)
    {
        IndexScan index = new IndexScan(null, like.getTarget(), this, like.columns, like.types, like.unique, false, false,
            false, null, null, transientRows);
        joins.add(at < 0 ? joins.size() : at, index);
        for (int i = 0; i < joins.size(); i++)
            joins.get(i).position = i;
        joinState = state;
    }

    final IndexScan getIndex()
    {
        return joins.get(0);
    }

    final KeyIndex getKeyIndex()
    {
        return joins.get(0);
    }

    // ---- rows

    final int getRowCount()
    {
        return rowCount;
    }

    boolean isEmpty()
    {
        return rowCount == 0;
    }

    final RowBase getRow(int rowKey, Cell cell)
    {
        return (RowBase) cache.get(Integer.valueOf(rowKey));
    }

    final IndexIterator scan()
    {
        return joins.get(0).openAll(null);
    }

    /** Stores a row; local tables record it in the session's transaction. */
    final Record insertRow(Connection2 conn, Object[] values) throws AdapterException
    {
        for (int i = 0; i < fieldCount && type != TYPE_CLOUD; i++)
            if (values[i] == null && !fields[i].nullable)
                throw ErrorCodes.create(4, fields[i].definition.name);
        Record row = Record.create(this, values);
        row.setKey(nextRowId++);
        row.loaded = false;
        int done = 0;
        try
        {
            for (; done < joins.size(); done++)
                joins.get(done).insert(row);
        }
        catch (AdapterException e)
        {
            for (int i = 0; i < done; i++)
                joins.get(i).delete(row);
            throw e;
        }
        cache.put(Integer.valueOf(row.key), row);
        rowCount++;
        if (conn != null && type == TYPE_MEMORY)
            conn.logRow(this, row, true);
        return row;
    }

    final void deleteRow(Connection2 conn, Row row) throws AdapterException
    {
        if (cache.get(Integer.valueOf(row.key)) != row)
            return;
        for (int i = joins.size() - 1; i >= 0; i--)
            joins.get(i).delete(row);
        cache.put(Integer.valueOf(row.key), null);
        rowCount--;
        if (conn != null && type == TYPE_MEMORY)
            conn.logRow(this, row, false);
    }

    /** Puts a row deleted by a rolled back change back. */
    final void restoreRow(Row row) throws AdapterException
    {
        for (int i = 0; i < joins.size(); i++)
            joins.get(i).insert(row);
        cache.put(Integer.valueOf(row.key), row);
        rowCount++;
    }

    /** The stored row with the primary key of the values, if any. */
    final Row findByKey(Object[] values) throws AdapterException
    {
        if (keyColumns.length == 0)
            return null;
        IndexScan primary = joins.get(0);
        Object[] k = new Object[primary.columns.length];
        for (int i = 0; i < k.length; i++)
        {
            k[i] = values[primary.columns[i]];
            if (k[i] == null)
                return null;
        }
        return primary.findRow(k);
    }

    /** The stored row equal to the values: by primary key, else by all columns. */
    final Row findStored(DataRow data) throws AdapterException
    {
        if (data.row != null && cache.get(Integer.valueOf(data.row.key)) == data.row)
            return data.row;
        if (keyColumns.length > 0)
            return findByKey(data.values);
        IndexIterator it = scan();
        for (Row r = it.next(); r != null; r = it.next())
            if (sameValues(r.values, data.values))
                return r;
        return null;
    }

    static boolean sameValues(Object[] a, Object[] b) throws AdapterException
    {
        for (int i = 0; i < a.length; i++)
        {
            if (a[i] == null || b[i] == null)
            {
                if (a[i] != b[i])
                    return false;
            }
            else if (SqlColumn.compare(a[i], b[i]) != 0)
                return false;
        }
        return true;
    }

    final void clear(Connection2 conn)
    {
        for (IndexScan index : joins)
            index.reset(conn);
        rowCount = 0;
        for (int i = 0; i < nextRowId; i++)
            cache.put(Integer.valueOf(i), null);
        nextRowId = 0;
    }

    /**
     * Stores the values of a row read from the cloud, replacing the row of
     * the same primary key, and answers the key. The row counts as loaded
     * until processKey() sees it.
     */
    final Object createKey(Object[] values) throws AdapterException
    {
        Row old = findByKey(values);
        if (old != null)
            deleteRow(null, old);
        Record row = insertRow(null, values);
        row.loaded = true;
        return keyColumns.length == 0 ? null : values[keyColumns[0]];
    }

    /** A row reported changed: one loaded by this refresh stays, any other is dropped. */
    final void reloadRow(Connection2 conn, RowBase entry, boolean keep) throws AdapterException
    {
        Record row = (Record) entry;
        if (keep || row.loaded)
            row.loaded = false;
        else
            deleteRow(conn, row);
    }

    /** Drops the stored row with the key of the values. */
    final void evictRow(Connection2 conn, Object[] values) throws AdapterException
    {
        Row row = findByKey(values);
        if (row != null)
            deleteRow(conn, row);
    }

    /** The row source of the current values of a cursor over this table. */
    final Row rowSourceFor(Object[] values) throws AdapterException
    {
        Row stored = type == TYPE_CLOUD && isReadOnly() ? null : findByKey(values);
        return stored != null ? stored : new Row(this, values);
    }

    final void setExecutionMode(Connection2 conn, int mode)
    {
        conn.setWriteMode(mode);
    }

    /** Refreshes the table's cache if it needs it; local tables have none. */
    void dispatch(Connection2 conn, int cause, int version) throws AdapterException
    {
        cacheStrategy.refreshIfNeeded(conn, cause, version);
    }

    void applyArgs(Connection2 conn, Object[] args) throws AdapterException
    {
        bindArgs(args);
    }

    /** Tables take no arguments. */
    protected void bindArgs(Object[] args) throws AdapterException
    {
        ErrorCodes.check(args == null || args.length == 0, 200);
    }

    // ---- changes (local rows; TableNode sends them to the adapter first)

    int executeBatch(Connection2 conn, CloudSqlException rowSet, ColumnMap cm, boolean[] modified) throws AdapterException
    {
        int count = 0;
        for (RowEntry entry = rowSet.head; entry != null; entry = entry.next, count++)
            insertRow(conn, entry.values);
        return count;
    }

    void executeRow(Connection2 conn, Object[] row, ColumnMap cm, boolean[] modified) throws AdapterException
    {
        insertRow(conn, row);
    }

    protected void executeRows(Connection2 conn, ItemList rows) throws AdapterException
    {
        for (int i = 0; i < rows.size(); i++)
        {
            Row stored = findStored((DataRow) rows.get(i));
            if (stored != null)
                deleteRow(conn, stored);
        }
    }

    void executeRowSetFlagged(Connection2 conn, NamedItemList rows, int[] columnIndexes, boolean ignoreDuplicates)
        throws AdapterException
    {
        int count = rows.size();
        for (int i = 0; i < count; i++)
        {
            Row stored = findStored((DataRow) rows.getKey(i));
            if (stored != null)
                deleteRow(conn, stored);
        }
        for (int i = 0; i < count; i++)
        {
            Object[] values = (Object[]) rows.getValue(i);
            if (ignoreDuplicates && type == TYPE_CLOUD && findByKey(values) != null)
                continue;
            insertRow(conn, values);
        }
    }

    // ---- IndexAware

    public int getIdentity()
    {
        return System.identityHashCode(this);
    }

    public int getRowLimit()
    {
        return joins.size();
    }

    public int getMinRows()
    {
        return 0;
    }

    public boolean isDistinct()
    {
        return false;
    }

    public QueryNode2 createCursorFilter(IndexScan scan)
    {
        return null;
    }

    /** The CREATE TABLE statement of a local table. */
    String getDDL()
    {
        StringBuilder sb = new StringBuilder(transientRows ? "CREATE TEMP TABLE " : "CREATE TABLE ");
        sb.append(key.getQualifiedName()).append(" (");
        for (int i = 0; i < fieldCount; i++)
            sb.append(i == 0 ? "" : ", ").append(fields[i].getDDL());
        if (keyColumns.length > 0 && (identity == null || keyColumns.length > 1 || !fields[keyColumns[0]].identity))
        {
            IndexScan primary = joins.get(0);
            sb.append(", PRIMARY KEY (");
            for (int i = 0; i < primary.columns.length; i++)
                sb.append(i == 0 ? "" : ", ").append(fields[primary.columns[i]].definition.getStatementName());
            sb.append(')');
        }
        return sb.append(')').toString();
    }
}
