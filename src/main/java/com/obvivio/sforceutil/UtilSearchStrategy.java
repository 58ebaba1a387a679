/*
 * Declares searching a byte or char text for a pattern from a start index.
 */
package com.obvivio.sforceutil;

public interface UtilSearchStrategy
{
	static String footprint = "$Revision: #1 $";

	int indexOf(byte[] text, byte[] pattern, int start)
	throws SforceException;

	int indexOfChars(char[] text, char[] pattern, int start)
	throws SforceException;
}
