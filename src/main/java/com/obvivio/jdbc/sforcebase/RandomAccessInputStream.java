/*
 * Streams the bytes from start to start + length of a RandomAccessFile that several readers can
 * share. Each read locks the file, seeks to this stream's own position and never reads past the
 * range, so readers do not disturb one another's file pointer.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a byte range of a file that other readers share: each read seeks first.
 */
public class RandomAccessInputStream extends InputStream {
    public final RandomAccessFile file;
    public final long start;
    public final long length;
    /**
     * Bytes already consumed, counted from start.
     */
    private long offset;

    public RandomAccessInputStream(RandomAccessFile file, long start, long length) {
        this.file = file;
        this.start = start;
        this.length = length;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // The mask maps the byte to 0..255, so a 0xFF byte is not mistaken for end of stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (offset >= length)
            return -1;
        synchronized (file) {
            file.seek(start + offset);
            int n = file.read(b, off, (int) Math.min(len, length - offset));
            if (n > 0)
                offset += n;
            return n;
        }
    }

    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, length - offset);
    }
}
