package com.obvivio.jdbc.sforcebase;

import com.obvivio.jdbcx.sforcebase.ConnectionWrapper;
import com.obvivio.jdbcx.sforcebase.JdbcMetaDataHelper;
import com.obvivio.jdbcx.sforcebase.JdbcResultRows;
import com.obvivio.jdbcx.sforcebase.JdbcStatementFactory;
import com.obvivio.jdbcx.sforcebase.MetaDataHelper;
import com.obvivio.jdbcx.sforcebase.ResultRows;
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
		return new JdbcMetaDataHelper(jdbcDatabaseInfo, connection);
	}
	
	@Override
	public ResultRows createRowMapper(
		StatementFactory statement, 
		ResultSet rows, 
		ConnectionWrapper connection
		) throws SQLException
	{ 
		return new JdbcResultRows(statement, rows, connection);
	}
	
	@Override
	public ResultRows createRowReader(
		ResultSet rows,
		ConnectionWrapper connection
		) throws SQLException
	{
		return new JdbcResultRows(rows, connection);
	}

	@Override
	public StatementFactory createStatementWrapper(
		ConnectionWrapper connection, 
		Statement jdbcStatement
		)
	{
		return new JdbcStatementFactory(
			connection, 
			jdbcStatement
			);
	}
	
}
