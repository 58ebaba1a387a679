package com.obvivio.sforcecloud.sql.index;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.Row;

/**
 * The rows of an index in key order.
 */
public interface IndexIterator
{
    /** The next row, or null at the end. */
    Row next() throws AdapterException;
}
