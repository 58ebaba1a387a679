/*
 * Holds another BinaryStream and forwards each operation to it unchanged, returning its result and
 * letting its SQLExceptions propagate. Subclasses such as the chunking blob override selected
 * methods and reach the wrapped stream through the protected delegate field, while the exception
 * generator passed in goes to the BinaryStream base.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;

import java.sql.SQLException;

/**
 * BinaryStream decorator implementation.  This implementation is a basis
 * implementation for other implementations.  The "write" methods call the
 * delegate's write method with the same parameters.  All other methods perform
 * similarly.
 *
 */

public class DelegatingBlob extends BinaryStream {

    private static String footprint = "$Revision: #1 $";
    /**
     * The wrapped stream every method forwards to; set at construction and visible to subclasses.
     */
    protected BinaryStream delegate;

    /**
     * DelegatingBlob [constructor]
     *
     */

    public DelegatingBlob (BinaryStream toDecorate, SqlExceptionGenerator factory) {

        super(factory);

        // Checks that a target was supplied before storing it.
        Assertions.check("Must supply the Blob to chain to", toDecorate != null);
        delegate = toDecorate;
    }


    /**
     * length
     *
     */

    public long length ()
        throws SQLException {
            return delegate.length();
        }


    /**
     * write
     *
     */

    public int write (byte[] source, int start, long offset, int length)
        throws SQLException {
            // Arguments pass through as given, so offset conventions are those of the delegate.
            return delegate.write(source, start, offset, length);
        }


    /**
     * read
     *
     */

    public int read (long offset, byte[] target, int start, int length)
        throws SQLException {
            return delegate.read(offset, target, start, length);
        }


    /**
     * setPosition
     *
     */

    public void setPosition (long p)
        throws SQLException {
            delegate.setPosition(p);
        }


    /**
     * close
     *
     */

    public void close ()
        throws SQLException {
            delegate.close();
        }


    /**
     * isLengthKnown
     *
     */

    public boolean isLengthKnown () {
        return delegate.isLengthKnown();
    }


    /**
     * skip
     *
     */

    public long skip (byte[] pattern, long position)
        throws SQLException {
            return delegate.skip(pattern, position);
        }


    /**
     * remaining
     *
     */

    public long remaining () {
        return delegate.remaining();
    }


    /**
     * getDelegate
     *
     */

    final BinaryStream getDelegate () {
        // Package-private and final, so only code in this package can reach the wrapped stream
        // this way, and subclasses cannot replace this accessor.
        return delegate;
    }

    /**
     * isUpdatable
     *
     */

    public boolean isUpdatable () {
        return delegate.isUpdatable();
    }

}
