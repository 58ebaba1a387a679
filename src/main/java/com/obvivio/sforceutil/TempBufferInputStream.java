package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.InputStream;

public class TempBufferInputStream
extends InputStream
{
	private static String footprint = "$Revision: #1 $";

	private ByteStore	buffer;
	private int			position;
	private long		length;
	private int			markPosition = 0;
	private int			markPageOffset;
	private BufferPage	markPage;
	private int			pageOffset;
	private BufferPage	page;

	public TempBufferInputStream(ByteStore buffer)
	{
		this.buffer = buffer;
		this.position = 0;
		this.length = buffer.getLength();
		this.pageOffset = -1;
		this.markPageOffset = -1;
	}	// TempBufferInputStream(ByteStore buffer)

	// InputStream interface methods
	@Override
        public int read() 
	throws IOException
	{
		if (position == length)
			return(-1);

		try
		{
			if (pageOffset == -1 || pageOffset == page.data.length)
				loadPage();

			int value = (int)page.data[pageOffset++];

			position++;
			return(value & 0xFF);
		}	// try
		catch (SforceException e)
		{
			throw(new IOException(e.getMessage()));
		}	// catch (SforceException e)
		catch (NullPointerException e)
		{
			throw(new IOException(errorMessage(1017)));
		}	// catch (NullPointerException e)
	}	// read()

	@Override
        public int read(byte[] buffer) 
	throws IOException
    {
		return(read(buffer,0,buffer.length));
    }	// read(byte[] buffer)

	@Override
        public int read(byte[] buffer, int userPosition, int nBytes)
	throws IOException
	{
		if (position == length)
			return(-1);

		try
		{
			long numberToRead = (nBytes > length-position)
				? (long)(length - position)
				: (long)nBytes;

			if (numberToRead == 0)
				return(0);

			// check for initial page load
			if (pageOffset == -1 || pageOffset == page.data.length)
				loadPage();

			int startingUserPosition = userPosition;

			while (numberToRead > 0)
			{
				int numberToReadThisPage = page.data.length - pageOffset;

				if (numberToRead > numberToReadThisPage)
				{
					// copy all the data in this page and move onto next
					System.arraycopy(page.data,pageOffset,buffer,userPosition,numberToReadThisPage);
					position += numberToReadThisPage;
					userPosition += numberToReadThisPage;
					numberToRead -= numberToReadThisPage;
					loadPage();
				}	// if (numberToRead > numberToReadThisPage)
				else
				{
					// copy all the data from this page and quit
					System.arraycopy(page.data,pageOffset,buffer,userPosition,(int)numberToRead);
					position += numberToRead;
					userPosition += numberToRead;
					pageOffset += numberToRead;
					numberToRead = 0;
				}	// else
			}	// while (numberToRead > 0)

			// calculate and return the total amount read
			return(userPosition - startingUserPosition);
		}	// try
		catch (SforceException e)
		{
			throw(new IOException(e.getMessage()));
		}	// catch (SforceException e)
		catch (NullPointerException e)
		{
			throw(new IOException(errorMessage(1017)));
		}	// catch (NullPointerException e)
	}	// read(byte[] buffer, int userPosition, int nBytes)

	@Override
        public long skip(long nBytes)
	{
		long numberToSkip = (nBytes > length-position)
			? (long)(length - position)
			: (long)nBytes;

		if (numberToSkip != 0)
		{
			if (pageOffset == -1 || pageOffset == page.data.length)
			{
				try
				{
					loadPage();
				}	// try
				catch (SforceException e)
				{
					return(0);
				}	// catch (SforceException e)
			}	// if (pageOffset == -1 || pageOffset == page.data.length)

			long numberSkipped = 0;

			while (numberToSkip > 0)
			{
				int numberToSkipThisPage = page.data.length - pageOffset;

				if (numberToSkip > numberToSkipThisPage)
				{
					// skip all the data on this page
					position += numberToSkipThisPage;
					numberSkipped += numberToSkipThisPage;
					numberToSkip -= numberToSkipThisPage;
					try
					{
						loadPage();
					}	// try
					catch (SforceException e)
					{
						break;
					}		// catch (SforceException e)
				}	// if (numberToSkip > numberToSkipThisPage)
				else
				{
					// skip some of the data on this page
					position += numberToSkip;
					pageOffset += numberToSkip;
					numberSkipped += numberToSkip;
					numberToSkip = 0;
				}	// else
			}	// while (numberToSkip > 0)

			return(numberSkipped);
		}	// if (numberToSkip != 0)
		else
			return(0);
	}	// skip(long nBytes)

	@Override
        public void close() 
	throws IOException
	{
		buffer = null;
		position = -1;
		length = 0;
		markPage = null;
		page = null;
	}	// close()

	@Override
        public void reset() 
   	{
		position = markPosition;
		length = buffer.getLength();

		if (markPageOffset == -1)
		{
			pageOffset = -1;
			page = null;
		}	// if (markPageOffset == -1)
		else
		{
			pageOffset = markPageOffset;
			page = markPage;
		}	// else
	}	// reset()

	@Override
        public void mark(int readLimit) 
	{
		this.markPosition = this.position;
		this.markPageOffset = this.pageOffset;
		this.markPage = this.page;
	}	// mark(int readLimit)

	@Override
        public boolean markSupported() 
	{
		return(true);
	}	// markSupported()

	// TempBufferInputStream interface methods
	public long getBufferLength()
	{
		try
		{
			return(buffer.getLength());
		}	// try
		catch (NullPointerException e)
		{
			return(-1);
		}	// catch (NullPointerException e)
	}	// getBufferLength()

	private final String errorMessage(int errorCode)
	{
		SforceException e = new SforceException(errorCode);
		return(e.getMessage());
	}	// errorMessage(int errorCode)

	@Override
        public int available() 
	{
		return((int)(length-position));
    	}	// available()

	final void loadPage()
	throws SforceException
	{
		long desiredPage = position>>(int)buffer.pageShift;

		// see if the page is already loaded
		if (buffer.currentPage == desiredPage && buffer.pages[(int)buffer.currentPage].pageIndex == desiredPage)
			page = buffer.pages[(int)buffer.currentPage];
		else
			page = buffer.getPage(desiredPage,true);

		pageOffset = 0;
	}	// loadPage()
}	// public class TempBufferInputStream
