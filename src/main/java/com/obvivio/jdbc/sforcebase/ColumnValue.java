/*
 * Holds one value as a type code plus a Java object, with null meaning SQL NULL, and converts it
 * on demand for each JDBC getter. Conversions share a few helpers: text for strings, number and
 * integral for numerics with range checks, decimal, and date for temporal values. Each helper
 * picks its path by the Java class of the held object, not by the type code. Errors come from the
 * passed generator, or from the errors field when that is null. writeTo and readFrom serialize by
 * the type code, so a value must be read back into an object with the same type.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One value of a row or of a parameter: a value type and the Java object holding it (null for SQL NULL).
 * All getters convert through the same few helpers; the context argument builds the exceptions.
 */
public class ColumnValue implements Cloneable {
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_BYTE = 2;
    public static final int TYPE_SHORT = 3;
    public static final int TYPE_INT = 4;
    public static final int TYPE_LONG = 5;
    public static final int TYPE_FLOAT = 6;
    public static final int TYPE_DOUBLE = 7;
    public static final int TYPE_DECIMAL = 8;
    public static final int TYPE_BYTES = 9;
    public static final int TYPE_STRING = 10;
    public static final int TYPE_DATE = 11;
    public static final int TYPE_TIME = 12;
    public static final int TYPE_TIMESTAMP = 13;
    public static final int TYPE_OBJECT = 14;
    /**
     * The stream and LOB codes start at 114, apart from the scalar codes 1 to 14.
     */
    public static final int TYPE_BINARY_STREAM = 114;
    public static final int TYPE_CHAR_STREAM = 115;
    public static final int TYPE_CLOB = 116;
    public static final int TYPE_BLOB = 117;

    /**
     * The declared value type; the held object may be of another class, e.g. a String held under
     * TYPE_INT, and each getter converts it.
     */
    protected int type;
    protected Object value;
    /** Builds the exceptions of calls that take no context. */
    SqlExceptionGenerator errors;

    public ColumnValue(int type) {
        this.type = type;
    }

    /** The value type a column of a java.sql.Types type is delivered as. */
    public static int toValueType(int sqlType) {
        // Types not listed, such as CHAR or VARCHAR, become TYPE_STRING. The mapping does not
        // round-trip: FLOAT goes to TYPE_DOUBLE, which toSqlType maps back to DOUBLE.
        switch (sqlType) {
        case Types.BIT: case Types.BOOLEAN: return TYPE_BOOLEAN;
        case Types.TINYINT: return TYPE_BYTE;
        case Types.SMALLINT: return TYPE_SHORT;
        case Types.INTEGER: return TYPE_INT;
        case Types.BIGINT: return TYPE_LONG;
        case Types.REAL: return TYPE_FLOAT;
        case Types.FLOAT: case Types.DOUBLE: return TYPE_DOUBLE;
        case Types.NUMERIC: case Types.DECIMAL: return TYPE_DECIMAL;
        case Types.BINARY: case Types.VARBINARY: return TYPE_BYTES;
        case Types.LONGVARBINARY: return TYPE_BINARY_STREAM;
        case Types.LONGVARCHAR: case Types.LONGNVARCHAR: return TYPE_CHAR_STREAM;
        case Types.DATE: return TYPE_DATE;
        case Types.TIME: case Types.TIME_WITH_TIMEZONE: return TYPE_TIME;
        case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return TYPE_TIMESTAMP;
        case Types.CLOB: case Types.NCLOB: return TYPE_CLOB;
        case Types.BLOB: return TYPE_BLOB;
        case Types.JAVA_OBJECT: case Types.OTHER: return TYPE_OBJECT;
        default: return TYPE_STRING;
        }
    }

    /** The java.sql.Types type of a value type. */
    public static int toSqlType(int valueType) {
        // TYPE_STRING and any unknown code map to VARCHAR.
        switch (valueType) {
        case TYPE_BOOLEAN: return Types.BOOLEAN;
        case TYPE_BYTE: return Types.TINYINT;
        case TYPE_SHORT: return Types.SMALLINT;
        case TYPE_INT: return Types.INTEGER;
        case TYPE_LONG: return Types.BIGINT;
        case TYPE_FLOAT: return Types.REAL;
        case TYPE_DOUBLE: return Types.DOUBLE;
        case TYPE_DECIMAL: return Types.DECIMAL;
        case TYPE_BYTES: return Types.VARBINARY;
        case TYPE_DATE: return Types.DATE;
        case TYPE_TIME: return Types.TIME;
        case TYPE_TIMESTAMP: return Types.TIMESTAMP;
        case TYPE_OBJECT: return Types.JAVA_OBJECT;
        case TYPE_BINARY_STREAM: return Types.LONGVARBINARY;
        case TYPE_CHAR_STREAM: return Types.LONGVARCHAR;
        case TYPE_CLOB: return Types.CLOB;
        case TYPE_BLOB: return Types.BLOB;
        default: return Types.VARCHAR;
        }
    }

