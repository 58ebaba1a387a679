package com.obvivio.jdbc.sforcebase;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * An implementation of the Clob interface that provides the ability to
 * read and write from and to a Clob that is not necessarily seekable or mutable. 
 * <em>This implementation is only valid while the underlying connection is open.</em>
 */
public class ClobWrapper implements Clob {

	/** footprint */
	static private String footprint = "$Revision: #3 $";

	/** Holds the implementation of the underlying data store of the clob. */   
	private AbstractClob nativeClob;

	/** Last input stream handed out for this clob. */
	private InputStream inputStream;

	/** Last reader handed out for this clob. */
	private Reader reader;

	/** Last output stream or writer handed out for this clob. */
	private Object lastOutput;

	/** Whether wrapping in a searchable clob is deferred until the first search. */
	private boolean pendingWrap;
	
	/** Reference to the connection for this clob.*/
	BaseConnection connection;

	/** Object shared by the streams. */
	Object lockObject;

	/** Factory for constructing exceptions. */
	SqlExceptionGenerator errorFactory;
	
	/**
	 * Creates a ClobWrapper that defers the searchable wrapping of the given clob.
	 * @param nativeClob Native clob value.
	 * @param connection The Connection from which this clob was derived.
	 * @param errorFactory Factory for creating exceptions.
	 * @throws SQLException 
	 */
	public ClobWrapper(AbstractClob nativeClob, BaseConnection connection, SqlExceptionGenerator errorFactory) throws SQLException {
		this(nativeClob, connection, true, errorFactory);
		this.connection = connection;

		if (connection != null) {
			this.lockObject = connection;
		} else {
			this.lockObject = this;
		}
	}

	/**
	 * Create a new ClobWrapper given a native clob type. 
	 * @param nativeClob An implemenation of the class that provides the 
	 * underlying access to the clob's underlying repository. Must not be <code>null</code>.
	 * @param connection The Connection from which this clob was derived.
	 * @param valid Whether the searchable wrapping is deferred until the first search.
	 * @param errorFactory Factory for creating exceptions.
	 * @throws SQLException If the native clob cannot be wrapped.
	 */
	public ClobWrapper(AbstractClob nativeClob, BaseConnection connection, boolean valid, SqlExceptionGenerator errorFactory) throws SQLException {
		com.obvivio.sforceutil.Assertions.check("Must supply a native Clob implementation", nativeClob != null);
		com.obvivio.sforceutil.Assertions.check("Must supply a BaseExceptions object", errorFactory != null);

		this.nativeClob = nativeClob;
		this.pendingWrap = valid;
		this.errorFactory = errorFactory;
		this.connection = connection;
		
		if (connection != null) {
			this.lockObject = connection;
		} else {
			this.lockObject = this;
		}
		
		inputStream = null;
		reader = null;
		lastOutput = null;

		applyWrappers();
	}
	
	/**
	 * Returns the base Clob derivative that ultimately implements the Clob's interface from
	 * whatever delegation chain is currently in use.
	 * @return An AbstractClob derivative.
	 */
	public AbstractClob unwrap() {
		AbstractClob base = nativeClob;
		while (base instanceof DelegatingClob) {
			base = ((DelegatingClob)base).getDelegate();
		}
		return base;
	}
	
