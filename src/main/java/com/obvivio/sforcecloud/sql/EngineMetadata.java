/*
 * Builds the catalog result sets that the java.sql.DatabaseMetaData methods return, each one a
 * CloudSqlException that carries column metadata and rows. Each listing method first fixes the
 * standard column names and their SQL types through result and types. It then walks the
 * connection's table registry, its schema catalog or the data source configurations of its
 * database, and adds one Object[] row per match. Name patterns use the engine's LIKE with
 * backslash as the escape, and a null pattern matches everything. Procedure listing goes through
 * the connection's statement for each data source, so it can throw AdapterException.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition;
import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.DatabaseMap;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.adapter.metadata.TableDefinition;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.lib.ItemList;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The catalog as the result sets of java.sql.DatabaseMetaData: schemas,
 * tables, columns, keys, and the procedures the adapters list.
 */
final class EngineMetadata
{
    /**
     * The class holds only static helpers and is never instantiated.
     */
    private EngineMetadata()
    {
    }

    /**
     * Builds an empty data result with one column per name, where label and name are the same
     * text. Precision comes from Operator.defaultPrecision for the type, scale is 0 and every
     * column is reported nullable. The types array must be at least as long as names, or the loop
     * throws ArrayIndexOutOfBoundsException.
     */
    private static CloudSqlException result(String[] names, int[] types)
    {
        CloudSqlException.ErrorList m = new CloudSqlException.ErrorList(names.length);
        for (int i = 0; i < names.length; i++)
            m.set(i, names[i], names[i], null, null, types[i], Operator.defaultPrecision(types[i]), 0,
                DatabaseMetaData.columnNullable);
        return CloudSqlException.data(m);
    }

    /**
     * Turns a spec with one letter per column into java.sql.Types codes: 'I' is INTEGER, 'S' is
     * SMALLINT, and any other letter is VARCHAR. For example, "VVSI" gives VARCHAR, VARCHAR,
     * SMALLINT, INTEGER, so the spec length must equal the number of column names.
     */
    private static int[] types(String spec)
    {
        int[] t = new int[spec.length()];
        for (int i = 0; i < t.length; i++)
            t[i] = spec.charAt(i) == 'I' ? Types.INTEGER : spec.charAt(i) == 'S' ? Types.SMALLINT : Types.VARCHAR;
        return t;
    }

    /**
     * A null pattern matches any name, even a null one. With a pattern given, a null name never
     * matches, so tables without a schema drop out as soon as a schema pattern is set. Because
     * backslash escapes, "A\\_B" matches only "A_B".
     */
    private static boolean matches(String pattern, String name)
    {
        return pattern == null || name != null && Expression.like(name, pattern, '\\');
    }

    private static String schemaOf(Node2 n)
    {
        // A table whose key has no scope reports a null schema.
        return n.key.scope == null ? null : n.key.scope.name;
    }

    private static ArrayList<Node2> tablesOf(Connection2 c, String schemaPattern, String tablePattern)
    {
        // Keeps the tables that pass both patterns, in registry order.
        ArrayList<Node2> list = new ArrayList<Node2>();
        for (Node2 n : c.database.tableRegistry.list())
            if (matches(schemaPattern, schemaOf(n)) && matches(tablePattern, n.key.name))
                list.add(n);
        return list;
    }

    private static String tableType(Node2 n)
    {
        // Any node type other than view or temporary is reported as "TABLE".
        return n.type == Node2.TYPE_VIEW ? "VIEW" : n.type == Node2.TYPE_TEMP ? "LOCAL TEMPORARY" : "TABLE";
    }

    static CloudSqlException schemas(Connection2 c)
    {
        CloudSqlException r = result(new String[] { "TABLE_SCHEM", "TABLE_CATALOG" }, types("VV"));
        SchemaCatalog schemas = c.database.schemaCatalog;
        // Without a schema catalog the result is empty, but it still has its two columns.
        if (schemas == null)
            return r;
        ItemList visible = schemas.collectVisibleSchemas(c, true);
        for (int i = 0; i < visible.size(); i++)
            r.add(new Object[] { ((Schema) visible.get(i)).getName(), null });
        return r;
    }

