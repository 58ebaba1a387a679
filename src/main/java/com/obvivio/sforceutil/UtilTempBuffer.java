/*
 * Declares a random-access byte store addressed by long positions, written and read as single
 * bytes, arrays, ranges, or through provider and consumer objects, and also viewable as streams.
 * Read and write calls return int counts, and every mutating call besides the stream views can
 * throw SforceException.
 */
package com.obvivio.sforceutil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Temporary buffer used for staging data manipulation.
 */

public interface UtilTempBuffer
{
	@SuppressWarnings("unused")
	static String footprint = "$Revision: #1 $";

	/**
	 * Interface fields are implicitly public static final, so these are constants shared by every
	 * implementation.
	 */
	public final int MODE_0					= 0;
	public final int MODE_1					= 1;
	public final int MODE_2					= 2;

	/**
	 * TempBufferOutputStream treats a zero count from writeByte or writeRange as a full buffer and
	 * drops the sign of a negative count before advancing its position.
	 */
	int writeByte(long destinationPosition, byte theByte)
	throws SforceException;

	int writeBytes(long destinationPosition, byte[] theBytes)
	throws SforceException;

	int writeRange(long destinationPosition, byte[] srcBuffer, int srcPosition, int srcLength)
	throws SforceException;

	int writeFrom(long destinationPosition, UtilDataProvider dataProvider, int nBytes)
	throws SforceException;

	int writeAll(UtilDataProvider dataProvider)
	throws SforceException;

	byte readByte(long sourcePosition)
	throws SforceException;

	byte[] readBytes(long sourcePosition, int nBytesToRead)
	throws SforceException;

	int readRange(long sourcePosition, byte[] destBuffer, int destPosition, int nBytesToRead)
	throws SforceException;

	int readInto(long sourcePosition, UtilDataConsumer dataConsumer, int nBytesToRead)
	throws SforceException;

	InputStream getInputStream();
	/**
	 * TempBufferOutputStream is one stream type that writes through writeByte and writeRange from
	 * offset zero.
	 */
	OutputStream getOutputStream();

	void setMaxPages(int nPages)
	throws SforceException;
	void flush()
	throws SforceException;
	void truncate(long length)
	throws SforceException;
	void setReadOnly(boolean isReadOnly)
	throws SforceException;
	long getLength();
}
