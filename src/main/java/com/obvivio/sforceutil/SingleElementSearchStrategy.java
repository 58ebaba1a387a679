package com.obvivio.sforceutil;

/**
 * Search that scans for the first element of the pattern and compares the
 * rest there; the quick way for one-element patterns.  Returns the index
 * in text of the first match at or after start, or -1.
 */
public class SingleElementSearchStrategy
implements UtilSearchStrategy
{
	public int indexOf(byte[] text, byte[] pattern, int start)
	throws SforceException
	{
		if (start < 0)
			start = 0;
		if (pattern.length == 0)
			return((start <= text.length) ? start : -1);

		byte first = pattern[0];
		for (int at=start; at<=text.length-pattern.length; at++)
		{
			if (text[at] != first)
				continue;
			int q = 1;
			while (q < pattern.length && text[at+q] == pattern[q])
				q++;
			if (q == pattern.length)
				return(at);
		}	// for at
		return(-1);
	}	// indexOf(byte[] text, byte[] pattern, int start)

	public int indexOfChars(char[] text, char[] pattern, int start)
	throws SforceException
	{
		if (start < 0)
			start = 0;
		if (pattern.length == 0)
			return((start <= text.length) ? start : -1);

		char first = pattern[0];
		for (int at=start; at<=text.length-pattern.length; at++)
		{
			if (text[at] != first)
				continue;
			int q = 1;
			while (q < pattern.length && text[at+q] == pattern[q])
				q++;
			if (q == pattern.length)
				return(at);
		}	// for at
		return(-1);
	}	// indexOfChars(char[] text, char[] pattern, int start)
}	// public class SingleElementSearchStrategy
