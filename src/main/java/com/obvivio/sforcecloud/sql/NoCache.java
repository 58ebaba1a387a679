package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;

class NoCache extends CacheStrategy
{
  NoCache()
  {
    super(null);
  }

  @Override
  final void refreshIfNeeded(Session connection, int cause,
    int referenceVersion) throws AdapterException
  {
  }

  @Override
  final void doRefresh(Session connection, int cause,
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
  final String getCacheTableName(SqlNode node)
  {
    return null;
  }

  @Override
  final String buildSetCacheStatement(SqlNode node)
  {
    return null;
  }

  @Override
  final boolean matchesTable(SqlNode node)
  {
    return false;
  }

}
