/*
 * Keeps the listeners of a database and, on fire, wraps a schema's catalog key in one Change and
 * passes it to each listener's clearCachesFor in registration order.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;

import java.util.ArrayList;

/**
 * Tells the listeners of a database that the tables of a schema changed.
 */
final class SchemaEvents
{
    static final class Change
    {
        final ColumnKey key;

        Change(ColumnKey key)
        {
            this.key = key;
        }
    }

    private final ArrayList<SchemaListener> listeners = new ArrayList<SchemaListener>();

    synchronized void addListener(SchemaListener listener)
    {
        listeners.add(listener);
    }

    synchronized void fire(ColumnKey schemaKey)
    {
        Change change = new Change(schemaKey);
        // The lock is held through the loop, so addListener waits until every listener is told.
        for (SchemaListener listener : listeners)
            listener.clearCachesFor(change);
    }
}
