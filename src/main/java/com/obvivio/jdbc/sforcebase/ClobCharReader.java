package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;

/**
 * A <code>Reader</code> extension that allows reading of <code>Clob</code>
 * data through the Java Reader interface.
 */
public class ClobCharReader extends Reader {

	/** footprint */
	static private String footprint = "$Revision: #1 $";

    
	/** Next read position. */
	private long position;
	
	/** Last position saved by a mark. */		
	private long markPosition;
	
	/** End position of the readable range. */
	private long length;
	
	/** The Clob's implementation. */
	private AbstractClob nativeClob;

	/** The wrapper that created this reader. */
	private ClobWrapper owner;

	/** Used to produce exceptions in various operations. */
	SqlExceptionGenerator errorFactory;
	
	/** Flag indicating whether to close the underlying native object. */
	public boolean closeNative;
	
	/**
	 * Creates a new instance of ClobReader, associated with the specified
	 * AbstractClob.
	 * @param	owner	the wrapper that created this reader.
	 * @param	nativeClob	the initial associated AbstractClob.
	 * @param	errorFactory	factory for creating exceptions.
	 */
	public ClobCharReader(ClobWrapper owner, AbstractClob nativeClob, SqlExceptionGenerator errorFactory) throws SQLException {
		com.obvivio.sforceutil.Assertions.check("Must supplay a BaseImplClob derivative",nativeClob != null);
		com.obvivio.sforceutil.Assertions.check("Must supply an exception generator",errorFactory != null);

		this.owner = owner;

		this.position = 0;
		this.markPosition = 0;
		this.nativeClob = nativeClob;
		this.errorFactory = errorFactory;
		this.length = nativeClob.length();
	}
	
	/**
	 * Creates a reader over a range of the clob.
	 * @param owner the wrapper that created this reader.
	 * @param nativeClob the associated AbstractClob.
	 * @param start 1-based position of the first character.
	 * @param len number of characters in the range.
	 * @param errorFactory factory for creating exceptions.
	 */
	public ClobCharReader(ClobWrapper owner, AbstractClob nativeClob, long start, long len, SqlExceptionGenerator errorFactory) throws SQLException {
		com.obvivio.sforceutil.Assertions.check("Must supplay a BaseImplClob derivative",nativeClob != null);
		com.obvivio.sforceutil.Assertions.check("Must supply an exception generator",errorFactory != null);

		this.owner = owner;

		this.position = start - 1;
		this.nativeClob = nativeClob;
		this.errorFactory = errorFactory;
		this.length = (start-1) + len;
		this.markPosition = 0;
	}

	/**
	 * Reads a single character from the Clob's stream.
	 * @return	the character read, or <code>-1</code> if the end-of-data has
	 *          been reached.
	 * @exception	IOException	if the clob cannot be read.
	 */
	public int read() throws IOException {
		char [] buf = new char[1];

		if (position >= length) {
			return -1;		// End of stream
		}

		try {
			if (nativeClob.getChars(buf, 0, position + 1, 1) == 0) {
				return -1;
			} else {
				int retVal = (int) buf[0];
				if (retVal != -1) 			
					position ++;
				return retVal;
			}
		} catch (SQLException ex) {
			throw new IOException(ex.getMessage());
		}
	}

	/**
	 * Reads some number of characters from the Clob's stream.
	 *
	 * @param	buf	the array of characters to fill.
	 * @return	the number of characters successfully read from the Clob's stream, or
	 *          <code>-1</code> if the end-of-data has been reached.
	 * @exception	IOException	if the clob cannot be read.
	 */
	public int read(char[] buf) throws IOException {
		return this.read(buf, 0, buf.length);
	}

	/**
	 * Reads some number of characters from the Clob's stream.
	 *
	 * @param	buf	the array of characters to fill
	 * @param	offset	the starting offset in the array <code>buf</code>
	 * @param	len	the number of characters to read from the Clob's stream.
	 * @return	the number of characters successfully read from the Clob's stream, or
	 *          <code>-1</code> if the end-of-data has been reached.
	 * @exception	IOException	if the clob cannot be read.
	 */
	public int read(char buf[], int offset, int len) throws IOException {
		int retLength = 0;
		if (this.position >= this.length)
		{
			return -1;		// End of stream
		}
		long maxAvailable = this.length - this.position;
		if (maxAvailable < Integer.MAX_VALUE)
		{
			if (len > (int) maxAvailable)
			{
				len = (int) (maxAvailable);
			}
		}

		try {
			// Clob positions are 1-based.
			long readPos = this.position + 1;

			retLength = nativeClob.getChars(buf, offset, readPos, len);
			this.position += retLength;
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new IOException(ex.getMessage());
		}

		return retLength;
	}

	/**
	 * Closes the ClobReader.  If <code>closeNative</code> is set, the
	 * <code>nativeClob</code> is flushed.
	 * @exception	IOException	if an error occurred while closing the reader.
	 */
	public void close() throws IOException {
		try {
			if (closeNative)
				nativeClob.flush();
		} catch (SQLException el) {
			throw new IOException(el.getMessage());
		}
	}

	/**
	 * Gets whether the reader supports the <code>mark()</code> and
	 * <code>reset()</code> operations.
	 *
	 * @return	<code>true</code>, since all BaseImplClobs are seekable.
	 */
	public boolean markSupported() {
		return true;
	}

	/**
	 * Return from the marked the point in the Clob stream.
	 *
	 * @exception	IOException	if the mark position is -1.
	 */
	public void reset() throws IOException {
		if (-1 == this.markPosition)
			throw new IOException();
		this.position = this.markPosition; // Reset their position.
	}

	/**
	 * Marks the current position in the reader.  A subsequent call to the
	 * <code>reset()</code> method will return to the marked position.
	 *
	 * @param	readAheadLimit	number of characters to read before terminating the mark (ignored).
	 */
	public void mark(int readAheadLimit) throws IOException {
		if (readAheadLimit < 0) 
			throw new IllegalArgumentException();
		this.markPosition = this.position;
	}
}
