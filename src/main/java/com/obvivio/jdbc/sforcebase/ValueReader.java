/*
 * Declares the reads a ColumnValue uses to rebuild its content: primitives, strings, array ranges,
 * streams and LOB contents, each of which can fail with SQLException.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Source a ColumnValue reads itself back from, in the order ValueWriter wrote it.
 */
public interface ValueReader {
    boolean readBoolean() throws SQLException;

    byte readByte() throws SQLException;

    short readShort() throws SQLException;

    int readInt() throws SQLException;

    long readLong() throws SQLException;

    float readFloat() throws SQLException;

    double readDouble() throws SQLException;

    char readChar() throws SQLException;

    String readString() throws SQLException;

    /**
     * Fills len elements of val starting at offset, so part of a larger buffer can be read into.
     */
    void readBytes(byte[] val, int offset, int len) throws SQLException;

    void readChars(char[] val, int offset, int len) throws SQLException;

    InputStream readStream() throws SQLException;

    Reader readReader() throws SQLException;

    BlobContent readBinaryLob() throws SQLException;

    ClobContent readCharLob() throws SQLException;
}
