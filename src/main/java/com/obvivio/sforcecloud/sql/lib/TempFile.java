package com.obvivio.sforcecloud.sql.lib;

import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.TextCodec;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A byte buffer that moves to a temp file once it holds more than threshold
 * bytes. Then the file holds the first fileLength bytes and data the rest,
 * up to data.length, before they are written to the file.
 */
public class TempFile {

  static final int tailSize = 8192;

  private final File dir;
  private final int threshold;
  private byte[] data = new byte[256];
  private int length;
  private int fileLength;
  private File file;
  private RandomAccessFile raf;

  TempFile(
    final File dir,
    final int threshold
    ) {

    this.dir = dir;
    this.threshold = threshold;
  }

  public int size(
    ) {

    return length;
  }

  /** Empties the buffer and answers a stream that fills it. */
  public OutputStream openOutput(
    ) {

    clear();
    return new OutputStream() {

      public void write(
        int b
        ) throws IOException {

        append(new byte[] { (byte) b }, 0, 1);
      }

      public void write(
        byte[] b,
        int offset,
        int len
        ) throws IOException {

        append(b, offset, len);
      }
    };
  }

  /** A stream over the bytes held now. */
  public InputStream openInput(
    ) {

    return new InputStream() {

      int pos;

      public int read(
        ) throws IOException {

        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
      }

      public int read(
        byte[] b,
        int offset,
        int len
        ) throws IOException {

        if (pos >= length) {
          return -1;
        }
        int n = readAt(pos, b, offset, Math.min(len, length - pos));
        pos += n;
        return n;
      }

      public int available(
        ) {

        return length - pos;
      }
    };
  }

  /** Empties the buffer, fills it from in to its end, answers openInput(). */
  public InputStream wrapInput(
    final InputStream in
    ) throws IOException {

    clear();
    byte[] b = new byte[tailSize];
    for (int n; (n = in.read(b)) > 0; ) {
      append(b, 0, n);
    }
    return openInput();
  }

  /** The bytes held; the first size() of the array answered. */
  public byte[] bytes(
    ) throws IOException {

    if (raf == null) {
      return data;
    }
    byte[] b = new byte[length];
    for (int pos = 0; pos < length; ) {
      pos += readAt(pos, b, pos, length - pos);
    }
    return b;
  }

  public String readText(
    final TextCodec codec
    ) throws SforceException {

    try {
      return codec.decode(bytes(), 0, length);
    }
    catch (IOException ex) {
      throw new SforceException(1014, ex.getMessage());
    }
  }

  /**
   * Empties the buffer and answers an array of at least size bytes to fill
   * in memory; setLength then says how many were filled.
   */
  public byte[] allocate(
    final int size
    ) {

    clear();
    if (data.length < size) {
      data = new byte[size];
    }
    return data;
  }

  public void setLength(
    final int size
    ) {

    length = size;
  }

  void release(
    ) {

    clear();
    data = new byte[0];
  }

  private void clear(
    ) {

    length = 0;
    fileLength = 0;
    if (raf != null) {
      try {
        raf.close();
      }
      catch (IOException ignore) {
      }
      raf = null;
      file.delete();
      file = null;
    }
  }

  private void append(
    final byte[] b,
    final int offset,
    final int len
    ) throws IOException {

    if (raf == null && length + len > threshold) {
      if (dir != null) {
        dir.mkdirs();
      }
      file = File.createTempFile("clouddb", ".tmp", dir);
      raf = new RandomAccessFile(file, "rw");
      raf.write(data, 0, length);
      fileLength = length;
      if (data.length < tailSize) {
        data = new byte[tailSize];
      }
    }
    int tail = length - fileLength;
    if (raf != null && tail + len > data.length) {
      raf.seek(fileLength);
      raf.write(data, 0, tail);
      fileLength = length;
      tail = 0;
      if (len > data.length) {
        raf.write(b, offset, len);
        fileLength = length += len;
        return;
      }
    }
    if (tail + len > data.length) {
      byte[] grown = new byte[Math.max(tail + len, Math.min(threshold, data.length * 2))];
      System.arraycopy(data, 0, grown, 0, tail);
      data = grown;
    }
    System.arraycopy(b, offset, data, tail, len);
    length += len;
  }

  private int readAt(
    final int pos,
    final byte[] b,
    final int offset,
    final int len
    ) throws IOException {

    if (pos < fileLength) {
      raf.seek(pos);
      int n = raf.read(b, offset, Math.min(len, fileLength - pos));
      if (n < 0) {
        throw new IOException("Temp file " + file + " is shorter than written");
      }
      return n;
    }
    System.arraycopy(data, pos - fileLength, b, offset, len);
    return len;
  }
}
