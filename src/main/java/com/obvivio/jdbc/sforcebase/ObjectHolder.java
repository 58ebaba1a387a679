/*
 * Wraps one value as a ColumnValue and converts it to the Java class a caller asks for, as JDBC's
 * getObject(column, Class) needs. init either adopts a ColumnValue as given or builds one from a
 * plain object, typed by ColumnValue.typeOf. getObject then picks a ColumnValue getter by
 * comparing the requested class by identity and falls back to the value's general JDBC object. The
 * result is checked with isInstance, so a fallback of the wrong kind becomes a conversion error
 * instead of a ClassCastException. init must run, directly or through the two-argument
 * constructor, before getObject, because getObject dereferences both fields.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Holds a value for JDBC 4.1 getObject(column, Class): converts it to the class asked for,
 * or fails with an unsupported conversion.
 */
public class ObjectHolder {
    /**
     * The value being converted; stays null until init runs.
     */
    private ColumnValue value;
    private SqlExceptionGenerator errors;

    public ObjectHolder() {
    }

    public ObjectHolder(Object value, SqlExceptionGenerator errors) {
        init(value, errors);
    }

    /** The value is a ColumnValue or a plain Java object. */
    public void init(Object value, SqlExceptionGenerator errors) {
        this.errors = errors;
        // A ColumnValue passed in is kept as it is, and its own errors field is left alone; only a
        // newly built value gets errors assigned below.
        if (value instanceof ColumnValue) {
            this.value = (ColumnValue) value;
        } else {
            // typeOf classifies the plain object, and setValue then stores it under that same
            // type, so the getters below see a consistent type.
            this.value = new ColumnValue(ColumnValue.typeOf(value));
            this.value.setValue(this.value.getValueType(), value);
            this.value.errors = errors;
        }
    }

    public <T> T getObject(Class<T> type, BaseConnection connection) throws SQLException {
        // A null class is rejected here because the isInstance check at the end would otherwise
        // fail with a NullPointerException.
        if (type == null)
            throw errors.createException(6069, new String[] { "getObject" });
        ColumnValue v = value;
        // SQL NULL returns null for every requested class, before any conversion is tried.
        if (v.isNull())
            return null;
        Object o;
        // Classes are matched with ==, so a supertype such as Number.class falls through to
        // toJdbcObject and succeeds only if that object happens to be an instance of it. Here -1
        // is passed as the length argument, where ResultSetBase.getString passes the statement's
        // maxFieldSize.
        if (type == String.class) o = v.getString(-1, errors);
        else if (type == Integer.class) o = Integer.valueOf(v.getInt(errors));
        else if (type == Long.class) o = Long.valueOf(v.getLong(errors));
        else if (type == Short.class) o = Short.valueOf(v.getShort(errors));
        else if (type == Byte.class) o = Byte.valueOf(v.getByte(errors));
        else if (type == Boolean.class) o = Boolean.valueOf(v.getBoolean(errors));
        else if (type == Double.class) o = Double.valueOf(v.getDouble(errors));
        else if (type == Float.class) o = Float.valueOf(v.getFloat(errors));
        else if (type == BigDecimal.class) o = v.getBigDecimal(errors);
        else if (type == BigInteger.class) o = v.getBigDecimal(errors).toBigInteger();
        else if (type == byte[].class) o = v.getBytes(errors);
        else if (type == Date.class) o = v.getDate(null, errors);
        else if (type == Time.class) o = v.getTime(null, errors);
        else if (type == Timestamp.class || type == java.util.Date.class) o = v.getTimestamp(null, errors);
        else if (type == java.time.LocalDate.class) o = v.getDate(null, errors).toLocalDate();
        else if (type == java.time.LocalTime.class) o = v.getTime(null, errors).toLocalTime();
        else if (type == java.time.LocalDateTime.class) o = v.getTimestamp(null, errors).toLocalDateTime();
        else if (type == NClob.class) o = v.getNClob(connection, errors);
        else if (type == Clob.class) o = v.getClob(connection, errors);
        else if (type == Blob.class) o = v.getBlob(connection, errors);
        else if (type == InputStream.class) o = v.getBinaryStream(errors);
        else if (type == Reader.class) o = v.getCharacterStream(errors);
        else o = v.toJdbcObject(connection, errors);
        // Only the fallback branch can produce an object of another class, for example a String
        // when the request was for an unlisted type. java.util.Date passes because it receives a
        // Timestamp, which is a subclass. BigInteger drops the fraction through toBigInteger, so
        // 12.9 becomes 12.
        if (!type.isInstance(o))
            throw v.cannot(type.getName(), errors);
        return type.cast(o);
    }
}
