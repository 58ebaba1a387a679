/*
 * Describes one column of a table or result: its key, its java.sql.Types code, size, scale, flags
 * and default, and renders its DDL. It also holds the static value rules the engine applies
 * everywhere. These map Java values to type codes, convert a value to a target type, compare mixed
 * values, build grouping keys, do arithmetic with overflow and division checks, and write literals
 * for the script. convert is the hub: compare and arithmetic coerce their operands through it.
 * Values that cannot be read as the type become error 8, values that do not fit become error 7,
 * and division by zero becomes error 6.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog.ColumnKey;
import com.obvivio.sforcecloud.sql.types.BinaryValue;
import com.obvivio.sforcecloud.sql.types.SerializedValue;

import java.io.Reader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * A column of a table or of a result, and the engine's value rules:
 * conversion to a column type, comparison and arithmetic.
 */
public class SqlColumn
{
    /**
     * Key that supplies the column's name and the statement form of that name used in DDL and
     * scripts.
     */
    public final ColumnKey definition;
    /**
     * A java.sql.Types code; it also selects the branch of convert applied to the column's values.
     */
    int type;
    /**
     * Length or precision; it is written in DDL only when it is positive and the type takes a
     * size.
     */
    int size;
    /**
     * Decimal places; they appear in DDL only for DECIMAL and NUMERIC and only when greater than
     * zero.
     */
    int scale;
    boolean nullable = true;
    boolean primaryKey;
    boolean identity;
    /**
     * getDDL ignores this when identity is set.
     */
    Expression defaultValue;

    SqlColumn(ColumnKey definition, int type, int size, int scale)
    {
        this.definition = definition;
        this.type = type;
        this.size = size;
        this.scale = scale;
    }

    public String getName()
    {
        return definition.name;
    }

    public int getType()
    {
        return type;
    }

    public int getSize()
    {
        return size;
    }

