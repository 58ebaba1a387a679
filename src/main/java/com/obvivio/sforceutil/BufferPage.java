package com.obvivio.sforceutil;

/**
 * A page of buffered data held in memory.
 */
class BufferPage
{
	@SuppressWarnings("unused")
	private static String footprint = "Contained By: UtilPagedTempBuffer";

	public byte[]	data;
	public long		pageIndex;
	public boolean	dirty;

	/**
	 * Constructs the page by allocating a memory buffer
	 * for the page.  By default, the page is not dirty.
	 * @param pageSize size of the new data page (buffer).
	*/
	BufferPage(int pageSize)
	{
		this.data = new byte[pageSize]; 	// allocate buffer
		this.pageIndex = -1;
		this.dirty = false;					// buffer is not dirty
	}	// BufferPage(int pageSize)

	/**
	 * Resets the properties of the page so that it can be recycled
	 * cheaply and quickly without reallocating all the memory.
	 */
	final void reset()
	{
		this.pageIndex = -1;
		this.dirty = false;
	}	// reset()
}	// class BufferPage
