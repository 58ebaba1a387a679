package com.obvivio.jdbc.sforcebase;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The bytes of a BLOB value, held by the BinaryStream that stores them.
 */
public final class BlobContent {
    final BinaryStream stream;

    public BlobContent(BinaryStream stream) {
        this.stream = stream;
    }

    /** Copies the stream into a new buffer-backed blob. */
    public BlobContent(InputStream source, SqlExceptionGenerator errors) throws SQLException {
        this(new StreamBackedBlob(errors, source));
    }

    public BlobContent(byte[] bytes, SqlExceptionGenerator errors) throws SQLException {
        this(new ByteArrayInputStream(bytes), errors);
    }

    public long length() throws SQLException {
        return stream.length();
    }

    public byte[] getBytes() throws SQLException {
        byte[] bytes = new byte[(int) stream.length()];
        if (bytes.length > 0)
            stream.write(bytes, 0, 1, bytes.length);
        return bytes;
    }

    /** An input stream over the bytes, from the first. */
    public InputStream getInputStream() {
        return new InputStream() {
            private long next = 1;

            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] buf, int off, int len) throws IOException {
                try {
                    long left = stream.length() - next + 1;
                    if (left <= 0)
                        return -1;
                    // BinaryStream.write copies stream bytes out into the caller's buffer
                    int n = stream.write(buf, off, next, (int) Math.min(len, left));
                    next += n;
                    return n;
                } catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }
}
