package com.obvivio.sforcecloud.sql.index;

import com.obvivio.sforcecloud.sql.RowBase;

/**
 * The outcome of an index lookup.
 */
public final class IndexResult
{
    private final RowBase entry;

    public IndexResult(RowBase entry)
    {
        this.entry = entry;
    }

    public boolean found()
    {
        return entry != null;
    }

    public boolean exists()
    {
        return entry != null;
    }

    public RowBase getEntry()
    {
        return entry;
    }
}
