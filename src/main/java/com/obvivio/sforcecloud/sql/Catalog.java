package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.HashMap;

/**
 * The names of a database: its schemas, the tables registered in them and
 * the keys that name both.
 */
public class Catalog
{
    /**
     * The name of a schema, table, column or index. A key's scope is the key
     * of what holds it (a table's scope is its schema).
     */
    public static final class ColumnKey
    {
        public final String name;
        public final ColumnKey scope;
        public ColumnKey tableKey;
        final boolean quoted;

        ColumnKey(String name, ColumnKey scope, boolean quoted)
        {
            this.name = name;
            this.scope = scope;
            this.quoted = quoted;
            this.tableKey = this;
        }

        public String getStatementName()
        {
            if (quoted || SqlNames.needsQuoting(name))
                return '"' + name.replace("\"", "\"\"") + '"';
            return name;
        }

        public String getQualifiedName()
        {
            return scope == null ? getStatementName() : scope.getStatementName() + '.' + getStatementName();
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof ColumnKey))
                return false;
            ColumnKey key = (ColumnKey) other;
            return name.equals(key.name) && (scope == null ? key.scope == null : scope.equals(key.scope));
        }

        @Override
        public int hashCode()
        {
            return name.hashCode() * 31 + (scope == null ? 0 : scope.hashCode());
        }

        @Override
        public String toString()
        {
            return scope == null ? name : scope.name + '.' + name;
        }
    }

    final CloudAdapter adapter;
    final TableRegistry tables = new TableRegistry();
    private final HashMap<String, CatalogSchema> schemas = new HashMap<String, CatalogSchema>();

    Catalog(CloudAdapter adapter)
    {
        this.adapter = adapter;
    }

    final synchronized CatalogSchema getSchema(String name)
    {
        CatalogSchema schema = schemas.get(name);
        if (schema == null)
        {
            schema = new CatalogSchema(new ColumnKey(name, null, false));
            schemas.put(name, schema);
        }
        return schema;
    }

    final synchronized CatalogSchema findSchema(String name)
    {
        return schemas.get(name);
    }

    static boolean isReserved(String name)
    {
        return "_SYSTEM".equals(name) || "INFORMATION_SCHEMA".equals(name);
    }

    final boolean isValidSchema(String name)
    {
        return name != null && name.length() > 0 && name.indexOf('.') < 0;
    }

    /** The texts of the first engine messages, for a client that shows them itself. */
    static String[] getMessageTexts(int count)
    {
        String[] texts = new String[count];
        for (int i = 0; i < count; i++)
            texts[i] = ErrorCodes.getMessage(i + 1);
        return texts;
    }

    /** Forget a table or a schema. */
    final synchronized void release(Object resource)
    {
        if (resource instanceof Node2)
            tables.remove(((Node2) resource).key);
        else if (resource instanceof ColumnKey)
            schemas.remove(((ColumnKey) resource).name);
    }

    static ColumnKey keyFor(String name, ColumnKey scope)
    {
        return new ColumnKey(name, scope, false);
    }
}
