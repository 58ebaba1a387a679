package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.index.IndexResult;

/**
 * Finds rows by the value of the first column of an index.
 */
interface KeyIndex
{
    IndexResult find(Connection2 conn, Object value, int op) throws AdapterException;
}
