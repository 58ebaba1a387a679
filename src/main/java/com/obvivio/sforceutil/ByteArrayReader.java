package com.obvivio.sforceutil;

import java.io.CharArrayReader;

/**
 * Reader over UTF-16 big-endian bytes, two bytes per char.
 */
public class ByteArrayReader
extends CharArrayReader
{
	public ByteArrayReader(byte[] bytes)
	{
		super(decode(bytes));
	}	// ByteArrayReader(byte[] bytes)

	private static char[] decode(byte[] bytes)
	{
		char[] chars = new char[bytes.length >> 1];
		for (int q=0; q<chars.length; q++)
			chars[q] = (char)(((bytes[q << 1] & 0xFF) << 8) | (bytes[(q << 1) + 1] & 0xFF));
		return(chars);
	}	// decode(byte[] bytes)
}	// public class ByteArrayReader