    /** The value type a Java object given as a parameter is held as. */
    public static int typeOf(Object x) {
        // Order matters: java.sql.Date and Time are tested before java.util.Date, since they
        // extend it; Timestamp and plain java.util.Date fall to TYPE_TIMESTAMP. A null argument
        // matches no test and yields TYPE_OBJECT.
        if (x instanceof String || x instanceof Character) return TYPE_STRING;
        if (x instanceof Integer) return TYPE_INT;
        if (x instanceof Long) return TYPE_LONG;
        if (x instanceof Short) return TYPE_SHORT;
        if (x instanceof Byte) return TYPE_BYTE;
        if (x instanceof Boolean) return TYPE_BOOLEAN;
        if (x instanceof Double) return TYPE_DOUBLE;
        if (x instanceof Float) return TYPE_FLOAT;
        if (x instanceof BigDecimal || x instanceof BigInteger) return TYPE_DECIMAL;
        if (x instanceof byte[]) return TYPE_BYTES;
        if (x instanceof Date) return TYPE_DATE;
        if (x instanceof Time) return TYPE_TIME;
        if (x instanceof java.util.Date) return TYPE_TIMESTAMP;
        if (x instanceof InputStream) return TYPE_BINARY_STREAM;
        if (x instanceof Reader) return TYPE_CHAR_STREAM;
        if (x instanceof Clob || x instanceof ClobContent) return TYPE_CLOB;
        if (x instanceof Blob || x instanceof BlobContent) return TYPE_BLOB;
        return TYPE_OBJECT;
    }

    public int getValueType() {
        return type;
    }

    /** Whether this object can hold a value of the type without being replaced. */
    public boolean supportsType(int valueType) {
        return valueType == type;
    }

    public boolean isNull() {
        return value == null;
    }

    public void setNull() {
        value = null;
    }

    /** The Java object as stored. */
    public Object getObject() {
        return value;
    }

    /**
     * Only setValue changes the type code; the set overloads replace the object and keep the code.
     */
    public void setValue(int valueType, Object v) {
        type = valueType;
        value = v;
    }

    public void set(String v) {
        value = v;
    }

    public void set(short v) {
        value = Short.valueOf(v);
    }

    public void set(int v) {
        value = Integer.valueOf(v);
    }

    public void set(boolean v) {
        value = Boolean.valueOf(v);
    }

    public boolean hasStream() {
        return value instanceof InputStream || value instanceof Reader;
    }

