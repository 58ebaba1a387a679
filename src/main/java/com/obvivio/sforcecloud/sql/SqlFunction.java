/*
 * Represents one scalar function call in a SQL statement and computes its value. A name is
 * resolved through lookup to one of the integer ids, and an instance holds that id, the name as
 * written and its argument expressions. getType, isConstant, evaluate and toSql all switch on the
 * id. evaluate reads argument values through Expression.evaluate and converts them with
 * SqlColumn.convert. Most functions return null as soon as any argument is null, while COALESCE,
 * CONCAT, NULLIF, CAST and the session and clock functions apply their own rules first.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * A call of a scalar function. Its kind is 9 for the current date and 42 for
 * the current time stamp (an adapter writes those as literals) and 7 for the
 * others.
 */
final class SqlFunction
{
    /**
     * Function ids used by every switch below; several SQL names share one id through NAMES, so
     * the id, not the name, decides behaviour.
     */
    static final int UPPER = 1, LOWER = 2, LENGTH = 3, SUBSTRING = 4, TRIM = 5, LTRIM = 6, RTRIM = 7, CONCAT = 8,
        ABS = 9, ROUND = 10, FLOOR = 11, CEILING = 12, MOD = 13, COALESCE = 14, NULLIF = 15, CURRENT_DATE = 16,
        CURRENT_TIME = 17, CURRENT_TIMESTAMP = 18, CAST = 19, USER = 20, DATABASE = 21, YEAR = 22, MONTH = 23,
        DAY = 24, LOCATE = 25, REPLACE = 26;

    /**
     * Maps each accepted function name to its id; filled once in the static block and only read
     * afterwards.
     */
    private static final HashMap<String, Integer> NAMES = new HashMap<String, Integer>();

    static
    {
        // names and ids are parallel, so entry i of one pairs with entry i of the other; for
        // example UCASE sits at index 1 and maps to UPPER. An alias added to one array must go at
        // the same position in the other, or every later name maps to the wrong id.
        String[] names = { "UPPER", "UCASE", "LOWER", "LCASE", "LENGTH", "CHAR_LENGTH", "SUBSTRING", "SUBSTR", "TRIM",
            "LTRIM", "RTRIM", "CONCAT", "ABS", "ROUND", "FLOOR", "CEILING", "CEIL", "MOD", "COALESCE", "IFNULL", "NVL",
            "NULLIF", "CURRENT_DATE", "CURDATE", "TODAY", "CURRENT_TIME", "CURTIME", "CURRENT_TIMESTAMP", "NOW",
            "CAST", "CONVERT", "USER", "CURRENT_USER", "DATABASE", "YEAR", "MONTH", "DAY", "DAYOFMONTH", "LOCATE",
            "REPLACE" };
        int[] ids = { UPPER, UPPER, LOWER, LOWER, LENGTH, LENGTH, SUBSTRING, SUBSTRING, TRIM, LTRIM, RTRIM, CONCAT, ABS,
            ROUND, FLOOR, CEILING, CEILING, MOD, COALESCE, COALESCE, COALESCE, NULLIF, CURRENT_DATE, CURRENT_DATE,
            CURRENT_DATE, CURRENT_TIME, CURRENT_TIME, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, CAST, CAST, USER, USER,
            DATABASE, YEAR, MONTH, DAY, DAY, LOCATE, REPLACE };
        // The loop runs over names.length, so ids must be at least as long or class initialisation
        // fails.
        for (int i = 0; i < names.length; i++)
            NAMES.put(names[i], Integer.valueOf(ids[i]));
    }

    final int id;
    final String name;
    final Expression[] args;
    final int kind;
    /**
     * Target type of a CAST, and also what getType reports for CAST; stays VARCHAR unless set.
     */
    int castType = Types.VARCHAR;
    /**
     * Declared length of a CAST target; 0 means no length was given and evaluate cuts nothing.
     */
    int castSize;

    SqlFunction(int id, String name, Expression[] args)
    {
        this.id = id;
        this.name = name;
        this.args = args;
        // Only CURRENT_DATE and CURRENT_TIMESTAMP get their own kinds; CURRENT_TIME and every
        // other function get 7.
        this.kind = id == CURRENT_DATE ? 9 : id == CURRENT_TIMESTAMP ? 42 : 7;
    }

    /** The function of the name, or -1. */
    static int lookup(String name)
    {
        // The key must match exactly, so "upper" returns -1 while "UPPER" and "UCASE" both return
        // 1.
        Integer id = NAMES.get(name);
        return id == null ? -1 : id.intValue();
    }

    /** No argument depends on a row or the session. */
    boolean isConstant()
    {
        // USER and DATABASE read the connection, so they are never constant, even though they take
        // no arguments.
        if (id == USER || id == DATABASE)
            return false;
        // Each argument must be a literal, a parameter, TRUE, FALSE or a nested function that is
        // itself constant, checked recursively through functionInfo. A function with no arguments
        // other than USER or DATABASE counts as constant, and that includes the clock functions.
        for (Expression e : args)
        {
            int op = e.getOp();
            if (!(op == Expression.VALUE || op == Expression.PARAM || op == Expression.TRUE || op == Expression.FALSE
                || op == Expression.FUNCTION && e.functionInfo.isConstant()))
                return false;
        }
        return true;
    }

