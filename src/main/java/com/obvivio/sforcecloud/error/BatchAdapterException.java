package com.obvivio.sforcecloud.error;

/**
 * A batch failure that carries the errors of the rows that failed.
 */

public class BatchAdapterException extends AdapterException
{
    private final AdapterException[] errors;
    private int[] updateCounts;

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

    /** The counts of the parameter sets of a statement batch that ran (EXECUTE_FAILED for a failed row), or null. */
    public int[] getUpdateCounts()
    {
        return updateCounts;
    }

    public BatchAdapterException setUpdateCounts(int[] counts)
    {
        updateCounts = counts;
        return this;
    }
}
