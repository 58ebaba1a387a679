package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * A writer that stores characters into a writable 
 * character data object.  
 */ 
public class ClobCharWriter extends Writer {

	/** footprint */
	static private String footprint = "$Revision: #1 $";

	private ClobWrapper owner;

	private AbstractClob nativeClob;

	private Object lock;

	private SqlExceptionGenerator errorFactory;

	private long writePos;

	private boolean dirty;

	/**
	 * Creates a ClobCharWriter from a Clob reference.
	 * @param nativeClob An implementation of the backend Clob.
	 * @param position Position for the start of writing.
	 * @param errorFactory Factory for creating proper SQLExceptions.
	 */
	public ClobCharWriter(ClobWrapper owner, AbstractClob nativeClob, long position, Object lock, SqlExceptionGenerator errorFactory) {
		this.owner = owner;
		this.nativeClob = nativeClob;
		this.lock = lock;
		this.errorFactory = errorFactory;

		if (position >= 1) {
			writePos = position;
		} else {
			writePos = 1;
		}
		dirty = false;
	}

	/**
	 * Stores the 16 low bits of an integer into the Clob. 
	 * @param value Value to store.
	 */
	public void write(int value) throws IOException {
		char [] buf = new char[1];
		buf[0] = (char)value;
		write(buf, 0, 1);
	}

	/**
	 * Stores a char array into the Clob.
	 * @param buf Array of characters to store.
	 */
	public void write(char buf[]) throws IOException {
		write(buf, 0, buf.length);
	}

	/**
	 * Stores and array of characters into the Clob.
	 * @param buf A character array of data.
	 * @param offset Offset into the character array.
	 * @param length Number of characters to store.
	 */
	public void write(char buf[], int offset, int length) throws IOException {
		synchronized(lock) {
			checkOpen();
			if (length == 0)
				return;

			if (offset < 0 || ((offset + length) > buf.length)) {
				String [] params = {new String("write")} ;
				Exception e = errorFactory.createException(6069,params);
				throw new IOException(e.getMessage());
			}
			
			try {
				int count = nativeClob.setChars(this.writePos, buf, offset, length);
				writePos = writePos + count;
				if (count != length) {
					throw errorFactory.createException(6079);
				}

			} catch (SQLException e) {
				throw new IOException(e.getMessage());				
			}
		}
	}

	public void flush() throws IOException { }
	
	/**
	 * Closes this writer; further writes fail.
	 */
	public void close() throws IOException {
		nativeClob = null;
	}
	
	final void checkOpen() throws IOException {
		if (nativeClob == null) {
			Exception e = errorFactory.createException(6009);
			throw new IOException(e.getMessage());
		}
	}
}
