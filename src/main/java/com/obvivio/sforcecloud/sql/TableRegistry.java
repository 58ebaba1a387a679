/*
 * Keeps a database's tables and views by key, plus the adapter table each key maps to, in two maps
 * guarded by the registry's lock. add writes only the nodes and setSource only the sources, so one
 * key can have either without the other. remove clears both, and list hands back a copy.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The tables and views of a database by key, and the adapter table each
 * cloud table maps.
 */
final class TableRegistry
{
    /**
     * Insertion order makes list() yield nodes in the order they were first added.
     */
    private final LinkedHashMap<ColumnKey, Node2> nodes = new LinkedHashMap<ColumnKey, Node2>();
    private final HashMap<ColumnKey, SourceTable> sources = new HashMap<ColumnKey, SourceTable>();

    synchronized SourceTable getTable(ColumnKey key)
    {
        return sources.get(key);
    }

    synchronized void setSource(ColumnKey key, SourceTable table)
    {
        sources.put(key, table);
    }

    synchronized boolean contains(ColumnKey key)
    {
        return nodes.containsKey(key);
    }

    synchronized Node2 get(ColumnKey key)
    {
        return nodes.get(key);
    }

    synchronized void add(Node2 node)
    {
        nodes.put(node.key, node);
    }

    synchronized void remove(ColumnKey key)
    {
        nodes.remove(key);
        // Clearing the source too keeps a later table under the same key from inheriting the old
        // mapping.
        sources.remove(key);
    }

    synchronized ArrayList<Node2> list()
    {
        return new ArrayList<Node2>(nodes.values());
    }
}