    int getType()
    {
        switch (id)
        {
        case LENGTH: case LOCATE: case YEAR: case MONTH: case DAY:
            return Types.INTEGER;
        // These take the type of their first argument, so COALESCE(a, b) has a's type whatever b
        // is; with no arguments they fall back to VARCHAR.
        case ABS: case ROUND: case FLOOR: case CEILING: case MOD: case COALESCE: case NULLIF:
            return args.length == 0 ? Types.VARCHAR : args[0].getDataType();
        case CURRENT_DATE:
            return Types.DATE;
        case CURRENT_TIME:
            return Types.TIME;
        case CURRENT_TIMESTAMP:
            return Types.TIMESTAMP;
        case CAST:
            return castType;
        default:
            return Types.VARCHAR;
        }
    }

    /**
     * An index past the last argument yields null instead of an exception, so callers can read an
     * optional argument without checking its presence first.
     */
    private Object arg(Connection2 c, int i) throws AdapterException
    {
        return i < args.length ? args[i].evaluate(c) : null;
    }

    private String text(Connection2 c, int i) throws AdapterException
    {
        return (String) SqlColumn.convert(arg(c, i), Types.VARCHAR);
    }

    /**
     * Converts the argument to INTEGER and maps null to 0.
     */
    private int number(Connection2 c, int i) throws AdapterException
    {
        Object v = SqlColumn.convert(arg(c, i), Types.INTEGER);
        return v == null ? 0 : ((Integer) v).intValue();
    }

