package com.obvivio.sforcecloud.sql.rowio;

import java.util.Calendar;

/**
 * Output of one message frame: the first 4 bytes hold the frame's total
 * length, set by toBytes(). A reader of the frame starts after them.
 */
public class RowBuffer extends RowOutput {

    /** Writes into buffer (reused, grown when too small). */
    public RowBuffer(byte[] buffer, Calendar calendar) {
        super(buffer, calendar);
        count = 4;
    }

    public void reset() {
        count = 4;
    }

    /** Sets the length field and answers the backing array. */
    public byte[] toBytes() {
        setInt(0, count);
        return buffer;
    }
}
