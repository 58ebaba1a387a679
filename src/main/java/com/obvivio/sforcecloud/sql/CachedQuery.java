package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.lib.ByteArrays;
import com.obvivio.sforcecloud.sql.lib.IntObjectMap;
import com.obvivio.sforcecloud.sql.lib.ItemIterator;
import com.obvivio.sforcecloud.sql.lib.ItemList;
import java.util.ArrayList;

class CachedQuery extends Node2
{
  static String       revision = "$Revision: #1 $";

  /**
   * SQL text of the statement, with parameter values substituted back in.
   */
  private String sql;

  /**
   * Root operator of this single standalone query.
   */
  Operator rootOperator;

  /**
   * Root block of this single standalone query.
   */
  QueryBlock rootBlock;

  /**
   * Tables handed to the plan builder as expected tables.
   */
  Catalog.ColumnKey expectedTables[];

  /* package */Catalog.ColumnKey rootTable;

  /* package */QueryBlock blocks[];

  /**
   * Instantiates a cached query, which holds a compiled plan and the
   * SQL statement.
   *
   * @param connection -
   *        connection used to compile the statement
   * @param adapter -
   *        adapter the query belongs to
   * @param rootTable -
   *        key of the root table
   * @param sql -
   *        SQL statment to compile
   * @param expectedTables -
   *        expected tables passed to the plan builder
   * @throws AdapterException -
   *         on any compile error
   */
  CachedQuery(Connection2 connection, CloudAdapter adapter, Catalog.ColumnKey rootTable,
    String sql, Catalog.ColumnKey expectedTables[]) throws AdapterException
  {
    super(adapter, rootTable, 7);

    this.precompiled = true;
    this.expectedTables = expectedTables;

    this.sql = extractStatementText(sql);

    this.rootTable = connection.resolveSchema(null);

    buildPlan(connection);

    substituteParameters();

    // Every referenced table must be known to the adapter or be the
    // table of the root key.
    Catalog.ColumnKey requiredTables[] = getReferencedTables();
    for (int i = 0; i < requiredTables.length; i++)
    {
      if (adapter.tableRegistry.contains(requiredTables[i]) == false &&
        requiredTables[i].equals(rootTable.tableKey) == false)
      {
        throw ErrorCodes.errorFor(227);
      }
    }
  }

  static String extractStatementText(String statement)
    throws AdapterException
  {
    // Read tokens until none remain and cut the statement at the
    // last position reported by the tokeniser.
    SqlRecord tokens = new SqlRecord(statement);
    int end;
    do
    {
      end = tokens.readToken();
    }
    while (tokens.getToken().length() != 0 || tokens.hasPending());

    return statement.substring(0, end).trim();
  }

  final void buildPlan(Connection2 connection) throws AdapterException
  {
    PlanBuilder planBuilder = new PlanBuilder(
      connection, this.adapter, new SqlRecord(this.sql));

    planBuilder.begin();
    this.rootBlock = planBuilder.compile(
      planBuilder.readStatement(), this.expectedTables,
      Boolean.TRUE.booleanValue(), 115);

    planBuilder.attach(this);
    this.blocks = planBuilder.getBlocks();

    this.rootOperator = rootBlock.root;

    this.rootOperator.bind(connection);

    CloudSqlException.ErrorList errors = this.rootOperator.errors;
    int length = this.rootOperator.errorLength;
    if (this.phase == 0)
    {
      super.setErrors(errors, length);
    }
  }

  final String getSql()
  {
    return this.sql;
  }

  private final void moveCacheEntries(Operator operator,
    IntObjectMap equalsCache)
  {
    if (operator.parameterValues == null)
    {
      return;
    }

    ItemIterator enumeration = operator.parameterValues.keySet().iterator();
    while (enumeration.hasNext())
    {
      int position = enumeration.nextInt();

      equalsCache.put(position, operator.parameterValues.get(position));
    }

    operator.parameterValues = null;
  }