    Object evaluate(Connection2 c) throws AdapterException
    {
        // First pass: functions with their own null rules or with no arguments return here; the
        // rest fall through to the strict pass below.
        switch (id)
        {
        case CURRENT_DATE:
        {
            // Clears the time fields of a calendar in the JVM's default time zone, so the Date is
            // local midnight of today.
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return new Date(cal.getTimeInMillis());
        }
        case CURRENT_TIME:
            // Takes the current instant and lets SqlColumn.convert reduce it to a TIME value.
            return SqlColumn.convert(new Timestamp(System.currentTimeMillis()), Types.TIME);
        case CURRENT_TIMESTAMP:
            return new Timestamp(System.currentTimeMillis());
        // A null connection yields null for both USER and DATABASE.
        case USER:
            return c == null ? null : c.getUserName();
        case DATABASE:
            return c == null ? null : c.database.name;
        case COALESCE:
            // Returns the first non-null argument in order and evaluates later ones only when
            // needed; all null, or no arguments, gives null.
            for (int i = 0; i < args.length; i++)
            {
                Object v = arg(c, i);
                if (v != null)
                    return v;
            }
            return null;
        case CONCAT:
        {
            StringBuilder sb = new StringBuilder();
            // Null parts are skipped instead of making the result null: CONCAT('a', NULL, 'b')
            // gives "ab", and no arguments give an empty string.
            for (int i = 0; i < args.length; i++)
            {
                String s = text(c, i);
                if (s != null)
                    sb.append(s);
            }
            return sb.toString();
        }
        case NULLIF:
        {
            Object a = arg(c, 0), b = arg(c, 1);
            // The result is null only when both values are non-null and compare equal: NULLIF(5,
            // 5) is null, while NULLIF(5, 6) and NULLIF(5, NULL) are both 5.
            return a != null && b != null && SqlColumn.compare(a, b) == 0 ? null : a;
        }
        case CAST:
        {
            Object v = SqlColumn.convert(arg(c, 0), castType);
            // Strings longer than a given size are cut, except for CLOB targets: CAST('abcdef' AS
            // VARCHAR(3)) yields "abc". With castSize 0 nothing is cut.
            if (v instanceof String && castSize > 0 && ((String) v).length() > castSize && castType != Types.CLOB)
                v = ((String) v).substring(0, castSize);
            return v;
        }
        default:
            break;
        }
        // Strict pass: any null argument makes the result null, so UPPER(NULL) and MOD(NULL, 2)
        // are null and the cases below never see a null. Arguments evaluated here are evaluated
        // again when their values are read below.
        for (int i = 0; i < args.length; i++)
            if (arg(c, i) == null)
                return null;
        switch (id)
        {
        case UPPER:
            return text(c, 0).toUpperCase();
        case LOWER:
            return text(c, 0).toLowerCase();
        case LENGTH:
            return Integer.valueOf(text(c, 0).length());
        case SUBSTRING:
        {
            String s = text(c, 0);
            // The start is 1-based and clamped at 0 after the shift. The end is start plus a
            // non-negative length, capped at the string's end. SUBSTRING('hello', 2, 3) gives from
            // 1, to min(4, 5) = 4, result "ell". SUBSTRING('hi', 5) gives "" because from 4 is
            // past the end, and a negative length makes to equal from, so also "".
            int from = Math.max(number(c, 1) - 1, 0);
            int to = args.length > 2 ? Math.min(from + Math.max(number(c, 2), 0), s.length()) : s.length();
            return from >= s.length() ? "" : s.substring(from, Math.max(from, to));
        }
        case TRIM:
            return text(c, 0).trim();
        case LTRIM:
            // Strips only leading characters matching the regex whitespace class; RTRIM does the
            // same at the end, while TRIM uses String.trim.
            return text(c, 0).replaceAll("^\\s+", "");
        case RTRIM:
            return text(c, 0).replaceAll("\\s+$", "");
        case LOCATE:
            // Returns the 1-based position of the first argument inside the second, or 0 when it
            // is absent, because indexOf's -1 plus 1 is 0. LOCATE('l', 'hello') gives 3. A third
            // argument sets a 1-based start, clamped to the first character.
            return Integer.valueOf(text(c, 1).indexOf(text(c, 0), args.length > 2 ? Math.max(number(c, 2) - 1, 0) : 0) + 1);
        case REPLACE:
            return text(c, 0).replace(text(c, 1), text(c, 2));
        case ABS:
        {
            Object v = arg(c, 0);
            // A value below zero is negated by computing 0 - v through SqlColumn.arithmetic; any
            // other value is returned unchanged.
            return SqlColumn.compare(v, Integer.valueOf(0)) < 0 ? SqlColumn.arithmetic(Expression.SUBTRACT, Integer.valueOf(0), v) : v;
        }
        case ROUND: case FLOOR: case CEILING:
        {
            Object v = arg(c, 0);
            // Only ROUND reads a scale argument; FLOOR and CEILING always round to scale 0. The
            // value passes through BigDecimal and is converted back to its own type. ROUND(2.345,
            // 2) gives 2.35 with HALF_UP, FLOOR(-1.5) gives -2, and CEILING(1.2) gives 2.
            int scale = id == ROUND && args.length > 1 ? number(c, 1) : 0;
            RoundingMode mode = id == ROUND ? RoundingMode.HALF_UP : id == FLOOR ? RoundingMode.FLOOR : RoundingMode.CEILING;
            BigDecimal d = ((BigDecimal) SqlColumn.convert(v, Types.DECIMAL)).setScale(scale, mode);
            return SqlColumn.convert(d, SqlColumn.typeOf(v));
        }
        case MOD:
        {
            // Both sides are widened to long, and a zero divisor raises error 6. The remainder
            // keeps the dividend's sign as Java % does, so MOD(-7, 3) is -1. The result is
            // converted to the first argument's declared type.
            long a = ((Long) SqlColumn.convert(arg(c, 0), Types.BIGINT)).longValue();
            long b = ((Long) SqlColumn.convert(arg(c, 1), Types.BIGINT)).longValue();
            if (b == 0)
                throw ErrorCodes.create(6);
            return SqlColumn.convert(Long.valueOf(a % b), args[0].getDataType());
        }
        case YEAR: case MONTH: case DAY:
        {
            Calendar cal = new GregorianCalendar();
            // The value is read as a TIMESTAMP in the default time zone. Calendar.MONTH counts
            // from 0, hence the +1, so January gives 1.
            cal.setTime((java.util.Date) SqlColumn.convert(arg(c, 0), Types.TIMESTAMP));
            return Integer.valueOf(id == YEAR ? cal.get(Calendar.YEAR) : id == MONTH ? cal.get(Calendar.MONTH) + 1
                : cal.get(Calendar.DAY_OF_MONTH));
        }
        default:
            // Every one of the 26 ids has a case in one of the two switches, so only an id outside
            // those constants reaches error 73.
            throw ErrorCodes.create(73);
        }
    }

    /**
     * Writes the call with the name as it was given, so an alias round-trips: UCASE(x) is written
     * as UCASE(x), not UPPER(x).
     */
    String toSql()
    {
        StringBuilder sb = new StringBuilder(name);
        // CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP and USER are written bare when they have
        // no arguments, while NOW, CURDATE and CURTIME keep empty parentheses. So CURRENT_USER
        // gives "CURRENT_USER" and CURDATE gives "CURDATE()". DATABASE always gets parentheses.
        if (id == CURRENT_DATE || id == CURRENT_TIME || id == CURRENT_TIMESTAMP || id == USER)
            if (args.length == 0 && !name.equals("NOW") && !name.equals("CURDATE") && !name.equals("CURTIME"))
                return sb.toString();
        sb.append('(');
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? "" : ", ").append(args[i].toSql());
        // For CAST, " AS ", the name SqlTypes gives for castType and, when castSize is positive,
        // "(castSize)" go inside the closing parenthesis after the operand.
        if (id == CAST)
            sb.append(" AS ").append(SqlTypes.sqlTypeName(castType)).append(castSize > 0 ? "(" + castSize + ")" : "");
        return sb.append(')').toString();
    }
}
