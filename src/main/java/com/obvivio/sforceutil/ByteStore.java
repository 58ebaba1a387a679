package com.obvivio.sforceutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Paged temporary byte buffer.  Data lives in pages of a power-of-two size;
 * at most maxPages pages are held in memory, the others are written to a
 * temporary file and read back when needed.
 */
public class ByteStore
implements UtilTempBuffer
{
	int pageShift;
	long currentPage = -1;			// page number last handed out by getPage
	BufferPage[] pages;				// by page number; valid while pages[n].pageIndex == n

	private int pageSize;
	private int maxPages;
	private BufferPage[] memory = new BufferPage[4];	// the page objects, [0, used) in use
	private int used;
	private int victim;				// next page of memory to give up
	private long length;
	private boolean readOnly;
	private TempFile file;
	private long filePages;			// pages [0, filePages) may be in the file

	public ByteStore()
	{
		this(4096);
	}	// ByteStore()

	/**
	 * @param pageSize page size hint, rounded up to a power of two between 256 bytes and 1 MB;
	 * all pages stay in memory until setMaxPages says otherwise.
	 */
	public ByteStore(int pageSize)
	{
		int shift = 8;
		while (shift < 20 && (1 << shift) < pageSize)
			shift++;
		init(Integer.MAX_VALUE, shift);
	}	// ByteStore(int pageSize)

	/**
	 * @param maxPages number of pages held in memory.
	 * @param pageShift log2 of the page size.
	 */
	public ByteStore(int maxPages, int pageShift)
	{
		init(maxPages, Math.max(4, Math.min(pageShift, 24)));
	}	// ByteStore(int maxPages, int pageShift)

	private void init(int maxPages, int shift)
	{
		this.maxPages = Math.max(1, maxPages);
		this.pageShift = shift;
		this.pageSize = 1 << shift;
		this.pages = new BufferPage[8];
	}	// init(int maxPages, int shift)

	/**
	 * Returns the page with the given number, reading it back from the
	 * temporary file if it was paged out.  A page not read is marked dirty.
	 */
	BufferPage getPage(long index, boolean forRead)
	throws SforceException
	{
		if (index >= pages.length)
			pages = Arrays.copyOf(pages, (int)Math.max(index + 1, (long)pages.length << 1));

		BufferPage page = pages[(int)index];
		if (page == null || page.pageIndex != index)
		{
			page = allocatePage();
			page.pageIndex = index;
			if (index < filePages)
				file.read(index << pageShift, page.data);
			pages[(int)index] = page;
		}	// if (page == null || page.pageIndex != index)

		if (!forRead)
			page.dirty = true;
		currentPage = index;
		return(page);
	}	// getPage(long index, boolean forRead)

	private BufferPage allocatePage()
	throws SforceException
	{
		BufferPage page;
		if (used < maxPages)
		{
			if (used == memory.length)
				memory = Arrays.copyOf(memory, used << 1);
			if (memory[used] == null)
				memory[used] = new BufferPage(pageSize);
			page = memory[used++];
		}	// if (used < maxPages)
		else
		{
			page = memory[victim];
			victim = (victim + 1) % used;
			pageOut(page);
		}	// else
		Arrays.fill(page.data, (byte)0);
		return(page);
	}	// allocatePage()

	// writes a dirty page to the temporary file and frees the page object
	private void pageOut(BufferPage page)
	throws SforceException
	{
		if (page.dirty && page.pageIndex >= 0)
		{
			if (file == null)
			{
				TempFile f = new TempFile();
				f.open("utb");
				file = f;
			}	// if (file == null)
			file.write(page.pageIndex << pageShift, page.data);
			filePages = Math.max(filePages, page.pageIndex + 1);
		}	// if (page.dirty && page.pageIndex >= 0)
		page.reset();
	}	// pageOut(BufferPage page)

	private void checkPosition(long position)
	throws SforceException
	{
		if (position < 0)
			throw(new SforceException(1011, Long.toString(position)));
	}	// checkPosition(long position)

	private void checkWritable(long position)
	throws SforceException
	{
		checkPosition(position);
		if (readOnly)
			throw(new SforceException(1016));
	}	// checkWritable(long position)

	// UtilTempBuffer interface methods
	public int writeByte(long destinationPosition, byte theByte)
	throws SforceException
	{
		return(writeRange(destinationPosition, new byte[] { theByte }, 0, 1));
	}	// writeByte(long destinationPosition, byte theByte)

	public int writeBytes(long destinationPosition, byte[] theBytes)
	throws SforceException
	{
		return(writeRange(destinationPosition, theBytes, 0, theBytes.length));
	}	// writeBytes(long destinationPosition, byte[] theBytes)

	public int writeRange(long destinationPosition, byte[] srcBuffer, int srcPosition, int srcLength)
	throws SforceException
	{
		checkWritable(destinationPosition);
		int done = 0;
		while (done < srcLength)
		{
			long position = destinationPosition + done;
			BufferPage page = getPage(position >> pageShift, false);
			int offset = (int)(position & (pageSize - 1));
			int count = Math.min(pageSize - offset, srcLength - done);
			System.arraycopy(srcBuffer, srcPosition + done, page.data, offset, count);
			done += count;
		}	// while (done < srcLength)
		if (destinationPosition + srcLength > length)
			length = destinationPosition + srcLength;
		return(srcLength);
	}	// writeRange(long destinationPosition, byte[] srcBuffer, int srcPosition, int srcLength)

	public int writeFrom(long destinationPosition, UtilDataProvider dataProvider, int nBytes)
	throws SforceException
	{
		byte[] chunk = new byte[Math.min(nBytes, pageSize)];
		int done = 0;
		while (done < nBytes)
		{
			int count = dataProvider.readBytes(chunk, 0, Math.min(chunk.length, nBytes - done));
			if (count <= 0)
				break;
			writeRange(destinationPosition + done, chunk, 0, count);
			done += count;
		}	// while (done < nBytes)
		return(done);
	}	// writeFrom(long destinationPosition, UtilDataProvider dataProvider, int nBytes)

	/**
	 * Appends everything the provider supplies.
	 */
	public int writeAll(UtilDataProvider dataProvider)
	throws SforceException
	{
		int total = 0;
		dataProvider.open();
		try
		{
			while (dataProvider.isAvailable())
			{
				int count = writeFrom(length, dataProvider, pageSize);
				if (count == 0)
					break;
				total += count;
			}	// while
		}	// try
		finally
		{
			dataProvider.close();
		}	// finally
		return(total);
	}	// writeAll(UtilDataProvider dataProvider)

	public byte readByte(long sourcePosition)
	throws SforceException
	{
		checkPosition(sourcePosition);
		if (sourcePosition >= length)
			throw(new SforceException(1011, Long.toString(sourcePosition)));
		return(getPage(sourcePosition >> pageShift, true).data[(int)(sourcePosition & (pageSize - 1))]);
	}	// readByte(long sourcePosition)

	public byte[] readBytes(long sourcePosition, int nBytesToRead)
	throws SforceException
	{
		checkPosition(sourcePosition);
		byte[] bytes = new byte[(int)Math.max(0, Math.min(nBytesToRead, length - sourcePosition))];
		readRange(sourcePosition, bytes, 0, bytes.length);
		return(bytes);
	}	// readBytes(long sourcePosition, int nBytesToRead)

	/**
	 * Copies up to nBytesToRead bytes; returns the count, 0 at the end of the data.
	 */
	public int readRange(long sourcePosition, byte[] destBuffer, int destPosition, int nBytesToRead)
	throws SforceException
	{
		checkPosition(sourcePosition);
		int total = (int)Math.max(0, Math.min(nBytesToRead, length - sourcePosition));
		int done = 0;
		while (done < total)
		{
			long position = sourcePosition + done;
			BufferPage page = getPage(position >> pageShift, true);
			int offset = (int)(position & (pageSize - 1));
			int count = Math.min(pageSize - offset, total - done);
			System.arraycopy(page.data, offset, destBuffer, destPosition + done, count);
			done += count;
		}	// while (done < total)
		return(total);
	}	// readRange(long sourcePosition, byte[] destBuffer, int destPosition, int nBytesToRead)

	public int readInto(long sourcePosition, UtilDataConsumer dataConsumer, int nBytesToRead)
	throws SforceException
	{
		checkPosition(sourcePosition);
		int total = (int)Math.max(0, Math.min(nBytesToRead, length - sourcePosition));
		int done = 0;
		while (done < total)
		{
			long position = sourcePosition + done;
			BufferPage page = getPage(position >> pageShift, true);
			int offset = (int)(position & (pageSize - 1));
			int count = Math.min(pageSize - offset, total - done);
			dataConsumer.writeBytes(page.data, offset, count);
			done += count;
		}	// while (done < total)
		return(total);
	}	// readInto(long sourcePosition, UtilDataConsumer dataConsumer, int nBytesToRead)

	public InputStream getInputStream()
	{
		return(new TempBufferInputStream(this));
	}	// getInputStream()

	public OutputStream getOutputStream()
	{
		return(new TempBufferOutputStream(this));
	}	// getOutputStream()

	/**
	 * Sets how many pages stay in memory; the pages beyond go to the temporary file.
	 */
	public void setMaxPages(int nPages)
	throws SforceException
	{
		maxPages = Math.max(1, nPages);
		while (used > maxPages)
		{
			BufferPage page = memory[--used];
			pageOut(page);
			memory[used] = null;
		}	// while (used > maxPages)
		victim = 0;
	}	// setMaxPages(int nPages)

	/**
	 * Writes the changed pages to the temporary file, if the buffer has one.
	 */
	public void flush()
	throws SforceException
	{
		if (file == null)
			return;
		for (int q=0; q<used; q++)
		{
			BufferPage page = memory[q];
			if (page.dirty && page.pageIndex >= 0)
			{
				file.write(page.pageIndex << pageShift, page.data);
				filePages = Math.max(filePages, page.pageIndex + 1);
				page.dirty = false;
			}	// if (page.dirty && page.pageIndex >= 0)
		}	// for q
	}	// flush()

	/**
	 * Sets the length; the bytes beyond a new, shorter length are dropped and
	 * read back as zeros if the buffer grows again.
	 */
	public void truncate(long newLength)
	throws SforceException
	{
		checkWritable(newLength);
		if (newLength < length)
		{
			int offset = (int)(newLength & (pageSize - 1));
			if (offset != 0)
				Arrays.fill(getPage(newLength >> pageShift, false).data, offset, pageSize, (byte)0);

			long keptPages = (newLength + pageSize - 1) >> pageShift;
			for (int q=0; q<used; q++)
				if (memory[q].pageIndex >= keptPages)
					memory[q].reset();
			if (filePages > keptPages)
			{
				filePages = keptPages;
				file.setLength(keptPages << pageShift);
			}	// if (filePages > keptPages)
		}	// if (newLength < length)
		length = newLength;
	}	// truncate(long newLength)

	public void setReadOnly(boolean isReadOnly)
	throws SforceException
	{
		readOnly = isReadOnly;
	}	// setReadOnly(boolean isReadOnly)

	public long getLength()
	{
		return(length);
	}	// getLength()

	// ByteStore methods
	public long size()
	{
		return(length);
	}	// size()

	public int write(long position, byte[] buffer, int offset, int count)
	throws SforceException
	{
		return(writeRange(position, buffer, offset, count));
	}	// write(long position, byte[] buffer, int offset, int count)

	public void append(byte[] buffer, int offset, int count)
	throws SforceException
	{
		writeRange(length, buffer, offset, count);
	}	// append(byte[] buffer, int offset, int count)

	public int read(long position, byte[] buffer, int offset, int count)
	throws SforceException
	{
		return(readRange(position, buffer, offset, count));
	}	// read(long position, byte[] buffer, int offset, int count)

	/**
	 * Reads the big-endian long at position.
	 */
	public long readLong(long position)
	throws SforceException
	{
		checkPosition(position);
		if (position + 8 > length)
			throw(new SforceException(1011, Long.toString(position)));
		byte[] bytes = new byte[8];
		readRange(position, bytes, 0, 8);
		long value = 0;
		for (int q=0; q<8; q++)
			value = (value << 8) | (bytes[q] & 0xFFL);
		return(value);
	}	// readLong(long position)

	public byte[] toByteArray()
	throws SforceException
	{
		byte[] bytes = new byte[(int)length];
		readRange(0, bytes, 0, bytes.length);
		return(bytes);
	}	// toByteArray()

	/**
	 * Empties the buffer and deletes its temporary file; the page objects
	 * are kept for reuse.
	 */
	public void clear()
	throws SforceException
	{
		for (int q=0; q<used; q++)
			memory[q].reset();
		used = 0;
		victim = 0;
		currentPage = -1;
		length = 0;
		readOnly = false;
		filePages = 0;
		if (file != null)
		{
			TempFile f = file;
			file = null;
			try
			{
				f.close();
			}	// try
			catch (IOException e)
			{
				throw(new SforceException(1015, e.getMessage()));
			}	// catch (IOException e)
		}	// if (file != null)
	}	// clear()

	/**
	 * Empties the buffer; with freeMemory the page objects are dropped too.
	 */
	public void release(boolean freeMemory)
	throws SforceException
	{
		clear();
		if (freeMemory)
		{
			memory = new BufferPage[4];
			pages = new BufferPage[8];
		}	// if (freeMemory)
	}	// release(boolean freeMemory)
}	// public class ByteStore
