package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Input stream of the chars of a reader as UTF-16 big-endian bytes,
 * two bytes per char.
 */
public class CharToByteStream
extends InputStream
{
	private final Reader reader;
	private final char[] chars = new char[1024];
	private int charCount;
	private int bytePosition;	// index of the next byte within chars (2 per char)

	public CharToByteStream(Reader reader)
	{
		this.reader = reader;
	}	// CharToByteStream(Reader reader)

	@Override
	public int read()
	throws IOException
	{
		if (!fill())
			return(-1);
		char c = chars[bytePosition >> 1];
		int value = ((bytePosition & 1) == 0) ? (c >>> 8) : (c & 0xFF);
		bytePosition++;
		return(value);
	}	// read()

	@Override
	public int read(byte[] buffer, int offset, int length)
	throws IOException
	{
		if (length == 0)
			return(0);
		int count = 0;
		while (count < length && fill())
		{
			char c = chars[bytePosition >> 1];
			buffer[offset+count++] = ((bytePosition & 1) == 0) ? (byte)(c >>> 8) : (byte)c;
			bytePosition++;
		}	// while
		return((count == 0) ? -1 : count);
	}	// read(byte[] buffer, int offset, int length)

	@Override
	public void close()
	throws IOException
	{
		reader.close();
	}	// close()

	// makes sure a byte is available; false at the end of the reader
	private boolean fill()
	throws IOException
	{
		while (bytePosition >= (charCount << 1))
		{
			charCount = reader.read(chars, 0, chars.length);
			bytePosition = 0;
			if (charCount < 0)
			{
				charCount = 0;
				return(false);
			}	// if (charCount < 0)
		}	// while
		return(true);
	}	// fill()
}	// public class CharToByteStream
