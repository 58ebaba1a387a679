/*
 * Refreshes one cached cloud table by re-reading it through a CloudTableCursor and feeding each
 * row into the cursor's TableNode. A state that has never reached FRESH or STALE gets a full
 * reload. Otherwise the statement's effective value for the reference version selects a snapshot,
 * versioned, full or mode-checked refresh. Each strategy fills a RefreshOptions, and runRefresh
 * copies those options onto the cursor, scans the rows and marks the state FRESH. state.version
 * stores the source's rows-affected count or the cursor's maxValue, and incremental passes start
 * from it.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.query.SchemaRef;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import java.util.logging.Level;

class ExpiringCache extends CacheStrategy
{
  /**
   * Cursor used both as the query source and, through its cloudTable, as the destination for
   * cached rows.
   */
  private CloudTableCursor cachedTable;

  ExpiringCache(CacheDefinition table, CloudTableCursor cachedTable)
  {
    super(table);
    this.cachedTable = cachedTable;
  }

  @Override
  final void doRefresh(Connection2 connection, int cause,
    int referenceVersion) throws AdapterException
  {
    boolean isTraceAll = connection.logger.isLoggable(Level.FINER);

    // Only a cache that has completed a refresh takes the mode-dependent path; NEW, LOADED and
    // LOADING states go straight to fullRefresh.
    if (state.status == CacheStrategy.STATE_FRESH
      || state.status == CacheStrategy.STATE_STALE)
    {
      int effectiveFlag = connection.getStatement(table.table).
        getEffectiveValue(referenceVersion, table);

      // Going by the trace labels, cause 0 is first use, cause 1 is connect, and any other value
      // is an explicit command.
      if (isTraceAll)
      {
        String causeString;
        switch (cause)
        {
        case 0:
          causeString = "implicit from first use";
          break;
        case 1:
          causeString = "implicit from connect";
          break;
        default:
          causeString = "explicit from command";
          break;
        }

        connection.logger.finer("CACHEREFRESH(" + table.table.getName() + ") " +
          "CAUSE: " + causeString + " " +
          "MODE: " + effectiveFlag);
      }

      // Values 2, 3 and 4 select a specific refresh; any other value falls back to
      // refreshWithModeCheck, which throws error 87 if the mapper lacks the feature.
      switch (effectiveFlag)
      {
      case 2:
        refreshWithSnapshot(connection);
        break;

      case 3:
        refreshFromVersion(connection);
        break;

      case 4:
        fullRefresh(connection);
        break;

      default:
        refreshWithModeCheck(connection);
      }
    }
    else
    {
      if (isTraceAll)
      {
        connection.logger.finer("CACHEINIT(" + table.table.
          getName() + ")");
      }

      fullRefresh(connection);
    }
  }

  /**
   * With an optimized mapper, a LOADED state with a non-zero version continues incrementally:
   * status becomes LOADING and the scan stops at the first row whose key is already cached.
   * Otherwise the table is cleared and a SchemaRef on the first query column limits the query.
   * Without an optimized mapper, the cache is always cleared and reloaded.
   */
  private final void fullRefresh(Connection2 connection) throws AdapterException
  {
    Statement2 tableAdapter = connection.getStatement(table.table);

    boolean stopAtFirst = false;

    RefreshOptions options = new RefreshOptions();

    if (table.table.getMapper().isOptimized())
    {
      if (state.status == CacheStrategy.STATE_LOADED &&
        state.version != 0)
      {
        stopAtFirst = true;

        state.status = CacheStrategy.STATE_LOADING;// incremental
        options.stopAtFirst = true;
      }
      else
      {
        long currentVersion = tableAdapter.getRowsAffected();

        state.status = STATE_NEW;
        ((TableRefNode) cachedTable).table.clear(connection);
        state.version = currentVersion;

        // An optimized full reload is marked LOADED, so a later fullRefresh with a non-zero
        // version takes the incremental branch above.
        state.status = CacheStrategy.STATE_LOADED; // full
      }

      ColumnMapping rowsColumn = table.table.getQueryColumns()[0];

      SchemaRef rowLimiter = 
        new SchemaRef(rowsColumn, stopAtFirst);

      options.queryInfo = rowLimiter;
    }
    else
    {
      long currentVersion = tableAdapter.getRowsAffected();

      state.status = STATE_NEW;

      ((TableRefNode) cachedTable).table.clear(connection);
      state.version = currentVersion;

      // runRefresh replaces this LOADING status with FRESH once the scan completes.
      state.status = CacheStrategy.STATE_LOADING; // full
    }

    runRefresh(connection, options);
  }

  /**
   * The current version is read first, query results are processed from the stored version, and
   * then rows are scanned from it. state.version advances only after runRefresh succeeds, so a
   * failed pass starts again from the old version.
   */
  private final void refreshFromVersion(Connection2 connection
    ) throws AdapterException
  {
    long currentVersion = connection.getStatement(
      table.table).getRowsAffected();

    cachedTable.cloudTable.processQueryResults(connection, 
      cachedTable.queryBuilder.getCondition(), state.version);

    RefreshOptions options = new RefreshOptions();
    options.startVersion = state.version;

    runRefresh(connection, options);

    state.version = currentVersion;
  }

  /**
   * Same ordering as refreshFromVersion, but with full scan and change tracking and without the
   * separate query-results step.
   */
  private final void refreshWithSnapshot(Connection2 connection
    ) throws AdapterException
  {
    long currentVersion = connection.getStatement(
      table.table).getRowsAffected();

    RefreshOptions options = new RefreshOptions();

    options.fullScan = true;
    options.trackChanges = true;
    options.startVersion = state.version;

    runRefresh(connection, options);

    state.version = currentVersion;
  }

  private final void refreshWithModeCheck(Connection2 connection
    ) throws AdapterException
  {
    SourceTable metadata = table.table;

    if (!metadata.getMapper().supportsFeature(metadata))
    {
      throw ErrorCodes.errorWithArgs(87,
        new Object[] { "REFRESH_MODE" });
    }

    // maxValue is reset to 0 so that a non-zero value afterwards can only come from this scan; if
    // the scan leaves it at 0, state.version keeps its old value.
    cachedTable.cloudTable.maxValue = 0;

    RefreshOptions options = new RefreshOptions();

    options.fullScan = true;
    options.deleteExisting = true;
    options.trackChanges = true;
    options.startVersion = state.version;

    runRefresh(connection, options);

    if (cachedTable.cloudTable.maxValue != 0)
    {
      state.version = cachedTable.cloudTable.maxValue;
    }
  }

  /**
   * Options map onto the cursor as follows: fullScan to grouped, deleteExisting to sorted,
   * trackChanges to ordered, startVersion to sortIndex. Every field is overwritten, so settings
   * from an earlier refresh do not carry into this one.
   */
  private final void runRefresh(Connection2 connection,
    RefreshOptions options) throws AdapterException
  {
    cachedTable.queryBuilder.grouped = options.fullScan;

    cachedTable.queryBuilder.sorted = options.deleteExisting;
    cachedTable.ordered = options.trackChanges;
    cachedTable.sortIndex = options.startVersion;
    cachedTable.queryBuilder.setRef(options.queryInfo);
    cachedTable.setParent(connection, cachedTable);
    TableNode cloudTable = cachedTable.cloudTable;

    // Scan all rows returned by the cursor
    for (boolean hasRow = cachedTable.restart(connection); hasRow;
      hasRow = cachedTable.fetchNext(connection))
    {
      // A new array for each row, sized to the cache table's column count, is filled from the
      // cursor's values 0 to columnCount - 1.
      Object values[] = new Object[cloudTable.columnCount];
      for (int i = 0; i < cloudTable.columnCount; i++)
      {
        values[i] = cachedTable.getValue(i);
      }

      // Should we break early?
      if (options.stopAtFirst)
      {
        // With stopAtFirst, a row whose first value is already in the index ends the scan, and
        // that row is not processed again.
        if (cloudTable.getIndex().find(connection, values[0],
          21).exists())
        {
          break;
        }
      }

      cloudTable.processKey(connection, 
        cloudTable.createKey(values));
    }

    // Reached only when the scan finishes or breaks without an exception.
    this.state.status = STATE_FRESH;
  }

  /**
   * Per-refresh settings; unset booleans are false, startVersion is 0 and queryInfo is null, and
   * setRef receives that null unchanged.
   */
  private static class RefreshOptions
  {
    boolean              fullScan;
    boolean              deleteExisting;
    boolean              trackChanges;
    boolean              stopAtFirst;
    long                 startVersion;
    SchemaRef  queryInfo;
  }

}
