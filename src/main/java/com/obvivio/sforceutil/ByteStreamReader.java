package com.obvivio.sforceutil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * Reader over a byte stream in the platform default charset, the charset
 * SQLXML values use for their byte forms.
 */
public class ByteStreamReader
extends InputStreamReader
{
	public ByteStreamReader(InputStream in)
	{
		super(in, Charset.defaultCharset());
	}	// ByteStreamReader(InputStream in)
}	// public class ByteStreamReader
