/*
 * Wraps another AbstractClob and passes each operation to it unchanged. A subclass overrides only
 * the calls it changes, and every other call still reaches the wrapped clob.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;

import java.sql.SQLException;

/**
 * AbstractClob decorator: every call goes to the clob it decorates.  Subclasses
 * override the calls they add behaviour to.
 */
public class DelegatingClob extends AbstractClob {

    /**
     * The wrapped clob. The constructor sets it and refuses null, so the forwarding methods use it
     * without a check.
     */
    protected AbstractClob delegate;

    public DelegatingClob(AbstractClob toDecorate, SqlExceptionGenerator factory) {
        super(factory);
        Assertions.check("Must supply the Clob to chain to", toDecorate != null);
        delegate = toDecorate;
    }

    public int getChars(char[] c, int start, long offset, int length) throws SQLException {
        return delegate.getChars(c, start, offset, length);
    }

    public int setChars(long offset, char[] c, int start, int length) throws SQLException {
        return delegate.setChars(offset, c, start, length);
    }

    public void truncate(long length) throws SQLException {
        delegate.truncate(length);
    }

    public long length() throws SQLException {
        return delegate.length();
    }

    public void flush() throws SQLException {
        delegate.flush();
    }

    public boolean isSeekable() {
        return delegate.isSeekable();
    }

    public boolean isWritable() {
        return delegate.isWritable();
    }

    public long position(String pattern, long start) throws SQLException {
        return delegate.position(pattern, start);
    }

    public long getMaxLength() {
        return delegate.getMaxLength();
    }

    /**
     * Package-private access to the wrapped clob, for code that needs to reach past the decorator.
     */
    final AbstractClob getDelegate() {
        return delegate;
    }
}
