/*
 * Adapts OutputStream writes onto a UtilTempBuffer, filling it forward from offset zero. Each
 * write hands the buffer the current position, drops the sign of the count it returns and advances
 * by that amount. A count of zero means the buffer took nothing and is reported as a full buffer.
 * SforceException and NullPointerException are turned into IOException, which is what the
 * OutputStream contract allows.
 */
package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.OutputStream;

public class TempBufferOutputStream
extends OutputStream
{
	private static String footprint = "$Revision: #1 $";

	private UtilTempBuffer buffer;
	/**
	 * Next offset to write in the buffer; int here, widened to the buffer's long positions on each
	 * call.
	 */
	private int position;

	public TempBufferOutputStream(UtilTempBuffer buffer)
	{
		this.buffer = buffer;
		this.position = 0;
	}	// TempBufferOutputStream(UtilTempBuffer buffer)

	// OutputStream interface methods
	@Override
        public void write(int b) 
	throws IOException
	{
		try
		{
			int nBytes = buffer.writeByte(position,(byte)b);
			if (nBytes < 0)
				nBytes = -nBytes;

			// Example: position 10 and a returned count of -4 give position 14, the same as a
			// count of 4.
			position += nBytes;

			// Position is unchanged on this path, since zero was added.
			if (nBytes == 0)
				throw(new IOException(formatError(1023,"The temp buffer is full")));
		}	// try
		catch (SforceException e)
		{
			throw(new IOException(e.getMessage()));
		}	// catch (SforceException e)
		catch (NullPointerException e)
		{
			// After close the buffer field is null, so any later write lands here.
			throw(new IOException(errorMessage(1017)));
		}	// catch (NullPointerException e)
	}	// write(int b)

	@Override
        public void write(byte[] buffer) 
	throws IOException
	{
		write(buffer,0,buffer.length);
	}	// write(byte[] buffer)

	@Override
        public void write(byte[] buffer, int offset, int length) 
	throws IOException
	{
		try
		{
			// The field needs this. here because the parameter shares its name.
			int nBytes = this.buffer.writeRange(position,buffer,offset,length);
			if (nBytes < 0)
				nBytes = -nBytes;

			position += nBytes;

			if (nBytes == 0)
				throw(new IOException(formatError(1023,"The temp buffer is full")));
		}	// try
		catch (SforceException e)
		{
			throw(new IOException(e.getMessage()));
		}	// catch (SforceException e)
		catch (NullPointerException e)
		{
			throw(new IOException(errorMessage(1017)));
		}	// catch (NullPointerException e)
	}	// write(byte[] buffer, int offset, int length)

	@Override
        public void close() 
	throws IOException
	{
		this.buffer = null;
		// Clearing the buffer makes every later write fail through the NullPointerException path.
		this.position = -1;
	}	// close()

	/**
	 * Builds an SforceException only to borrow its message text for an IOException.
	 */
	private final String errorMessage(int errorCode)
	{
		SforceException e = new SforceException(errorCode);
		return(e.getMessage());
	}	// errorMessage(int errorCode)

	private final String formatError(int errorCode, String info)
	{
		SforceException e = new SforceException(errorCode, info);
		return(e.getMessage());
	}	// formatError(int errorCode, String info)
}	// public class TempBufferOutputStream