    public int getScale()
    {
        return scale;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    String getDDL()
    {
        // For example, a DECIMAL column of size 10 and scale 2 that is not nullable yields its
        // name, the type name, (10,2) and NOT NULL.
        StringBuilder sb = new StringBuilder(definition.getStatementName()).append(' ').append(SqlTypes.sqlTypeName(type));
        if (size > 0 && hasSize(type))
        {
            sb.append('(').append(size);
            if (scale > 0 && (type == Types.DECIMAL || type == Types.NUMERIC))
                sb.append(',').append(scale);
            sb.append(')');
        }
        if (identity)
            sb.append(" IDENTITY");
        else if (defaultValue != null)
            sb.append(" DEFAULT ").append(defaultValue.toSql());
        // An identity column never gets NOT NULL or DEFAULT, only IDENTITY.
        if (!nullable && !identity)
            sb.append(" NOT NULL");
        return sb.toString();
    }

    // ---- types

    static boolean hasSize(int type)
    {
        // Types whose DDL carries a size suffix; long and LOB types do not, so their size is never
        // written.
        switch (type)
        {
        case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
        case Types.BINARY: case Types.VARBINARY: case Types.DECIMAL: case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    static boolean isString(int type)
    {
        switch (type)
        {
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
        case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB: case Types.SQLXML:
            return true;
        default:
            return false;
        }
    }

    static boolean isNumber(int type)
    {
        switch (type)
        {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        case Types.REAL: case Types.FLOAT: case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }

    static boolean isBinary(int type)
    {
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB;
    }

    /** The SQL type of a value. */
    static int typeOf(Object v)
    {
        // Short and Byte count as INTEGER and Float counts as DOUBLE, so arithmetic widens them
        // the same way. Timestamp and Time are tested before java.util.Date because both extend
        // it, so any other Date, including java.sql.Date, maps to DATE. Unknown classes give
        // OTHER.
        if (v == null)
            return Types.NULL;
        if (v instanceof String)
            return Types.VARCHAR;
        if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            return Types.INTEGER;
        if (v instanceof Long)
            return Types.BIGINT;
        if (v instanceof Double || v instanceof Float)
            return Types.DOUBLE;
        if (v instanceof BigDecimal || v instanceof BigInteger)
            return Types.DECIMAL;
        if (v instanceof Boolean)
            return Types.BOOLEAN;
        if (v instanceof Timestamp)
            return Types.TIMESTAMP;
        if (v instanceof Time)
            return Types.TIME;
        if (v instanceof java.util.Date)
            return Types.DATE;
        if (v instanceof BinaryValue || v instanceof byte[])
            return Types.VARBINARY;
        return Types.OTHER;
    }

    /** The type of an arithmetic result over the two types. */
    static int numericType(int a, int b)
    {
        // Types widen in this order: floating point, then decimal, then BIGINT, then INTEGER. For
        // example, INTEGER with DECIMAL gives DECIMAL, and VARCHAR with INTEGER gives INTEGER, so
        // '3' + 4 is integer arithmetic. If neither side is numeric, such as two VARCHARs, the
        // result is DECIMAL, so the text is parsed as decimals.
        if (a == Types.DOUBLE || b == Types.DOUBLE || a == Types.FLOAT || b == Types.FLOAT || a == Types.REAL || b == Types.REAL)
            return Types.DOUBLE;
        if (a == Types.DECIMAL || b == Types.DECIMAL || a == Types.NUMERIC || b == Types.NUMERIC)
            return Types.DECIMAL;
        if (a == Types.BIGINT || b == Types.BIGINT)
            return Types.BIGINT;
        if (isNumber(a) || isNumber(b))
            return Types.INTEGER;
        return Types.DECIMAL;
    }

    // ---- conversion

    static AdapterException invalidValue(Object value, int type)
    {
        // Error 8, with the target type's name and the rejected value as arguments.
        return ErrorCodes.createWithArgs(8, new Object[] { SqlTypes.sqlTypeName(type), value });
    }

    /** The value as the given SQL type; null stays null. */
    public static Object convert(Object v, int type) throws AdapterException
    {
        if (v == null)
            return null;
        try
        {
            switch (type)
            {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB:
            case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.NCLOB: case Types.SQLXML:
                return toText(v);
            // Small integer types are all held as Integer. Anything else passes through an exact
            // BigDecimal, so 2.0 gives 2 but 2.5 throws ArithmeticException, which becomes error 7
            // rather than being truncated. Values outside the int range are error 7 too.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
            {
                if (v instanceof Integer)
                    return v;
                long n = toDecimal(v, type).longValueExact();
                if (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE)
                    throw ErrorCodes.create(7, String.valueOf(v));
                return Integer.valueOf((int) n);
            }
            case Types.BIGINT:
                // longValueExact rejects fractions and values outside the long range, which become
                // error 7 through the catch below.
                return v instanceof Long ? v : Long.valueOf(toDecimal(v, type).longValueExact());
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                // Any Number converts directly through doubleValue. Only non-numbers are parsed
                // through toDecimal, so '1e3' gives 1000.0.
                if (v instanceof Double)
                    return v;
                if (v instanceof Number)
                    return Double.valueOf(((Number) v).doubleValue());
                return Double.valueOf(toDecimal(v, type).doubleValue());
            case Types.DECIMAL: case Types.NUMERIC:
                // Text is trimmed and parsed, so ' 12.50 ' gives 12.50, keeping its scale.
                return toDecimal(v, type);
            case Types.BOOLEAN: case Types.BIT:
                return toBoolean(v, type);
            case Types.DATE:
                // A java.sql.Date is returned unchanged. Any other Date, including a Timestamp, is
                // truncated to local midnight, and text goes to parseDate.
                if (v instanceof Date)
                    return v;
                if (v instanceof java.util.Date)
                    return new Date(dayStart(((java.util.Date) v).getTime()));
                return parseDate(v.toString().trim());
            case Types.TIME:
                if (v instanceof Time)
                    return v;
                // For a Timestamp or a plain java.util.Date, the time of day is kept by
                // subtracting that day's local midnight and adding the local midnight of the epoch
                // instant's day, so the result carries only the clock time. A java.sql.Date falls
                // through to text parsing, which expects hh:mm:ss.
                if (v instanceof Timestamp || v instanceof java.util.Date && !(v instanceof Date))
                {
                    long t = ((java.util.Date) v).getTime();
                    return new Time(t - dayStart(t) + dayStart(0));
                }
                return Time.valueOf(v.toString().trim());
            case Types.TIMESTAMP:
                if (v instanceof Timestamp)
                    return v;
                if (v instanceof java.util.Date)
                    return new Timestamp(((java.util.Date) v).getTime());
                return parseTimestamp(v.toString().trim());
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                // Converts to BinaryValue from bytes, a Blob, a stream or hex text.
                return toBinary(v);
            default:
                return v;
            }
        }
        catch (IllegalArgumentException e)
        {
            // NumberFormatException from parsing text and the IllegalArgumentException thrown by
            // valueOf both land here and become error 8.
            throw invalidValue(v, type);
        }
        catch (ArithmeticException e)
        {
            throw ErrorCodes.create(7, String.valueOf(v));
        }
    }

    /**
     * A BigDecimal uses plain notation, so 1E+3 reads as 1000. Binary values become lowercase hex,
     * and a Clob is read fully in chunks of 4096 characters.
     */
    private static String toText(Object v) throws AdapterException
    {
        if (v instanceof String)
            return (String) v;
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        if (v instanceof BinaryValue)
            return toHex(((BinaryValue) v).getBytes());
        if (v instanceof byte[])
            return toHex((byte[]) v);
        if (v instanceof Clob)
        {
            try
            {
                Reader in = ((Clob) v).getCharacterStream();
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[4096];
                for (int n; (n = in.read(buf)) > 0;)
                    sb.append(buf, 0, n);
                return sb.toString();
            }
            catch (SQLException | IOException e)
            {
                throw invalidValue(v, Types.CLOB);
            }
        }
        return v.toString();
    }

    /**
     * Integral boxes convert exactly. Floats and Doubles go through BigDecimal.valueOf, which uses
     * the shortest decimal text of the double, so Double 0.1 gives 0.1 rather than its binary
     * expansion. NaN and infinity have no decimal form and are error 8. Booleans map to 1 and 0,
     * and text is trimmed and parsed, throwing NumberFormatException if it is malformed.
     */
    private static BigDecimal toDecimal(Object v, int type) throws AdapterException
    {
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte)
            return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof BigInteger)
            return new BigDecimal((BigInteger) v);
        if (v instanceof Number)
        {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw invalidValue(v, type);
            return BigDecimal.valueOf(d);
        }
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof String)
            return new BigDecimal(((String) v).trim());
        throw invalidValue(v, type);
    }

    /**
     * Any nonzero number is true. Text accepts true and false in any case, plus 1 and 0, so 'yes'
     * is error 8.
     */
    private static Boolean toBoolean(Object v, int type) throws AdapterException
    {
        if (v instanceof Boolean)
            return (Boolean) v;
        if (v instanceof Number)
            return Boolean.valueOf(((Number) v).doubleValue() != 0);
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equals("0"))
            return Boolean.FALSE;
        throw invalidValue(v, type);
    }

