package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;
import java.sql.SQLException;

/**
 * Base class for binary streams.
 *
 */
public abstract class BinaryStream
{
	private static String footprint = "$Revision: #1 $";

	protected SqlExceptionGenerator exceptions;

	public BinaryStream(SqlExceptionGenerator ge)
		{
		Assertions.check("Must supply an exception generator", (ge != null));
		exceptions = ge;
		}

	/**
	 * Returns true if the total number of bytes in this stream is
	 * known; otherwise, false is returned.
	 *
     * @return Returns true if the total number of bytes is known.
	 */
	public boolean isLengthKnown()
		{
		return false; 
		}

	/**
	 * Reads and discards bytes.  If the stream length is not known
	 * ahead of time, returning less than the specified number of
	 * bytes indicates that the end of the stream was reached.  The
	 * implementation could ignore the <code>scratch</code> parameter
	 * which is provided for efficiency.  This implementation throws
	 * a not supported exception.
	 *
     * @param scratch Buffer for the implementation to use.
     * @param length Number of bytes to skip.
     * @return Number of bytes skipped.
	 */
	public long skip(byte [] scratch, long length)
		throws SQLException
		{
		throw exceptions.createException(6003);
		}

	/**
	 * Indicates the number of bytes remaining in this stream, if
	 * the stream length is known; this implementation returns 0.
	 *
     * @return The number of bytes remaining.
	 */
	public long remaining()
		{
		return 0;
		}

	/**
	 * Writes the contents of the buffer to this stream, starting at
	 * the specified location for the specified number of bytes.
	 * 
     * @param srcBuf Source buffer.
     * @param srcStart Starting location.
     * @param dstStart Destination location.
     * @param length Number of bytes.
     * @return The number of written bytes (if allowed).
     * @throws SQLException If not implemented or data fetch error.
	 */
	public abstract int write(byte [] srcBuf, int srcStart,
				              long dstStart, int length)
		throws SQLException;

	/**
	 * Reads the contents from the current position in the stream
	 * up to the length of the buffer.  The number of read bytes
	 * is returned; if it is less than the length of the buffer, 
	 * then the end of stream has been reached (and the position
	 * is now at the end of the stream).
	 *
     * @param readFrom Starting location.
     * @param srcBuf Source buffer.
     * @param dstStart Destination location.
     * @param length Number of bytes.
     * @return The number of read bytes.
     * @throws SQLException On an I/O error.
	 */
	public abstract int read(long readFrom, byte [] srcBuf, 
		                     int dstStart, int length)
		throws SQLException;

	/**
	 * Returns the length (in bytes) of characters as determined
	 * from reading the stream.
	 *
     * @return Length in bytes.
     * @throws SQLException If it is read unsuccessfully.
	 */
	public abstract long length()
		throws SQLException;

	/**
	 * Adjusts the current read position.
	 *
     * @param newPosition New current position.
	 * @throws SQLException If seek is not supported.
	 */
	public abstract void setPosition(long newPosition)
		throws SQLException;

	/**
	 * Indicates whether this stream is updatable.  If this results
	 * in a true return value, then the source can be used to set
	 * the corresponding column value (e.g., BLOB) in the database.
	 *
     * @return True if it is updatable.
	 */
	public boolean isUpdatable()
		{
		return false;
		}
		
	/**
	 * Closes the stream and releases associated resources.
	 */
	public abstract void close()
		throws SQLException;
}
