/*
 * Adapts a driver's java.sql.CallableStatement so callers work with this object, which forwards
 * each call to the delegate held in the statement field. init stores the delegate and also passes
 * it to StatementWrapper.init; release sets the field back to null. Each forwarding method follows
 * one pattern: call the delegate, convert a NullPointerException into the error from
 * closedError(), and hand any SQLException to errorHandler before rethrowing that same exception.
 * Several methods, such as getNString and the stream setters that take a long length, do not go
 * through the CallableStatement interface; they pick ResultHandler or LegacyStatement by the
 * delegate's runtime type. Calls made before init or after release therefore fail as a closed
 * statement rather than as a raw NullPointerException.
 */
package com.obvivio.jdbcx.sforcebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import com.obvivio.jdbc.sforcebase.LegacyStatement;
import com.obvivio.jdbc.sforcebase.ResultHandler;

/**
 * Wrapper that delegates every call to a wrapped CallableStatement.
 * A missing delegate is reported as a closed statement, and SQL errors are
 * passed to the error handler before being rethrown.
 */
public class CallableStatementWrapper extends StatementWrapper implements java.sql.CallableStatement {
	
	private static String footprint = "$Revision: #3 $";

	/**
     * Drops the reference to the wrapped statement.
     */
	@Override
	public void release() {
		// Clearing the delegate is what makes later calls fail as closed: each forwarding method
		// dereferences this field, gets a NullPointerException, and converts it through
		// closedError().
		statement = null;
		// StatementWrapper releases its own state here; this override only adds the clearing of
		// the typed delegate above.
		super.release();
	}

	/**
	 * Receives the object passed to init, typed as CallableStatement so OUT-parameter and
	 * named-parameter calls need no cast; it is null before init and after release.
	 */
	protected java.sql.CallableStatement statement;

	/**
	 * Leaves the delegate null and is visible only inside this package; until init runs, each
	 * forwarding method reports a closed statement.
	 */
	CallableStatementWrapper() {
		super();
	}
	
    public CallableStatementWrapper(ConnectionWrapper connection,
			java.sql.CallableStatement statement) {
		super();
		// Attaching goes through init, so this constructor and a later direct init call set up the
		// delegate the same way.
		init(connection, statement);
	}

    public void init(ConnectionWrapper connection,
			java.sql.CallableStatement statement) {
		// The object first goes to StatementWrapper.init and then into the typed field; passing
		// null makes this wrapper behave as closed.
		super.init(connection, statement);
		this.statement = statement;
	}

