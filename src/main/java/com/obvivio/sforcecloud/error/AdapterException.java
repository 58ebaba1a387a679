package com.obvivio.sforcecloud.error;

/**
 * An error raised by the engine or an adapter: a message, an SQLState and a vendor code.
 */

public class AdapterException extends Exception
{
    private final String sqlState;
    private final int errorCode;

    public AdapterException(String message, String sqlState, int errorCode)
    {
        super(message);
        this.sqlState = sqlState;
        this.errorCode = errorCode;
    }

    public AdapterException(Throwable cause, String message, int errorCode)
    {
        super(message, cause);
        this.sqlState = ErrorCodes.sqlStateOf(errorCode);
        this.errorCode = errorCode;
    }

    public String getSqlState()
    {
        return sqlState;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
