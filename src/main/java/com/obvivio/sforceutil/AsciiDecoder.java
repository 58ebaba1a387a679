package com.obvivio.sforceutil;

public class AsciiDecoder
extends AbstractDecoder
{
	public AsciiDecoder()
	{
	}	// AsciiDecoder()

	@Override
	public int decode(byte[] inBuffer, int inOffset, int bytesToDecode, char[] outBuffer, int outOffset, int charsToDecode, boolean endOfInput)
	throws SforceException
	{
		int nCount = (bytesToDecode <= charsToDecode)
			? bytesToDecode
			: charsToDecode;

		for (int q=0; q<nCount; q++)
		{
			// grab the byte from the buffer
			byte aByte = inBuffer[inOffset+q];
			// check the high bit
			if ((aByte & 0x80) == (int)0x80)
				// non-ascii character
				outBuffer[outOffset+q] = (char)'?';
			else
				outBuffer[outOffset+q] = (char)aByte;
		}	// for q

		bytesConsumed = nCount;
		charsProduced = nCount;

		return(nCount);
	}	// decode(byte[] inBuffer, int inOffset, int bytesToDecode, char[] outBuffer, int outOffset, int charsToDecode, boolean endOfInput)

	@Override
	public boolean isBlocking()
	{
		return(false);
	}	// isBlocking()

	@Override
	public void flush()
	{
	}	// flush()
}	// public class AsciiDecoder