	/**
	 * JDBC parameter indexes start at 1, and an OUT parameter is registered before the statement
	 * runs: for "{call p(?, ?)}", call registerOutParameter(2, Types.INTEGER), execute, then
	 * getInt(2).
	 */
	@Override
	public void registerOutParameter(int paramIndex, int sqlType)
			throws SQLException {
		// A null delegate makes the call below throw NullPointerException, which becomes
		// closedError(); a NullPointerException raised inside the driver call is converted the
		// same way.
		try {
			statement.registerOutParameter(paramIndex, sqlType);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			// errorHandler sees the exception first, then the original SQLException is rethrown
			// unchanged; if handle itself throws, that exception propagates instead of e.
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * scale is the number of digits after the decimal point for NUMERIC or DECIMAL parameters, so
     * scale 2 fits a value such as 12.34.
     */
    @Override
	public void registerOutParameter(int paramIndex, int sqlType, int scale)
			throws SQLException {
		try {
			statement.registerOutParameter(paramIndex, sqlType, scale);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * typeName names a user-defined or REF type for the delegate; the wrapper passes it on
     * unchanged.
     */
    @Override
	public void registerOutParameter(int paramIndex, int sqlType,
			String typeName) throws SQLException {
		try {
			statement.registerOutParameter(paramIndex, sqlType, typeName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Meaningful only after a getter call: primitive getters return 0 or false for SQL NULL, so
     * after getInt(2) returns 0 this tells a stored 0 from NULL.
     */
    @Override
	public boolean wasNull() throws SQLException {
		try {
			return statement.wasNull();
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Per JDBC, object getters such as this one return null for SQL NULL, so no wasNull check is
     * needed for them.
     */
    @Override
	public String getString(int paramIndex) throws SQLException {
		try {
			return statement.getString(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Returns false for SQL NULL, the same as a stored false; use wasNull to tell them apart.
     */
    @Override
	public boolean getBoolean(int paramIndex) throws SQLException {
		try {
			return statement.getBoolean(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Any conversion the delegate refuses comes back as an SQLException, which goes through
     * errorHandler like every other driver error.
     */
    @Override
	public byte getByte(int paramIndex) throws SQLException {
		try {
			return statement.getByte(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public short getShort(int paramIndex) throws SQLException {
		try {
			return statement.getShort(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Returns 0 for SQL NULL, the same result as a stored zero.
     */
    @Override
	public int getInt(int paramIndex) throws SQLException {
		try {
			return statement.getInt(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Returns 0 for SQL NULL; range checks and conversion from the stored type are left to the
     * delegate.
     */
    @Override
	public long getLong(int paramIndex) throws SQLException {
		try {
			return statement.getLong(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public float getFloat(int paramIndex) throws SQLException {
		try {
			return statement.getFloat(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Returns 0 for SQL NULL, so a caller that must tell them apart checks wasNull afterwards.
     */
    @Override
	public double getDouble(int paramIndex) throws SQLException {
		try {
			return statement.getDouble(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    //Deprecated
    @Override
	public BigDecimal getBigDecimal(int paramIndex, int scale)
			throws SQLException {
		// Forwards the scale-taking form that JDBC marks deprecated; the delegate applies the
		// scale, and the wrapper does no rounding of its own.
		try {
			return statement.getBigDecimal(paramIndex, scale);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public byte[] getBytes(int paramIndex) throws SQLException {
		try {
			// The delegate's array is returned as is; null means SQL NULL.
			return statement.getBytes(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Date getDate(int paramIndex) throws SQLException {
		try {
			// Without a Calendar, the delegate builds the Date in the JVM's default time zone.
			return statement.getDate(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Time getTime(int paramIndex) throws SQLException {
		try {
			return statement.getTime(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Timestamp getTimestamp(int paramIndex) throws SQLException {
		try {
			return statement.getTimestamp(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Object getObject(int paramIndex) throws SQLException {
		try {
			// The Java type of the result is chosen by the delegate from the parameter's SQL type.
			return statement.getObject(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public BigDecimal getBigDecimal(int paramIndex) throws SQLException {
		try {
			return statement.getBigDecimal(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Object getObject(int paramIndex, Map<String, Class<?>> map)
			throws SQLException {
		try {
			// map maps SQL type names to Java classes and is used by the delegate for user-defined
			// types.
			return statement.getObject(paramIndex, map);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public <T> T getObject(int paramIndex, Class<T> type) throws SQLException {
		try {
			// type asks the delegate for one Java class, for example getObject(1, String.class).
			return statement.getObject(paramIndex, type);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Ref getRef(int paramIndex) throws SQLException {
		try {
			return statement.getRef(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Blob getBlob(int paramIndex) throws SQLException {
		try {
			// The returned Blob is the delegate's object and is not wrapped, so calls on it skip
			// errorHandler.
			return statement.getBlob(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Clob getClob(int paramIndex) throws SQLException {
		try {
			return statement.getClob(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Array getArray(int paramIndex) throws SQLException {
		try {
			// As with the other LOB-style getters, the result comes straight from the delegate
			// without a wrapper.
			return statement.getArray(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Date getDate(int paramIndex, Calendar cal) throws SQLException {
		try {
			// cal supplies the time zone the delegate uses to build the Date when the stored value
			// carries none.
			return statement.getDate(paramIndex, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Time getTime(int paramIndex, Calendar cal) throws SQLException {
		try {
			return statement.getTime(paramIndex, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Timestamp getTimestamp(int paramIndex, Calendar cal)
			throws SQLException {
		// Same use of cal as in getDate, applied to a timestamp value.
		try {
			return statement.getTimestamp(paramIndex, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Named overloads identify the parameter by its name in the procedure instead of by position;
     * whether names are accepted is up to the delegate.
     */
    @Override
	public void registerOutParameter(String paramName, int sqlType)
			throws SQLException {
		try {
			statement.registerOutParameter(paramName, sqlType);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void registerOutParameter(String paramName, int sqlType, int scale)
			throws SQLException {
		try {
			// Same scale meaning as the index-based overload, for a named parameter.
			statement.registerOutParameter(paramName, sqlType, scale);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void registerOutParameter(String paramName, int sqlType,
			String typeName) throws SQLException {
		try {
			statement.registerOutParameter(paramName, sqlType, typeName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setURL(String paramName, URL val) throws SQLException {
		try {
			// The URL object is handed to the delegate unchanged; a null val is bound however the
			// delegate binds nulls.
			statement.setURL(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * sqlType is a java.sql.Types code telling the delegate which typed NULL to bind.
     */
    @Override
	public void setNull(String paramName, int sqlType) throws SQLException {
		try {
			statement.setNull(paramName, sqlType);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBoolean(String paramName, boolean val) throws SQLException {
		try {
			// Setters by name bind IN values; they do not register the parameter as OUT.
			statement.setBoolean(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setByte(String paramName, byte val) throws SQLException {
		try {
			statement.setByte(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setShort(String paramName, short val) throws SQLException {
		try {
			statement.setShort(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setInt(String paramName, int val) throws SQLException {
		try {
			// Named setters follow the same try pattern as the getters, so a released wrapper
			// reports closed here too.
			statement.setInt(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setLong(String paramName, long val) throws SQLException {
		try {
			statement.setLong(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setFloat(String paramName, float val) throws SQLException {
		try {
			statement.setFloat(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setDouble(String paramName, double val) throws SQLException {
		try {
			statement.setDouble(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			// this.errorHandler is the same inherited handler the other methods use without the
			// prefix.
			this.errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBigDecimal(String paramName, BigDecimal val)
			throws SQLException {
		try {
			// A null BigDecimal is passed to the delegate as is.
			statement.setBigDecimal(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setString(String paramName, String val) throws SQLException {
		try {
			statement.setString(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBytes(String paramName, byte[] val) throws SQLException {
		try {
			statement.setBytes(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setDate(String paramName, Date val) throws SQLException {
		try {
			// Without a Calendar, the delegate converts the Date using the JVM's default time
			// zone.
			statement.setDate(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setTime(String paramName, Time val) throws SQLException {
		try {
			statement.setTime(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setTime(String paramName, Time val, Calendar cal)
			throws SQLException {
		try {
			// cal gives the time zone the delegate uses when storing the Time.
			statement.setTime(paramName, val, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setTimestamp(String paramName, Timestamp val)
			throws SQLException {
		try {
			statement.setTimestamp(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setTimestamp(String paramName, Timestamp val, Calendar cal)
			throws SQLException {
		try {
			// Same Calendar rule as setTime, applied to a timestamp.
			statement.setTimestamp(paramName, val, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * This int-length stream form goes straight through the CallableStatement interface, unlike
     * the long-length and length-less forms further down, which are routed by delegate type.
     */
    @Override
	public void setAsciiStream(String paramName, InputStream val, int length)
			throws SQLException {
		try {
			statement.setAsciiStream(paramName, val, length);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBinaryStream(String paramName, InputStream val, int length)
			throws SQLException {
		try {
			// length counts bytes to read from val, and the delegate does the reading; the wrapper
			// never touches the stream.
			statement.setBinaryStream(paramName, val, length);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * scale applies when targetSqlType is DECIMAL or NUMERIC, giving the digits kept after the
     * decimal point.
     */
    @Override
	public void setObject(String paramName, Object val, int targetSqlType,
			int scale) throws SQLException {
		try {
			statement.setObject(paramName, val, targetSqlType, scale);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setObject(String paramName, Object val, int targetSqlType)
			throws SQLException {
		try {
			// targetSqlType is a java.sql.Types code the delegate converts val to before binding.
			statement.setObject(paramName, val, targetSqlType);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setObject(String paramName, Object val) throws SQLException {
		try {
			// With no target type, the delegate infers the SQL type from val's Java class.
			statement.setObject(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setCharacterStream(String paramName, Reader reader, int length)
			throws SQLException {
		try {
			// The int length is in characters, not bytes.
			statement.setCharacterStream(paramName, reader, length);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setDate(String paramName, Date val, Calendar cal)
			throws SQLException {
		try {
			statement.setDate(paramName, val, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNull(String paramName, int sqlType, String typeName)
			throws SQLException {
		try {
			// typeName names the user-defined or REF type of the NULL being bound.
			statement.setNull(paramName, sqlType, typeName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public String getString(String paramName) throws SQLException {
		try {
			// Reads the OUT value by procedure parameter name; null means SQL NULL.
			return statement.getString(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public boolean getBoolean(String paramName) throws SQLException {
		try {
			return statement.getBoolean(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public byte getByte(String paramName) throws SQLException {
		try {
			return statement.getByte(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
    public short getShort(String paramName) throws SQLException {
		try {
			return statement.getShort(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public int getInt(String paramName) throws SQLException {
		try {
			// Returns 0 for SQL NULL, exactly as the index-based getInt does.
			return statement.getInt(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public long getLong(String paramName) throws SQLException {
		try {
			return statement.getLong(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public float getFloat(String paramName) throws SQLException {
		try {
			return statement.getFloat(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public double getDouble(String paramName) throws SQLException {
		try {
			return statement.getDouble(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public byte[] getBytes(String paramName) throws SQLException {
		try {
			return statement.getBytes(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Date getDate(String paramName) throws SQLException {
		try {
			return statement.getDate(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Time getTime(String paramName) throws SQLException {
		try {
			return statement.getTime(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Timestamp getTimestamp(String paramName) throws SQLException {
		try {
			// Without a Calendar, the delegate uses the JVM's default time zone.
			return statement.getTimestamp(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Object getObject(String paramName) throws SQLException {
		try {
			return statement.getObject(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public BigDecimal getBigDecimal(String paramName) throws SQLException {
		try {
			return statement.getBigDecimal(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Object getObject(String paramName, Map<String, Class<?>> map)
			throws SQLException {
		try {
			// Same type-map use as the index-based getObject overload.
			return statement.getObject(paramName, map);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public <T> T getObject(String paramName, Class<T> type) throws SQLException {
		try {
			// Named form of getObject(int, Class).
			return statement.getObject(paramName, type);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Ref getRef(String paramName) throws SQLException {
		try {
			return statement.getRef(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

	@Override
	public Blob getBlob(String paramName) throws SQLException {
		try {
			// The returned Blob comes from the delegate unwrapped.
			return statement.getBlob(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Clob getClob(String paramName) throws SQLException {
		try {
			return statement.getClob(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Array getArray(String paramName) throws SQLException {
		try {
			return statement.getArray(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Date getDate(String paramName, Calendar cal) throws SQLException {
		try {
			// cal supplies the time zone when the stored date carries none.
			return statement.getDate(paramName, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Time getTime(String paramName, Calendar cal) throws SQLException {
		try {
			return statement.getTime(paramName, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Timestamp getTimestamp(String paramName, Calendar cal)
			throws SQLException {
		try {
			return statement.getTimestamp(paramName, cal);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public URL getURL(int paramIndex) throws SQLException {
		try {
			// The delegate builds the URL; one it cannot form comes back as an SQLException and
			// reaches errorHandler.
			return statement.getURL(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public URL getURL(String paramName) throws SQLException {
		try {
			return statement.getURL(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    /**
     * Does not call the CallableStatement interface; it routes by delegate type, and a null
     * delegate fails the instanceof test, the cast of null succeeds, and the call then throws
     * NullPointerException, which is reported as closed.
     */
    @Override
	public Reader getCharacterStream(int paramIndex) throws SQLException {
		try {
			// ResultHandler is tested first, so a delegate that implements both types takes this
			// branch.
			if (statement instanceof ResultHandler) {
				return ((ResultHandler)statement).getCharacterStream(paramIndex);
			} else {
				// Any delegate that is not a ResultHandler is taken to be a LegacyStatement; one
				// that is neither fails the cast with ClassCastException, which neither catch
				// clause handles, so it reaches the caller without passing through errorHandler.
				return ((LegacyStatement)statement).getCharacterStream(paramIndex);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Reader getCharacterStream(String paramName) throws SQLException {
		try {
			// Same routing and null handling as the index-based getCharacterStream.
			if (statement instanceof ResultHandler) {
				return ((ResultHandler)statement).getCharacterStream(paramName);
			} else {
				return ((LegacyStatement)statement).getCharacterStream(paramName);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Reader getNCharacterStream(int paramIndex) throws SQLException {
		try {
			// N-character reads use the same two-way routing; the Reader returned is the
			// delegate's own.
			if (statement instanceof ResultHandler) {
				return ((ResultHandler)statement).getNCharacterStream(paramIndex);
			} else {
				return ((LegacyStatement)statement).getNCharacterStream(paramIndex);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public Reader getNCharacterStream(String paramName) throws SQLException {
		try {
			// Same routing as getNCharacterStream(int), with the parameter named.
			if (statement instanceof ResultHandler) {
				return ((ResultHandler)statement).getNCharacterStream(paramName);
			} else {
				return ((LegacyStatement)statement).getNCharacterStream(paramName);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public String getNString(int paramIndex) throws SQLException {
		try {
			// Routed like the character-stream getters; returns null for SQL NULL.
			if (statement instanceof ResultHandler) {
				return ((ResultHandler)statement).getNString(paramIndex);
			} else {
				return ((LegacyStatement)statement).getNString(paramIndex);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public String getNString(String paramName) throws SQLException {
		try {
			// Named form of getNString, with the same routing and error handling.
			if (statement instanceof ResultHandler) {
				return ((ResultHandler)statement).getNString(paramName);
			} else {
				return ((LegacyStatement)statement).getNString(paramName);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setAsciiStream(String paramName, InputStream val)
			throws SQLException {
		try {
			// With no length, the delegate reads val until the stream ends.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setAsciiStream(paramName, val);
			} else {
				((LegacyStatement)statement).setAsciiStream(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setAsciiStream(String paramName, InputStream val, long length)
			throws SQLException {
		try {
			// The long length can describe streams longer than Integer.MAX_VALUE bytes, for
			// example 3,000,000,000, which the int overload above cannot.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setAsciiStream(paramName, val, length);
			} else {
				((LegacyStatement)statement).setAsciiStream(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBinaryStream(String paramName, InputStream val)
			throws SQLException {
		try {
			// Length-less binary form, routed like setAsciiStream; val is read until it ends.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setBinaryStream(paramName, val);
			} else {
				((LegacyStatement)statement).setBinaryStream(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBinaryStream(String paramName, InputStream val, long length)
			throws SQLException {
		try {
			// long length in bytes, with the same routing as the ASCII long-length form.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setBinaryStream(paramName, val, length);
			} else {
				((LegacyStatement)statement).setBinaryStream(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBlob(String paramName, Blob val) throws SQLException {
		try {
			// Java picks the Blob overload on the target type because val is declared Blob, so
			// both target types need that overload.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setBlob(paramName, val);
			} else {
				((LegacyStatement)statement).setBlob(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBlob(String paramName, InputStream val) throws SQLException {
		try {
			// Here val is an InputStream, so the stream overload is chosen, and the delegate reads
			// it until it ends.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setBlob(paramName, val);
			} else {
				((LegacyStatement)statement).setBlob(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setBlob(String paramName, InputStream val, long length)
			throws SQLException {
		try {
			// length gives the number of bytes in val; routing matches the other setBlob forms.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setBlob(paramName, val, length);
			} else {
				((LegacyStatement)statement).setBlob(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setCharacterStream(String paramName, Reader val)
			throws SQLException {
		try {
			// With no length, the delegate reads characters from val until it ends.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setCharacterStream(paramName, val);
			} else {
				((LegacyStatement)statement).setCharacterStream(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setCharacterStream(String paramName, Reader val, long length)
			throws SQLException {
		try {
			// long length in characters, routed like the other stream setters.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setCharacterStream(paramName, val, length);
			} else {
				((LegacyStatement)statement).setCharacterStream(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setClob(String paramName, Clob val) throws SQLException {
		try {
			// Binds an existing Clob object; the Reader overloads below bind character data
			// instead.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setClob(paramName, val);
			} else {
				((LegacyStatement)statement).setClob(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setClob(String paramName, Reader val) throws SQLException {
		try {
			// Java picks the Reader overload because val is declared Reader; the delegate reads it
			// until it ends.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setClob(paramName, val);
			} else {
				((LegacyStatement)statement).setClob(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setClob(String paramName, Reader val, long length)
			throws SQLException {
		try {
			// length counts characters, not bytes.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setClob(paramName, val, length);
			} else {
				((LegacyStatement)statement).setClob(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNCharacterStream(String paramName, Reader val)
			throws SQLException {
		try {
			// N-character streams carry national-character data; routing matches the other stream
			// setters.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setNCharacterStream(paramName, val);
			} else {
				((LegacyStatement)statement).setNCharacterStream(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNCharacterStream(String paramName, Reader val, long length)
			throws SQLException {
		try {
			// long-length form of setNCharacterStream, routed the same way.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setNCharacterStream(paramName, val, length);
			} else {
				((LegacyStatement)statement).setNCharacterStream(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNClob(String paramName, Reader val) throws SQLException {
		try {
			// The Reader is read to its end by the delegate; contrast setNClob(String, NClob)
			// below, which calls the delegate directly.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setNClob(paramName, val);
			} else {
				((LegacyStatement)statement).setNClob(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNClob(String paramName, Reader val, long length)
			throws SQLException {
		try {
			// length counts characters supplied through val.
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setNClob(paramName, val, length);
			} else {
				((LegacyStatement)statement).setNClob(paramName, val, length);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNString(String paramName, String val) throws SQLException {
		try {
			// Routed by delegate type like getNString; a null delegate still ends in
			// closedError().
			if (statement instanceof ResultHandler) {
				((ResultHandler)statement).setNString(paramName, val);
			} else {
				((LegacyStatement)statement).setNString(paramName, val);
			}
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public NClob getNClob(int paramIndex) throws SQLException {
		try {
			// Unlike getNString, this reaches the delegate through the CallableStatement interface
			// with no type routing.
			return statement.getNClob(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public NClob getNClob(String paramName) throws SQLException {
		try {
			// Direct named form of getNClob.
			return statement.getNClob(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public RowId getRowId(int paramIndex) throws SQLException {
		try {
			// The RowId comes straight from the delegate.
			return statement.getRowId(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public RowId getRowId(String paramName) throws SQLException {
		try {
			// Named form of getRowId, called on the delegate directly.
			return statement.getRowId(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public SQLXML getSQLXML(int paramIndex) throws SQLException {
		try {
			// The SQLXML object comes from the delegate unwrapped; SQL NULL gives null.
			return statement.getSQLXML(paramIndex);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public SQLXML getSQLXML(String paramName) throws SQLException {
		try {
			// Named form of getSQLXML, called on the delegate directly.
			return statement.getSQLXML(paramName);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setNClob(String paramName, NClob val) throws SQLException {
		try {
			// Called through the CallableStatement interface, unlike the Reader-based setNClob
			// overloads above.
			statement.setNClob(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setRowId(String paramName, RowId val) throws SQLException {
		try {
			// Binds a RowId obtained from the same data source; the delegate decides what it
			// accepts.
			statement.setRowId(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}

    @Override
	public void setSQLXML(String paramName, SQLXML val) throws SQLException {
		try {
			// Passes the SQLXML object to the delegate unchanged, with the same null and error
			// handling as every other method here.
			statement.setSQLXML(paramName, val);
		} catch (java.lang.NullPointerException npe) {
			throw closedError();
		} catch (SQLException e) {
			errorHandler.handle(e);
			throw e;
		}
	}
}
