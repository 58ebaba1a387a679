/*
 * Caches a result set so it can be scrolled. Each fetched row is serialized into dataBuffer as,
 * per column, a two-byte type code followed by the value's own encoding, and offsetBuffer records
 * where each row starts as an eight-byte big-endian long. moveTo and fetchAll pull rows from
 * source on demand, and moving to a row decodes it into the reused cachedValues array that
 * getValue serves. Column values write and read through this class as ValueWriter and ValueReader.
 * Stream and LOB contents go to a temp file created on first use, and dataBuffer keeps only their
 * file offsets and stream lengths; all reads and writes share byteBuf and the position cursor.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ByteStore;
import com.obvivio.sforceutil.LobMetadata;
import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.TempFile;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;

/**
 * Cache data in a temporary file.
 */
public final class TempFileResultSet extends BaseResultSet2
    implements ValueWriter,ValueReader
{
  private static String footprint = "$Revision: #1 $";

  /**
   * If true, the temp file has been opened. This class uses lazy initialization
   * of the temp file -- it's not created unless it's needed.
   */
  private boolean fileOpened = false;

  /**
   * Temp file holding stream and LOB data. Query results are written
   * row-by-row into the data buffer; each column is stored as its type code
   * followed by its data.
   */
  private File tempFile;
  /**
   * Opened read/write on tempFile by openFile. Stream and LOB bytes are always appended at its
   * end, so an offset already recorded in dataBuffer keeps pointing at the same data.
   */
  private RandomAccessFile raf;
  /**
   * Buffer that stores the query result data stream.
   */
  private final ByteStore dataBuffer;

  /**
   * The offsetBuffer stores the row offsets in the corresponding dataBuffer.
   * offsetBuffer stores a contiguous list of long values. Each long value
   * represents a single row offset (position). The row offsets allow the cached
   * result to be read backwards, to jump to any row, etc.
   */
  private final ByteStore offsetBuffer;

  /**
   * A count of the total number of rows fetched thus far, or 0 if no rows have
   * been fetched.
   */
  private int rowCount = 0;

  /**
   * Values cached for the current row.
   */
  private ColumnValue[] cachedValues;

  /**
   * If true, then the server-side cursor has no additional rows.
   */
  private boolean atEnd = false;

  /**
   * When nonzero, caps how much of each stream or reader writeStream and writeReader copy into the
   * temp file; 0 means copy to the end.
   */
  private int fetchSize;

  /**
   * General-purpose 8-byte array. Convenient for handling problem of how to
   * read a long value from a file without performing allocation of byte buffer.
   */
  private final byte[] byteBuf;

  /**
   * Default buffer size for data cache.
   */
  static int defaultBufferSize = 1024;

  /**
   * Initial size given to dataBuffer; a caller's 0 becomes 2 MB.
   */
  private final int bufferSize;

  /**
   * Supplies the value factory, error factory and LOB settings used while caching and decoding.
   */
  private final BaseConnection connection;

  /**
   * Current read position in the data buffer.
   */
  private long position;
  /**
   * Reused by readString so decoding a string does not allocate a new builder; it is cleared
   * before each use.
   */
  private final StringBuilder stringBuf = new StringBuilder(64);


  /**
   * Construct a TempFileResultSet.
   *
   * @param initialSize the size of initial buffer
   */
  public TempFileResultSet(int initialSize,BaseConnection connection)
  {
    // 1024*1024*2 is 2,097,152 bytes.
    if (initialSize==0)
      initialSize = 1024*1024*2; // default to 2 MB
    bufferSize = initialSize;
    this.connection = connection;
    valueFactory = connection.valueFactory;
    dataBuffer = new ByteStore(initialSize);
    offsetBuffer = new ByteStore(16);
    byteBuf = new byte[8];
  }


  /**
   * Starts with a 2048-byte data buffer.
   */
  public TempFileResultSet(BaseConnection connection)
  {
    this(2048,connection);
  }

  @Override
  public void initialize()
      throws SQLException
  {
    // Reset before moveTo(1) so that the first stream or LOB cached afterwards makes openFile
    // create a temp file.
    fileOpened = false;
    super.initialize();
    // Caches row 1 plus one lookahead row and decodes row 1 into cachedValues.
    moveTo(1);
  }

  @Override
  final void setFetchSize(int size)
  {
    fetchSize=size;
  }

  private final void openFile()
      throws SQLException
  {
    // Returns at once when the file is already open, so every write of a stream or LOB can call
    // this first.
    if (fileOpened==true)
      return;
    try
    {
      tempFile = TempFile.createTempFile("scb_");
      try
      {
        // Opening inside doPrivileged lets the file be opened with this code's own permissions
        // rather than those of its callers.
        raf = (RandomAccessFile) AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
              public Object run() throws IOException
              {
                return new RandomAccessFile(tempFile, "rw");
              }
            });
      }
      catch (PrivilegedActionException pae)
      {
        // run only declares IOException, so the checked exception inside the wrapper is an
        // IOException.
        throw (IOException) pae.getException();
      }
      // Set only after both the file and the RandomAccessFile exist, so a failure leaves the next
      // call free to try again.
      fileOpened = true;
    }
    catch (IOException e)
    {
      // Any IOException is rethrown as a SQLException chained with code 6038 and "TMPDIR".
      SQLException tmpExcep = connection.errorFactory().wrapException(e);
      tmpExcep = connection.errorFactory().chainException(tmpExcep,
          6038, "TMPDIR");
      throw tmpExcep;
    }
  }

  /**
   * Close cursor and release any open resouces.
   */
  @Override
  public void close()
      throws SQLException
  {
    super.close();
    // remove cached data files
    try
    {
      // Cleanup runs after super.close. Any exception from clearing buffers, closing raf or
      // deleting the file is swallowed, so close only throws what super.close throws.
      dataBuffer.clear();
      offsetBuffer.clear();
      // raf and tempFile stay null when no stream or LOB was ever cached, hence the checks.
      if (raf!=null)
        raf.close();
      AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        if (tempFile != null)
        {
          tempFile.delete();
        }
        return null;
      }
    });
      
    }
    // unable to delete temp files - permission or other error
    catch (Exception e)
    {
    }
  }

  /**
   * Close cursor and release any open resouces.
   */
  @Override
  public void release()
      throws SQLException
  {
    // Releases source instead of closing this cursor, then clears the buffers and removes the temp
    // file, ignoring any exception.
    source.release();
    // remove cached data files
    try
    {
      dataBuffer.clear();
      offsetBuffer.clear();
      raf.close();
      AccessController.doPrivileged(new PrivilegedAction()
    {
      public Object run()
      {
        tempFile.delete();
        return null;
      }
    });
    }
    // unable to delete temp files - permission or other error
    catch (Exception e)
    {
    }
  }


  /**
   * cache provides scrollable result
   */
  @Override
  public int resultSetType()
  {
    return 1004;
  }

  /**
   * cache is read-only
   */
  @Override
  public int concurrency()
  {
    return 2;
  }

  @Override
  public boolean moveTo(int row)
      throws SQLException
  {
    // Caches rows up to row, then tries one more, so atEnd and totalRowCount are known when row is
    // the last. Example: with 5 rows cached and 7 in the source, moveTo(7) reads rows 6 and 7,
    // tries row 8 and marks the end, then decodes row 7.
    boolean result = fetchRows(row);
    if (result)
      fetchRows(row+1); // attempt to fetch one more row
    if (result)
    {
      if (row > rowCount)
        result = false;
      else
        result = loadRowValues(row - 1);
    }
    return result;
  }

  private final boolean fetchRows(int requestedRows)
      throws SQLException
  {
    boolean result = true;
    // requestedRows is an absolute row count; only rows not yet cached are read.
    if (requestedRows > rowCount)
      result = readRows(requestedRows - rowCount,false,0);
    return result;
  }

  private final boolean readRows(int requestedRows,boolean fetchFirst,int startAtField)
      throws SQLException
  {
    boolean result = true;
    // Reads up to requestedRows more rows and returns false once source is exhausted. With
    // fetchFirst, the row source already sits on is cached without calling fetchNext; if source's
    // totalRowCount is 0, the cache is marked at end before that.
    if (fetchFirst && ((BaseResultSet)source).totalRowCount==0)
      atEnd=true;
    for (int i=0; result && i<requestedRows; ++i)
    {
      // Only one row is read during each iteration of this loop.
      if (atEnd) // Allow for last row of stream to be last row of data
        result = false;
      else if (fetchFirst) // the current server-side row is read without advancing
        fetchFirst = false;
      else
        result = source.fetchNext();
      if (result)
      {
        ++rowCount;
        // startAtField is reset below, so only the first row read can skip leading columns.
        loadRow(startAtField);
        fetchFirst = false;
        // only the first row may start at a column other than the first
        startAtField=0;
      }
      else
      {
        atEnd = true;
        // no more rows: record the total row count
        totalRowCount = rowCount;
      }
    }
    return result;
  }

  /**
   * Load the current server-side row into the local cache.
   */
  private final void loadRow(int startAtField)
      throws SQLException
  {
    try
    {
      // Records this row's start in dataBuffer before writing it, so row n (0-based) is found at
      // byte n*8 of offsetBuffer.
      longToBuf(dataBuffer.size());
      offsetBuffer.append(byteBuf, 0, 8);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
    int nc = metadata.columnCount(0);
    for (int i = startAtField; i < nc; ++i)
    {
      ColumnMetadata md = metadata.getColumn(i + 1);
      ColumnValue val = source.getValue(i + 1, md.valueType);
      // The type code precedes each value so loadRowValues can create or keep a ColumnValue able
      // to decode it.
      writeShort((short) val.getValueType());
      val.writeTo(this);
    }

  }


  /**
   * Load column values for the specified row into the local cache.
   */
  private final boolean loadRowValues(int row)
      throws SQLException
  {
    // Each offset takes 8 bytes, so 0-based row 3 sits at byte 24.
    long bufpos = row << 3;
    try
    {
      offsetBuffer.read(bufpos, byteBuf, 0, 8);
      // position now points at the row's first type code, and readShort and readFrom below advance
      // it column by column.
      position = bufToLong();
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }

    // Created once and reused for every row. A slot is rebuilt only when it is empty or its value
    // does not support the stored type code.
    if (cachedValues == null)
      cachedValues = new ColumnValue[metadata.columnCount(0)];

    int nc = metadata.columnCount(0);
    for (int i = 0; i < nc; ++i)
    {
      short type = readShort();
      ColumnValue val = cachedValues[i];
      if (val == null)
      {
        ColumnMetadata md = metadata.getColumn(i + 1);
        val = cachedValues[i] = connection.valueFactory.create(type, md);
        // These two codes yield ClobValue and BlobValue instances, which also get LOB metadata
        // from the column and the connection's LOB settings.
        if (type == 116)
        {
          LobMetadata mdc = md.getLobMetadata(connection.lobSettings());
          ((ClobValue) val).setLobMetadata(mdc);
        }
        else if (type == 117)
        {
          LobMetadata mdc = md.getLobMetadata(connection.lobSettings());
          ((BlobValue) val).setLobMetadata(mdc);
        }
      }
      else if (val.supportsType((int) type) == false)
      {
        ColumnMetadata md = metadata.getColumn(i + 1);
        val = cachedValues[i] = connection.valueFactory.create(type, md);
      }
      // readFrom consumes what the matching writeTo produced, leaving position at the next
      // column's type code.
      val.readFrom(this);
    }

    return true;
  }


  @Override
  public ColumnValue getValue(int col, int rowNumber)
      throws SQLException
  {
    // col is 1-based, and the value comes from the row last decoded by loadRowValues, whatever
    // rowNumber is.
    ColumnValue val = cachedValues[col - 1];
    // A stored stream or reader is replaced by a new one built from the same file, start and
    // length, so each call hands out a separate object over that region of the temp file.
    if (val.hasStream())
    {
      Object u = val.getObject();
      if (u instanceof RandomAccessInputStream)
      {
        RandomAccessInputStream stream = (RandomAccessInputStream) u;
        RandomAccessInputStream copy = new RandomAccessInputStream(stream.file, stream.start
            , stream.length);
        val.setValue(val.getValueType(), copy);
      }
      else if (u instanceof RandomAccessReader)
      {
        RandomAccessReader reader = (RandomAccessReader) u;
        RandomAccessReader copy = new RandomAccessReader(reader.file, reader.start
            , reader.length);
        val.setValue(val.getValueType(), copy);

      }
    }
    return val;
  }

  @Override
  public boolean fetchAll(int totalRows)
      throws SQLException
  {
    // totalRows is -1 or a starting column index. When nothing is cached and it is not -1, the row
    // source is on is cached from that column onward, then decoded as row 1 and made current.
    // Example: fetchAll(2) on an empty cache stores the current row from the third column onward,
    // then every remaining row. fetchAll(-1) just reads all remaining rows, and the method always
    // returns true.
    boolean noRow = dataBuffer.size() == 0;
    boolean total = totalRows==-1;
    boolean firstColumn=false;
    if (totalRows==-1)
      totalRows=0;
    if (noRow)
    {
      // With an empty cache, fileOpened is cleared so a stream or LOB in these rows makes openFile
      // create a temp file.
      fileOpened=false;
      if (total==false)
        firstColumn=true;
    }
    readRows(Integer.MAX_VALUE,firstColumn,totalRows);
    if (noRow && total==false && rowCount>0)
    {
      loadRowValues(0);
      currentRow = 1;
    }
    return true;
  }

  public void writeShort(short val)
      throws SQLException
  {
    try
    {
      // Big-endian: 0x1234 is written as 0x12 then 0x34, the order readShort and readChar use to
      // rebuild it.
      byteBuf[0] = (byte) ((val >>> 8) & 0xFF);
      byteBuf[1] = (byte) ((val >>> 0) & 0xFF);
      dataBuffer.append(byteBuf, 0, 2);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeInt(int val)
      throws SQLException
  {
    try
    {
      // Four bytes, most significant first, read back by readInt.
      byteBuf[0] = (byte) ((val >>> 24) & 0xFF);
      byteBuf[1] = (byte) ((val >>> 16) & 0xFF);
      byteBuf[2] = (byte) ((val >>> 8) & 0xFF);
      byteBuf[3] = (byte) ((val >>> 0) & 0xFF);
      dataBuffer.append(byteBuf, 0, 4);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeLong(long val)
      throws SQLException
  {
    try
    {
      longToBuf(val);
      dataBuffer.append(byteBuf, 0, 8);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeByte(byte val)
      throws SQLException
  {
    try
    {
      // Single raw byte, read back by readByte.
      byteBuf[0] = val;
      dataBuffer.append(byteBuf, 0, 1);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeBytes(byte u[], int offset, int len)
      throws SQLException
  {
    try
    {
      // Raw bytes with no length prefix; readBytes must be given the same len.
      dataBuffer.append(u, offset, len);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeBoolean(boolean val)
      throws SQLException
  {
    try
    {
      // Only 0 or 1 is written; readBoolean treats any byte other than 1 as false.
      byteBuf[0] = (byte) (val ? 1 : 0);
      dataBuffer.append(byteBuf, 0, 1);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeChar(char val)
      throws SQLException
  {
    try
    {
      byteBuf[0] = (byte) ((val >>> 8) & 0xFF);
      byteBuf[1] = (byte) ((val >>> 0) & 0xFF);
      dataBuffer.append(byteBuf, 0, 2);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeString(String val)
      throws SQLException
  {
    try
    {
      // A length prefix of -1 marks null, which readString returns as null. Otherwise each UTF-16
      // code unit takes two big-endian bytes, so "ab" is the four length bytes 00 00 00 02
      // followed by 00 61 00 62.
      int cw = val == null ? -1 : val.length();
      byteBuf[0] = (byte) ((cw >>> 24) & 0xFF);
      byteBuf[1] = (byte) ((cw >>> 16) & 0xFF);
      byteBuf[2] = (byte) ((cw >>> 8) & 0xFF);
      byteBuf[3] = (byte) ((cw >>> 0) & 0xFF);
      dataBuffer.append(byteBuf, 0, 4);
      for (int i = 0; i < cw; ++i)
      {
        char w = val.charAt(i);
        byteBuf[0] = (byte) ((w >>> 8) & 0xFF);
        byteBuf[1] = (byte) ((w >>> 0) & 0xFF);
        dataBuffer.append(byteBuf, 0, 2);
      }
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeDouble(double val)
      throws SQLException
  {
    // Stored as the IEEE bit pattern via writeLong, so readDouble restores the same value.
    writeLong(Double.doubleToLongBits(val));
  }

  public void writeFloat(float val)
      throws SQLException
  {
    writeInt(Float.floatToIntBits(val));
  }

  public void writeChars(char val[], int offset, int len)
      throws SQLException
  {
    try
    {
      // No length prefix is written, so readChars must be given the same len.
      for (int i = 0; i < len; ++i)
      {
        final char w = val[offset + i];
        byteBuf[0] = (byte) ((w >>> 8) & 0xFF);
        byteBuf[1] = (byte) ((w >>> 0) & 0xFF);
        dataBuffer.append(byteBuf, 0, 2);
      }
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void writeStream(InputStream in, boolean isBinary)
      throws SQLException
  {
    openFile();
    try
    {
      // dataBuffer records the temp file offset where the bytes begin and, after copying, the byte
      // count; readStream reads these two longs back in that order.
      writeLong(raf.length());
      long numBytesRead = 0;

      // Appending at the end leaves earlier streams' bytes and recorded offsets untouched.
      raf.seek(raf.length());

      // The limit is fetchSize*2 bytes for binary data and fetchSize for character data. With
      // fetchSize 0, chunks are 2048 or 1024 bytes and the whole stream is copied.
      int chunkSize = 1024;
      if (isBinary)
      {
        if (fetchSize!=0)
           chunkSize = fetchSize*2;
        else
           chunkSize = 1024*2;
      }
      else
      {
        if (fetchSize!=0)
           chunkSize = fetchSize;
        else
           chunkSize = 1024;
      }

      byte[] buf = new byte[chunkSize];
      int numRead =  in.read(buf,0,chunkSize);
      while(numRead!=-1)
      {
        raf.write(buf,0,numRead);
        numBytesRead+=numRead;
        // With fetchSize set, copying stops once a read fills the current chunk; otherwise the
        // next chunk shrinks to what remains of the limit. Example: fetchSize 100 on binary data
        // gives a limit of 200 bytes. A first read of 150 bytes makes the next chunk 50, and a
        // 50-byte read then ends the copy at 200 bytes.
        if (fetchSize!=0)
        {
          if (numRead>=chunkSize)
             break;
          chunkSize = (isBinary ? fetchSize*2 : fetchSize) - (int)numBytesRead;
        }
        numRead =  in.read(buf,0,chunkSize);
      }
      writeLong(numBytesRead);
    }
    catch (IOException e)
    {
      throw wrapException(e);
    }
  }

  public void writeBinaryLob(BlobContent blob)
      throws SQLException
  {
    openFile();
    try
    {
      // Only the start offset is recorded. source.writeBlob writes the content, and readBinaryLob
      // passes the same offset back to source.readBlob.
      writeLong(raf.length());
      raf.seek(raf.length());
      source.writeBlob(raf,blob);
    }
    catch (IOException e)
    {
      throw wrapException(e);
    }
  }

  public void writeReader(Reader in)
      throws SQLException
  {
    openFile();

    try
    {
      writeLong(raf.length());
      long numBytesRead = 0;

      raf.seek(raf.length());

      int chunkSize = 1024;
      if (fetchSize!=0)
         chunkSize = fetchSize;

      char[] buf = new char[chunkSize];
      int numRead =  in.read(buf,0,chunkSize);
      while(numRead!=-1)
      {
        // RandomAccessFile.writeChar writes two bytes per char, so numBytesRead counts bytes,
        // twice the number of chars.
        for(int i=0;i<numRead;i++)
           raf.writeChar(buf[i]);
        numBytesRead+=(numRead<<1);
        if (fetchSize!=0)
        {
          if (numRead>=chunkSize)
             break;
          // The next chunk is fetchSize minus the chars already copied. Example: with fetchSize
          // 100 and a first read of 60 chars (120 bytes), the next chunk is 40 chars.
          chunkSize = fetchSize - (int)(numBytesRead/2);
        }
        numRead =  in.read(buf,0,chunkSize);
      }
      writeLong(numBytesRead);
    }
    catch (IOException e)
    {
      throw wrapException(e);
    }
  }

  public void writeCharLob(ClobContent clob)
      throws SQLException
  {
    openFile();
    try
    {
      // Same layout as writeBinaryLob: start offset in dataBuffer, content written by
      // source.writeClob.
      writeLong(raf.length());
      raf.seek(raf.length());
      source.writeClob(raf,clob);
    }
    catch (IOException e)
    {
      throw wrapException(e);
    }
  }

  public boolean readBoolean()
      throws SQLException
  {
    try
    {
      // Each read* method reads at position and advances it by the bytes consumed, mirroring the
      // matching write* method.
      dataBuffer.read(position++, byteBuf, 0, 1);
      return byteBuf[0] == 1;
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public byte readByte()
      throws SQLException
  {
    try
    {
      dataBuffer.read(position++, byteBuf, 0, 1);
      return byteBuf[0];
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public char readChar()
      throws SQLException
  {
    try
    {
      dataBuffer.read(position, byteBuf, 0, 2);
      position += 2;
      return (char) (((byteBuf[0] & 0xFF) << 8) + (0xFF & (byteBuf[1])));
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void readBytes(byte u[], int offset, int len)
      throws SQLException
  {
    try
    {
      dataBuffer.read(position, u, offset, len);
      position += len;
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public int readInt()
      throws SQLException
  {
    try
    {
      dataBuffer.read(position, byteBuf, 0, 4);
      position += 4;
      return ((byteBuf[0] & 0xFF) << 24)
          + ((byteBuf[1] & 0xFF) << 16)
          + ((byteBuf[2] & 0xFF) << 8)
          + (0xFF & (byteBuf[3]));
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public long readLong()
      throws SQLException
  {
    try
    {
      dataBuffer.read(position, byteBuf, 0, 8);
      position += 8;
      return bufToLong();
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public short readShort()
      throws SQLException
  {
    try
    {
      dataBuffer.read(position, byteBuf, 0, 2);
      position += 2;
      return (short) (((byteBuf[0] & 0xFF) << 8) + (0xFF & (byteBuf[1])));
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public String readString()
      throws SQLException
  {
    try
    {
      dataBuffer.read(position, byteBuf, 0, 4);
      position += 4;
      // A negative count here means null, written by writeString for a null value.
      int cw = ((byteBuf[0] & 0xFF) << 24)
          + ((byteBuf[1] & 0xFF) << 16)
          + ((byteBuf[2] & 0xFF) << 8)
          + (0xFF & (byteBuf[3]));
      if (cw == -1)
        return null;

      stringBuf.setLength(0);
      for (int i = 0; i < cw; ++i)
      {
        dataBuffer.read(position, byteBuf, 0, 2);
        position += 2;
        char val = (char) (((byteBuf[0] & 0xFF) << 8) + (0xFF & (byteBuf[1])));
        stringBuf.append(val);
      }
      return stringBuf.toString();
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public void readChars(char val[], int offset, int len)
      throws SQLException
  {
    try
    {
      stringBuf.setLength(0);
      for (int i = 0; i < len; ++i)
      {
        dataBuffer.read(position, byteBuf, 0, 2);
        position += 2;
        val[i + offset] = (char) (((byteBuf[0] & 0xFF) << 8) + (0xFF & (byteBuf[1])));
      }
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public InputStream readStream()
      throws SQLException
  {
    try
    {
      // The two longs are the start offset and byte length written by writeStream. The returned
      // stream is built over that part of the temp file.
      long startOffset = dataBuffer.readLong(position);
      position += 8;
      long length = dataBuffer.readLong(position);
      position += 8;
      InputStream in = new RandomAccessInputStream(raf, startOffset, length);
      return in;
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public Reader readReader()
      throws SQLException
  {
    try
    {
      long startOffset = dataBuffer.readLong(position);
      position += 8;
      long length = dataBuffer.readLong(position);
      position += 8;
      // The length is the byte count from writeReader, two bytes per char.
      Reader reader = new RandomAccessReader(raf,startOffset,length);
      return reader;
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public ClobContent readCharLob()
      throws SQLException
  {
    try
    {
      long startOffset = dataBuffer.readLong(position);
      position += 8;
      // raf is seeked to the recorded start before source.readClob reads from it.
      raf.seek(startOffset);
      return source.readClob(raf);
    }
    catch (IOException e)
    {
      throw wrapException(e);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }

  public BlobContent readBinaryLob()
      throws SQLException
  {
    try
    {
      long startOffset = dataBuffer.readLong(position);
      position += 8;
      raf.seek(startOffset);
      return source.readBlob(raf);
    }
    catch (IOException e)
    {
      throw wrapException(e);
    }
    catch (SforceException e)
    {
      throw wrapException(e);
    }
  }


  public double readDouble()
      throws SQLException
  {
    return Double.longBitsToDouble(readLong());
  }

  public float readFloat()
      throws SQLException
  {
    return Float.intBitsToFloat(readInt());

  }

  private final SQLException wrapException(Exception e)
  {
    // Wraps the error through the connection's error factory and chains code 6039 with "TMPDIR";
    // used for failures in the buffers and the temp file.
    SQLException tmpExcep = connection.errorFactory().wrapException(e);
    tmpExcep = connection.errorFactory().chainException(tmpExcep, 0,6039,"TMPDIR");
    return tmpExcep;
  }


  /**
   * @return the data from the buffer starting at offset 0.
   */
  private final long bufToLong()
  {
    // The 0xFFL mask stops sign extension: a byte 0x80 at index 7 adds 128 rather than -128.
    return ((0xFFL & byteBuf[0]) << 56) +
        ((0xFFL & byteBuf[1]) << 48) +
        ((0xFFL & byteBuf[2]) << 40) +
        ((0xFFL & byteBuf[3]) << 32) +
        ((0xFFL & byteBuf[4]) << 24) +
        ((0xFFL & byteBuf[5]) << 16) +
        ((0xFFL & byteBuf[6]) << 8) +
        ((0xFFL & byteBuf[7]) << 0);
  }

  /**
   * Transfer the long into the local buffer, starting at offset 0.
   */
  private final void longToBuf(long val)
  {
    // Most significant byte first, the order bufToLong reads back; for example 256 sets byteBuf[6]
    // to 1 and every other byte to 0.
    byteBuf[0] = (byte) ((val >>> 56) & 0xFFL);
    byteBuf[1] = (byte) ((val >>> 48) & 0xFFL);
    byteBuf[2] = (byte) ((val >>> 40) & 0xFFL);
    byteBuf[3] = (byte) ((val >>> 32) & 0xFFL);
    byteBuf[4] = (byte) ((val >>> 24) & 0xFFL);
    byteBuf[5] = (byte) ((val >>> 16) & 0xFFL);
    byteBuf[6] = (byte) ((val >>> 8) & 0xFFL);
    byteBuf[7] = (byte) ((val >>> 0) & 0xFFL);
  }

}
