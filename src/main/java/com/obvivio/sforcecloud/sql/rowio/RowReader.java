/*
 * RowReader decodes a bounded region of a byte array: big-endian ints and longs, length-prefixed
 * byte arrays, and tagged values whose leading tag byte selects how the rest is decoded. Every
 * read checks the remaining room through need and then advances pos, so callers must read in
 * exactly the order the data was written. With a calendar, dates and times are rebuilt from field
 * values in that calendar's zone instead of from raw milliseconds. Each such read clears and
 * overwrites the shared calendar.
 */
package com.obvivio.sforcecloud.sql.rowio;

import com.obvivio.sforcecloud.sql.lib.ObjectSerializer;
import com.obvivio.sforcecloud.sql.types.BinaryValue;
import com.obvivio.sforcecloud.sql.types.SerializedValue;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Reads what a RowOutput wrote from a region of a byte array. The calendar
 * must match the writer's (null for both, or calendars of one time zone).
 */
public class RowReader {

    private final byte[] buffer;
    private final int start;
    private final int end;
    private int pos;
    private final Calendar calendar;

    public RowReader(byte[] buffer, int offset, int length, Calendar calendar) {
        this.buffer = buffer;
        this.start = offset;
        // end is exclusive. pos moves from offset toward end and never past it.
        this.end = offset + length;
        this.pos = offset;
        this.calendar = calendar;
    }

    /** The record's key: its position, the offset this reader starts at. */
    public int readKey() {
        return start;
    }

    /** The id written by RowWriter.beginRecord. */
    public int readId() throws IOException {
        return readInt();
    }

    private void need(int n) throws IOException {
        // Throws before consuming anything, so a short region leaves pos unchanged. The message
        // gives the region's length, not the failing position.
        if (pos + n > end) {
            throw new EOFException("Row data ends at " + (end - start));
        }
    }

    /** Whether data remains to be read. */
    public boolean hasMore() {
        return pos < end;
    }

    public int readByte() throws IOException {
        need(1);
        // The result is signed (-128..127), so a stored 0xFF comes back as -1.
        return buffer[pos++];
    }

    public int readInt() throws IOException {
        need(4);
        // Masking each byte with 0xFF stops sign extension. For example, bytes 00 00 01 02 give
        // 258.
        int v = ((buffer[pos] & 0xFF) << 24) | ((buffer[pos + 1] & 0xFF) << 16)
            | ((buffer[pos + 2] & 0xFF) << 8) | (buffer[pos + 3] & 0xFF);
        pos += 4;
        return v;
    }

    public long readLong() throws IOException {
        long high = readInt();
        // The high half is read first, matching the big-endian order. The low half is masked to
        // unsigned so that a negative low int cannot set the upper 32 bits.
        return (high << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public byte[] readBytes() throws IOException {
        int n = readInt();
        // A negative length encodes null. Zero gives an empty array.
        if (n < 0) {
            return null;
        }
        need(n);
        byte[] b = new byte[n];
        System.arraycopy(buffer, pos, b, 0, n);
        pos += n;
        return b;
    }

    public String readString() throws IOException {
        byte[] b = readBytes();
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Reads a row of values; the result has one element per column type
     * (missing trailing values are null, surplus ones are dropped).
     */
    public Object[] readValues(int[] types) throws IOException {
        int n = readInt();
        // With null types the row is sized from the stored count. All n values are still read, so
        // pos always moves past any surplus ones.
        Object[] row = new Object[types == null ? n : types.length];
        for (int i = 0; i < n; i++) {
            Object v = readValue();
            if (i < row.length) {
                row[i] = v;
            }
        }
        return row;
    }

    public Object readValue() throws IOException {
        int tag = readByte();
        switch (tag) {
        case RowOutput.NULL:
            return null;
        case RowOutput.STRING:
            return readString();
        case RowOutput.INTEGER:
            return Integer.valueOf(readInt());
        case RowOutput.LONG:
            return Long.valueOf(readLong());
        case RowOutput.SHORT:
            return Short.valueOf((short) readInt());
        case RowOutput.BYTE:
            return Byte.valueOf((byte) readByte());
        case RowOutput.DOUBLE:
            return Double.valueOf(Double.longBitsToDouble(readLong()));
        case RowOutput.FLOAT:
            return Float.valueOf(Float.intBitsToFloat(readInt()));
        case RowOutput.DECIMAL: {
            int scale = readInt();
            // The scale comes first, then the unscaled two's-complement bytes. For example, scale
            // 2 with bytes 04 D2 (1234) gives 12.34.
            return new BigDecimal(new BigInteger(readBytes()), scale);
        }
        case RowOutput.BOOLEAN:
            return Boolean.valueOf(readByte() != 0);
        case RowOutput.DATE:
            if (calendar == null) {
                return new Date(readLong());
            }
            // Clearing drops fields left over from the previous read. Fields that are not set take
            // their defaults, so a date lands at midnight in the calendar's zone.
            calendar.clear();
            readDateFields();
            return new Date(calendar.getTimeInMillis());
        case RowOutput.TIME:
            if (calendar == null) {
                return new Time(readLong());
            }
            calendar.clear();
            // A time is anchored on 1 January 1970 in the calendar's zone.
            calendar.set(1970, Calendar.JANUARY, 1);
            readTimeFields();
            calendar.set(Calendar.MILLISECOND, readInt());
            return new Time(calendar.getTimeInMillis());
        case RowOutput.TIMESTAMP: {
            long millis;
            if (calendar == null) {
                millis = readLong();
            } else {
                calendar.clear();
                readDateFields();
                readTimeFields();
                millis = calendar.getTimeInMillis();
            }
            Timestamp ts = new Timestamp(millis);
            // The nanos are read after the millis in both branches. setNanos replaces the whole
            // fractional second.
            ts.setNanos(readInt());
            return ts;
        }
        case RowOutput.BYTES:
            return readBytes();
        case RowOutput.BINARY:
            return new BinaryValue(readBytes(), false);
        case RowOutput.SERIALIZED:
            return new SerializedValue(readBytes());
        case RowOutput.OBJECT:
            try {
                return ObjectSerializer.deserialize(readBytes());
            } catch (ClassNotFoundException e) {
                throw new IOException(e.getMessage(), e);
            }
        default:
            // The offset is relative to the region start; pos - 1 points back at the tag byte.
            throw new IOException("Invalid value tag " + tag + " at " + (pos - 1 - start));
        }
    }

    private void readDateFields() throws IOException {
        int year = readInt();
        // The month is stored 1-based but Calendar counts from 0, so a stored 12 becomes December
        // (11).
        int month = readByte() - 1;
        calendar.set(year, month, readByte());
    }

    private void readTimeFields() throws IOException {
        // The hour is a 0..23 value, and the hour, minute and second order must match the
        // writer's.
        calendar.set(Calendar.HOUR_OF_DAY, readByte());
        calendar.set(Calendar.MINUTE, readByte());
        calendar.set(Calendar.SECOND, readByte());
    }
}
