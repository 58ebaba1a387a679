package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;

/**
 * The catalog's entry for a schema: its key and, for a schema of a data
 * source, that data source.
 */
final class CatalogSchema
{
    final ColumnKey key;
    DataSourceConfig source;

    CatalogSchema(ColumnKey key)
    {
        this.key = key;
    }

    boolean isRemote()
    {
        return source != null;
    }
}
