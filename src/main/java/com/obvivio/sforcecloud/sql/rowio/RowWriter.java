package com.obvivio.sforcecloud.sql.rowio;

import com.obvivio.sforcecloud.sql.RowBase;

/**
 * Writes cached rows. A record is beginRecord(id) (the id, an int, is the
 * record's storage size as given by measure), whatever the record's cells
 * write, the values, and endRecord(), which pads the record to its size.
 */
public class RowWriter extends RowOutput {

    private int recordStart = -1;
    private int recordSize;

    public RowWriter() {
        super(null, null);
    }

    /** Bytes of the record's header and values (the cells not included). */
    public int measure(RowBase row) {
        int start = count;
        writeValues(row.getValues());
        int size = count - start;
        count = start;
        return 4 + size;
    }

    public void beginRecord(int id) {
        recordStart = count;
        recordSize = id;
        writeInt(id);
    }

    /** The table is not needed: values carry their own types. */
    public void writeValues(Object[] values, Object table) {
        writeValues(values);
    }

    public void endRecord() {
        if (recordStart >= 0) {
            int pad = recordStart + recordSize - count;
            if (pad > 0) {
                ensure(pad);
                java.util.Arrays.fill(buffer, count, count + pad, (byte) 0);
                count += pad;
            }
            recordStart = -1;
        }
    }

    public void reset() {
        super.reset();
        recordStart = -1;
    }
}
