package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;

/**
 * Receives the errors an adapter reports without failing the call; the
 * session keeps them as warnings.
 */
public interface ErrorListener
{
    void handleError(AdapterException error);
}
