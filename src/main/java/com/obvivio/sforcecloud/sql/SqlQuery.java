/*
 * Holds one compiled SQL statement and runs it against a connection. The kind decides which fields
 * are used: a query block, a target table, column indexes, literal rows or a name. run dispatches
 * on kind. SELECT executes the block, INSERT, UPDATE and DELETE build row sets for the table's
 * batch methods, and CALL fetches a procedure's rows through a remote statement. Transaction and
 * schema kinds go to the connection, and the remaining kinds go to the database's change method.
 * bindParameters writes into the parameter expressions, so it must run before run when there are
 * parameters.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.RowSet;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition;
import com.obvivio.sforcecloud.adapter.metadata.TableDefinition;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.lib.ItemList;
import com.obvivio.sforcecloud.sql.lib.NamedItemList;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A compiled statement: what the JDBC layer prepares and executes. It knows
 * its parameters and, for a query, the columns of its result; a statement
 * compiled before a change of the database's tables is compiled again when
 * run.
 */
public final class SqlQuery
{
    /**
     * isDDL relies on CREATE_TABLE through DROP_CACHE being contiguous (6 to 13), so a new
     * table-changing kind must be numbered inside that range, or isDDL must change.
     */
    static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, CALL = 5, CREATE_TABLE = 6, ALTER_ADD = 7,
        ALTER_DROP = 8, DROP_TABLE = 9, CREATE_VIEW = 10, DROP_VIEW = 11, CREATE_CACHE = 12, DROP_CACHE = 13,
        SET_CACHE = 14, REFRESH_CACHE = 15, COMMIT = 16, ROLLBACK = 17, SET_SCHEMA = 18,
        SAVEPOINT = 19, ROLLBACK_TO = 20, RELEASE = 21;

    final String sql;
    int kind;
    /**
     * Parameter expressions in order; bindParameters stores values in their value fields, which
     * the compiled expressions read when run.
     */
    final ArrayList<Expression> parameters = new ArrayList<Expression>();
    int version;

    QueryBlock block;
    Node2 table;
    TableRefNode cursor;
    int[] columnIndexes;
    Expression[][] rows;
    Expression[] setValues;
    ColumnKey name;
    Expression[] args;
    boolean temp;
    boolean ifExists;
    boolean cascade;
    int bodyStart;
    ArrayList<SqlColumn> columns;
    int[] primaryKey;
    ColumnKey[] viewColumns;
    SqlColumn column;
    String columnName;
    long[] cacheTimes;
    int cacheStatus;
    CacheDefinition cache;
    ArrayList<String[]> referencing;
    /** The result columns of a CALL once run; of a remote statement, those the server told. */
    CloudSqlException.ErrorList callMeta;
    private boolean closed;
    /** A statement a Cloud DB server prepared (server mode): the engine that sent it, its id and parameter types there. */
    CloudSqlEngine remote;
    int remoteId;
    int[] remoteTypes;

    SqlQuery(String sql)
    {
        this.sql = sql;
    }

    public String getSql()
    {
        return sql;
    }

    public int getParameterCount()
    {
        // A statement prepared by a remote engine reports the parameter count and types that
        // engine sent; a local one counts its parameter expressions.
        return remote != null ? remoteTypes.length : parameters.size();
    }

    /** The java.sql.Types code of a parameter (0-based); VARCHAR when nothing tells. */
    public int getParameterType(int index)
    {
        if (remote != null)
            return remoteTypes[index];
        int t = parameters.get(index).dataType;
        // A parameter whose type could not be inferred has type NULL and is reported as VARCHAR.
        return t == Types.NULL ? Types.VARCHAR : t;
    }

    /** The columns of the result of a query, null for other statements. */
    public CloudSqlException.ErrorList getResultMetadata()
    {
        if (remote != null)
            return callMeta;
        // A local SELECT answers from its block's root. Any other local kind gets null, except
        // CALL, which answers from callMeta.
        if (kind == SELECT)
            return block.root.errors;
        return kind == CALL ? callMeta : null;
    }

