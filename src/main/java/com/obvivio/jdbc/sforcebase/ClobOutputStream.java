package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * An output stream that writes bytes into a writable 
 * character data object.  
 */ 
public class ClobOutputStream extends OutputStream {

	/** footprint */
	static private String footprint = "$Revision: #1 $";

	private ClobWrapper owner;

	private AbstractClob nativeClob;

	private Object lock;

	private SqlExceptionGenerator errorFactory;

	private long writePos;

	private boolean dirty;

	/**
	 * Creates a ClobOutputStream from a Clob reference.
	 * @param nativeClob An implementation of the backend Clob.
	 */
	public ClobOutputStream(ClobWrapper owner, AbstractClob nativeClob, long position, Object lock, SqlExceptionGenerator errorFactory) {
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
	 * Stores the 8 low bits of an integer into the Clob. 
	 * @param value Value to store.
	 */
	public void write(int value) throws IOException {
		byte[] buf = new byte[1];
		buf[0] = (byte)value;
		write(buf, 0, 1);
	}

	/**
	 * Stores a byte array into the Clob.
	 * @param buf Array of low-order bytes from integer data.
	 */
	public void write(byte buf[]) throws IOException {
		write(buf, 0, buf.length);
	}

	/**
	 * Stores and array of bytes into the Clob.
	 * @param buf A byte array of data.
	 * @param offset Offset into the byte array.
	 * @param length Number of bytes to store.
	 */
	public void write(byte buf[], int offset, int length) throws IOException {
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
				char [] hunk = null;
				hunk = com.obvivio.sforceutil.CharByteConverter.toChars(buf, offset, length);
				int count = nativeClob.setChars(this.writePos, hunk, offset, length);
				writePos = writePos + length;
				if (count != length) {
					throw errorFactory.createException(6079);
				}

			} catch (SQLException e) {
				throw new IOException(e.getMessage());				
			}
		}
	}

	/**
	 * Closes this stream; further writes fail.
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
