package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.BaseStatementImpl;
import com.obvivio.jdbc.sforcebase.CloudStatementFactory;

import java.sql.SQLException;

/**
 * Creates the back ends of callable statements: the engine runs CALL as any statement, and SforceStatement
 * gives a procedure's OUT parameters their values.
 */
public class SforceCallableFactory extends CloudStatementFactory
{
	private final CloudConnection connection;

	SforceCallableFactory(CloudConnection connection)
	{
		this.connection = connection;
	}

	@Override
	public BaseStatementImpl newCallable(int resultSetType, int concurrency) throws SQLException
	{
		return new SforceStatement(connection);
	}
}
