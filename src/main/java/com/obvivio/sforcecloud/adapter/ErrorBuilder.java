/*
 * Defines the adapter's error codes and factory methods that turn a code plus parameters into an
 * AdapterException through newError, newErrorWithArgs and newErrorWithValue, inherited from
 * ErrorCodes. Each method returns the exception rather than throwing it, so callers throw the
 * result. Static methods need no builder instance. Parameters are boxed into an Object array in
 * the order the method takes them.
 */
package com.obvivio.sforcecloud.adapter;

import javax.xml.stream.XMLStreamException;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.logging.Logger;

/**
 * The factory for parametrized error objects. These builder methods
 *  parametrize error messages.
 *  
 */

public class ErrorBuilder extends ErrorCodes
{
    static String revision = "$Revision: #2 $";

    // Generic field related
    public static final int ERR_INT_VALUE       = 501;
    public static final int ERR_STRING_VALUE    = 502;
    public static final int ERR_STRING_ARG      = 503;
    public static final int ERR_NAMED_STRING    = 504;
    public static final int ERR_NOT_SUPPORTED   = 505;
    public static final int ERR_NOT_IMPLEMENTED = 506;
    public static final int ERR_UNUSED_507      = 507;
    public static final int ERR_CLOSED          = 508;
    public static final int ERR_READ_ONLY       = 509;
    public static final int ERR_TIMEOUT         = 510;
    
    // Bad values
    public static final int ERR_BAD_INDEX            = 511;
    public static final int ERR_BAD_TYPE             = 512;
    public static final int ERR_BAD_NAME             = 513;
    public static final int ERR_BAD_ARGUMENT         = 514;
    public static final int ERR_BAD_STATE            = 515;
    public static final int ERR_BAD_VALUE            = 516;
    public static final int ERR_BAD_CONVERSION       = 517;
    public static final int ERR_BAD_RANGE            = 518;
    public static final int ERR_BAD_ORDER            = 519;
    public static final int ERR_BAD_FORMAT           = 520;
    public static final int ERR_BAD_SCALE            = 521;
    public static final int ERR_BAD_PRECISION        = 522;
    public static final int ERR_BAD_LENGTH           = 523;
    public static final int ERR_BAD_OFFSET           = 524;
    public static final int ERR_BAD_COUNT            = 525;
    public static final int ERR_BAD_CURSOR           = 526;
    public static final int ERR_BAD_BATCH            = 527;
    public static final int ERR_BAD_STREAM           = 528;
    public static final int ERR_BAD_HANDLE           = 529;
    public static final int ERR_BAD_MAPPING          = 530;
    public static final int ERR_BAD_SCHEMA           = 531;
    public static final int ERR_BAD_TABLE            = 532;
    public static final int ERR_BAD_COLUMN           = 533;
    public static final int ERR_BAD_PARAMETER        = 534;
    public static final int ERR_BAD_RESULT           = 535;
    public static final int ERR_BAD_ROW              = 536;
    public static final int ERR_BAD_KEY              = 537;
    public static final int ERR_BAD_LOOKUP           = 538;
    public static final int ERR_BAD_SQL              = 539;
    public static final int ERR_BAD_XML              = 542;

    // Salesforce adapter (SforceErrorMapper)
    public static final int ERR_FAILOVER             = 540;
    public static final int ERR_RETRY                = 541;
    public static final int ERR_QUERY_LENGTH         = 543;
    public static final int ERR_LOGIN_REDIRECT       = 544;
    public static final int ERR_SCALE                = 545;
    public static final int ERR_OPTION               = 546;
    public static final int ERR_NAME_COLUMN          = 547;
    public static final int ERR_COLUMN_TYPE          = 548;
    public static final int ERR_ID_COLUMN            = 549;
    
    public static final int ERR_UNUSED_600           = 600;
       
    public final Logger logger;
   
