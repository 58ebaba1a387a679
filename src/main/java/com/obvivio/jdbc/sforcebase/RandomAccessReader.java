package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;

/**
 * Reads characters stored as big-endian byte pairs in a byte range of a shared file.
 */
public class RandomAccessReader extends Reader {
    public final RandomAccessFile file;
    public final long start;
    /** Length of the range in bytes. */
    public final long length;
    private long offset;

    public RandomAccessReader(RandomAccessFile file, long start, long length) {
        this.file = file;
        this.start = start;
        this.length = length;
    }

    public int read(char[] buf, int off, int len) throws IOException {
        if (offset >= length)
            return -1;
        int n = (int) Math.min(len, (length - offset) / 2);
        synchronized (file) {
            file.seek(start + offset);
            for (int i = 0; i < n; i++)
                buf[off + i] = file.readChar();
        }
        offset += 2L * n;
        return n;
    }

    public void close() {
    }
}
