/*
 * Checks that both search strategies find the same byte and char matches from a given start, and
 * that SforceException builds its message, code and flags from the error code and argument.
 */
package com.obvivio.sforceutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchAndMessageTest
{
	private static final UtilSearchStrategy[] STRATEGIES = { new PatternSearchStrategy(), new SingleElementSearchStrategy() };

	@Test
	public void bytes() throws Exception
	{
		byte[] text = "xabcabdabcabd".getBytes("US-ASCII");
		for (UtilSearchStrategy s : STRATEGIES)
		{
			// "abd" sits at 4 and 10; from 11 only two bytes remain, so -1. The start is
			// inclusive, as 'a' from 1 gives 1.
			assertEquals(4, s.indexOf(text, "abd".getBytes("US-ASCII"), 0));
			assertEquals(10, s.indexOf(text, "abd".getBytes("US-ASCII"), 5));
			assertEquals(-1, s.indexOf(text, "abd".getBytes("US-ASCII"), 11));
			assertEquals(-1, s.indexOf(text, "abe".getBytes("US-ASCII"), 0));
			assertEquals(1, s.indexOf(text, new byte[] { 'a' }, 1));
			assertEquals(7, s.indexOf(text, new byte[] { 'a' }, 5));
		}
	}

	@Test
	public void chars() throws Exception
	{
		char[] text = "_\u0141ab\u0241ab\u0141ab".toCharArray();
		for (UtilSearchStrategy s : STRATEGIES)
		{
			assertEquals(1, s.indexOfChars(text, "\u0141ab".toCharArray(), 1));
			assertEquals(7, s.indexOfChars(text, "\u0141ab".toCharArray(), 2));
			assertEquals(-1, s.indexOfChars(text, "\u0141ac".toCharArray(), 0));
			assertEquals(4, s.indexOfChars(text, new char[] { '\u0241' }, 0));
			assertEquals(-1, s.indexOfChars(text, new char[] { 'z' }, 0));
		}
	}

	@Test
	public void messagesFromBundle()
	{
		// With an argument, the argument follows the code's message after a colon; without one,
		// the message stands alone.
		assertEquals("Unable to write to the temporary file: disk full", new SforceException(1013, "disk full").getMessage());
		assertEquals("The buffer has been closed.", new SforceException(1017).getMessage());
		assertEquals("-2146893044", new SforceException(1070, "-2146893044").getMessage());
		assertEquals(1046, new SforceException(1046, "").getErrorCode());
		assertTrue(new SforceException(1046, "").isCommunicationError());
		assertEquals(new SforceException(1047).getMessage(), new SforceException(1047).toIOException().getMessage());
	}
}
