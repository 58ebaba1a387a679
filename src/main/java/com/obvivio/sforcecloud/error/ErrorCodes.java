/*
 * Turns numeric error codes into messages and AdapterException objects. Message text comes from
 * the cloud-errors bundle through BundleRegistry, and format merges arguments into it. sqlStateOf
 * pairs each code with an SQLState. The coded factories all funnel into newErrorWithArgs. Errors
 * from the JDBC layer and from SforceException keep their own codes instead. The check methods
 * raise either a coded AdapterException or an unchecked IllegalStateException.
 */
package com.obvivio.sforcecloud.error;

import com.obvivio.sforcecloud.resources.BundleRegistry;
import com.obvivio.sforceutil.SforceException;

import java.sql.SQLException;
import java.text.MessageFormat;

/**
 * The message table of the engine (codes 1-273) and the adapters (500 and up)
 * and the factories for the errors built from it.
 */

public class ErrorCodes
{
    private static final String BUNDLE = "cloud-errors";

    protected ErrorCodes()
    {
    }

    // Messages

    public static String lookup(int code)
    {
        // The bundle index is looked up by name and by this class's loader on every call. The
        // message key is the code in decimal, so code 42 reads key "42".
        int bundle = BundleRegistry.getBundleIndex(BUNDLE, ErrorCodes.class.getClassLoader());
        String text = BundleRegistry.getString(bundle, Integer.toString(code));
        // A code with no bundle entry still yields a usable message, the word Error followed by
        // the number, instead of null.
        return text == null ? "Error " + code : text;
    }

    public static String getMessage(int code)
    {
        return lookup(code);
    }

    public static String message(int code, boolean substitute, Object[] args)
    {
        return substitute ? format(code, args) : lookup(code);
    }

    /**
     * With null or no arguments the text comes back unchanged. Text containing a brace goes
     * through MessageFormat, so {0} takes the first argument and single quotes follow
     * MessageFormat's quoting rules. Text without a brace gets a list instead: a text Bad value
     * with arguments x and y becomes Bad value: x, y.
     */
    static String format(int code, Object[] args)
    {
        String text = lookup(code);
        if (args == null || args.length == 0)
            return text;
        if (text.indexOf('{') >= 0)
            return MessageFormat.format(text, args);
        // a message without placeholders takes its values after a colon
        StringBuilder sb = new StringBuilder(text).append(": ");
        for (int i = 0; i < args.length; i++)
            sb.append(i == 0 ? "" : ", ").append(args[i]);
        return sb.toString();
    }

    /**
     * Maps a code to an SQLState, and any code not listed, such as 500, gets HY000. It is applied
     * to the positive code, and AdapterException's cause constructor uses it as well.
     */
    static String sqlStateOf(int code)
    {
        switch (code)
        {
        case 1:
            return "42S01";
        case 2:
            return "42S21";
        case 3:
            return "23505";
        case 4:
            return "23502";
        case 5:
            return "21S01";
        case 6:
            return "22012";
        case 7:
            return "22003";
        case 8:
            return "22018";
        case 9:
            return "21000";
        case 10:
            return "07001";
        case 20:
            return "3B001";
        case 11: case 12: case 13: case 14: case 15: case 16: case 19: case 33: case 36: case 46: case 253: case 254:
            return "42000";
        case 22: case 530: case 537:
            return "42S02";
        case 28: case 531:
            return "42S22";
        case 37: case 227: case 231: case 232:
            return "3F000";
        case 73: case 505: case 506:
            return "0A000";
        case 89: case 98: case 151: case 273:
            return "58030";
        default:
            return "HY000";
        }
    }

    // Errors from the table

    public static AdapterException newErrorWithArgs(int code, Object[] args)
    {
        // adapter codes (ErrorBuilder's, 500 and up) are carried negated, engine codes as they are
        return new AdapterException(format(code, args), sqlStateOf(code), code >= 500 ? -code : code);
    }

    /**
     * With no arguments the message is the plain bundle text. For example, newError(530) gives
     * SQLState 42S02 and error code -530, while newError(22) gives 42S02 and code 22.
     */
    public static AdapterException newError(int code)
    {
        return newErrorWithArgs(code, null);
    }

