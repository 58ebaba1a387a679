/*
 * Declares the writes a ColumnValue uses to store its content, pairing method for method with
 * ValueReader so that what one writes the other reads back; each write can fail with SQLException.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Sink a ColumnValue writes itself to.
 */
public interface ValueWriter {
    void writeBoolean(boolean val) throws SQLException;

    void writeByte(byte val) throws SQLException;

    void writeShort(short val) throws SQLException;

    void writeInt(int val) throws SQLException;

    void writeLong(long val) throws SQLException;

    void writeFloat(float val) throws SQLException;

    void writeDouble(double val) throws SQLException;

    void writeChar(char val) throws SQLException;

    void writeString(String val) throws SQLException;

    /**
     * Writes only the len elements starting at offset, so a caller can pass part of a larger
     * buffer.
     */
    void writeBytes(byte[] val, int offset, int len) throws SQLException;

    void writeChars(char[] val, int offset, int len) throws SQLException;

    void writeStream(InputStream in, boolean isBinary) throws SQLException;

    void writeReader(Reader in) throws SQLException;

    void writeBinaryLob(BlobContent blob) throws SQLException;

    void writeCharLob(ClobContent clob) throws SQLException;
}
