/*
 * Null-object strategy with no definition: each overridden method does nothing or returns false or
 * null, so callers need not check for a missing cache.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;

class NoCache extends CacheStrategy
{
  NoCache()
  {
    super(null);
  }

  @Override
  final void refreshIfNeeded(Connection2 connection, int cause,
    int referenceVersion) throws AdapterException
  {
  }

  @Override
  final void doRefresh(Connection2 connection, int cause,
    int referenceVersion) throws AdapterException
  {
  }

  @Override
  final boolean isEnabled()
  {
    return false;
  }

  @Override
  final boolean markStaleIfEnabled()
  {
    return false;
  }

  @Override
  final CacheState getState()
  {
    return null;
  }

  @Override
  final String getCacheTableName(Node2 node)
  {
    return null;
  }

  @Override
  final String buildSetCacheStatement(Node2 node)
  {
    return null;
  }

  @Override
  final boolean matchesTable(Node2 node)
  {
    return false;
  }

}
