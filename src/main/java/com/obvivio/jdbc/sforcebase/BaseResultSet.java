package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;

/**
 * A cursor over the rows of a result, read by ResultSetBase (the java.sql.ResultSet).
 * <p>
 * Row sources of the back end are forward-only (cursor type 1): they override fetchNext and
 * getColumnValue for the row fetchNext reached.  Row lists (cursor type 2) hold all rowCount rows
 * and are positioned by moveTo.  The BaseResultSet2 decorators cache or filter another cursor.
 */
public abstract class BaseResultSet {
    /** The statement whose execution produced the rows, null for metadata results. */
    public BaseStatement statement;
    public ValueFactory valueFactory;
    /** The result's columns. */
    public ResultCache metadata;
    /** Current row, 1-based; 0 before the first. */
    public int currentRow;
    /** Number of rows a row list holds. */
    public int rowCount;
    /** Position of a row list, the same as currentRow. */
    public int position;
    /** Number of rows in the result once known, otherwise -1. */
    public int totalRowCount = -1;

    /** 1 for a forward-only row source, 2 for a row list positioned by moveTo. */
    public int getCursorType() {
        return 1;
    }

    /** Advances to the next row; false after the last. */
    public boolean fetchNext() throws SQLException {
        return moveTo(currentRow + 1);
    }

    /** Positions the cursor on a 1-based row; false when there is no such row. */
    public boolean moveTo(int row) throws SQLException {
        if (getCursorType() == 1) {
            while (currentRow < row) {
                if (!fetchNext())
                    return false;
                currentRow++;
            }
            return currentRow == row;
        }
        if (row < 1 || row > rowCount)
            return false;
        currentRow = position = row;
        return true;
    }

    /** Reads all rows, so that totalRowCount is known. */
    protected boolean fetchAll(int totalRows) throws SQLException {
        if (getCursorType() == 2)
            totalRowCount = rowCount;
        return true;
    }

    /** Value of a column of the current row, delivered as a value type. */
    public ColumnValue getValue(int column, int valueType) throws SQLException {
        return getColumnValue(column, valueType);
    }

    public abstract ColumnValue getColumnValue(int column, int valueType) throws SQLException;

    /** java.sql.ResultSet type a cache provides, TYPE_FORWARD_ONLY otherwise. */
    public int resultSetType() {
        return 1003;
    }

    /** 2: read only. */
    public int concurrency() {
        return 2;
    }

    /** Releases what the rows hold at the back end. */
    public void closeCursor() throws SQLException {
    }

    public void close() throws SQLException {
        closeCursor();
    }

    /** Releases the rows at once, even those a cache still holds. */
    public void release() throws SQLException {
        close();
    }

    /** Stores a CLOB at the file's position: its length in chars, then the chars. */
    public void writeClob(RandomAccessFile file, ClobContent clob) throws SQLException, IOException {
        long length = clob.length();
        file.writeLong(length);
        char[] buf = new char[4096];
        for (long next = 1; next <= length;) {
            int n = clob.clob.getChars(buf, 0, next, (int) Math.min(buf.length, length - next + 1));
            for (int i = 0; i < n; i++)
                file.writeChar(buf[i]);
            next += n;
        }
    }

    /** Stores a BLOB at the file's position: its length in bytes, then the bytes. */
    public void writeBlob(RandomAccessFile file, BlobContent blob) throws SQLException, IOException {
        long length = blob.length();
        file.writeLong(length);
        byte[] buf = new byte[8192];
        for (long next = 1; next <= length;) {
            int n = blob.stream.write(buf, 0, next, (int) Math.min(buf.length, length - next + 1));
            file.write(buf, 0, n);
            next += n;
        }
    }

    /** Reads back, into memory, a CLOB writeClob stored at the file's position. */
    public ClobContent readClob(RandomAccessFile file) throws IOException, com.obvivio.sforceutil.SforceException, SQLException {
        long length = file.readLong();
        return new ClobContent(new RandomAccessReader(file, file.getFilePointer(), length * 2), valueFactory.errors());
    }

    /** Reads back, into memory, a BLOB writeBlob stored at the file's position. */
    public BlobContent readBlob(RandomAccessFile file) throws IOException, com.obvivio.sforceutil.SforceException, SQLException {
        long length = file.readLong();
        return new BlobContent(new RandomAccessInputStream(file, file.getFilePointer(), length), valueFactory.errors());
    }
}
