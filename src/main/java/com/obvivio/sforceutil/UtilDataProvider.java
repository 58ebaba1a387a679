/*
 * Declares a byte source with open, close, single and bulk reads, availability and rewind.
 */
package com.obvivio.sforceutil;

public interface UtilDataProvider
{
	static String footprint = "$Revision: #1 $";
	byte readByte()
	throws SforceException;
	int readBytes(byte[] buffer, int start, int reqLength)
	throws SforceException;
	void open()
	throws SforceException;
	void close()
	throws SforceException;
	boolean isAvailable();
	void rewind();
}
