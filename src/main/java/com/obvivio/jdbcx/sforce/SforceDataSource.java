package com.obvivio.jdbcx.sforce;

import com.obvivio.jdbcx.sforcecloud.CloudDataSource;

/**
 * The DataSource, ConnectionPoolDataSource and XADataSource of the Salesforce driver: serverName is the
 * login host.  Its driver is named by its class name (SforceDataSourceHelper), so it keeps Object's
 * toString.  Its JNDI ObjectFactory is CloudDataSourceLoader, which its Reference names.
 */
public class SforceDataSource extends CloudDataSource
{
	public SforceDataSource()
	{
	}

	/** The database the engine keeps its files in: databaseName, else one named after the user (CloudSqlEngine). */
	@Override
	protected String getActualDatabaseName()
	{
		String name = getDatabaseName();
		if(name != null && name.length() > 0)
		{
			return name;
		}
		return getUser() == null || getUser().length() == 0 ? "local" : getUser();
	}
}
