package com.obvivio.sforcecloud.error;

/**
 * A batch failure that carries the errors of the rows that failed.
 */

public class BatchAdapterException extends AdapterException
{
    private final AdapterException[] errors;

    public BatchAdapterException(String message, String sqlState, int errorCode, AdapterException[] errors)
    {
        super(message, sqlState, errorCode);
        this.errors = errors == null ? new AdapterException[0] : errors;
    }

    public int getCount()
    {
        return errors.length;
    }

    public AdapterException getError(int index)
    {
        return errors[index];
    }
}
