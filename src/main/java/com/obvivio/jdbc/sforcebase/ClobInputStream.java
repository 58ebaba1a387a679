package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A <code>ClobInputStream</code> linked to a BaseImplClob.
 */
public class ClobInputStream extends InputStream {

		/** footprint */
		static private String footprint = "$Revision: #1 $";
	    
		/** Next read position. */
	    private long position;
		
		/** Last position saved by a mark. */		
		private long markPosition;
		
		/** Cached length of clob since AbstractClob.length() are expensive. */
		private long length;
		
		/** The Clob's implementation. */
		private AbstractClob nativeClob;

		/** The wrapper that created this stream. */
		private ClobWrapper owner;

		/** Used to produce exceptions in various operations. */
		SqlExceptionGenerator errorFactory;

		/** Flag indicating whether to close the underlying native object. */
		public boolean closeNative;

		/**
		 * Creates a new instance of ClobInputStream, associated with the specified
		 * BaseImplClob.
		 * <p>
		 * <b>Precondition</b>: <i>nativeClob</i> must not be <code>null</code>.
		 *
		 * @param	owner	the wrapper that created this stream.
		 * @param	nativeClob	the initial associated BaseImplClob.
		 * @param	errorFactory	factory for creating exceptions.
		 */
		public ClobInputStream(ClobWrapper owner, AbstractClob nativeClob, SqlExceptionGenerator errorFactory) throws SQLException {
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
		 * Reads a single character from the Clob's stream.
		 *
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
				    int retVal = (int)buf[0];
					position ++;
					return retVal;
				}
			} catch (SQLException ex) {
				throw new IOException(ex.getMessage());
			}
		}

		/**
		 * Reads some number of bytes from the Clob's stream.
		 *
		 * @param	b	the array of <code>byte</code>[]s to fill.
		 * @return	the number of bytes successfully read from the Clob's stream, or
		 *          <code>-1</code> if the end-of-data has been reached.
		 * @exception	IOException	if the clob cannot be read.
		 */
		public int read(byte b[]) throws IOException {
			return this.read(b, 0, b.length);
		}

		/**
		 * Reads some number of bytes from the Clob's stream.
		 *
		 * @param	b	the array of <code>byte</code>[]s to fill with bytes
		 * @param	offset	the starting offset in the array <code>b</code>
		 * @param	length	the number of bytes to read from the Clob's stream.
		 * @return	the number of bytes successfully read from the Clob's stream, or
		 *          <code>-1</code> if the end-of-data has been reached.
		 * @exception	IOException	if the clob cannot be read.
		 */
		public int read(byte b[], int offset, int length) throws IOException {
			int retLength = 0;
			if (this.position >= this.length)
			{
				return -1;		// End of stream
			}
			long maxAvailable = this.length - this.position;
			if (maxAvailable < Integer.MAX_VALUE)
			{
				if (length > (int) maxAvailable)
				{
					length = (int) (maxAvailable);
				}
			}

			try {
				// Clob positions are 1-based.
				long readPos = this.position + 1;
				char [] buf = new char[length];
				
				retLength = nativeClob.getChars(buf, 0, readPos, length);
				com.obvivio.sforceutil.CharByteConverter.copy(buf,0,b,offset,retLength);
				this.position += retLength;
			} catch (SQLException ex) {
				throw new IOException(ex.getMessage());
			}

			return retLength;
		}

		/**
		 * Closes the ClobInputStream.  If <code>closeNative</code> is set, the
		 * <code>nativeClob</code> is flushed.
		 *
		 * @exception	IOException	if an error occurred while closing the ClobInputStream.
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
		 * Gets whether the ClobInputStream supports the <code>mark()</code> and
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
		 * <p><b>Postcondition</b>: Subsequent read operations will begin from the
		 * marked point.
		 *
		 * @exception	IOException	if the mark position is -1.
		 */
		public void reset() throws IOException {
			if (-1 == this.markPosition)
				throw new IOException();
			this.position = this.markPosition; // Reset their position.
		}

		/**
		 * Marks the current position in the ClobInputStream.  A subsequent call to the
		 * <code>reset()</code> method will return to the marked position.
		 *
		 * @param	readAheadLimit	ignored, since the BaseImplClob is seekable.
		 */
		public void mark(int readAheadLimit)
		{
			this.markPosition = this.position;
		}
}