    /** A copy that outlives the row: a stream is read into memory. */
    public ColumnValue copy() throws SQLException {
        // Streams are materialized in this object itself before cloning. The clone is shallow, so
        // arrays and LOB contents are shared between the original and the copy.
        if (value instanceof InputStream)
            value = getBytes(errors);
        else if (value instanceof Reader)
            value = text(errors);
        try {
            return (ColumnValue) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- conversions

    private SqlExceptionGenerator ctx(SqlExceptionGenerator ctx) {
        // A null context falls back to the errors field.
        return ctx != null ? ctx : errors;
    }

    /** A conversion JDBC does not define for this type. */
    final SQLException cannot(String target, SqlExceptionGenerator ctx) {
        // Message 6012 with SQLState 07006, naming the held type and the requested target.
        return ctx(ctx).createException(6012, new String[] { typeName(type), target }, "07006");
    }

    private SQLException badValue(String target, String state, SqlExceptionGenerator ctx) {
        // The caller picks the state: 22018 for unparsable text, 22003 for out of range, 22007 for
        // a bad datetime.
        return ctx(ctx).createException(6013, new String[] { String.valueOf(value), target }, state);
    }

    static String typeName(int valueType) {
        // For example TYPE_INT goes through INTEGER to the name "INTEGER".
        return JDBCType.valueOf(toSqlType(valueType)).getName();
    }

    private String text(SqlExceptionGenerator ctx) throws SQLException {
        Object v = value;
        try {
            if (v instanceof String)
                return (String) v;
            // toPlainString avoids exponent form: 1E+3 becomes "1000".
            if (v instanceof BigDecimal)
                return ((BigDecimal) v).toPlainString();
            if (v instanceof Reader) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = ((Reader) v).read(buf)) != -1;)
                    sb.append(buf, 0, n);
                // The Reader is drained once and the result replaces it, so later calls reuse the
                // string.
                return (String) (value = sb.toString());
            }
            if (v instanceof ClobContent)
                return ((ClobContent) v).getString();
            if (v instanceof Clob)
                return ((Clob) v).getSubString(1, (int) ((Clob) v).length());
            if (v instanceof byte[] || v instanceof InputStream || v instanceof BlobContent || v instanceof Blob) {
                StringBuilder sb = new StringBuilder();
                // Binary values become lowercase hex, two digits per byte: 0x0A gives "0a" and -1
                // gives "ff". The mask drops the sign bits that the shift carries in.
                for (byte b : getBytes(ctx))
                    sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
                return sb.toString();
            }
            // Other objects, such as boxed numbers and dates, use their toString.
            return v.toString();
        } catch (IOException e) {
            throw ctx(ctx).wrapException(e);
        }
    }

    private Number number(String target, SqlExceptionGenerator ctx) throws SQLException {
        if (value instanceof Number)
            return (Number) value;
        // Booleans count as 1 or 0. Strings and Characters are trimmed and parsed as BigDecimal;
        // any other class cannot convert.
        if (value instanceof Boolean)
            return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
        if (value instanceof String || value instanceof Character) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                throw badValue(target, "22018", ctx);
            }
        }
        throw cannot(target, ctx);
    }

    private long integral(String target, long min, long max, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return 0;
        Number n = number(target, ctx);
        // Boxed integral types convert exactly. Other numbers are truncated toward zero: 3.9
        // becomes 3 and -3.9 becomes -3.
        BigDecimal d = n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte
            ? BigDecimal.valueOf(n.longValue()) : decimal(n).setScale(0, RoundingMode.DOWN);
        // The range is checked before narrowing, so 300 read as TINYINT fails with 22003 instead
        // of wrapping.
        if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
            throw badValue(target, "22003", ctx);
        return d.longValue();
    }

    private static BigDecimal decimal(Number n) {
        if (n instanceof BigDecimal)
            return (BigDecimal) n;
        if (n instanceof BigInteger)
            return new BigDecimal((BigInteger) n);
        if (n instanceof Double || n instanceof Float)
            return BigDecimal.valueOf(n.doubleValue());
        return BigDecimal.valueOf(n.longValue());
    }

    public String getString(int maxLength, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return null;
        String s = text(ctx);
        // A maxLength of zero or less means no limit; "abcdef" with 3 gives "abc".
        return maxLength > 0 && s.length() > maxLength ? s.substring(0, maxLength) : s;
    }

    public boolean getBoolean(SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return false;
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        // Only "true" and "false", in any case and trimmed, are read as words. Other strings go
        // through number: "1" is true, "0.0" is false, "yes" fails with 22018.
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        return number("BOOLEAN", ctx).doubleValue() != 0;
    }

    public byte getByte(SqlExceptionGenerator ctx) throws SQLException {
        return (byte) integral("TINYINT", Byte.MIN_VALUE, Byte.MAX_VALUE, ctx);
    }

    public short getShort(SqlExceptionGenerator ctx) throws SQLException {
        return (short) integral("SMALLINT", Short.MIN_VALUE, Short.MAX_VALUE, ctx);
    }

    public int getInt(SqlExceptionGenerator ctx) throws SQLException {
        return (int) integral("INTEGER", Integer.MIN_VALUE, Integer.MAX_VALUE, ctx);
    }

    public long getLong(SqlExceptionGenerator ctx) throws SQLException {
        return integral("BIGINT", Long.MIN_VALUE, Long.MAX_VALUE, ctx);
    }

    public float getFloat(SqlExceptionGenerator ctx) throws SQLException {
        // SQL NULL reads as 0, like the integral getters.
        return value == null ? 0 : number("REAL", ctx).floatValue();
    }

    public double getDouble(SqlExceptionGenerator ctx) throws SQLException {
        return value == null ? 0 : number("DOUBLE", ctx).doubleValue();
    }

    public BigDecimal getBigDecimal(SqlExceptionGenerator ctx) throws SQLException {
        return value == null ? null : decimal(number("DECIMAL", ctx));
    }

    public byte[] getBytes(SqlExceptionGenerator ctx) throws SQLException {
        try {
            // A held array is returned as stored, not copied.
            if (value == null || value instanceof byte[])
                return (byte[]) value;
            if (value instanceof InputStream)
                return (byte[]) (value = ((InputStream) value).readAllBytes());
            if (value instanceof BlobContent)
                return ((BlobContent) value).getBytes();
            if (value instanceof Blob)
                return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
        } catch (IOException e) {
            throw ctx(ctx).wrapException(e);
        }
        // Strings, numbers and other objects have no byte form and fail with 07006.
        throw cannot("VARBINARY", ctx);
    }

    private java.util.Date date(String target, SqlExceptionGenerator ctx) throws SQLException {
        if (value instanceof java.util.Date)
            return (java.util.Date) value;
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                // Strings are parsed by shape: no colon means a date, a colon without a hyphen
                // means a time, and both mean a timestamp.
                if (s.indexOf(':') < 0)
                    return Date.valueOf(s);
                return s.indexOf('-') < 0 ? Time.valueOf(s) : Timestamp.valueOf(s);
            } catch (IllegalArgumentException e) {
                throw badValue(target, "22007", ctx);
            }
        }
        throw cannot(target, ctx);
    }

    /** Millisecond value of the same wall-clock time in another zone. */
    static long moveZone(long millis, TimeZone from, TimeZone to) {
        // Both offsets are taken at the same instant. Moving from UTC+2 to UTC adds 7200000 ms, so
        // the wall-clock reading stays the same.
        return millis + from.getOffset(millis) - to.getOffset(millis);
    }

    private static long local(long millis, Calendar cal) {
        // Without a calendar the millisecond value is used unchanged.
        return cal == null ? millis : moveZone(millis, TimeZone.getDefault(), cal.getTimeZone());
    }

    public Date getDate(Calendar cal, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return null;
        java.util.Date d = date("DATE", ctx);
        // A Time has no day to give. A Timestamp or date is cut to midnight in the JVM's default
        // zone, then shifted into the calendar's zone.
        if (d instanceof Time)
            throw cannot("DATE", ctx);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(d.getTime());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return new Date(local(day.getTimeInMillis(), cal));
    }

    public Time getTime(Calendar cal, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return null;
        java.util.Date d = date("TIME", ctx);
        // A Date has no time of day. For other values the date part is moved to the epoch day,
        // keeping the time of day in the default zone.
        if (d instanceof Date)
            throw cannot("TIME", ctx);
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(d.getTime());
        time.set(1970, Calendar.JANUARY, 1);
        return new Time(local(time.getTimeInMillis(), cal));
    }

    public Timestamp getTimestamp(Calendar cal, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return null;
        java.util.Date d = date("TIMESTAMP", ctx);
        Timestamp t = new Timestamp(local(d.getTime(), cal));
        // The Timestamp constructor keeps only millisecond precision, so the original nanos are
        // set again afterwards.
        if (d instanceof Timestamp)
            t.setNanos(((Timestamp) d).getNanos());
        return t;
    }

    public Reader getCharacterStream(SqlExceptionGenerator ctx) throws SQLException {
        // A held Reader is handed out itself, so the caller's reads consume the stored value.
        if (value == null || value instanceof Reader)
            return (Reader) value;
        if (value instanceof ClobContent)
            return ((ClobContent) value).getReader();
        return new StringReader(text(ctx));
    }

    public InputStream getAsciiStream(SqlExceptionGenerator ctx) throws SQLException {
        // US_ASCII encoding turns each non-ASCII character into '?'.
        return value == null ? null : new ByteArrayInputStream(text(ctx).getBytes(StandardCharsets.US_ASCII));
    }

    public InputStream getBinaryStream(SqlExceptionGenerator ctx) throws SQLException {
        if (value == null || value instanceof InputStream)
            return (InputStream) value;
        if (value instanceof BlobContent)
            return ((BlobContent) value).getInputStream();
        return new ByteArrayInputStream(getBytes(ctx));
    }

    public Clob getClob(BaseConnection connection, SqlExceptionGenerator ctx) throws SQLException {
        // clob builds a new buffered copy unless the value already holds a ClobContent.
        return value == null ? null : new ClobWrapper(clob(ctx), connection, ctx(ctx));
    }

    public java.sql.NClob getNClob(BaseConnection connection, SqlExceptionGenerator ctx) throws SQLException {
        return value == null ? null : new NClobWrapper(clob(ctx), connection, ctx(ctx));
    }

    final AbstractClob clob(SqlExceptionGenerator ctx) throws SQLException {
        // An existing ClobContent's clob is shared, not copied.
        if (value instanceof ClobContent)
            return ((ClobContent) value).clob;
        return new ClobContent(getCharacterStream(ctx), ctx(ctx)).clob;
    }

    public Blob getBlob(BaseConnection connection, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return null;
        // An existing BlobContent's stream is shared; any other value is first read into a new
        // BlobContent. The LobStore starts at offset 0.
        BinaryStream data = value instanceof BlobContent ? ((BlobContent) value).stream
            : new BlobContent(getBinaryStream(ctx), ctx(ctx)).stream;
        return new LobStore(data, 0, connection, ctx(ctx));
    }

    /** A column or OUT value read as text, as a URL (JDBC getURL). */
    static java.net.URL toURL(String s, SqlExceptionGenerator ctx) throws SQLException {
        try {
            // Null passes through as null; malformed text fails with message 6013 and state 22018.
            return s == null ? null : new java.net.URL(s);
        } catch (java.net.MalformedURLException e) {
            throw ctx.createException(6013, new String[] { s, "URL" }, "22018");
        }
    }

    /** A column or OUT value read as text, as an SQLXML (JDBC getSQLXML). */
    static java.sql.SQLXML toSQLXML(String s, SqlExceptionGenerator ctx) throws SQLException {
        if (s == null)
            return null;
        SqlXmlValue xml = new SqlXmlValue(ctx);
        xml.setValue(s);
        return xml;
    }

    /** The value as the Java object JDBC getObject returns for its type. */
    public Object toJdbcObject(BaseConnection connection, SqlExceptionGenerator ctx) throws SQLException {
        if (value == null)
            return null;
        switch (type) {
        case TYPE_BOOLEAN: return Boolean.valueOf(getBoolean(ctx));
        // BYTE and SHORT values are returned as Integer.
        case TYPE_BYTE: case TYPE_SHORT: case TYPE_INT: return Integer.valueOf(getInt(ctx));
        case TYPE_LONG: return Long.valueOf(getLong(ctx));
        case TYPE_FLOAT: return Float.valueOf(getFloat(ctx));
        case TYPE_DOUBLE: return Double.valueOf(getDouble(ctx));
        case TYPE_DECIMAL: return getBigDecimal(ctx);
        case TYPE_BYTES: case TYPE_BINARY_STREAM: return getBytes(ctx);
        // -1 means no length limit.
        case TYPE_STRING: case TYPE_CHAR_STREAM: return getString(-1, ctx);
        case TYPE_DATE: return getDate(null, ctx);
        case TYPE_TIME: return getTime(null, ctx);
        case TYPE_TIMESTAMP: return getTimestamp(null, ctx);
        case TYPE_CLOB: return getClob(connection, ctx);
        case TYPE_BLOB: return getBlob(connection, ctx);
        // TYPE_OBJECT and unknown codes return the object as stored.
        default: return value;
        }
    }

    /** The value converted to the Java object a value of another type holds. */
    public Object as(int target, SqlExceptionGenerator ctx) throws SQLException {
        // Converts to the target code's holder class, whatever this value's own code is.
        if (value == null)
            return null;
        switch (target) {
        case TYPE_BOOLEAN: return Boolean.valueOf(getBoolean(ctx));
        case TYPE_BYTE: return Byte.valueOf(getByte(ctx));
        case TYPE_SHORT: return Short.valueOf(getShort(ctx));
        case TYPE_INT: return Integer.valueOf(getInt(ctx));
        case TYPE_LONG: return Long.valueOf(getLong(ctx));
        case TYPE_FLOAT: return Float.valueOf(getFloat(ctx));
        case TYPE_DOUBLE: return Double.valueOf(getDouble(ctx));
        case TYPE_DECIMAL: return getBigDecimal(ctx);
        case TYPE_BYTES: return getBytes(ctx);
        case TYPE_STRING: return text(ctx);
        case TYPE_DATE: return getDate(null, ctx);
        case TYPE_TIME: return getTime(null, ctx);
        case TYPE_TIMESTAMP: return getTimestamp(null, ctx);
        // Stream targets keep a byte array or String as is; other values become streams.
        case TYPE_BINARY_STREAM: return value instanceof byte[] ? value : getBinaryStream(ctx);
        case TYPE_CHAR_STREAM: return value instanceof String ? value : getCharacterStream(ctx);
        // LOB targets copy the characters or bytes into new content, unless the value already is
        // that content.
        case TYPE_CLOB: return value instanceof ClobContent ? value : new ClobContent(getCharacterStream(ctx), ctx(ctx));
        case TYPE_BLOB: return value instanceof BlobContent ? value : new BlobContent(getBinaryStream(ctx), ctx(ctx));
        default: return value;
        }
    }

    // ---- storage in a temporary cache

    public void writeTo(ValueWriter w) throws SQLException {
        // The null flag comes first, and readFrom reads it first, so a NULL costs one boolean.
        w.writeBoolean(value == null);
        if (value == null)
            return;
        // TYPE_DECIMAL, TYPE_STRING and TYPE_OBJECT fall to the default and are written as text.
        // readFrom parses DECIMAL back with BigDecimal, but gives TYPE_OBJECT back as a String.
        switch (type) {
        case TYPE_BOOLEAN: w.writeBoolean(getBoolean(errors)); break;
        case TYPE_BYTE: w.writeByte(getByte(errors)); break;
        case TYPE_SHORT: w.writeShort(getShort(errors)); break;
        case TYPE_INT: w.writeInt(getInt(errors)); break;
        case TYPE_LONG: w.writeLong(getLong(errors)); break;
        case TYPE_FLOAT: w.writeFloat(getFloat(errors)); break;
        case TYPE_DOUBLE: w.writeDouble(getDouble(errors)); break;
        case TYPE_BYTES:
            byte[] b = getBytes(errors);
            w.writeInt(b.length);
            w.writeBytes(b, 0, b.length);
            break;
        // DATE and TIME are stored as epoch milliseconds; date also parses a held string first.
        case TYPE_DATE: case TYPE_TIME: w.writeLong(date(typeName(type), errors).getTime()); break;
        case TYPE_TIMESTAMP:
            // With no calendar no zone shift is applied; milliseconds are written first, then
            // nanos.
            Timestamp t = getTimestamp(null, errors);
            w.writeLong(t.getTime());
            w.writeInt(t.getNanos());
            break;
        case TYPE_BINARY_STREAM: w.writeStream(getBinaryStream(errors), true); break;
        case TYPE_CHAR_STREAM: w.writeReader(getCharacterStream(errors)); break;
        // LOB values are first turned into ClobContent or BlobContent through as.
        case TYPE_CLOB: w.writeCharLob((ClobContent) as(TYPE_CLOB, errors)); break;
        case TYPE_BLOB: w.writeBinaryLob((BlobContent) as(TYPE_BLOB, errors)); break;
        default: w.writeString(text(errors));
        }
    }

    public void readFrom(ValueReader r) throws SQLException {
        if (r.readBoolean()) {
            value = null;
            return;
        }
        // Must mirror writeTo case by case: the same type code, reading fields in the order they
        // were written.
        switch (type) {
        case TYPE_BOOLEAN: value = Boolean.valueOf(r.readBoolean()); break;
        case TYPE_BYTE: value = Byte.valueOf(r.readByte()); break;
        case TYPE_SHORT: value = Short.valueOf(r.readShort()); break;
        case TYPE_INT: value = Integer.valueOf(r.readInt()); break;
        case TYPE_LONG: value = Long.valueOf(r.readLong()); break;
        case TYPE_FLOAT: value = Float.valueOf(r.readFloat()); break;
        case TYPE_DOUBLE: value = Double.valueOf(r.readDouble()); break;
        case TYPE_BYTES:
            // The length prefix written by writeTo sizes the array before the bytes are read.
            byte[] b = new byte[r.readInt()];
            r.readBytes(b, 0, b.length);
            value = b;
            break;
        case TYPE_DATE: value = new Date(r.readLong()); break;
        case TYPE_TIME: value = new Time(r.readLong()); break;
        case TYPE_TIMESTAMP:
            Timestamp t = new Timestamp(r.readLong());
            // The nanos follow the milliseconds, as in writeTo, and replace the fractional second
            // the constructor derived.
            t.setNanos(r.readInt());
            value = t;
            break;
        case TYPE_DECIMAL: value = new BigDecimal(r.readString()); break;
        case TYPE_BINARY_STREAM: value = r.readStream(); break;
        case TYPE_CHAR_STREAM: value = r.readReader(); break;
        case TYPE_CLOB: value = r.readCharLob(); break;
        case TYPE_BLOB: value = r.readBinaryLob(); break;
        default: value = r.readString();
        }
    }
}