    public boolean isQuery()
    {
        return kind == SELECT || kind == CALL;
    }

    /** Whether the statement changes the database's tables (and so ends a transaction of local tables). */
    boolean isDDL()
    {
        // Covers kinds 6 to 13, which create, alter or drop tables, views and caches; SET_CACHE
        // and REFRESH_CACHE fall outside.
        return kind >= CREATE_TABLE && kind <= DROP_CACHE;
    }

    public void close()
    {
        // The closed flag makes a second close skip freeing the remote id; the local block is
        // closed on every call.
        if (remote != null && !closed)
            remote.free(remoteId);
        closed = true;
        if (block != null)
            block.root.close();
    }

    boolean isClosed()
    {
        return closed;
    }

    void bindParameters(Object[] values) throws AdapterException
    {
        int n = parameters.size();
        if (values == null)
            values = new Object[0];
        // Fewer values than parameters fails with error 10, naming the 1-based number of the first
        // unbound one: three parameters with one value report "2". Extra values are ignored.
        ErrorCodes.check(values.length >= n, 10, Integer.toString(values.length + 1));
        for (int i = 0; i < n; i++)
        {
            Expression p = parameters.get(i);
            // An untyped parameter keeps the value as given. A typed one is converted now, so a
            // conversion error surfaces at bind time instead of at run.
            p.value = p.dataType == Types.NULL ? values[i] : SqlColumn.convert(values[i], p.dataType);
        }
    }

    CloudSqlException run(Connection2 c, int maxRows, boolean stream) throws AdapterException
    {
        switch (kind)
        {
        case SELECT:
            return block.root.execute(c, maxRows, stream);
        case INSERT:
            return insert(c);
        case UPDATE:
            return update(c);
        case DELETE:
            return delete(c);
        case CALL:
            return call(c, maxRows);
        case COMMIT:
            c.commitBatch(c.isInBatch());
            return CloudSqlException.updateCount(0);
        case ROLLBACK:
            c.rollback();
            return CloudSqlException.updateCount(0);
        case SAVEPOINT:
            c.savepoint(name.name);
            return CloudSqlException.updateCount(0);
        case ROLLBACK_TO:
            c.rollbackTo(name.name);
            return CloudSqlException.updateCount(0);
        case RELEASE:
            c.releaseSavepoint(name.name);
            return CloudSqlException.updateCount(0);
        case SET_SCHEMA:
            // The schema must exist either under the exact name or ignoring case. The exact
            // spelling wins; otherwise the spelling returned by findSchemaIgnoreCase becomes the
            // default, so a lower-case name can select a schema listed in upper case.
            ErrorCodes.check(c.database.getCatalog().findSchema(name.name) != null || findSchemaIgnoreCase(c) != null, 37,
                name.name);
            c.defaultSchema = c.database.getCatalog().findSchema(name.name) != null ? name.name : findSchemaIgnoreCase(c);
            return CloudSqlException.updateCount(0);
        default:
            // The table, view and cache kinds, including SET_CACHE and REFRESH_CACHE, all reach
            // here; the database applies them and the result reports zero rows.
            c.database.change(c, this);
            return CloudSqlException.updateCount(0);
        }
    }

    private String findSchemaIgnoreCase(Connection2 c)
    {
        for (String s : c.database.schemaNames())
            if (s.equalsIgnoreCase(name.name))
                return s;
        return null;
    }

    private static void checkAccess(Node2 table, int flag) throws AdapterException
    {
        // The table's flags must contain the bit passed in; insert, update and delete each pass
        // their own bit, and a missing bit raises error 33 with the table's name.
        if ((table.getTableFlags() & flag) == 0)
            throw ErrorCodes.create(33, table.key.name);
    }

    // ---- INSERT

