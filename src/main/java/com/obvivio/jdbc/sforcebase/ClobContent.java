/*
 * Holds an AbstractClob and exposes its characters as a String or as a Reader. The Reader and
 * String constructors first copy their input into a new Utf16Clob. Positions handed to the clob
 * are 1-based.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

/**
 * The characters of a CLOB value, held by the AbstractClob that stores them.
 */
public final class ClobContent {
    final AbstractClob clob;

    public ClobContent(AbstractClob clob) {
        this.clob = clob;
    }

    /** Copies the reader into a new buffer-backed clob. */
    public ClobContent(Reader source, SqlExceptionGenerator errors) throws SQLException {
        this(new Utf16Clob(errors, source));
    }

    public ClobContent(String text, SqlExceptionGenerator errors) throws SQLException {
        this(new StringReader(text), errors);
    }

    public long length() throws SQLException {
        return clob.length();
    }

    public String getString() throws SQLException {
        char[] chars = new char[(int) clob.length()];
        // An empty clob skips getChars. The String is cut to the count getChars returns, in case
        // it delivers fewer characters than the length.
        int n = chars.length == 0 ? 0 : clob.getChars(chars, 0, 1, chars.length);
        return new String(chars, 0, n);
    }

    /** A reader over the characters, from the first. */
    public Reader getReader() {
        return new Reader() {
            // The 1-based position of the next character to deliver; each reader has its own.
            private long next = 1;

            public int read(char[] buf, int off, int len) throws IOException {
                try {
                    // Characters still unread, e.g. length 5 with next at 6 gives 0 and the reader
                    // reports end of stream.
                    long left = clob.length() - next + 1;
                    if (left <= 0)
                        return -1;
                    // The request is capped at what is left, so getChars never reads past the end;
                    // SQLExceptions are rethrown as IOExceptions for Reader callers.
                    int n = clob.getChars(buf, off, next, (int) Math.min(len, left));
                    next += n;
                    return n;
                } catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }

            public void close() {
            }
        };
    }
}
