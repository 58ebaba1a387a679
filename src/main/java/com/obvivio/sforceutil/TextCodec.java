package com.obvivio.sforceutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 encoding of stored text into byte arrays and back.
 */
public class TextCodec
{
	private final CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
		.onMalformedInput(CodingErrorAction.REPLACE)
		.onUnmappableCharacter(CodingErrorAction.REPLACE);

	/**
	 * The most bytes one char takes (a surrogate pair takes 4 for 2 chars).
	 */
	public int maxBytesPerChar()
	{
		return(3);
	}	// maxBytesPerChar()

	/**
	 * Encodes text into bytes from offset on; returns the byte count.
	 */
	public synchronized int encode(String text, byte[] bytes, int offset)
	throws SforceException
	{
		ByteBuffer out = ByteBuffer.wrap(bytes, offset, bytes.length - offset);
		encoder.reset();
		CoderResult result = encoder.encode(CharBuffer.wrap(text), out, true);
		if (!result.isUnderflow() || !(result = encoder.flush(out)).isUnderflow())
			throw(new SforceException(1030, Integer.toString(bytes.length - offset)));
		return(out.position() - offset);
	}	// encode(String text, byte[] bytes, int offset)

	public String decode(byte[] bytes, int offset, int length)
	{
		return(new String(bytes, offset, length, StandardCharsets.UTF_8));
	}	// decode(byte[] bytes, int offset, int length)
}	// public class TextCodec