    public static AdapterException newErrorWithValue(int code, String value)
    {
        return newErrorWithArgs(code, new Object[] { value });
    }

    /**
     * Every factory from here to exception(int, Object[]) is a synonym for newError,
     * newErrorWithValue or newErrorWithArgs, and a single value becomes a one-element argument
     * list. message(int) builds an exception, while the three-argument message returns text.
     */
    public static AdapterException createError(int code)
    {
        return newError(code);
    }

    public static AdapterException create(int code)
    {
        return newError(code);
    }

    public static AdapterException create(int code, String value)
    {
        return newErrorWithValue(code, value);
    }

    public static AdapterException createException(int code, String value)
    {
        return newErrorWithValue(code, value);
    }

    public static AdapterException createException(int code, Object[] args)
    {
        return newErrorWithArgs(code, args);
    }

    public static AdapterException createWithArgs(int code, Object[] args)
    {
        return newErrorWithArgs(code, args);
    }

    public static AdapterException forCode(int code)
    {
        return newError(code);
    }

    public static AdapterException error(int code, String value)
    {
        return newErrorWithValue(code, value);
    }

    public static AdapterException unsupported(int code)
    {
        return newError(code);
    }

    public static AdapterException errorCode(int code)
    {
        return newError(code);
    }

    public static AdapterException errorWithValue(int code, String value)
    {
        return newErrorWithValue(code, value);
    }

    public static AdapterException errorFor(int code)
    {
        return newError(code);
    }

    public static AdapterException errorWithName(int code, String name)
    {
        return newErrorWithValue(code, name);
    }

    public static AdapterException errorWithArgs(int code, Object[] args)
    {
        return newErrorWithArgs(code, args);
    }

    public static AdapterException message(int code)
    {
        return newError(code);
    }

    public static AdapterException formatMessage(int code, String value)
    {
        return newErrorWithValue(code, value);
    }

    public static AdapterException csvError(int code)
    {
        return newError(code);
    }

    public static AdapterException exception(int code, Object[] args)
    {
        return newErrorWithArgs(code, args);
    }

    // Errors from other layers keep their own state and code

    public static AdapterException exception(SQLException ex)
    {
        // The JDBC error's own SQLState is kept, or HY000 when it has none. Its vendor code is
        // carried unchanged rather than negated.
        String state = ex.getSQLState();
        AdapterException e = new AdapterException(ex.getMessage(), state == null ? "HY000" : state, ex.getErrorCode());
        // The cause is attached afterwards because this constructor sets none, and initCause
        // accepts a cause only once.
        e.initCause(ex);
        return e;
    }

    public static AdapterException exception(SforceException ex)
    {
        // Only the message and code of the SforceException are kept. It is not attached as a
        // cause, and the SQLState is always HY000.
        return new AdapterException(ex.getMessage(), "HY000", ex.getErrorCode());
    }

    // Checks: those with a code raise that error, the others are internal
    // assertions and throw unchecked (some callers declare no AdapterException).

    public static void check(boolean condition, int code) throws AdapterException
    {
        // Coded checks throw the table error for their code when the condition is false, and
        // checkSupported always uses code 73.
        if (!condition)
            throw newError(code);
    }

    public static void check(boolean condition, int code, String value) throws AdapterException
    {
        if (!condition)
            throw newErrorWithValue(code, value);
    }

    public static void checkSupported(boolean condition) throws AdapterException
    {
        if (!condition)
            throw unsupported(73);
    }

    public static void check(boolean condition)
    {
        check(condition, "assertion failed");
    }

    /**
     * The message-only checks and their aliases below all end here. They throw
     * IllegalStateException, which callers need not declare.
     */
    public static void check(boolean condition, String message)
    {
        if (!condition)
            throw new IllegalStateException(message);
    }

    public static void checkState(boolean condition, String message)
    {
        check(condition, message);
    }

    public static void expect(boolean condition, String message)
    {
        check(condition, message);
    }

    public static void ensure(boolean condition, String message)
    {
        check(condition, message);
    }

    public static void assertCondition(boolean condition, String message)
    {
        check(condition, message);
    }
}