    static CloudSqlException tables(Connection2 c, String schemaPattern, String tablePattern, String[] types)
    {
        CloudSqlException r = result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS",
            "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" }, types("VVVVVVVVVV"));
        // The type filter uses exact, case-sensitive string equality through List.contains, so
        // "table" in lower case matches nothing; a null array keeps every type.
        for (Node2 n : tablesOf(c, schemaPattern, tablePattern))
            if (types == null || Arrays.asList(types).contains(tableType(n)))
                r.add(new Object[] { null, schemaOf(n), n.key.name, tableType(n), null, null, null, null, null, null });
        return r;
    }

    static CloudSqlException columns(Connection2 c, String schemaPattern, String tablePattern, String columnPattern)
    {
        CloudSqlException r = result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
            "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
            "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
            "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" },
            types("VVVVIVIIIIIVVIIIIVVVVSVV"));
        // Adds one row per matching column of each matching table, filling the 24 standard columns
        // in the order of the spec string.
        for (Node2 n : tablesOf(c, schemaPattern, tablePattern))
            for (int i = 0; i < n.fieldCount; i++)
            {
                SqlColumn col = n.getColumn(i);
                if (!matches(columnPattern, col.getName()))
                    continue;
                // A column with no positive declared size falls back to the default precision for
                // its type.
                int size = col.size > 0 ? col.size : Operator.defaultPrecision(col.type);
                // DECIMAL_DIGITS and NUM_PREC_RADIX are filled only for numeric types, and
                // CHAR_OCTET_LENGTH only for string types. ORDINAL_POSITION is 1-based, so the
                // third column reports 3, and IS_GENERATEDCOLUMN is always "NO".
                r.add(new Object[] { null, schemaOf(n), n.key.name, col.getName(), Integer.valueOf(col.type),
                    SqlTypes.sqlTypeName(col.type), Integer.valueOf(size), null,
                    SqlColumn.isNumber(col.type) ? Integer.valueOf(col.scale) : null,
                    SqlColumn.isNumber(col.type) ? Integer.valueOf(10) : null,
                    Integer.valueOf(col.nullable ? DatabaseMetaData.columnNullable : DatabaseMetaData.columnNoNulls), null,
                    col.defaultValue == null ? null : col.defaultValue.toSql(), Integer.valueOf(col.type), null,
                    SqlColumn.isString(col.type) ? Integer.valueOf(size) : null, Integer.valueOf(i + 1),
                    col.nullable ? "YES" : "NO", null, null, null, null, col.identity ? "YES" : "NO", "NO" });
            }
        return r;
    }

    static CloudSqlException primaryKeys(Connection2 c, String schema, String table)
    {
        CloudSqlException r = result(new String[] { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ",
            "PK_NAME" }, types("VVVVSV"));
        for (Node2 n : tablesOf(c, schema, table))
        {
            // A table without any index has no primary key rows.
            if (n.getIndexCount() == 0)
                continue;
            // Only the index returned by getIndex is consulted. Its PK_NAME is the name of the
            // index's target.
            IndexScan pk = n.getIndex();
            // The pk.primary test in the loop condition makes a non-primary index add no rows.
            // KEY_SEQ counts from 1 in the key's column order.
            for (int i = 0; pk.primary && i < pk.columns.length; i++)
                r.add(new Object[] { null, schemaOf(n), n.key.name, n.getColumn(pk.columns[i]).getName(),
                    Short.valueOf((short) (i + 1)), pk.getTarget().name });
        }
        return r;
    }

    static CloudSqlException foreignKeys(Connection2 c, String pkSchema, String pkTable, String fkSchema, String fkTable)
    {
        CloudSqlException r = result(new String[] { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME", "PKCOLUMN_NAME",
            "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "UPDATE_RULE", "DELETE_RULE",
            "FK_NAME", "PK_NAME", "DEFERRABILITY" }, types("VVVVVVVVSSSVVS"));
        // Foreign keys come from the relations of each data source's adapter map, not from the
        // table registry. A data source without a map adds nothing.
        for (DataSourceConfig ds : c.database.schemaDefinitions)
        {
            DatabaseMap map = ds.getAdapter();
            for (int i = 0; map != null && i < map.getRelationCount(); i++)
            {
                ForeignKeyRelation rel = map.getRelation(i);
                // A relation side with no data source of its own is reported under the data source
                // being walked.
                String ps = rel.getPrimaryKeyDataSource() == null ? ds.getName() : rel.getPrimaryKeyDataSource().getName();
                String fs = rel.getForeignKeyDataSource() == null ? ds.getName() : rel.getForeignKeyDataSource().getName();
                // A given table name is compared exactly, ignoring case, while the schema is
                // treated as a pattern. A null table name skips the filter for that side, and its
                // schema pattern is then ignored as well.
                if (pkTable != null && !(matches(pkSchema, ps) && rel.getPrimaryKeyTable().getName().equalsIgnoreCase(pkTable)))
                    continue;
                if (fkTable != null && !(matches(fkSchema, fs) && rel.getForeignKeyTable().getName().equalsIgnoreCase(fkTable)))
                    continue;
                // Each relation covers one column, so KEY_SEQ is 1. UPDATE_RULE is always no
                // action, and DELETE_RULE is cascade only when the relation says so.
                r.add(new Object[] { null, ps, rel.getPrimaryKeyTable().getName(), rel.getPrimaryKeyColumn().getName(),
                    null, fs, rel.getForeignKeyTable().getName(), rel.getForeignKeyColumn().getName(),
                    Short.valueOf((short) 1), Short.valueOf((short) DatabaseMetaData.importedKeyNoAction),
                    Short.valueOf((short) (rel.isCascadeDelete() ? DatabaseMetaData.importedKeyCascade
                        : DatabaseMetaData.importedKeyNoAction)), rel.getName(), null,
                    Short.valueOf((short) DatabaseMetaData.importedKeyNotDeferrable) });
            }
        }
        return r;
    }

    /** Procedures, or with columns their parameters. */
    static CloudSqlException procedures(Connection2 c, String schemaPattern, String procedurePattern, String columnPattern,
        boolean columns) throws AdapterException
    {
        // Picks between the 20-column shape for parameters and the 9-column shape for procedures.
        // Each spec string has the same length as its name list.
        CloudSqlException r = columns
            ? result(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE",
                "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF",
                "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE",
                "SPECIFIC_NAME" }, types("VVVVSIVIISSSVVIIIIVV"))
            : result(new String[] { "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2",
                "RESERVED3", "REMARKS", "PROCEDURE_TYPE", "SPECIFIC_NAME" }, types("VVVVVVVSV"));
        for (DataSourceConfig ds : c.database.schemaDefinitions)
        {
            // A data source whose name fails the schema pattern is skipped, and so is one for
            // which the connection returns no statement.
            if (!matches(schemaPattern, ds.getName()))
                continue;
            Statement2 stmt = c.getStatement(ds.getName());
            if (stmt == null)
                continue;
            for (TableDefinition p : c.listProcedures(stmt, ds.getName()))
            {
                String name = p.getName3();
                if (!matches(procedurePattern, name))
                    continue;
                if (!columns)
                {
                    // Each procedure gives a single row that reports procedureReturnsResult, with
                    // its name repeated as SPECIFIC_NAME.
                    r.add(new Object[] { null, ds.getName(), name, null, null, null, null,
                        Short.valueOf((short) DatabaseMetaData.procedureReturnsResult), name });
                    continue;
                }
                if (!p.hasColumns())
                    stmt.dropObject(p); // loads a report's parameters
                // hasColumns is tested again on every pass, so a procedure that still has no
                // columns after the load adds no rows. Every parameter is reported as
                // procedureColumnIn with radix 10 and a 1-based ORDINAL_POSITION, and its display
                // name goes into REMARKS.
                for (int i = 0; p.hasColumns() && i < p.getColumnCount(); i++)
                {
                    ColumnDefinition col = p.getColumn(i);
                    if (!matches(columnPattern, col.getName()))
                        continue;
                    int type = col.getSqlType();
                    r.add(new Object[] { null, ds.getName(), name, col.getName(),
                        Short.valueOf((short) DatabaseMetaData.procedureColumnIn), Integer.valueOf(type),
                        SqlTypes.sqlTypeName(type), Integer.valueOf(col.getPrecision()), Integer.valueOf(col.getSize()),
                        Short.valueOf((short) col.getScale()), Short.valueOf((short) 10),
                        Short.valueOf((short) (col.isNullable() ? DatabaseMetaData.procedureNullable
                            : DatabaseMetaData.procedureNoNulls)), col.getDisplayName(), null, Integer.valueOf(type),
                        null, null, Integer.valueOf(i + 1), col.isNullable() ? "YES" : "NO", name });
                }
            }
        }
        return r;
    }
}
