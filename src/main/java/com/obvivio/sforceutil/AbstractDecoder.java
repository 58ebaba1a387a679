package com.obvivio.sforceutil;

/**
 * Base of the byte-to-char decoders.  A decode call reports how much it used
 * in bytesConsumed and charsProduced.
 */
public abstract class AbstractDecoder
{
	protected int bytesConsumed;
	protected int charsProduced;

	public abstract int decode(byte[] inBuffer, int inOffset, int bytesToDecode, char[] outBuffer, int outOffset, int charsToDecode, boolean endOfInput)
	throws SforceException;

	public abstract boolean isBlocking();

	public abstract void flush();
}	// public abstract class AbstractDecoder
