/*
 * Base for per-table cache refresh policies. Each instance wraps a CacheDefinition and a
 * CacheState holding the last refresh time, a version and a status from the STATE_ constants.
 * Callers go through refreshIfNeeded, which checks whether the definition is enabled and applies
 * the cause and interval rules. It then holds a connection call-limit slot, hands the actual load
 * to the subclass's doRefresh and stamps the refresh time. markStaleIfEnabled moves a fresh state
 * to stale, and buildSetCacheStatement renders the state as a SET TABLE ... CACHE statement.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

public abstract class CacheStrategy
{
  static String             revision = "$Revision: #3 $";

  final CacheDefinition table;

  /**
   * Null until refreshIfNeeded first runs on an enabled definition or setState installs one;
   * subclasses read and write its status and version inside doRefresh.
   */
  protected CacheState          state;

  /**
   * Shared instance with a null definition; NoCache overrides the methods that would dereference
   * the definition.
   */
  static final CacheStrategy NO_CACHE = new NoCache();

  static final int STATE_NEW              = 0;

  static final int STATE_FRESH            = 1;

  static final int STATE_LOADED           = 2;

  static final int STATE_LOADING          = 3;

  static final int STATE_STALE            = 4;

  /**
   * Mutable refresh bookkeeping; a time or version of 0 means not set, which
   * buildSetCacheStatement renders as NULL.
   */
  static class CacheState
  {
    long lastRefreshTime;

    long version;

    int          status;

  }

  CacheStrategy(CacheDefinition table)
  {
    this.table = table;
  }

  boolean isEnabled()
  {
    return table.enabled;
  }

  /**
   * Only a FRESH state becomes STALE; any other status, or no state, is left alone. The return
   * value reports whether the definition is enabled, whether or not anything changed.
   */
  boolean markStaleIfEnabled()
  {
    if (state != null && state.status == CacheStrategy.STATE_FRESH)
    {
      state.status = CacheStrategy.STATE_STALE;
    }

    return table.enabled;
  }

  public CacheDefinition getTable()
  {
    return table;
  }

  /**
   * True only when a definition and a state exist, the effective storage is not 1, and at least
   * one state field is non-zero. A new all-zero state yields false, so no statement is produced.
   */
  private final boolean hasStoredRefresh()
  {
    if (table != null)
    {
      if (state != null)
      {
        if (table.getEffectiveStorage() != 1)
        {
          if (state.lastRefreshTime != 0 ||
            state.version != 0 || state.status != 0)
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  CacheState getState()
  {
    return state;
  }

  final void setState(CacheState newState)
  {
    state = newState;
  }

  /**
   * Compares by reference: the node, which must be a TableNode or the cast throws, matches only if
   * its metadata is the very object this definition caches.
   */
  boolean matchesTable(Node2 node)
  {
    if (((TableNode) node).metadata == table.table)
    {
      return true;
    }

    return false;
  }

  /**
   * Returns the definition's create statement built from the node key name, or null when the node
   * belongs to another table.
   */
  String getCacheTableName(Node2 node)
  {
    if (((TableNode) node).metadata == table.table)
    {
      return table.buildCreateStatement(node.getKey().name);
    }

    return null;
  }

  /**
   * Example: a refresh time set, version 0 and status 1 give SET TABLE <key> CACHE '<formatted
   * time>' NULL 1. Returns null when hasStoredRefresh is false.
   */
  String buildSetCacheStatement(Node2 node)
  {
    if (hasStoredRefresh())
    {
      StringBuilder statement = new StringBuilder(128);

      statement.append("SET");
      statement.append(' ');
      statement.append("TABLE");
      statement.append(' ');
      statement.append(node.getKey().name);
      statement.append(' ');

      statement.append("CACHE");
      statement.append(' ');

      if (state.lastRefreshTime == 0)
      {
        statement.append("NULL");
        statement.append(' ');
      }
      else
      {
        String timeString = TimeFormat.format(state.lastRefreshTime);

        statement.append("'").append(timeString).append("' ");
      }

      if (state.version == 0)
      {
        statement.append("NULL");
        statement.append(' ');
      }
      else
      {
        String timeString = TimeFormat.format(state.version);

        statement.append("'").append(timeString).append("' ");
      }

      statement.append(state.status);

      return statement.toString();
    }

    return null;
  }

  /**
   * The state is created before any check, so the later steps and doRefresh can rely on it.
   * lastRefreshTime is updated only after doRefresh returns normally, so a failed refresh keeps
   * the old time.
   */
  void refreshIfNeeded(Connection2 connection, int cause,
    int referenceVersion) throws AdapterException
  {
    if (!table.enabled)
    {
      return;
    }

    if (state == null)
    {
      state = new CacheStrategy.CacheState();
    }

    boolean doRefresh = true;

    // For cause 1 the method goes on only when the effective initial check mode is 2; doRefresh
    // stays true then, so the interval check below still applies.
    if (cause == 1)
    {
      int initialCheckMode = table.getEffectiveInitialCheck();

      if (initialCheckMode != 2)
      {
        return;
      }
    }
    else if (cause == 0)
    {
      doRefresh = true;
    }
    else
    {
      // Any cause other than 0 or 1 skips the interval check and refreshes unconditionally.
      doRefresh = false;
    }

    if (state.status == CacheStrategy.STATE_STALE)
    {
      Statement2 triggerTable = connection.getStatement(table.table);
      if (triggerTable.getProperties().getRefreshDirtyCache() == 1)
      {
        // A stale cache is not subject to the refresh interval check in this mode.
        doRefresh = false;
      }
    }

    if (doRefresh)
    {

      // Only FRESH or STALE states are throttled; NEW, LOADED and LOADING always proceed. Example:
      // with a latency of 60000 ms and a last refresh 20000 ms ago, the method returns early. A
      // latency of 0 means such states are never refreshed through this path.
      if (state.status == CacheStrategy.STATE_FRESH
        || state.status == CacheStrategy.STATE_STALE)
      {
        long refreshLatency = table.getRefreshMillis();

        if (refreshLatency == 0)
        {
          return;
        }

        long age = System.currentTimeMillis() - state.lastRefreshTime;
        if (age < refreshLatency)
        {
          return;
        }
      }
    }

    // The acquired slot is released in finally, so it is returned whether doRefresh succeeds or
    // throws.
    Object counter = connection.limits.acquire(
      table.getEffectiveCallLimit(), 1);

    try
    {
      doRefresh(connection, cause, referenceVersion);
    }
    catch (AdapterException e)
    {
      // Error 88 on a state that is not LOADED disables the whole definition, so later
      // refreshIfNeeded calls return at once; the exception is rethrown in every case.
      if (e.getErrorCode() == 88 &&
        state.status != CacheStrategy.STATE_LOADED)
      {
        table.enabled = false;

        connection.logger.finer(
          "CACHE REFRESH FAILED - DISABLING CACHE ON " +
            table.table.getName());
      }
      throw e;
    }
    finally
    {
      connection.limits.release(counter);
    }

    state.lastRefreshTime = System.currentTimeMillis();
  }

  /**
   * Called with a non-null state; implementations set state.status, normally ending at
   * STATE_FRESH, and may update state.version.
   */
  abstract void doRefresh(Connection2 connection, int cause,
    int referenceVersion) throws AdapterException;

}
