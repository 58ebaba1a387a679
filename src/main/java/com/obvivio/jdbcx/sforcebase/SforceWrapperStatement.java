/*
 * Adds JDBC 4.0 NClob, RowId and SQLXML accessors and the wrapper checks to the callable statement
 * wrapper. Each accessor chooses its target at runtime: a statement that is a ResultHandler is
 * called through that type, and any other is cast to LegacyStatement. Errors follow one pattern. A
 * NullPointerException, as when the wrapped statement is null, becomes the closedError()
 * exception. An SQLException is first reported to the connection wrapper through notifyError and
 * then rethrown unchanged.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.SforceWrapperUtil;

import java.sql.NClob;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

public class SforceWrapperStatement extends CallableStatementWrapper
{
    private static String footprint = "$Revision: #1 $";

	/**
	 * Reads parameter i as an NClob; a statement that is neither a ResultHandler nor a
	 * LegacyStatement fails the cast with ClassCastException, which neither catch handles.
	 */
	@Override
	public NClob getNClob(int i) throws SQLException
	{
		try
		{
			NClob nc;
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				nc = ((com.obvivio.jdbc.sforcebase.ResultHandler) statement).getNClob(i);
			else
				nc = ((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).getNClob(i);
			return nc;
		}
		catch (NullPointerException npe)
		{
			// The NullPointerException itself is discarded; callers see only the closed-statement
			// error.
			throw closedError();
		}
		catch (SQLException sqle)
		{
			// Notifying before rethrowing lets the connection wrapper learn of the failure while
			// the caller still receives the original exception object.
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Name-based variant; the parameter name is passed unchanged to whichever statement type
	 * matches.
	 */
	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		try
		{
			NClob nc;
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				nc = ((com.obvivio.jdbc.sforcebase.ResultHandler) statement).getNClob(parameterName);
			else
				nc = ((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).getNClob(parameterName);
			return nc;
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Reads an output parameter's RowId by index with the same type dispatch and error mapping.
	 */
	@Override
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		try
		{
			RowId id;
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				id =  ((com.obvivio.jdbc.sforcebase.ResultHandler) statement).getRowId(parameterIndex);
			else
				id = ((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).getRowId(parameterIndex);
			return id;
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Name-based RowId read; same dispatch, closed-statement mapping and notification.
	 */
	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		try
		{
			RowId id;
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				id =  ((com.obvivio.jdbc.sforcebase.ResultHandler) statement).getRowId(parameterName);
			else
				id = ((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).getRowId(parameterName);
			return id;
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Reads an output parameter as SQLXML by index through the matching statement type.
	 */
	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		try
		{
			SQLXML x;
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				x = ((com.obvivio.jdbc.sforcebase.ResultHandler) statement).getSQLXML(parameterIndex);
			else
				x = ((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).getSQLXML(parameterIndex);
			return x;
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Name-based SQLXML read; same error handling as the index form.
	 */
	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		try
		{
			SQLXML x;
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				x = ((com.obvivio.jdbc.sforcebase.ResultHandler) statement).getSQLXML(parameterName);
			else
				x = ((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).getSQLXML(parameterName);
			return x;
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Setters return nothing, so an SQLException from the target or the closed-statement error is
	 * the only feedback.
	 */
	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		try
		{
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				((com.obvivio.jdbc.sforcebase.ResultHandler) statement).setNClob(parameterName, value);
			else
				((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).setNClob(parameterName, value);
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}

	}

	/**
	 * Sets a RowId by parameter name on whichever statement type matches.
	 */
	@Override
	public void setRowId(String parameterName, RowId id) throws SQLException
	{
		try
		{
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				((com.obvivio.jdbc.sforcebase.ResultHandler) statement).setRowId(parameterName, id);
			else
				((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).setRowId(parameterName, id);
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Sets an SQLXML value by parameter name; the object is passed through without inspection
	 * here.
	 */
	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		try
		{
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				((com.obvivio.jdbc.sforcebase.ResultHandler) statement).setSQLXML(parameterName, xmlObject);
			else
				((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).setSQLXML(parameterName, xmlObject);
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Index-based NClob setter, same dispatch and error mapping as the name-based one.
	 */
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		try
		{
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				((com.obvivio.jdbc.sforcebase.ResultHandler) statement).setNClob(parameterIndex, value);
			else
				((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).setNClob(parameterIndex, value);
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Index-based RowId setter.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId id) throws SQLException
	{
		try
		{
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				((com.obvivio.jdbc.sforcebase.ResultHandler) statement).setRowId(parameterIndex, id);
			else
				((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).setRowId(parameterIndex, id);
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * Index-based SQLXML setter.
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		try
		{
			if (statement instanceof com.obvivio.jdbc.sforcebase.ResultHandler)
				((com.obvivio.jdbc.sforcebase.ResultHandler) statement).setSQLXML(parameterIndex, xmlObject);
			else
				((com.obvivio.jdbc.sforcebase.LegacyStatement)statement).setSQLXML(parameterIndex, xmlObject);
		}
		catch (NullPointerException npe)
		{
			throw closedError();
		}
		catch (SQLException sqle)
		{
			connectionWrapper.notifyError(sqle);
			throw sqle;
		}
	}

	/**
	 * The check is delegated to SforceWrapperUtil, with this wrapper as the starting object.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface)
	{
		return SforceWrapperUtil.isWrapperFor(iface, this);
	}

	/**
	 * Unlike isWrapperFor, a null result from SforceWrapperUtil becomes an SQLException naming the
	 * requested class, so callers never receive null.
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		Object unwrapped = SforceWrapperUtil.unwrap(iface, this);
		if (unwrapped == null)
			throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
		// The cast to T is unchecked because of erasure; a mismatched object would only raise
		// ClassCastException at the caller's assignment.
		return (T) unwrapped;
	}
}
