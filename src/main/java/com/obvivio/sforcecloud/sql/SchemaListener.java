package com.obvivio.sforcecloud.sql;

/**
 * Told when the tables of a schema change.
 */
interface SchemaListener
{
    void clearCachesFor(SchemaEvents.Change event);
}