    public ErrorBuilder(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * Passes index then length, autoboxed to Integer, under code 518 (ERR_BAD_RANGE).
     */
    public AdapterException indexRangeError(int index, int length)
    {
        return newErrorWithArgs(ERR_BAD_RANGE, new Object[]{index, length});
    }

    /**
     * intError, stringError and stringArgError each wrap their one parameter in a one-element
     * array, under codes 501, 502 and 503.
     */
    public AdapterException intError(int index)
    {
        return newErrorWithArgs(ERR_INT_VALUE, new Object[]{index});
    }

    public AdapterException stringError(String name)
    {
        return newErrorWithArgs(ERR_STRING_VALUE, new Object[]{name});
    }

    public AdapterException stringArgError(String name)
    {
        return newErrorWithArgs(ERR_STRING_ARG, new Object[]{name});
    }

    /**
     * Arguments go in as name, index, length under code 514 (ERR_BAD_ARGUMENT).
     */
    public AdapterException namedIndexError(String name, int index, int length)
    {
        return newErrorWithArgs(ERR_BAD_ARGUMENT, new Object[]{name, index, length});
    }

    /**
     * Uses code 504 with the name; the two methods below take no arguments and use 505 and 506.
     */
    public AdapterException namedStringError(String name)
    {
        return newErrorWithArgs(ERR_NAMED_STRING, new Object[]{name});
    }

    public AdapterException notSupportedError()
    {
        return newError(ERR_NOT_SUPPORTED);
    }

    public AdapterException notImplementedError()
    {
        return newError(ERR_NOT_IMPLEMENTED);
    }

    /**
     * Only the message of e is kept, not e itself, so its stack trace and cause do not reach the
     * AdapterException; a null message is passed as a null argument under code 513 (ERR_BAD_NAME).
     */
    public AdapterException wrapException(Exception e)
    {
        String message = e.getMessage();
        return newErrorWithArgs(ERR_BAD_NAME, new Object[]{message});
    }

    /**
     * Uses code 516 (ERR_BAD_VALUE), with no arguments.
     */
    public AdapterException closedError()
    {
        return newError(ERR_BAD_VALUE);
    }

    /**
     * Static, so it can be called without a builder or logger; code 515 (ERR_BAD_STATE).
     */
    public static AdapterException readOnlyError()
    {
        return newError(ERR_BAD_STATE);
    }

    /**
     * Static counterpart of wrapException for XML stream errors: only the message is kept, under
     * code 517 (ERR_BAD_CONVERSION).
     */
    public static AdapterException wrapXmlException(XMLStreamException e)
    {
        String message = e.getMessage();
        return newErrorWithArgs(ERR_BAD_CONVERSION, new Object[]{message});
    }

    /**
     * Uses code 508 (ERR_CLOSED); badIndexError below boxes its index under 509 (ERR_READ_ONLY).
     */
    public AdapterException timeoutError()
    {
        return newError(ERR_CLOSED);
    }

    public AdapterException badIndexError(int index)
    {
        return newErrorWithArgs(ERR_READ_ONLY, new Object[]{index});
    }

    /**
     * The only factory here that calls newErrorWithValue, passing the single string directly under
     * code 510 (ERR_TIMEOUT) instead of an array.
     */
    public AdapterException badTypeError(String value)
    {
        return newErrorWithValue(ERR_TIMEOUT, value);
    }

    /**
     * Passes name then value under code 511 (ERR_BAD_INDEX).
     */
    public AdapterException badNameError(String name, String value)
    {
        return newErrorWithArgs(ERR_BAD_INDEX , new Object[]{name, value});
    }

    /**
     * This and the next four no-argument factories use codes 512, 519, 520, 521 and 522 in that
     * order.
     */
    public AdapterException badArgumentError()
    {
        return newError(ERR_BAD_TYPE);
    }

    public AdapterException badStateError()
    {
        return newError(ERR_BAD_ORDER);
    }

    public AdapterException badValueError()
    {
        return newError(ERR_BAD_FORMAT);
    }

    public AdapterException badConversionError()
    {
        return newError(ERR_BAD_SCALE);
    }

    public AdapterException badRangeError()
    {
        return newError(ERR_BAD_PRECISION);
    }

    /**
     * Passes first then second under code 523 (ERR_BAD_LENGTH).
     */
    public AdapterException badOrderError(String first, String second)
    {
        return newErrorWithArgs(ERR_BAD_LENGTH, new Object[]{first, second});
    }

    /**
     * Passes actual then expected under code 524 (ERR_BAD_OFFSET); the order fixes each value's
     * place in the argument array.
     */
    public AdapterException badFormatError(String actual, String expected)
    {
        return newErrorWithArgs(ERR_BAD_OFFSET, new Object[]{actual, expected});
    }

    /**
     * original stays a string while maxValue and digitCount are boxed; code 525 (ERR_BAD_COUNT).
     */
    public static AdapterException badScaleError(String original, int maxValue, int digitCount)
    {
        return newErrorWithArgs(ERR_BAD_COUNT, new Object[]{original, maxValue, digitCount});
    }

    /**
     * The object is passed unchanged under code 526; badObjectPairError keeps both objects in
     * order under 527.
     */
    public static AdapterException badObjectError(Object object)
    {
        return newErrorWithArgs(ERR_BAD_CURSOR, new Object[]{object});
    }

    public AdapterException badObjectPairError(Object object1, Object object2)
    {
        return newErrorWithArgs(ERR_BAD_BATCH, new Object[]{object1, object2});
    }

    /**
     * Static no-argument factories: code 528 here and 529 in badOffsetError.
     */
    public static AdapterException badLengthError()
    {
        return newError(ERR_BAD_STREAM);
    }

    public static AdapterException badOffsetError()
    {
        return newError(ERR_BAD_HANDLE);
    }

    /**
     * Three strings in order sourceName, javaType, typeName under code 530 (ERR_BAD_MAPPING);
     * badSchemaError likewise passes name, dataSource, driverName under 531.
     */
    public static AdapterException badMappingError(String sourceName, String javaType, String typeName)
    {
        return newErrorWithArgs(ERR_BAD_MAPPING, new Object[]{sourceName, javaType, typeName});
    }

    public static AdapterException badSchemaError(String name, String dataSource, String driverName)
    {
        return newErrorWithArgs(ERR_BAD_SCHEMA, new Object[]{name, dataSource, driverName});
    }

    /**
     * Passes schemaName then tableName under code 537 (ERR_BAD_KEY).
     */
    public static AdapterException badTableError(String schemaName, String tableName)
    {
        return newErrorWithArgs(ERR_BAD_KEY, new Object[]{schemaName, tableName});
    }

    /**
     * kind is boxed under code 532 (ERR_BAD_TABLE); badKeyError does the same under 534, and
     * badCountError takes no arguments under 533.
     */
    public AdapterException badColumnError(int kind)
    {
        return newErrorWithArgs(ERR_BAD_TABLE, new Object[]{kind});
    }

    public static AdapterException badCountError()
    {
        return newError(ERR_BAD_COLUMN);
    }

    public AdapterException badKeyError(int kind)
    {
        return newErrorWithArgs(ERR_BAD_PARAMETER, new Object[]{kind});
    }

    /**
     * The remaining factories use code 535 here, 536 with the value in badResultError, then 538,
     * 539 and 542 with no arguments.
     */
    public AdapterException badParameterError()
    {
        return newError(ERR_BAD_RESULT);
    }

    public AdapterException badResultError(String value)
    {
        return newErrorWithArgs(ERR_BAD_ROW, new Object[]{value});
    }

    public AdapterException badRowError()
    {
        return newError(ERR_BAD_LOOKUP);
    }

    public AdapterException badLookupError()
    {
        return newError(ERR_BAD_SQL);
    }

    public AdapterException badSqlError()
    {
        return newError(ERR_BAD_XML);
    }
}
