package com.obvivio.sforceutil;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that ends after at most limit chars of the underlying reader.
 */
public class LengthLimitedReader
extends FilterReader
{
	private long remaining;
	private long markRemaining;

	public LengthLimitedReader(Reader reader, long limit)
	{
		super(reader);
		this.remaining = limit;
		this.markRemaining = limit;
	}	// LengthLimitedReader(Reader reader, long limit)

	@Override
	public int read()
	throws IOException
	{
		if (remaining <= 0)
			return(-1);
		int c = in.read();
		if (c != -1)
			remaining--;
		return(c);
	}	// read()

	@Override
	public int read(char[] buffer, int offset, int length)
	throws IOException
	{
		if (remaining <= 0)
			return(-1);
		if (length > remaining)
			length = (int)remaining;
		int count = in.read(buffer, offset, length);
		if (count > 0)
			remaining -= count;
		return(count);
	}	// read(char[] buffer, int offset, int length)

	@Override
	public long skip(long count)
	throws IOException
	{
		long skipped = in.skip(Math.min(count, Math.max(remaining, 0)));
		remaining -= skipped;
		return(skipped);
	}	// skip(long count)

	@Override
	public void mark(int readAheadLimit)
	throws IOException
	{
		in.mark(readAheadLimit);
		markRemaining = remaining;
	}	// mark(int readAheadLimit)

	@Override
	public void reset()
	throws IOException
	{
		in.reset();
		remaining = markRemaining;
	}	// reset()
}	// public class LengthLimitedReader
