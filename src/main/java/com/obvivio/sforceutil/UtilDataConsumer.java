/*
 * Declares a sink taking bytes, byte ranges and ints, with a position query and finish step.
 */
package com.obvivio.sforceutil;

public interface UtilDataConsumer
{
	static String footprint = "$Revision: #1 $";
	void writeByte(byte theByte)
	throws SforceException;
	void writeBytes(byte[] toWrite, int start, int numberOfBytesToWrite)
	throws SforceException;
	void finish()
	throws SforceException;
	int getPosition()
	throws SforceException;
	void writeInt(int n)
	throws SforceException;
}
