/*
 * Writes tagged values into a byte array that grows on demand. Each write calls ensure for its
 * byte count, stores at count and moves count on. writeValue picks a tag by the value's class and
 * writes its data through writeInt, writeLong and writeBytes. A subclass may start count past a
 * reserved header and fill that header later with setInt.
 */
package com.obvivio.sforcecloud.sql.rowio;

import com.obvivio.sforcecloud.sql.lib.ObjectSerializer;
import com.obvivio.sforcecloud.sql.types.BinaryValue;
import com.obvivio.sforcecloud.sql.types.SerializedValue;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Growable big-endian byte output for rows and messages. A value is a tag
 * byte and its data (RowReader reads it back). With a calendar, dates and
 * times travel as calendar fields (year, month, day, hour, ...); without
 * one, as epoch milliseconds.
 */
public abstract class RowOutput {

    /**
     * Each tag is one byte ahead of a value's data, and a reader must use the same numbers, so
     * changing one changes the stored format.
     */
    static final int NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, SHORT = 4, BYTE = 5, DOUBLE = 6,
        FLOAT = 7, DECIMAL = 8, BOOLEAN = 9, DATE = 10, TIME = 11, TIMESTAMP = 12, BYTES = 13,
        BINARY = 14, SERIALIZED = 15, OBJECT = 16;

    protected byte[] buffer;
    protected int count;
    protected final Calendar calendar;

    protected RowOutput(byte[] buffer, Calendar calendar) {
        // A null or empty array gets a fresh 256-byte one; a given array is written in place until
        // ensure replaces it.
        this.buffer = buffer == null || buffer.length == 0 ? new byte[256] : buffer;
        this.calendar = calendar;
    }

    /** Bytes written so far. */
    public int size() {
        return count;
    }

    /** The backing array; its first size() bytes are the output. */
    public byte[] getBuffer() {
        return buffer;
    }

    public void reset() {
        count = 0;
    }

    protected final void ensure(int extra) {
        if (count + extra > buffer.length) {
            // Growth at least doubles the array; for example, a 256-byte array with count 250 and
            // extra 10 grows to 512.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + extra));
        }
    }

    protected final void setInt(int pos, int v) {
        // Big-endian, highest byte first: 258 becomes 00 00 01 02.
        buffer[pos] = (byte) (v >>> 24);
        buffer[pos + 1] = (byte) (v >>> 16);
        buffer[pos + 2] = (byte) (v >>> 8);
        buffer[pos + 3] = (byte) v;
    }

    public final void writeByte(int v) {
        ensure(1);
        buffer[count++] = (byte) v;
    }

    public final void writeInt(int v) {
        ensure(4);
        setInt(count, v);
        count += 4;
    }

    public final void writeLong(long v) {
        // High 32 bits first, so the long is big-endian across all 8 bytes.
        writeInt((int) (v >>> 32));
        writeInt((int) v);
    }

    /** Length (-1 for null) and bytes. */
    public final void writeBytes(byte[] b) {
        if (b == null) {
            // Length -1 marks null, so an empty array, with length 0, stays distinct from null.
            writeInt(-1);
            return;
        }
        writeInt(b.length);
        ensure(b.length);
        System.arraycopy(b, 0, buffer, count, b.length);
        count += b.length;
    }

    /** UTF-8 length (-1 for null) and bytes. */
    public final void writeString(String s) {
        // The length is the UTF-8 byte count, not the char count; "é" writes length 2.
        writeBytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    /** Value count and tagged values. */
    public final void writeValues(Object[] values) {
        writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            writeValue(values[i]);
        }
    }

    public final void writeValue(Object v) {
        if (v == null) {
            writeByte(NULL);
        } else if (v instanceof String) {
            writeByte(STRING);
            writeString((String) v);
        } else if (v instanceof Integer) {
            writeByte(INTEGER);
            writeInt(((Integer) v).intValue());
        } else if (v instanceof Long) {
            writeByte(LONG);
            writeLong(((Long) v).longValue());
        } else if (v instanceof Short) {
            writeByte(SHORT);
            writeInt(((Short) v).intValue());
        } else if (v instanceof Byte) {
            writeByte(BYTE);
            writeByte(((Byte) v).intValue());
        } else if (v instanceof Double) {
            writeByte(DOUBLE);
            writeLong(Double.doubleToLongBits(((Double) v).doubleValue()));
        } else if (v instanceof Float) {
            writeByte(FLOAT);
            writeInt(Float.floatToIntBits(((Float) v).floatValue()));
        } else if (v instanceof BigDecimal) {
            writeByte(DECIMAL);
            // A decimal is its scale and the two's-complement bytes of its unscaled value; 12.34
            // writes scale 2 and the bytes of 1234 (04 D2).
            writeInt(((BigDecimal) v).scale());
            writeBytes(((BigDecimal) v).unscaledValue().toByteArray());
        } else if (v instanceof Boolean) {
            writeByte(BOOLEAN);
            writeByte(((Boolean) v).booleanValue() ? 1 : 0);
        } else if (v instanceof Date) {
            writeByte(DATE);
            if (calendar == null) {
                writeLong(((Date) v).getTime());
            } else {
                // setTimeInMillis moves the shared calendar to the value's instant, so the
                // calendar's time zone decides which year, month and day are written.
                calendar.setTimeInMillis(((Date) v).getTime());
                writeDateFields();
            }
        } else if (v instanceof Time) {
            writeByte(TIME);
            if (calendar == null) {
                writeLong(((Time) v).getTime());
            } else {
                calendar.setTimeInMillis(((Time) v).getTime());
                writeTimeFields();
                writeInt(calendar.get(Calendar.MILLISECOND));
            }
        } else if (v instanceof Timestamp) {
            writeByte(TIMESTAMP);
            if (calendar == null) {
                writeLong(((Timestamp) v).getTime());
            } else {
                calendar.setTimeInMillis(((Timestamp) v).getTime());
                writeDateFields();
                writeTimeFields();
            }
            // Nanos are written in both forms, because getTime and the calendar fields carry at
            // most milliseconds.
            writeInt(((Timestamp) v).getNanos());
        } else if (v instanceof byte[]) {
            writeByte(BYTES);
            writeBytes((byte[]) v);
        } else if (v instanceof BinaryValue) {
            writeByte(BINARY);
            writeBytes(((BinaryValue) v).getBytes());
        } else if (v instanceof SerializedValue) {
            writeByte(SERIALIZED);
            writeBytes(((SerializedValue) v).getData());
        } else if (v instanceof Serializable) {
            byte[] data;
            try {
                data = ObjectSerializer.serialize((Serializable) v);
            } catch (IOException e) {
                // The exception comes before the tag byte is written, so a failed value leaves no
                // partial tag in the buffer.
                throw new IllegalArgumentException("Cannot store " + v.getClass().getName(), e);
            }
            writeByte(OBJECT);
            writeBytes(data);
        } else {
            throw new IllegalArgumentException("Cannot store " + v.getClass().getName());
        }
    }

    private void writeDateFields() {
        writeInt(calendar.get(Calendar.YEAR));
        // Calendar months run from 0, so the stored month is 1 to 12; March is written as 3.
        writeByte(calendar.get(Calendar.MONTH) + 1);
        writeByte(calendar.get(Calendar.DAY_OF_MONTH));
    }

    private void writeTimeFields() {
        writeByte(calendar.get(Calendar.HOUR_OF_DAY));
        writeByte(calendar.get(Calendar.MINUTE));
        writeByte(calendar.get(Calendar.SECOND));
    }
}
