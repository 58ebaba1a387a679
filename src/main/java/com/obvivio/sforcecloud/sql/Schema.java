package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;

/**
 * A schema as the schema catalog lists it: name, owner, settings, and the
 * key of the table last found in it by name (dropped when the schema changes).
 */
final class Schema
{
    static final class Settings
    {
        private boolean readOnly;

        void setReadOnly()
        {
            readOnly = true;
        }

        boolean isReadOnly()
        {
            return readOnly;
        }
    }

    private final String name;
    private String owner;
    private final CatalogSchema entry;
    private final Settings settings = new Settings();
    private ColumnKey tableKey;

    Schema(String name, String owner, CatalogSchema entry)
    {
        this.name = name;
        this.owner = owner;
        this.entry = entry;
    }

    String getName()
    {
        return name;
    }

    String getOwner()
    {
        return owner;
    }

    void setOwner(String owner)
    {
        this.owner = owner;
    }

    Settings getSettings()
    {
        return settings;
    }

    ColumnKey getKey()
    {
        return entry.key;
    }

    CatalogSchema getEntry()
    {
        return entry;
    }

    ColumnKey getTableKey()
    {
        return tableKey;
    }

    void setTableKey(ColumnKey key)
    {
        tableKey = key;
    }
}
