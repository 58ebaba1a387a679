/*
 * Adds JDBC 4.0 statement event listener support and NClob/SQLXML creation to the pooled
 * connection helper. Listener registration, statement reset and error handling all go to one
 * StatementEventListenerSupport created in init, so init must run before any of those calls. The
 * create methods forward to the underlying BaseConnection.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.extensions.ExtPooledConnection40;
import com.obvivio.jdbc.sforcebase.BaseConnection;

import java.sql.NClob;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.List;

import javax.sql.StatementEventListener;

/**
 *  Implements the JDBC 4.0 ExtPooledConnection40 interface.
 */

public class BasePooledConnection40 extends ConnectionHelper implements ExtPooledConnection40
{
    private static String footprint = "$Revision: #1 $";




	/**
	 * Null until init runs; the add, remove, reset and error methods all dereference it.
	 */
	StatementEventListenerSupport statementEventListenerCommon;


	@Override
	public void init(BaseConnection base)
	{
		// The superclass init runs first, so the helper state is set up before the support object
		// is built around this.
		super.init(base);
		statementEventListenerCommon = new StatementEventListenerSupport(this);
	}

	@Override
	public void addStatementEventListener(StatementEventListener sel)
	{
		statementEventListenerCommon.addListener(sel);
	}

	@Override
	public void removeStatementEventListener(StatementEventListener sel)
	{
		statementEventListenerCommon.removeListener(sel);
	}


	@Override
	final void commonReset(List a_statements, List b_statements) throws SQLException
	{

		statementEventListenerCommon.commonReset(a_statements, b_statements);

	}

	@Override
	final void handleErrors(SQLException e, List a_statements)
	{

		statementEventListenerCommon.handleErrors(e, a_statements);

	}


	@Override
	public NClob createNClob() throws SQLException
	{
		return ((BaseConnection) baseConnection).createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		return ((BaseConnection) baseConnection).createSQLXML();
	}

}
