package com.obvivio.sforceutil;

/**
 * Manages I/O with a temporary file.
 */
public final class TempFile
{
	private static String footprint = "$Revision: #1 $";

	private java.io.File file;
	private java.io.RandomAccessFile randomAccessFile;

	/**
	 * Returns a temporary file.  The file name starts with
	 * a base filename, followed by a number if system-level
	 * temporary file creation is not supported.
	 *
	 * @param baseTempName string containing base temp filename.
	 * @return File object representing the temporary file.
	 */
	public static java.io.File createTempFile(final String baseTempName)
	throws java.io.IOException
	{
		java.io.File tempFile = null;

		// a null base name is reported as an IOException
		try
		{
			if (DriverVersion.supportsSystemTempFiles())
				tempFile = createSystemTempFile(baseTempName);
			else
				tempFile = createNumberedFile(baseTempName);
		}	// try
		catch (NullPointerException e)
		{
			throw(new java.io.IOException());
		}	// catch (NullPointerException e)

		return(tempFile);
	}	// createTempFile(String baseTempName)

	private static java.io.File createSystemTempFile(final String prefix)
	throws java.io.IOException
	{
		try
		{
			return((java.io.File)java.security.AccessController.doPrivileged(
				new java.security.PrivilegedExceptionAction()
				{
					public Object run()
					throws java.io.IOException
					{
						java.io.File dirFile = new java.io.File(System.getProperty("java.io.tmpdir"));
						java.io.File tempFile = null;
			
						if (!dirFile.exists() && !dirFile.mkdirs())
							throw(new SforceException(1047).toIOException());
			
						tempFile = java.io.File.createTempFile(prefix,null,null);
						tempFile.deleteOnExit();
			
						return tempFile;
					}	// run()
				}
			));
		}	// try
		catch (java.security.PrivilegedActionException e)
		{
			throw((java.io.IOException)e.getException());
		}	// catch (java.security.PrivilegedActionException e)
	}	// createSystemTempFile(final String prefix)

	private static java.io.File createNumberedFile(final String baseTempName)
	throws java.io.IOException
	{
		java.io.File tempFile = null;
		int q = 0;

		do
		{
			tempFile = new java.io.File(baseTempName + java.lang.Integer.toString(q++));
		} while (tempFile.exists());

		return tempFile;
	}	// createNumberedFile(final String baseTempName)

	public void open(String baseTempName)
	throws SforceException
	{
		try
		{
			file = createTempFile(baseTempName);
			try
			{
				randomAccessFile = (java.io.RandomAccessFile)java.security.AccessController.doPrivileged(
					new java.security.PrivilegedExceptionAction()
					{
						public Object run()
						throws java.io.IOException
						{
							return new java.io.RandomAccessFile(file, "rw");
						}	// run()
					}
				);
			}	// try
			catch (java.security.PrivilegedActionException e)
			{
				throw((java.io.IOException)e.getException());
			}	// catch (java.security.PrivilegedActionException e)
		}	// try
		catch (java.io.IOException e)
		{
			throw(new SforceException(1012,e.getMessage()));
		}	// catch (java.io.IOException e)
	}	// open()

	public void close()
	throws java.io.IOException
	{
		try
		{
			randomAccessFile.close();
			randomAccessFile = null;
	
			java.security.AccessController.doPrivileged(
				new java.security.PrivilegedAction()
				{
					public Object run()
					{
						file.delete();
						return null;
					}	// run()
				}
			);
	
			file = null;
		}	// try
		catch (java.io.IOException e)
		{
			// close quietly
		}	// catch
	}	// close()

	/**
	 * Writes a buffer at a specific position in the temp file.
	 * @param position file offset to write at.
	 * @param buffer data to write to the temp file.
	*/
	public void write(long position, byte[] buffer)
	throws SforceException
	{
		try
		{
			randomAccessFile.seek(position);
			randomAccessFile.write(buffer);
		}	// try
		catch (java.io.IOException e)
		{
			throw(new SforceException(1013,e.getMessage()));
		}	// catch (java.io.IOException e)
	}	// write(long position, byte[] buffer)

	/**
	 * Reads a buffer from a specific position in the temp file.
	 * @param position file offset to read from.
	 * @param buffer buffer used to hold the data.
	 */
	public void read(long position, byte[] buffer)
	throws SforceException
	{
		try
		{
			randomAccessFile.seek(position);
			randomAccessFile.read(buffer);
		}	// try
		catch (java.io.IOException e)
		{
			throw(new SforceException(1014,e.getMessage()));
		}	// catch (java.io.IOException e)
	}	// read(long position, byte[] buffer)

	/**
	 * Sets the length of the temp file.	This is handy for truncating
	 * the temp file after the last page.
	 * @param length long integer describing the length of the file.
	 */
	public void setLength(long length)
	throws SforceException
	{
		try
		{
			randomAccessFile.setLength(length);
		}	// try
		catch (java.io.IOException e)
		{
			throw(new SforceException(1015,e.getMessage()));
		}	// catch (java.io.IOException e)
	}	// setLength(long length)

	protected void finalize()
	throws java.lang.Throwable
	{
		close();
	}	// finalize()
}	// class TempFile
