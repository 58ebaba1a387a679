package com.obvivio.sforceutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Decodes byte streams into chars in the charset of the "file.encoding"
 * setting, the platform default.
 */
public class CharacterDecoder
{
	private Charset charset;

	public void initialize()
	throws SforceException
	{
		String name = null;
		try
		{
			name = System.getProperty("file.encoding");
			charset = (name == null) ? Charset.defaultCharset() : Charset.forName(name);
		}	// try
		catch (SecurityException e)
		{
			charset = Charset.defaultCharset();
		}	// catch (SecurityException e)
		catch (IllegalCharsetNameException | UnsupportedCharsetException e)
		{
			throw(new SforceException(1008, name));
		}	// catch
	}	// initialize()

	public Reader createReader(InputStream in)
	{
		return(new InputStreamReader(in, (charset == null) ? Charset.defaultCharset() : charset));
	}	// createReader(InputStream in)
}	// public class CharacterDecoder