  private final void substituteParameters() throws AdapterException
  {
    // 1) Extract cache entries from operators
    IntObjectMap groupedCaches = new IntObjectMap();
    for (int i = 0; i < this.blocks.length; i++)
    {
      Operator operator = this.blocks[i].root;

      this.moveCacheEntries(operator, groupedCaches);
      if (operator.inputs != null)
      {
        for (int j = 1; j < operator.inputs.length; j++)
        {
          this.moveCacheEntries(operator.inputs[j], groupedCaches);
        }
      }
    }

    // 2) Sort by holder position
    int caches[] = new int[groupedCaches.size()];
    ItemIterator enumeration = groupedCaches.keySet().iterator();
    for (int i = 0; i < caches.length; i++)
    {
      caches[i] = enumeration.nextInt();
    }

    ByteArrays.sort(caches);

    // 3) Scan original SQL, re-substitute values
    StringBuffer buffer = new StringBuffer();
    int offset = 0;
    for (int i = 0; i < caches.length; i++)
    {
      int position = caches[i];

      // Do we have a value?
      String value = (String) groupedCaches.get(position);
      if (value != null)
      {
        String chunk = this.sql.substring(offset, position);

        offset = this.sql.indexOf("*", position);
        offset++;

        buffer.append(chunk);
        buffer.append(' ');
        buffer.append(value);
        buffer.append(' ');
      }
    }

    buffer.append(this.sql.
      substring(offset, this.sql.length()));

    this.sql = buffer.toString();
  }

  /**
   * Not supported - a cached query has been compiled already.
   *
   * @param cacheEntries is ignored.
   */
  @Override
  /* package */ final void setCacheable(boolean cacheEntries
      ) throws AdapterException
  {
    throw ErrorCodes.errorFor(55);
  }

  final Catalog.ColumnKey[] getReferencedTables()
  {
    ItemList tables = new ItemList();

    for (int blockIndex = 0; blockIndex < this.blocks.length; blockIndex++)
    {
      Operator current = this.blocks[blockIndex].root;
      while (current != null)
      {
        ArrayList nodes = new ArrayList();
        current.collectNodes(nodes);

        for (int i = 0; i < nodes.size(); i++)
        {
          Node2 node = (Node2) nodes.get(i);
          tables.add(node.key.tableKey);
        }

        current = current.next;
      }
    }

    Catalog.ColumnKey result[] = new Catalog.ColumnKey[tables.size()];
    return (Catalog.ColumnKey[]) tables.toArray(result);
  }

  /**
   * Returns a boolean indicating whether this cached query has dependencies
   * on the one presented as "other".
   */
  final boolean dependsOn(CachedQuery other)
  {
    if (other == this)
    {
      return false;
    }

    for (int blockIndex = 0; blockIndex < blocks.length; blockIndex++)
    {
      if (blocks[blockIndex].cachedQuery == other)
      {
        return true;
      }
    }
    return false;
  }

  /* package */final boolean referencesNode(Node2 node)
  {
    for (int blockIndex = 0; blockIndex < this.blocks.length; blockIndex++)
    {
      Operator current = this.blocks[blockIndex].root;
      while (current != null)
      {
        ArrayList nodes = new ArrayList();
        current.collectNodes(nodes);

        for (int i = 0; i < nodes.size(); i++)
        {
          Node2 found = (Node2) nodes.get(i);

          if (node.references(found.key))
          {
            return true;
          }
        }

        current = current.next;
      }
    }

    return false;
  }

  /* package */final boolean hasNamedColumnFor(Node2 node, String expression)
  {
    if (referencesNode(node))
    {
      Expression.Collector builder = new Expression.Collector();
      builder.collect(this.blocks[blocks.length - 1].root, 2);

      ItemIterator enumeration = builder.iterator();
      while (enumeration.hasNext())
      {
        Expression element = (Expression) enumeration.next();

        if (expression.equals(element.getAlias()) &&
          node.references(element.getColumnKey()))
        {
          return true;
        }
      }
    }

    return false;
  }

  final boolean referencesSource(TableSource source)
  {
    Expression.Collector builder = new Expression.Collector();
    builder.collect(this.blocks[blocks.length - 1].root, 71);

    ItemIterator enumeration = builder.iterator();
    while (enumeration.hasNext())
    {
      Expression element = (Expression) enumeration.next();

      if (element.source == source)
      {
        return true;
      }
    }

    return false;
  }

}