	/**
	 * @see java.sql.Clob#length()
	 */
	public long length() throws SQLException {
		synchronized (lockObject) {
			// state 1 marks a closed connection
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);
			long len = 0;
			try {
				len = nativeClob.length();
			} catch (SQLException e) {
				if (connection != null && connection.isSessionInvalid(e)) {
					connection.setSessionInfo((SessionInfo) null);
					nativeClob = null;
					throw errorFactory.createException(6150);
				} else {
					throw e;
				}
			}
			return len;
		}
	}

	/**
	 * @see java.sql.Clob#getSubString(long, int)
	 */
	public String getSubString(long pos, int len) throws SQLException {
		String tmp = null;
		
		if ((pos <= 0) || (len < 0)) {
            String [] params = {"Clob.getSubString"} ;
			throw errorFactory.createException(6069,params);
        }
		
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);
			long clobLen = length();
			
			if ((pos-1) > clobLen)
	            throw errorFactory.createException(6077);

	        if ((pos-1 + len) > clobLen)
	            len = (int) (clobLen - (pos-1));

	        char [] chunk = new char[len];
			try {
				int count = nativeClob.getChars(chunk,0,pos,len);
				tmp = new String(chunk, 0, count);
			} catch (SQLException e) {
				if (connection != null && connection.isSessionInvalid(e)) {
					connection.setSessionInfo((SessionInfo) null);
					nativeClob = null;
					throw errorFactory.createException(6150);
				} else {
					throw e;
				}
			}
		}
		return tmp;
	}

	/**
	 * @see java.sql.Clob#getCharacterStream()
	 */
	public Reader getCharacterStream() throws SQLException {
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);
			long clobLen = nativeClob.length();
			Reader rd = new ClobCharReader(this, nativeClob, errorFactory);
			if (connection != null && connection.impl.isBufferingEnabled() && clobLen > 0) {
				rd = new com.obvivio.sforceutil.LengthLimitedReader((Reader)rd, clobLen);
			}
			Reader r = new LengthTrackingReader(rd, clobLen, connection, errorFactory);
			setReader(r);
			return r;
		}
	}

	/**
	 * Opens a reader over the clob.
	 * @param closeNative Whether closing the reader also flushes the native clob.
	 */
	public Reader openReader(boolean closeNative) throws SQLException {
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			ClobCharReader clobReader = new ClobCharReader(this, nativeClob, errorFactory);
			Reader rd;
			if (connection != null && connection.impl.isBufferingEnabled() ) {
				rd = new com.obvivio.sforceutil.LengthLimitedReader(clobReader, Long.MAX_VALUE);
			} else {
				rd = clobReader;
			}
			clobReader.closeNative = closeNative;
			Reader r;
			if (nativeClob.isWritable()) {
				long clobLen = nativeClob.length();
				r = new LengthTrackingReader(rd, clobLen, connection, errorFactory);
			} else {
				r = rd;
			}
			setReader(r);
			return r;
		}
	}

	public InputStream getAsciiStream() throws SQLException {

		InputStream is = null;
		InputStream r = null;
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			long clobLen = nativeClob.length();
			if (connection != null && connection.impl.isBufferingEnabled() && clobLen > 0) {
				is = new BufferedInputStream(new ClobInputStream(this, nativeClob, errorFactory),(int) (clobLen < 128*1024 ? clobLen : 128*1024));
			} else {
				is = new ClobInputStream(this, nativeClob, errorFactory);
			}

			r = new ClobByteStream(is, clobLen, connection, errorFactory);
			setInputStream(r);
		}
		return r;
	}
	
	/**
	 * Opens an ASCII input stream over the clob.
	 * @param closeNative Whether closing the stream also flushes the native clob.
	 */
	public InputStream openInputStream(boolean closeNative) throws SQLException {

		InputStream is = null;
		InputStream r = null;
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			long clobLen = nativeClob.length();
			ClobInputStream cis = new ClobInputStream(this, nativeClob, errorFactory);
			if (connection != null && connection.impl.isBufferingEnabled() && clobLen > 0) {
				is = new BufferedInputStream(cis,(int) (clobLen < 128*1024 ? clobLen : 128*1024));
			} else {
				is = cis;
			}

			cis.closeNative = closeNative;
			r = new ClobByteStream(is, clobLen, connection, errorFactory);
			setInputStream(r);
		}
		return r;
	}

	/**
	 * @see java.sql.Clob#position(String, long)
	 */
	public long position(String pattern, long start) throws SQLException {
		if ((pattern==null) || (start <= 0))  {
            String [] params = {"Clob.position"} ;
			throw errorFactory.createException(6069,params);
        }
        if (start > length())
            throw errorFactory.createException(6077);

		if (pendingWrap) {
			pendingWrap = false;
			applyWrappers();		
		}
		
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			long pos = -1;
			try {
				pos = nativeClob.position(pattern, start);
			} catch (SQLException e) {
				if (connection != null && connection.isSessionInvalid(e)) {
					connection.setSessionInfo((SessionInfo) null);
					nativeClob = null;
					throw errorFactory.createException(6150);
				} else {
					throw e;
				}
			}
			return pos;
		}
	}

	/**
	 * @see java.sql.Clob#position(Clob, long)
	 */
	public long position(Clob searchClob, long start) throws SQLException {
		if ((searchClob==null) || (start <= 0)) {
            String [] params = {"Clob.position"} ;
			throw errorFactory.createException(6069,params);
        }

		if (start > length())
            throw errorFactory.createException(6077);

		if (pendingWrap) {
			pendingWrap = false;		
			applyWrappers();		
		}

		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			long pos = -1;
			int len = (int) searchClob.length(); 
			try {
				pos = nativeClob.position(searchClob.getSubString(1L,len), start);
			} catch (SQLException e) {
				if (connection != null && connection.isSessionInvalid(e)) {
					connection.setSessionInfo((SessionInfo) null);
					nativeClob = null;
					throw errorFactory.createException(6150);
				} else {
					throw e;
				}
			}
			return pos;
		}
	}

	public OutputStream setAsciiStream(long position) throws SQLException {
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			if (position <= 0) {
				String [] params = {"setAsciiStream"} ;
				throw errorFactory.createException(6069,params);
			}
	
			ClobOutputStream os = new ClobOutputStream(this, nativeClob, position, lockObject, errorFactory);
			setLastOutput(os);	
			return os;
		}
	}

	public Writer setCharacterStream(long position) throws SQLException {
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			if (position <= 0) {
				String [] params = {"setCharacterStream"} ;
				throw errorFactory.createException(6069,params);
			}
	
			ClobCharWriter os = new ClobCharWriter(this, nativeClob, position, lockObject, errorFactory);
			setLastOutput(os);	
			return os;
		}
	}

	public int setString(long pos, String str) throws SQLException {
		return setString(pos, str, 0, str.length());
	}

	public int setString(long pos, String str, int offset, int len) throws SQLException {
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);

			if (len == 0)
				return 0;
	
			if (pos <= 0 || offset < 0 || ((offset + len) > str.length())) {
				String [] params = {"setString"} ;
				throw errorFactory.createException(6069,params);
			}
	
			char [] hunk = str.toCharArray();
			int count = 0;
			try {
				count = nativeClob.setChars(pos,hunk,offset,len);
			} catch (SQLException e) {
				if (connection != null && connection.isSessionInvalid(e)) {
					connection.setSessionInfo((SessionInfo) null);
					nativeClob = null;
					throw errorFactory.createException(6150);
				} else {
					throw e;
				}
			}
			return count;
		}
	}

	public void truncate(long len) throws SQLException {
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);
	
			if (len < 0 || len > length()) {
				String [] params = {"truncate"} ;
				throw errorFactory.createException(6069,params);
			}
			try {
				nativeClob.truncate(len);
			} catch (SQLException e) {
				if (connection != null && connection.isSessionInvalid(e)) {
					connection.setSessionInfo((SessionInfo) null);
					nativeClob = null;
					throw errorFactory.createException(6150);
				} else {
					throw e;
				}
			}
		}
	}
	
	/**
	 * Closes all streams and releases the native clob. */
	private final void releaseAll() throws SQLException {
		closeInputStream();
		closeReader();
		closeLastOutput();

		if (nativeClob != null) {
			nativeClob.flush();
			nativeClob = null;
		}
	}

	/** Returns whethere there is a clob associated with this. */
	private final boolean hasNativeClob() {
		return (nativeClob != null);
	}
	
	/**
	 * Apply extra wrappers around the native type to enhance functionality. 
	 * @throws SQLException 
	 */
	private final void applyWrappers() throws SQLException {
		int chunkSize = (int) nativeClob.getMaxLength();
		if (chunkSize > 0) {
			nativeClob = new ChunkedClob(chunkSize, nativeClob, errorFactory);
		}

		if (!pendingWrap && !nativeClob.isSeekable()) {
			nativeClob = new SearchableCachingClob(nativeClob, errorFactory);
		}
}

	/**
	 * Close any existing Reader associated with this Clob prior to retaining
	 * the new one.
	 * @param value New reader.
	 */
	private final void setReader(Reader value) {
		closeReader();
		reader = value;
	}

	/**
	 * Close any existing InputStream associated with this Clob prior to retaining 
	 * the new one.
	 * @param value New InputStream.
	 */
	private final void setInputStream(InputStream value) {
		closeInputStream();
		inputStream = value;
	}
	
	/**
	 * Closes the Clob's InputStream, if any. */
	private final void closeInputStream() {
		if (inputStream != null) {
			try { inputStream.close(); } catch (IOException ex) { }
			inputStream = null;
		}
	}

	/** 
	 * Closes the Clob's Reader, if any. */
	private final void closeReader() {
		if (reader != null) {
			try { reader.close(); } catch (IOException ex) { }
			reader = null;
		}
	}

	private final void setLastOutput(Object value) {
		closeLastOutput();
		lastOutput = value;
	}

	private final void closeLastOutput() {
		if (lastOutput != null) {
			try {
				if (lastOutput instanceof OutputStream) {
					((OutputStream)lastOutput).close();
				} else if (lastOutput instanceof Writer) {
					((Writer)lastOutput).close();
				} else {
					com.obvivio.sforceutil.Assertions.check("Invalid lastOutputStream object",false);				
				}

			} catch (IOException ex) { }
			lastOutput = null;
		}
	}

	public void free() throws SQLException {
		releaseAll();
	}

	public Reader getCharacterStream(long pos, long len) throws SQLException {
		if ((pos <= 0) || (len < 0)) {
            String [] params = {"Clob.getCharacterStream"} ;
			throw errorFactory.createException(6069,params);
        }
		
		synchronized (lockObject) {
			if(nativeClob == null || (connection != null && (connection.impl == null || ((CloudConnectionBase) connection.impl).state == 1)))
				throw errorFactory.createException(6009);
			long clobLen = nativeClob.length();
			
			if ((pos-1) > clobLen)
	            throw errorFactory.createException(6077);

	        if ((pos-1 + len) > clobLen) {
				String [] params = {"Clob.getCharacterStream"} ;
				throw errorFactory.createException(6069,params);
	        }
		
			ClobCharReader clobReader = new ClobCharReader(this, nativeClob, pos, len, errorFactory);
			Reader rd;
			if (connection != null && connection.impl.isBufferingEnabled() ) {
				rd = new com.obvivio.sforceutil.LengthLimitedReader(clobReader,len);
			} else {
				rd = clobReader;
			}
			LengthTrackingReader r = new LengthTrackingReader(rd, len, connection, errorFactory);
			setReader(r);
			return r;
		}
	}	
}
