/*
 * Fills several cache tables at once from one join query. The constructor collects the query's
 * cursor contexts and maps every cache column of each context to its index in the join result, by
 * alias and column name. doRefresh clears every table, runs the query and walks the query node
 * tree. fillRows writes one key per row for the node's table and recurses into child nodes after
 * backtracking the join. fillSingleRow adds unique child rows only when their first value is not
 * yet indexed.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.query.ColumnQuery;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.error.AdapterException;
import java.util.ArrayList;
import java.util.HashMap;

class QueryResultCache extends CacheStrategy
{
  private JoinCursor    query;

  /**
   * For each context, position j holds the join result index of cache column j; filled once in the
   * constructor and read for every row.
   */
  HashMap<CloudTableCursor, int[]> columnIndexes  = new HashMap<>();

  ArrayList<CloudTableCursor>      cacheTables    = new ArrayList<>();

  QueryResultCache(CacheDefinition table, JoinCursor query)
  {
    super(table);

    this.query = query;

    query.query.collectContexts(cacheTables);

    for (int i = 0; i < cacheTables.size(); i++)
    {
      CloudTableCursor cloudTableNode = cacheTables.get(i);

      int indices[] = new int[cloudTableNode.cloudTable.columnCount];
      for (int j = 0; j < indices.length; j++)
      {
        SqlColumn column = cloudTableNode.cloudTable.getColumn(j);
        indices[j] = query.findColumnIndex(
          null, cloudTableNode.getAlias(), column.definition.name);
      }

      columnIndexes.put(cloudTableNode, indices);
    }
  }

  /**
   * Tables are cleared before the query runs, so if a later step throws, they are left cleared and
   * the status is not set to FRESH.
   */
  @Override
  final void doRefresh(Connection2 connection, int cause,
    int referenceVersion) throws AdapterException
  {
    // clear all cached tables
    for (int i = 0; i < cacheTables.size(); i++)
    {
      CloudTableCursor plainTableNode = cacheTables.get(i);
      plainTableNode.cloudTable.clear(connection);
    }

    // Run query
    query.setParent(connection, this.query);

    // Fetch datas
    query.reset();
    fillRows(connection, query.query);
    // Levels are closed only on success; an exception from fillRows skips this and the status
    // update.
    this.query.closeLevels();
    this.state.status = CacheStrategy.STATE_FRESH;
  }

  /**
   * Rows come from advanceLast. Before recursing into child i, the join is backtracked to level i
   * + 1, and after all children it is backtracked to level 0.
   */
  private final void fillRows(Connection2 connection, QueryNode node) throws AdapterException
  {
    CloudTableCursor cloudTableNode = node.getContext();
    TableNode cloudTable = cloudTableNode.cloudTable;
    int indices[] = columnIndexes.get(cloudTableNode);

    // a) iterate over rows
    for (boolean hasRow = query.advanceLast(connection); hasRow;
      hasRow = query.advanceLast(connection))
    {
      Object values[] = new Object[indices.length];
      for (int i = 0; i < indices.length; i++)
      {
        values[i] = query.getValue(indices[i]);
      }

      // Populate cache entry
      cloudTable.processKey(connection, cloudTable.createKey(values));

      // b) descend into children
      int count = node.getChildCount();
      if (count > 0)
      {
        for (int i = 0; i < count; i++)
        {
          QueryNode child = node.getChild2(i);
          query.backtrack(i + 1);
          fillRows(connection, child);
        }
        query.backtrack(0);
      }

      // c) look for own table keys
      for (int j = 0; j < node.childCount(); j++)
      {
        ColumnQuery unique = node.getChild(j);
        fillSingleRow(connection, unique);
      }
    }
  }

  private final void fillSingleRow(Connection2 connection, ColumnQuery unique
    ) throws AdapterException
  {
    CloudTableCursor cloudTableNode = unique.getContext();
    TableNode cloudTable = cloudTableNode.cloudTable;
    int indices[] = columnIndexes.get(cloudTableNode);

    Object values[] = new Object[indices.length];

    for (int i = 0; i < indices.length; i++)
    {
      values[i] = query.getValue(indices[i]);
    }

    // An existing first value stops the whole branch, so the sub-unique children of a row that is
    // already cached are not visited.
    if (!cloudTable.getIndex().find(connection, values[0], 21).exists())
    {
      // Populate cache entry unless its key is already present
      cloudTable.processKey(connection, cloudTable.createKey(values));

      // See if we have additional own table keys
      for (int j = 0; j < unique.childCount(); j++)
      {
        ColumnQuery subUnique = unique.getChild(j);
        fillSingleRow(connection, subUnique);
      }
    }
  }

}
