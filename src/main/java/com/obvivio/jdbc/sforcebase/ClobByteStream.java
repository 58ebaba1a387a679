/*
 * Wraps a byte stream so that reads, skips and available first check that the stream and its
 * connection are still open, and reads are counted against a declared length. These calls lock on
 * the connection when one is given, otherwise on the stream itself, so they serialize with other
 * work locked on that connection.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.InputStream;

/**
 * The byte stream handed out for a clob's ASCII stream: it fails once the connection
 * has closed and checks that the stream delivers exactly the clob's length.
 */
public class ClobByteStream extends InputStream {
    private InputStream source;
    private long length;
    private long position;
    private boolean closed;
    private BaseConnection connection;
    private Object lock;
    private SqlExceptionGenerator messages;

    public ClobByteStream(InputStream source, long length, BaseConnection connection, SqlExceptionGenerator messages) {
        this.source = source;
        this.length = length;
        this.connection = connection;
        this.messages = messages;
        // Without a connection the stream locks on itself, so the synchronized blocks still have a
        // monitor.
        this.lock = connection != null ? (Object) connection : this;
    }

    private void checkOpen() throws IOException {
        // A connection whose back end is missing or in state 1 counts as closed, like a stream
        // closed itself; both fail with message 6009.
        if (closed || connection != null && (connection.impl == null || connection.impl.state == 1))
            throw new IOException(messages.createException(6009).getMessage());
    }

    /** Counts what a read delivered and fails when it disagrees with the declared length. */
    private int track(int count) throws IOException {
        // A length of -1 turns the check off. At end of stream the total must equal the length
        // exactly; otherwise each count is added and fails once the total passes it, e.g. length
        // 10 with reads of 6 then 6 fails on the second read.
        if (length != -1 && (count == -1 ? position != length : (position += count) > length))
            throw new IOException(messages.getMessages().getDefaultMessages().getMessage(6031, null));
        return count;
    }

    public int read() throws IOException {
        synchronized (lock) {
            checkOpen();
            int value = source.read();
            track(value == -1 ? -1 : 1);
            return value;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (lock) {
            checkOpen();
            return track(source.read(b, off, len));
        }
    }

    public long skip(long n) throws IOException {
        synchronized (lock) {
            checkOpen();
            long skipped = source.skip(n);
            // Skipped bytes count toward the position, so the end-of-stream comparison in track
            // includes them.
            position += skipped;
            return skipped;
        }
    }

    public int available() throws IOException {
        synchronized (lock) {
            checkOpen();
            return source.available();
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            // The flag makes close idempotent: the source is closed at most once.
            if (!closed) {
                closed = true;
                source.close();
            }
        }
    }
}
