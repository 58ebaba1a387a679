package com.obvivio.sforceutil;

/**
 * Conversions between chars and bytes: one byte per char for ASCII
 * streams (copy, toChars), UTF-16 big-endian pairs for stored text (encode).
 */
public final class CharByteConverter
{
	private CharByteConverter()
	{
	}	// CharByteConverter()

	/**
	 * Copies count chars into count bytes; a char above 0xFF becomes '?'.
	 */
	public static void copy(char[] source, int sourceOffset, byte[] target, int targetOffset, int count)
	{
		for (int q=0; q<count; q++)
		{
			char c = source[sourceOffset+q];
			target[targetOffset+q] = (c > 0xFF) ? (byte)'?' : (byte)c;
		}	// for q
	}	// copy(char[] source, int sourceOffset, byte[] target, int targetOffset, int count)

	/**
	 * Widens length bytes to chars.  The result is indexed like the source:
	 * the chars are at [offset, offset+length).
	 */
	public static char[] toChars(byte[] source, int offset, int length)
	{
		char[] chars = new char[offset+length];
		for (int q=offset; q<offset+length; q++)
			chars[q] = (char)(source[q] & 0xFF);
		return(chars);
	}	// toChars(byte[] source, int offset, int length)

	/**
	 * Encodes length chars as UTF-16 big-endian, two bytes per char.
	 */
	public static byte[] encode(char[] source, int offset, int length)
	{
		byte[] bytes = new byte[length << 1];
		for (int q=0; q<length; q++)
		{
			char c = source[offset+q];
			bytes[q << 1] = (byte)(c >>> 8);
			bytes[(q << 1) + 1] = (byte)c;
		}	// for q
		return(bytes);
	}	// encode(char[] source, int offset, int length)
}	// public final class CharByteConverter
