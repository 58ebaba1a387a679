/*
 * Writes bytes into a binary stream from a 1-based position that moves forward after each write.
 * Every write runs through the three-argument write under a shared lock, and close only drops the
 * writer so that later writes fail in checkOpen.
 */
package com.obvivio.jdbc.sforcebase;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * An OutputStream that writes into a binary stream starting at a given
 * position.
 */
public class LobOutputStream extends OutputStream {
  private static String footprint = "$Revision: #1 $";

  private LobStore store;

  private BinaryStream writer;

  private Object lock;

  private SqlExceptionGenerator errors;

  private long position;

  public LobOutputStream(LobStore store, BinaryStream writer, long position, Object lock,
          SqlExceptionGenerator errors) {
    this.store = store;
    this.writer = writer;
    this.lock = lock;
    this.errors = errors;
    // Positions below 1 are raised to 1, so a start of 0 or -5 writes from the first byte.
    if (position < 1)
      this.position = 1;
    else
      this.position = position;
  }

  public void write(int b) throws IOException {
    byte[] data = new byte[1];
    data[0] = (byte) b;

    write(data, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    // Synchronizing on the caller-supplied lock serializes these writes with any other code that
    // holds the same object.
    synchronized (lock) {
      checkOpen();

      // Don't do anything when length is 0.
      if (len == 0)
        return;

      if ((off < 0) || ((off + len) > b.length)) {
        String[] errParams = { new String("write") };
        Exception ex = errors.createException(6069, errParams);
        throw new IOException(ex.getMessage());
      } else {
        try {
          int writeCount = writer.read(position, b, off, len);
          position += writeCount;
          // The position has already moved by the partial count when a short write is reported.
          if (writeCount != len) {
            throw errors.createException(6079);
          }
        } catch (SQLException ex) {
          throw new IOException(ex.getMessage());
        }
      }
    }
  }

  /**
   * Closes this output stream.
   * 
   * @throws IOException if an I/O error occurs.
   */
  public void close() throws IOException {
    writer = null;
  }

  final void checkOpen() throws IOException {
    if (writer == null) {
      Exception ex = errors.createException(6009);
      throw new IOException(ex.getMessage());
    }
  }
}
