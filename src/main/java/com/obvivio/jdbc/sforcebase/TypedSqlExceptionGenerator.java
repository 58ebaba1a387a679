/*
 * Builds the JDBC SQLException subclass that fits a driver error code or SQLSTATE. Both
 * newException overloads first record in withVendorCode whether a vendor code was supplied, then
 * call makeException, which reads that flag to choose between the constructor with or without the
 * vendor code. Driver codes are checked before the SQLSTATE class, and anything unmatched becomes
 * a plain SQLException.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;

/**
 * Generates SQLException subclasses matching the driver code or SQL state.
 */
public final class TypedSqlExceptionGenerator extends SqlExceptionGenerator
	{
    private static final String footprint = "$Revision: #2 $";

	/**
	 * Shared between each newException call and the makeException call it makes, so it has to be
	 * set immediately before makeException runs.
	 */
	boolean withVendorCode = false;

	public TypedSqlExceptionGenerator()
		{
		}

	/**
	 * Returns the appropriate type of exception.
	 */
	public SQLException newException(int driverCode, String msg, 
			                         String sqlstate)
	    {
		withVendorCode = false;
		// The 0 passed here is ignored, because withVendorCode is false.
		return makeException(driverCode, msg, sqlstate, 0);
		}

	/**
	 * Returns the appropriate type of exception, based on the SQLState code.
	 */
	public SQLException newException(int driverCode, String msg,
			                         String sqlstate, int vendorCode)
		{
		withVendorCode = true;
		return makeException(driverCode, msg, sqlstate, vendorCode);
		}

	private final SQLException makeException(int driverCode, String msg, String sqlstate, int vendorCode)
		{
		// First, see if this is one of the special driver exceptions
		if (driverCode == 6003 || driverCode == 6189)
			if (withVendorCode)
				return new SQLFeatureNotSupportedException(msg, sqlstate, vendorCode);
			else
				return new SQLFeatureNotSupportedException(msg, sqlstate);
		// Codes 6003, 6189 and 6085 win over any SQLSTATE; past this point sqlstate is
		// dereferenced, so a null sqlstate with any other driver code throws NullPointerException.
		if (driverCode == 6085)
			if (withVendorCode)
				return new SQLTimeoutException(msg, sqlstate, vendorCode);
			else
				return new SQLTimeoutException(msg, sqlstate);
		
		// Otherwise, use the first two characters in the state 
		// to see if it is a standard exception type
		if (sqlstate.startsWith("08"))
			if (withVendorCode)
				return new SQLNonTransientConnectionException(msg, sqlstate, vendorCode);
			else
				return new SQLNonTransientConnectionException(msg, sqlstate);
		
		// Like the 08 check above, each of these matches a standard SQLSTATE class: 22 data, 23
		// integrity constraint, 28 authorization, 42 syntax or access rule, 40 transaction
		// rollback; sqlstate "23505" from the four-argument overload with vendor code 7 yields
		// SQLIntegrityConstraintViolationException(msg, "23505", 7).
		if (sqlstate.startsWith("22"))
			if (withVendorCode)
				return new SQLDataException(msg, sqlstate, vendorCode);
			else
				return new SQLDataException(msg, sqlstate);
		
		if (sqlstate.startsWith("23"))
			if (withVendorCode)
				return new SQLIntegrityConstraintViolationException(msg, sqlstate, vendorCode);
			else
				return new SQLIntegrityConstraintViolationException(msg, sqlstate);
		
		if (sqlstate.startsWith("28"))
			if (withVendorCode)
				return new SQLInvalidAuthorizationSpecException(msg, sqlstate, vendorCode);
			else
				return new SQLInvalidAuthorizationSpecException(msg, sqlstate);
		
		if (sqlstate.startsWith("42"))
			if (withVendorCode)
				return new SQLSyntaxErrorException(msg, sqlstate, vendorCode);
			else
				return new SQLSyntaxErrorException(msg, sqlstate);
		
		if (sqlstate.startsWith("40"))
			if (withVendorCode)
				return new SQLTransactionRollbackException(msg, sqlstate, vendorCode);
			else
				return new SQLTransactionRollbackException(msg, sqlstate);

		if (withVendorCode)
			return new SQLException(msg, sqlstate, vendorCode);
		else
			return new SQLException(msg, sqlstate);
		}
	}