    private static BinaryValue toBinary(Object v) throws AdapterException
    {
        if (v instanceof BinaryValue)
            return (BinaryValue) v;
        if (v instanceof byte[])
            return new BinaryValue((byte[]) v, false);
        if (v instanceof Blob)
        {
            try
            {
                Blob b = (Blob) v;
                // Blob positions start at 1, so this reads the whole content.
                return new BinaryValue(b.getBytes(1, (int) b.length()), false);
            }
            catch (SQLException e)
            {
                throw invalidValue(v, Types.BLOB);
            }
        }
        if (v instanceof InputStream)
        {
            try
            {
                return new BinaryValue(((InputStream) v).readAllBytes(), false);
            }
            catch (IOException e)
            {
                throw invalidValue(v, Types.BLOB);
            }
        }
        // Text must be an even count of hex digits, two per byte with the high nibble first; for
        // example, '0aFF' gives the bytes 0x0A and 0xFF. An odd length or a non-hex character is
        // error 8.
        String s = v.toString().trim();
        if ((s.length() & 1) != 0)
            throw invalidValue(v, Types.VARBINARY);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
        {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw invalidValue(v, Types.VARBINARY);
            b[i] = (byte) (hi << 4 | lo);
        }
        return new BinaryValue(b, false);
    }

