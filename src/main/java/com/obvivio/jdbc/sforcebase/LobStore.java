/*
 * Implements java.sql.Blob over a BinaryStream. The constructor adds a ChunkedBlob layer when a
 * chunk size is given and a SearchableCachingBlob layer when the stream's length is unknown. Each
 * public call locks on the connection, or on the LobStore itself when there is none, checks that
 * the blob is still open, checks its one-based JDBC position against the stream's length, and then
 * calls the stream. One input stream and one output stream are kept: opening another closes the
 * earlier one, and free closes both and the BinaryStream.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * java.sql.Blob over a BinaryStream chain: the Blob counterpart of ClobWrapper.
 * A BinaryStream's write copies its bytes out into a buffer and its read stores a buffer's bytes.
 * Valid only while its connection is open.
 */
public class LobStore implements Blob {
    /**
     * Set to null by free, and checkOpen treats null as closed.
     */
    private BinaryStream nativeBlob;
    private InputStream inputStream;
    private OutputStream lastOutput;
    BaseConnection connection;
    /**
     * The connection when there is one, so all blobs of a connection share one lock; otherwise
     * this object.
     */
    Object lockObject;
    SqlExceptionGenerator errorFactory;

    /**
     * @param chunkSize largest transfer the stream takes at once, 0 for no limit
     */
    public LobStore(BinaryStream nativeBlob, int chunkSize, BaseConnection connection, SqlExceptionGenerator errorFactory) {
        com.obvivio.sforceutil.Assertions.check("Must supply a BinaryStream", nativeBlob != null);
        this.errorFactory = errorFactory;
        this.connection = connection;
        this.lockObject = connection != null ? (Object) connection : this;
        // The chunking layer is applied first, so a caching layer added next sits above it and
        // reads through the chunk limit.
        if (chunkSize > 0)
            nativeBlob = new ChunkedBlob(chunkSize, nativeBlob, errorFactory);
        if (!nativeBlob.isLengthKnown())
            nativeBlob = new SearchableCachingBlob(nativeBlob, errorFactory);
        this.nativeBlob = nativeBlob;
    }

    private void checkOpen() throws SQLException {
        // Counts as closed once freed, or when a connection is given and its impl is null or its
        // state is 1; a blob with no connection stays open until freed.
        if (nativeBlob == null || connection != null && (connection.impl == null || connection.impl.state == 1))
            throw errorFactory.createException(6009);
    }

    private SQLException invalid(String method) {
        return errorFactory.createException(6069, new String[] { method });
    }

    public long length() throws SQLException {
        synchronized (lockObject) {
            checkOpen();
            return nativeBlob.length();
        }
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos <= 0 || length < 0)
            throw invalid("Blob.getBytes");
        synchronized (lockObject) {
            checkOpen();
            long blobLen = nativeBlob.length();
            // JDBC positions start at 1, so pos - 1 is the zero-based offset. pos may be one past
            // the end and then gives an empty array: for 10 bytes, pos 11 is allowed and pos 12
            // fails.
            if (pos - 1 > blobLen)
                throw errorFactory.createException(6077);
            // Example: a 10-byte blob, pos 4, length 20 gives offset 3 and min(20, 7), so a 7-byte
            // array.
            byte[] bytes = new byte[(int) Math.min(length, blobLen - (pos - 1))];
            int n = bytes.length == 0 ? 0 : nativeBlob.write(bytes, 0, pos, bytes.length);
            // The stream may report fewer bytes than asked, so the array is cut to the count it
            // returned.
            if (n < bytes.length) {
                byte[] shorter = new byte[n];
                System.arraycopy(bytes, 0, shorter, 0, n);
                bytes = shorter;
            }
            return bytes;
        }
    }

    public InputStream getBinaryStream() throws SQLException {
        return getBinaryStream(1, length());
    }

    public InputStream getBinaryStream(final long pos, final long length) throws SQLException {
        synchronized (lockObject) {
            checkOpen();
            // The whole range must lie inside the blob: pos 1 with the full length passes, and one
            // byte more fails.
            if (pos <= 0 || length < 0 || pos - 1 + length > nativeBlob.length())
                throw invalid("Blob.getBinaryStream");
            // Only one reader is tracked, so a new one closes the previous reader.
            closeInputStream();
            inputStream = new InputStream() {
                private long next = pos;
                // end is exclusive: it is one past the last one-based position to read.
                private final long end = pos + length;

                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Masking to 0..255 keeps a 0xFF byte from reading as the -1 end marker.
                    return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    synchronized (lockObject) {
                        if (next >= end)
                            return -1;
                        try {
                            checkOpen();
                            // Reads no more than what is left of the range, then advances by the
                            // count the stream reported. An SQLException becomes an IOException,
                            // since InputStream.read may throw only that.
                            int n = nativeBlob.write(b, off, next, (int) Math.min(len, end - next));
                            next += n;
                            return n;
                        } catch (SQLException e) {
                            throw new IOException(e.getMessage(), e);
                        }
                    }
                }
            };
            return inputStream;
        }
    }

    public long position(byte[] pattern, long start) throws SQLException {
        if (pattern == null || start <= 0)
            throw invalid("Blob.position");
        synchronized (lockObject) {
            checkOpen();
            // start may equal the length but may not exceed it; the stream's skip does the search,
            // and its result is returned as it is.
            if (start > nativeBlob.length())
                throw errorFactory.createException(6077);
            return nativeBlob.skip(pattern, start);
        }
    }

    public long position(Blob pattern, long start) throws SQLException {
        if (pattern == null)
            throw invalid("Blob.position");
        // Reads the whole pattern blob into memory and searches with the byte form.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        synchronized (lockObject) {
            checkOpen();
            // offset + len may not pass the array's end. pos may be one past the blob's end, so a
            // write can start right after the last byte.
            if (pos <= 0 || offset < 0 || len < 0 || offset + len > bytes.length)
                throw invalid("Blob.setBytes");
            if (pos - 1 > nativeBlob.length())
                throw errorFactory.createException(6077);
            // An empty write returns 0 without touching the stream.
            return len == 0 ? 0 : nativeBlob.read(pos, bytes, offset, len);
        }
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        synchronized (lockObject) {
            checkOpen();
            if (pos <= 0)
                throw invalid("Blob.setBinaryStream");
            // Only the last output stream is tracked, and a new one closes the earlier one first.
            closeLastOutput();
            lastOutput = new LobOutputStream(this, nativeBlob, pos, lockObject, errorFactory);
            return lastOutput;
        }
    }

    /** Cuts the value to len bytes: a BinaryStream's setPosition sets its length. */
    public void truncate(long len) throws SQLException {
        synchronized (lockObject) {
            checkOpen();
            // Only shortening is allowed: a len above the current length is rejected, and len 0
            // empties the value.
            if (len < 0 || len > nativeBlob.length())
                throw invalid("Blob.truncate");
            nativeBlob.setPosition(len);
        }
    }

    /**
     * Closes the open streams before the BinaryStream. A second call finds everything null and
     * does nothing.
     */
    public void free() throws SQLException {
        synchronized (lockObject) {
            closeInputStream();
            closeLastOutput();
            if (nativeBlob != null) {
                nativeBlob.close();
                nativeBlob = null;
            }
        }
    }

    private void closeInputStream() {
        if (inputStream != null) {
            // A failure to close is ignored, because the stream is dropped either way.
            try { inputStream.close(); } catch (IOException e) { }
            inputStream = null;
        }
    }

    private void closeLastOutput() {
        if (lastOutput != null) {
            try { lastOutput.close(); } catch (IOException e) { }
            lastOutput = null;
        }
    }
}
