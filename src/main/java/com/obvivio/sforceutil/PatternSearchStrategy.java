package com.obvivio.sforceutil;

/**
 * Substring search with a bad-character skip table (Horspool).  Returns the
 * index in text of the first match at or after start, or -1.
 */
public class PatternSearchStrategy
implements UtilSearchStrategy
{
	public int indexOf(byte[] text, byte[] pattern, int start)
	throws SforceException
	{
		int m = pattern.length;
		if (start < 0)
			start = 0;
		if (m == 0)
			return((start <= text.length) ? start : -1);

		// shift by the byte under the pattern's last position
		int[] skip = new int[256];
		for (int q=0; q<256; q++)
			skip[q] = m;
		for (int q=0; q<m-1; q++)
			skip[pattern[q] & 0xFF] = m-1-q;

		for (int at=start; at<=text.length-m; at+=skip[text[at+m-1] & 0xFF])
		{
			int q = m-1;
			while (q >= 0 && text[at+q] == pattern[q])
				q--;
			if (q < 0)
				return(at);
		}	// for at
		return(-1);
	}	// indexOf(byte[] text, byte[] pattern, int start)

	public int indexOfChars(char[] text, char[] pattern, int start)
	throws SforceException
	{
		int m = pattern.length;
		if (start < 0)
			start = 0;
		if (m == 0)
			return((start <= text.length) ? start : -1);

		// the table is keyed by the low byte of a char: chars sharing it take the smallest shift
		int[] skip = new int[256];
		for (int q=0; q<256; q++)
			skip[q] = m;
		for (int q=0; q<m-1; q++)
			skip[pattern[q] & 0xFF] = m-1-q;

		for (int at=start; at<=text.length-m; at+=skip[text[at+m-1] & 0xFF])
		{
			int q = m-1;
			while (q >= 0 && text[at+q] == pattern[q])
				q--;
			if (q < 0)
				return(at);
		}	// for at
		return(-1);
	}	// indexOfChars(char[] text, char[] pattern, int start)
}	// public class PatternSearchStrategy
