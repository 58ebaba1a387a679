package com.obvivio.jdbc.sforcebase;

/**
 * A fixed list of four-column rows (text, count, type, extra) read by a ResultSetCursor.
 */
public interface CloudRowSource {
    int getRowCount();

    /** Row at a 0-based index. */
    RowData3 getRow(int index);
}