    private CloudSqlException insert(Connection2 c) throws AdapterException
    {
        checkAccess(table, 4);
        Object[][] source;
        // Literal VALUES rows are evaluated expression by expression; otherwise the rows come from
        // running the query block with no row limit.
        if (rows != null)
        {
            source = new Object[rows.length][];
            for (int i = 0; i < rows.length; i++)
            {
                source[i] = new Object[rows[i].length];
                for (int j = 0; j < rows[i].length; j++)
                    source[i][j] = rows[i][j].evaluate(c);
            }
        }
        else
            source = block.root.execute(c, 0, false).takeRows();
        int n = table.columnCount;
        boolean[] modified = new boolean[n];
        // modified marks the columns named in the statement. Every other column gets the next
        // identity value or its default, and stays null if it has neither.
        for (int col : columnIndexes)
            modified[col] = true;
        CloudSqlException rowSet = new CloudSqlException(CloudSqlException.DATA);
        for (Object[] in : source)
        {
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++)
            {
                SqlColumn col = table.getColumn(i);
                if (modified[i])
                    continue;
                if (col.identity && table.identity != null)
                    values[i] = SqlColumn.convert(Long.valueOf(table.identity.nextValue()), col.type);
                else if (col.defaultValue != null)
                    values[i] = SqlColumn.convert(col.defaultValue.evaluate(c), col.type);
            }
            for (int j = 0; j < columnIndexes.length; j++)
            {
                SqlColumn col = table.getColumn(columnIndexes[j]);
                Object v = SqlColumn.convert(in[j], col.type);
                // In a listed identity column, a null gets the next generated value, while a given
                // value is passed as a long to identity.seen.
                if (v == null && col.identity && table.identity != null)
                    v = SqlColumn.convert(Long.valueOf(table.identity.nextValue()), col.type);
                else if (v != null && col.identity && table.identity != null)
                    table.identity.seen(((Number) SqlColumn.convert(v, Types.BIGINT)).longValue());
                values[columnIndexes[j]] = v;
            }
            rowSet.add(values);
        }
        int count = 0;
        // While the connection is replaying, rows go one at a time through insertRow and are
        // counted in the loop. Otherwise the whole set goes to executeBatch with the modified
        // mask, and its return value is the count. An empty source sends nothing and counts 0.
        if (c.replaying)
            for (RowEntry e = rowSet.head; e != null; e = e.next, count++)
                table.insertRow(c, e.values);
        else if (rowSet.size() > 0)
            count = table.executeBatch(c, rowSet, null, modified);
        CloudSqlException result = CloudSqlException.updateCount(count);
        int[] keys = table.keyColumns;
        // For a table with key columns, the result also carries generated keys: one row per
        // inserted row, holding the key columns in keyColumns order. They are read from the same
        // value arrays that were handed to the table.
        if (keys.length > 0)
        {
            ArrayList<SqlColumn> keyCols = new ArrayList<SqlColumn>();
            for (int k : keys)
                keyCols.add(table.getColumn(k));
            CloudSqlException generated = CloudSqlException.data(CloudSqlException.metaOf(keyCols, table.key.name,
                table.key.scope == null ? null : table.key.scope.name));
            for (RowEntry e = rowSet.head; e != null; e = e.next)
            {
                Object[] k = new Object[keys.length];
                for (int i = 0; i < keys.length; i++)
                    k[i] = e.values[keys[i]];
                generated.add(k);
            }
            result.generatedKeys = generated;
        }
        return result;
    }

    // ---- UPDATE / DELETE

    private Object[][] scan(Connection2 c) throws AdapterException
    {
        // Runs the statement's block without a row limit and returns all rows at once, so update
        // and delete work from this snapshot.
        return block.root.execute(c, 0, false).takeRows();
    }

    private CloudSqlException update(Connection2 c) throws AdapterException
    {
        checkAccess(table, 8);
        // Besides table access, every column being set must carry the same flag bit, else error 33
        // names the column.
        for (int col : columnIndexes)
            if ((table.getColumnFlags(col) & 8) == 0)
                throw ErrorCodes.create(33, table.getColumn(col).getName());
        int n = table.columnCount;
        NamedItemList changes = new NamedItemList();
        for (Object[] row : scan(c))
        {
            // Each scanned row holds the table's n columns followed by one new value per SET
            // column: with n = 4 and columnIndexes {2}, row[4] is the new value of column 2. The
            // old image keeps the first n values. The new image copies it and overwrites the set
            // columns after converting them to their types.
            Object[] old = Arrays.copyOf(row, n);
            Object[] now = old.clone();
            for (int k = 0; k < columnIndexes.length; k++)
                now[columnIndexes[k]] = SqlColumn.convert(row[n + k], table.getColumn(columnIndexes[k]).type);
            changes.add(new DataRow(old, null), now);
        }
        if (changes.size() > 0)
            table.executeRowSetFlagged(c, changes, columnIndexes, false);
        return CloudSqlException.updateCount(changes.size());
    }

    private CloudSqlException delete(Connection2 c) throws AdapterException
    {
        checkAccess(table, 2);
        ItemList list = new ItemList();
        for (Object[] row : scan(c))
            if (!c.replaying || list.size() == 0)
                list.add(new DataRow(row, null));
        if (list.size() > 0)
            table.executeRows(c, list);
        return CloudSqlException.updateCount(list.size());
    }

    // ---- CALL

    private CloudSqlException call(Connection2 c, int maxRows) throws AdapterException
    {
        // An unqualified name uses the database's default remote schema. If there is no schema, no
        // statement or no such procedure, the call fails with error 14 naming it.
        String schema = name.scope == null ? c.database.defaultRemoteSchema(c) : name.scope.name;
        Statement2 stmt = schema == null ? null : c.getStatement(schema);
        TableDefinition proc = stmt == null ? null : c.findProcedure(stmt, schema, name.name);
        if (proc == null)
            throw ErrorCodes.create(14, name.toString());
        if (!proc.hasColumns() && args.length > 0)
            stmt.dropObject(proc); // loads a report's parameters
        // At most as many arguments as the procedure has columns are allowed, and each omitted
        // trailing one must be nullable; otherwise error 200 is raised. This is how CALL
        // GETROWCOUNT() fails in the tests below.
        int count = proc.hasColumns() ? proc.getColumnCount() : 0;
        ErrorCodes.check(args.length <= count, 200);
        for (int i = args.length; i < count; i++) // only a parameter that takes NULL may be left out
            ErrorCodes.check(proc.getColumn(i).isNullable(), 200);
        ColumnDefinition[] pushed = new ColumnDefinition[args.length];
        Object[] values = new Object[args.length];
        // Only the supplied arguments are pushed, in position order, each converted to its
        // parameter column's SQL type.
        for (int i = 0; i < args.length; i++)
        {
            pushed[i] = proc.getColumn(i);
            values[i] = SqlColumn.convert(args[i].evaluate(c), pushed[i].getSqlType());
        }
        RowSet rs = stmt.fetchRows(proc, pushed, values);
        int n = rs.getColumnCount();
        // Result metadata comes from the returned row set, not from the procedure definition, and
        // every column is marked nullable. It is kept in callMeta so getResultMetadata can answer
        // later.
        CloudSqlException.ErrorList meta = new CloudSqlException.ErrorList(n);
        for (int i = 0; i < n; i++)
            meta.set(i, rs.getColumnName(i), rs.getColumnName(i), proc.getName3(), schema, rs.getColumnType(i),
                rs.getColumnPrecision(i), rs.getColumnScale(i), ResultSetMetaData.columnNullable);
        callMeta = meta;
        CloudSqlException result = CloudSqlException.data(meta);
        try
        {
            // A maxRows of 0 or less means no limit. The limit is checked before rs.next, so no
            // row beyond it is fetched. The row set is closed in finally even when reading a value
            // fails.
            while ((maxRows <= 0 || result.size() < maxRows) && rs.next())
            {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++)
                    row[i] = rs.getValue(i);
                result.add(row);
            }
        }
        finally
        {
            rs.close();
        }
        return result;
    }
}
