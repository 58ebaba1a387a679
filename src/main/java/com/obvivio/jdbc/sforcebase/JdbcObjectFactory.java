/*
 * Builds the concrete wrappers the driver uses by overriding DirectObjectFactory's methods. Each
 * override returns a new MetaDataHelper, ResultSetProxy or StatementFactory around the given JDBC
 * object and ConnectionWrapper, with no caching and no argument checks. createRowMapper ties the
 * row proxy to its statement wrapper, while createRowReader builds one from the rows and
 * connection alone.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.jdbcx.sforcebase.ConnectionWrapper;
import com.obvivio.jdbcx.sforcebase.MetaDataHelper;
import com.obvivio.jdbcx.sforcebase.ResultSetProxy;
import com.obvivio.jdbcx.sforcebase.StatementFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class JdbcObjectFactory
	extends DirectObjectFactory
{
	private static String footprint = "$Revision: #1 $";

	public JdbcObjectFactory()
	{
	}
	
	@Override
	public MetaDataHelper createDatabaseInfo(
		DatabaseMetaData jdbcDatabaseInfo, 
		ConnectionWrapper connection
		)
	{
		return new MetaDataHelper(jdbcDatabaseInfo, connection);
	}
	
	@Override
	public ResultSetProxy createRowMapper(
		StatementFactory statement, 
		ResultSet rows, 
		ConnectionWrapper connection
		) throws SQLException
	{ 
		return new ResultSetProxy(statement, rows, connection);
	}
	
	@Override
	public ResultSetProxy createRowReader(
		ResultSet rows,
		ConnectionWrapper connection
		) throws SQLException
	{
		return new ResultSetProxy(rows, connection);
	}

	@Override
	public StatementFactory createStatementWrapper(
		ConnectionWrapper connection, 
		Statement jdbcStatement
		)
	{
		return new StatementFactory(
			connection, 
			jdbcStatement
			);
	}
	
}
