/*
 * Wraps a character Reader so that reads are checked against a declared length and capped by an
 * optional limit. The position count is shared by read, skip and reset. Each operation
 * synchronizes on a lock: the connection when one is given, otherwise the reader itself. Unless
 * validation is disabled, the connection state is checked before each read, skip or reset. When
 * the declared length is -1, getLength buffers the whole source, swaps in a reader over those
 * bytes and derives the length from the byte count, and close later releases that buffer.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

public class LengthTrackingReader extends Reader
{
  private static String footprint = "$Revision: #5 $";

  BaseConnection connection;

  Object lock;

  boolean closed;

  /**
   * A value of -1 means the length is unknown, and reads then skip every length mismatch check.
   */
  long length;

  long position;

  com.obvivio.sforceutil.ByteStore buffer;

  /**
   * Reads return -1 once position equals this cap, and bulk reads and skips are trimmed so
   * position does not pass it; the default of Long.MAX_VALUE leaves reads uncapped.
   */
  public long limit = Long.MAX_VALUE;

  com.obvivio.jdbc.sforcebase.SqlExceptionGenerator messages;

  boolean needsValidation = true;

  public LengthTrackingReader(Reader source, long length, BaseConnection connection, com.obvivio.jdbc.sforcebase.SqlExceptionGenerator messages)
  {
    this.source = source;
    this.messages = messages;
    this.length = length;
    this.position = 0;
    this.closed = false;
    this.connection = connection;

    // setConnection later makes a newly supplied connection the lock as well.
    if (connection != null)
      // The lock is the connection
      this.lock = connection;
    else
      // The lock is this
      this.lock = this;
  }

  final void disableValidation()
  {
    needsValidation = false;
  }

  final void checkOpen() throws IOException
  {
    // Fails with message 6009 when this reader is closed, or when the connection has no impl or
    // its impl is in state 1.
    if (closed || connection != null && (connection.impl == null || ((com.obvivio.jdbc.sforcebase.CloudConnectionBase) connection.impl).state == 1))
    {
      IOException cause = new IOException(messages.createException(6009)
          .getMessage());

      throw cause;
    }
  }

  final void setConnection(BaseConnection connection)
  {
    this.connection = connection;
    lock = connection;
  }

  @Override
  public void close() throws IOException
  {
    synchronized (lock)
    {
      // A second close does nothing, and a failure to release the buffer is ignored, so the reader
      // still ends up closed.
      if (!closed)
      {
        source.close();
        closed = true;

        if (this.buffer != null)
          try
          {
            this.buffer.release(true);
            this.buffer = null;
          }
          catch (com.obvivio.sforceutil.SforceException ex)
          {
          }
      }
    }
  }

  @Override
  public synchronized void mark(int readAheadLimit) throws IOException
  {
    synchronized (lock)
    {
      if (!closed)
        source.mark(readAheadLimit);
    }
  }

  @Override
  public boolean markSupported()
  {
    synchronized (lock)
    {
      if (!closed)
        return source.markSupported();

      return false;
    }
  }

  @Override
  public int read() throws IOException
  {
    synchronized (lock)
    {
      if (needsValidation)
        checkOpen();

      // At the limit, end of stream is reported without touching the source.
      if (position == limit)
        return -1;

      final int value = source.read();

      // With a declared length of 10, a source that ends after 8 chars fails because 8 != 10, and
      // an 11th char fails because 11 > 10; both raise message 6031.
      if (length != -1)
      {
        boolean lengthMismatch = false;

        if (value == -1)
        {
          if (position != length)
            lengthMismatch = true;
        }
        else
        {
          ++position;
          if (position > length)
            lengthMismatch = true;
        }

        if (lengthMismatch)
        {
          String cause = messages.getMessages().getDefaultMessages()
              .getMessage(6031, null);

          throw new IOException(cause);
        }
      }

      return value;
    }
  }

  @Override
  public int read(char[] chars, int offset, int count) throws IOException
  {
    synchronized (lock)
    {
      if (needsValidation)
        checkOpen();

      if (position == limit)
        return -1;

      // The requested count must fit in the array after offset, or message 6065 is raised.
      if (chars.length - offset < count)
      {
        IOException cause = new IOException(messages.createException(
            6065)
            .getMessage());

        throw cause;
      }

      // With limit 100, position 95 and count 10, the count becomes 5.
      if (position + count > limit)
        count = (int) (limit - position);

      int value = source.read(chars, offset, count);

      if (length != -1)
      {
        boolean lengthMismatch = false;

        if (value == -1)
        {
          if (position != length)
            lengthMismatch = true;
        }
        else
        {
          position += value;
          if (position > length)
            lengthMismatch = true;
        }

        if (lengthMismatch)
        {
          String cause = messages.getMessages().getDefaultMessages()
              .getMessage(6031,
                  null);

          throw new IOException(cause);
        }
      }

      return value;
    }
  }

  @Override
  public int read(char[] chars) throws IOException
  {
    synchronized (lock)
    {
      return read(chars, 0, chars.length);
    }
  }

  @Override
  public synchronized void reset() throws IOException
  {
    synchronized (lock)
    {
      if (needsValidation)
        checkOpen();

      source.reset();
      position = 0;
    }
  }

  @Override
  public long skip(long chars) throws IOException
  {
    synchronized (lock)
    {
      if (needsValidation)
        checkOpen();

      // Skips are trimmed to what remains before the limit but are not checked against the
      // declared length.
      if (chars > limit - position)
        chars = limit - position;

      long skipped = source.skip(chars);
      position += skipped;

      return skipped;
    }
  }

  public long getDeclaredLength()
  {
    return length;
  }

  public long getLength() throws SQLException
  {
    if (length == -1)
      bufferContent();

    return length;
  }

  /**
   * Converts the source through a char-to-byte stream and appends each 1024-byte chunk to the
   * store at offset tell, so tell ends as the total byte count.
   */
  public long bufferContent() throws SQLException
  {
    try
    {
      InputStream stream = new com.obvivio.sforceutil.CharToByteStream(
          source);

      buffer = new com.obvivio.sforceutil.ByteStore(2048);
      long tell = 0;
      int code = 0;

      byte[] chars = new byte[1024];

      while (code != -1)
      {
        code = stream.read(chars);

        if (code != -1)
        {
          buffer.write(tell, chars, 0, code);
          tell += code;
        }
      }

      stream.close();

      source.close();
      // The original source is fully consumed at this point, so later reads come from a reader
      // over the buffered bytes.
      source = new com.obvivio.sforceutil.ByteArrayReader(buffer.toByteArray());

      // Two bytes per character
      length = tell / 2;

      // For example, 6 buffered bytes give a length of 3.
      return length;
    }
    catch (IOException caught)
    {
      // IO and store failures both reach callers as SQLException through the message generator.
      throw messages.wrapException(caught);
    }
    catch (com.obvivio.sforceutil.SforceException caught)
    {
      throw messages.wrapException(caught);
    }
  }

  /**
   * Not final because bufferContent replaces it.
   */
  Reader source;

}
