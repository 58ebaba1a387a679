package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte destination a UtilStringStream writes statement text into.
 */
public class OutputContext
implements UtilDataConsumer
{
	private final OutputStream out;
	private int position;

	public OutputContext(OutputStream out)
	{
		this.out = out;
	}	// OutputContext(OutputStream out)

	public void writeByte(byte theByte)
	throws SforceException
	{
		try
		{
			out.write(theByte);
			position++;
		}	// try
		catch (IOException e)
		{
			throw(new SforceException(1019, e.getMessage()));
		}	// catch (IOException e)
	}	// writeByte(byte theByte)

	public void writeBytes(byte[] toWrite, int start, int numberOfBytesToWrite)
	throws SforceException
	{
		try
		{
			out.write(toWrite, start, numberOfBytesToWrite);
			position += numberOfBytesToWrite;
		}	// try
		catch (IOException e)
		{
			throw(new SforceException(1019, e.getMessage()));
		}	// catch (IOException e)
	}	// writeBytes(byte[] toWrite, int start, int numberOfBytesToWrite)

	public void writeInt(int n)
	throws SforceException
	{
		byte[] bytes = { (byte)(n >>> 24), (byte)(n >>> 16), (byte)(n >>> 8), (byte)n };
		writeBytes(bytes, 0, 4);
	}	// writeInt(int n)

	public void finish()
	throws SforceException
	{
		try
		{
			out.flush();
		}	// try
		catch (IOException e)
		{
			throw(new SforceException(1019, e.getMessage()));
		}	// catch (IOException e)
	}	// finish()

	public int getPosition()
	{
		return(position);
	}	// getPosition()
}	// public class OutputContext
