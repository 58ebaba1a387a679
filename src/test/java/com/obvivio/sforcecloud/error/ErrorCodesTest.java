/*
 * Checks that ErrorCodes takes message texts from its bundle and fills in their arguments. It also
 * checks the AdapterExceptions it builds: number 88 keeps a positive code, number 530 is negated
 * to -530, and the SQLState depends on the number. The last test shows that BatchAdapterException
 * keeps its row errors in the order given.
 */
package com.obvivio.sforcecloud.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ErrorCodesTest
{
    @Test
    public void messagesComeFromTheBundleWithTheirArguments()
    {
        assertEquals("I/O error", ErrorCodes.getMessage(98));
        assertEquals("Configuration file a.config not found: gone",
            ErrorCodes.createWithArgs(273, new Object[] { "a.config", "gone" }).getMessage());
        assertEquals("Table not found: ACCOUNT", ErrorCodes.formatMessage(22, "ACCOUNT").getMessage());
        // message takes a flag and an argument array; with true, both arguments appear in the
        // text.
        assertEquals("No stream for data source 12345 named x.map",
            ErrorCodes.message(151, true, new Object[] { 12345, "x.map" }));
    }

    @Test
    public void engineCodesArePositiveAndAdapterCodesNegative()
    {
        AdapterException rows = ErrorCodes.newError(88);
        assertEquals(88, rows.getErrorCode());
        assertEquals("HY000", rows.getSqlState());

        AdapterException mapping = ErrorCodes.newErrorWithArgs(530, new Object[] { "Contact", "Account", "Acct" });
        assertEquals(-530, mapping.getErrorCode());
        assertEquals("42S02", mapping.getSqlState());
        assertEquals("Relationship Account of table Contact refers to table Acct, which was not found", mapping.getMessage());

        // A code passed straight to the constructor is kept as given.
        assertEquals(10004, new AdapterException("bad url", "HY000", 10004).getErrorCode());
        assertEquals("42S22", ErrorCodes.error(28, "NAME").getSqlState());
    }

    @Test
    public void batchErrorHoldsTheRowErrors()
    {
        AdapterException first = ErrorCodes.newError(88);
        AdapterException second = ErrorCodes.errorWithValue(16, "BLOB");
        // getCount reports two errors, the length of the array passed in.
        BatchAdapterException batch = new BatchAdapterException("batch failed", "HY000", 1,
            new AdapterException[] { first, second });
        assertEquals(2, batch.getCount());
        assertSame(first, batch.getError(0));
        assertEquals("Data type not supported: BLOB", batch.getError(1).getMessage());
    }
}