    static String toHex(byte[] b)
    {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b)
            sb.append(Character.forDigit(x >> 4 & 15, 16)).append(Character.forDigit(x & 15, 16));
        return sb.toString();
    }

    /**
     * Truncates to midnight in the JVM's default time zone, so DATE and TIME results depend on
     * that zone.
     */
    private static long dayStart(long millis)
    {
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static Date parseDate(String s) throws AdapterException
    {
        // Text longer than the ten characters of yyyy-mm-dd is read as a timestamp and truncated
        // to its day; other text goes to DateTimeConverter.parseDate.
        if (s.length() > 10)
            return new Date(dayStart(parseTimestamp(s).getTime()));
        return DateTimeConverter.parseDate(s);
    }

    private static Timestamp parseTimestamp(String s) throws AdapterException
    {
        // Text of exactly ten characters is a bare date at local midnight. Otherwise, a T
        // separator becomes a space and a Z is dropped, so yyyy-mm-ddThh:mm:ssZ is read as a local
        // timestamp, ignoring the zone marker.
        if (s.length() == 10)
            return new Timestamp(DateTimeConverter.parseDate(s).getTime());
        return Timestamp.valueOf(s.replace('T', ' ').replace("Z", ""));
    }

    // ---- comparison

    /** Compares two non-null values, converting one to the other's type where they differ. */
    static int compare(Object a, Object b) throws AdapterException
    {
        // Pairs of the same kind compare directly. Strings compare by UTF-16 code units, so case
        // matters. Integral numbers compare as longs, a BigDecimal or BigInteger on either side
        // forces an exact decimal comparison, and other numbers compare as doubles.
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        if (a instanceof Number && b instanceof Number)
        {
            if (isIntegral(a) && isIntegral(b))
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof BigInteger || b instanceof BigInteger)
                return toDecimal(a, Types.DECIMAL).compareTo(toDecimal(b, Types.DECIMAL));
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean)
            return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof java.util.Date && b instanceof java.util.Date)
        {
            // Dates compare by milliseconds, and only when both are Timestamps are ties broken by
            // nanoseconds.
            int c = Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
            if (c == 0 && a instanceof Timestamp && b instanceof Timestamp)
                c = Integer.compare(((Timestamp) a).getNanos(), ((Timestamp) b).getNanos());
            return c;
        }
        if (a instanceof BinaryValue && b instanceof BinaryValue)
        {
            byte[] x = ((BinaryValue) a).getBytes(), y = ((BinaryValue) b).getBytes();
            // Bytes compare unsigned, so 0xFF sorts after 0x01. When one array is a prefix of the
            // other, the shorter one sorts first.
            for (int i = 0; i < x.length && i < y.length; i++)
                if (x[i] != y[i])
                    return (x[i] & 0xFF) - (y[i] & 0xFF);
            return x.length - y.length;
        }
        // For mixed kinds, a string is converted to the other side's type and compared again; for
        // example, '10' against 9 converts '10' to INTEGER 10 and returns a positive result, while
        // text that cannot convert throws error 8. A Number against a Boolean goes through
        // DECIMAL, so TRUE equals 1. Other mismatches, or unknown types, fall back to comparing
        // toString texts.
        int ta = typeOf(a), tb = typeOf(b);
        if (ta == Types.VARCHAR && tb != Types.OTHER)
            return compare(convert(a, tb), b);
        if (tb == Types.VARCHAR && ta != Types.OTHER)
            return compare(a, convert(b, ta));
        if (a instanceof Number && b instanceof Boolean || a instanceof Boolean && b instanceof Number)
            return compare(convert(a, Types.DECIMAL), convert(b, Types.DECIMAL));
        if (ta == Types.OTHER || tb == Types.OTHER || ta != tb)
            return a.toString().compareTo(b.toString());
        return 0;
    }

    private static boolean isIntegral(Object v)
    {
        return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte;
    }

    /** The value in the form used for keys of grouping and distinct rows. */
    static Object keyOf(Object v)
    {
        // Numbers of any form map to a BigDecimal with trailing zeros stripped, so equal values
        // group together: Integer 2, Long 2, Double 2.0 and BigDecimal 2.00 all become 2. NaN and
        // infinities stay as they are, and so do non-numeric values.
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).stripTrailingZeros();
        if (isIntegral(v))
            return BigDecimal.valueOf(((Number) v).longValue()).stripTrailingZeros();
        if (v instanceof Double || v instanceof Float)
        {
            double d = ((Number) v).doubleValue();
            return Double.isNaN(d) || Double.isInfinite(d) ? v : BigDecimal.valueOf(d).stripTrailingZeros();
        }
        return v;
    }

    // ---- arithmetic

    static Object arithmetic(int op, Object a, Object b) throws AdapterException
    {
        // A null on either side gives null, as in SQL arithmetic.
        if (a == null || b == null)
            return null;
        int type = numericType(typeOf(a), typeOf(b));
        try
        {
            switch (type)
            {
            // INTEGER work is done in long with exact operators, then narrowed back to Integer if
            // it fits and kept as Long otherwise. For example, 2000000000 + 2000000000 gives Long
            // 4000000000 instead of wrapping.
            case Types.INTEGER:
            {
                long x = ((Number) convert(a, Types.BIGINT)).longValue(), y = ((Number) convert(b, Types.BIGINT)).longValue();
                long r = longOp(op, x, y);
                return r >= Integer.MIN_VALUE && r <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) r) : Long.valueOf(r);
            }
            case Types.BIGINT:
                // The exact operators in longOp throw ArithmeticException on long overflow instead
                // of wrapping.
                return Long.valueOf(longOp(op, ((Number) convert(a, Types.BIGINT)).longValue(), ((Number) convert(b, Types.BIGINT)).longValue()));
            case Types.DOUBLE:
            {
                double x = ((Number) convert(a, Types.DOUBLE)).doubleValue(), y = ((Number) convert(b, Types.DOUBLE)).doubleValue();
                // Division by zero is error 6 even for doubles, where Java arithmetic would give
                // infinity or NaN.
                if (op == Expression.DIVIDE && y == 0)
                    throw ErrorCodes.create(6);
                return Double.valueOf(op == Expression.ADD ? x + y : op == Expression.SUBTRACT ? x - y : op == Expression.MULTIPLY ? x * y : x / y);
            }
            default:
            {
                // Also reached when neither operand is numeric, so two strings are parsed as
                // decimals here.
                BigDecimal x = (BigDecimal) convert(a, Types.DECIMAL), y = (BigDecimal) convert(b, Types.DECIMAL);
                switch (op)
                {
                case Expression.ADD:
                    return x.add(y);
                case Expression.SUBTRACT:
                    return x.subtract(y);
                case Expression.MULTIPLY:
                    return x.multiply(y);
                default:
                    if (y.signum() == 0)
                        throw ErrorCodes.create(6);
                    // Quotients are computed to 16 significant digits and then cut, rounding half
                    // up, to at most the larger of the dividend's scale and 10 places. For
                    // example, DECIMAL 1 / 3 gives 0.3333333333333333, trimmed to 0.3333333333; a
                    // quotient with fewer places is returned unchanged.
                    BigDecimal r = x.divide(y, MathContext.DECIMAL64);
                    return r.scale() > Math.max(x.scale(), 10) ? r.setScale(Math.max(x.scale(), 10), java.math.RoundingMode.HALF_UP) : r;
                }
            }
            }
        }
        catch (ClassCastException e)
        {
            throw invalidValue(a, type);
        }
    }

    private static long longOp(int op, long x, long y) throws AdapterException
    {
        switch (op)
        {
        case Expression.ADD:
            return Math.addExact(x, y);
        case Expression.SUBTRACT:
            return Math.subtractExact(x, y);
        case Expression.MULTIPLY:
            return Math.multiplyExact(x, y);
        default:
            // Division truncates toward zero, so -7 / 2 gives -3, and a zero divisor is error 6.
            if (y == 0)
                throw ErrorCodes.create(6);
            return x / y;
        }
    }

    /** The value as an SQL literal, for the script. */
    static String toLiteral(Object v)
    {
        // Produces text for the script to parse back: strings quoted with doubled single quotes,
        // BigDecimal in plain notation, typed TIMESTAMP, TIME and DATE literals, and binary and
        // serialized values as X'hex'.
        if (v == null)
            return "NULL";
        if (v instanceof String)
            return '\'' + ((String) v).replace("'", "''") + '\'';
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? "TRUE" : "FALSE";
        if (v instanceof BigDecimal)
            return ((BigDecimal) v).toPlainString();
        if (v instanceof Number)
        {
            // NaN and infinities have no numeric literal, so they are written as a cast of their
            // text.
            if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()))
                return "CAST('" + v + "' AS DOUBLE)";
            String text = v.toString();
            // A Double without an exponent gets E0 to mark it as floating point; for example, 1.5
            // becomes 1.5E0. Integral boxes print as plain digits.
            return v instanceof Double && text.indexOf('E') < 0 ? text + "E0" : text;
        }
        if (v instanceof Timestamp)
            return "TIMESTAMP '" + v + '\'';
        if (v instanceof Time)
            return "TIME '" + v + '\'';
        if (v instanceof Date)
            return "DATE '" + v + '\'';
        if (v instanceof BinaryValue)
            return "X'" + toHex(((BinaryValue) v).getBytes()) + '\'';
        if (v instanceof SerializedValue)
            return "X'" + toHex(((SerializedValue) v).getData()) + '\'';
        // Anything else, including a plain java.util.Date, is written as a quoted string of its
        // toString text.
        return '\'' + v.toString().replace("'", "''") + '\'';
    }
}
