package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Encodes the chars of a reader into bytes of the platform default charset.
 */
public class CharacterEncoder
{
	private final Charset charset = Charset.defaultCharset();

	/**
	 * Encodes up to length chars (all of them if length is negative) and
	 * writes the bytes to out, which stays open.
	 */
	public void encode(Reader reader, long length, OutputStream out)
	throws SforceException
	{
		try
		{
			Writer writer = new OutputStreamWriter(out, charset);
			char[] chars = new char[4096];
			long remaining = (length < 0) ? Long.MAX_VALUE : length;
			while (remaining > 0)
			{
				int count = reader.read(chars, 0, (int)Math.min(chars.length, remaining));
				if (count < 0)
					break;
				writer.write(chars, 0, count);
				remaining -= count;
			}	// while (remaining > 0)
			writer.flush();
		}	// try
		catch (IOException e)
		{
			throw(new SforceException(1019, e.getMessage()));
		}	// catch (IOException e)
	}	// encode(Reader reader, long length, OutputStream out)
}	// public class CharacterEncoder
