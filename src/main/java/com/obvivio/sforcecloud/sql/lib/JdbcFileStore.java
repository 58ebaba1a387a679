/*
 * Keeps file-style named streams (properties, log, script, config, map and native) as rows in
 * database tables, one set per dsid, so code that expects to open, test, delete and rename files
 * can work against JDBC instead. The suffix of a stream name picks the table, and for map and
 * native streams a schema segment in the name picks the row. Writers collect bytes in a temporary
 * file and reach the database only in close, either replacing a stored blob or splitting text into
 * log lines or name/value rows; readers load the stored data into a temporary file in their
 * constructor and then serve reads from it. Each database step takes a connection from one static
 * pool shared by all instances, retries after resetting that connection when a SQLException
 * occurs, and releases it in a finally block. Renames and directory creation for ".new" names, and
 * deletes of ".old" and ".new" names, succeed without touching the database, because writers store
 * their data directly under the dsid.
 */
package com.obvivio.sforcecloud.sql.lib;

import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.DbContext;
import com.obvivio.sforceutil.SforceException;
import com.obvivio.sforceutil.TextCodec;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Serves the ResourceLoader calls for one dsid; the per-instance textCodec, textBuffer and
 * logRecord are reused by every reader and writer this instance creates, while the pool and temp
 * file factory are static and shared by all instances.
 */
public class JdbcFileStore implements ResourceLoader {

  static String revision =
    "$Revision: #2 $";

  /**
   * Used to join rebuilt log and properties lines in the readers, so their output uses the
   * platform line ending even though the writers accept either "\n" or "\r\n".
   */
  public static final String lineSeparator =
    System.getProperty("line.separator");

  static final String selectConfigSql =
    "SELECT XMLData FROM CloudDB_Config WHERE UserDSID = ?";

  static final int selectConfigType = 0;

  static final String selectScriptSql =
    "SELECT XMLData FROM CloudDB_Script WHERE UserDSID = ?";

  static final int selectScriptType = 1;

  /**
   * For the native and map tables the schema name is parameter 2 in the select, count and delete
   * statements but parameter 3 in the insert statements, which is why BlobWriter.close binds it at
   * index 3.
   */
  static final String selectNativeSql =
    "SELECT XMLData FROM CloudDB_Native WHERE UserDSID = ? AND SchemaName = ?";

  static final int selectNativeType = 2;

  static final String selectMapSql =
    "SELECT XMLData FROM CloudDB_Map WHERE UserDSID = ? AND SchemaName = ?";

  static final int selectMapType = 3;

  static final String selectLogSql =
    "SELECT Event FROM CloudDB_Log WHERE UserDSID = ? ORDER BY SequenceNumber";

  static final int selectLogType = 4;

  static final String selectPropertiesSql =
    "SELECT Name, Value FROM  CloudDB_Properties WHERE UserDSID = ?";

  static final int selectPropertiesType = 5;

  static final String countConfigSql =
    "SELECT COUNT(*) FROM CloudDB_Config WHERE UserDSID = ?";

  static final int countConfigType = 6;

  static final String countScriptSql =
    "SELECT COUNT(*) FROM CloudDB_Script WHERE UserDSID = ?";

  static final int countScriptType = 7;

  static final String countNativeSql =
    "SELECT COUNT(*) FROM CloudDB_Native WHERE UserDSID = ? AND SchemaName = ?";

  static final int countNativeType = 8;

  static final String countMapSql =
    "SELECT COUNT(*) FROM CloudDB_Map WHERE UserDSID = ? AND SchemaName = ?";

  static final int countMapType = 9;

  static final String countLogSql =
    "SELECT COUNT(*) FROM CloudDB_Log WHERE UserDSID = ?";

  static final int countLogType = 10;

  static final String countPropertiesSql =
    "SELECT COUNT(*) FROM CloudDB_Properties WHERE UserDSID = ?";

  static final int countPropertiesType = 11;

  static final String deleteConfigSql =
    "DELETE FROM CloudDB_Config WHERE UserDSID = ?";

  static final int deleteConfigType = 12;

  static final String deleteScriptSql =
    "DELETE FROM CloudDB_Script WHERE UserDSID = ?";

  static final int deleteScriptType = 13;

  static final String deleteNativeSql =
    "DELETE FROM CloudDB_Native WHERE UserDSID = ? AND SchemaName = ?";

  static final int deleteNativeType = 14;

  static final String deleteMapSql =
    "DELETE FROM CloudDB_Map WHERE UserDSID = ? AND SchemaName = ?";

  static final int deleteMapType = 15;

  static final String deleteLogSql =
    "DELETE FROM CloudDB_Log WHERE UserDSID = ?";

  static final int deleteLogType = 16;

  static final String deletePropertiesSql =
    "DELETE FROM CloudDB_Properties WHERE UserDSID = ?";

  static final int deletePropertiesType = 17;

  static final String insertConfigSql =
    "INSERT INTO CloudDB_Config (UserDSID, XMLData) VALUES (?, ?)";

  static final int insertConfigType = 18;

  static final String insertScriptSql =
    "INSERT INTO CloudDB_Script (UserDSID, XMLData) VALUES (?, ?)";

  static final int insertScriptType = 19;

  static final String insertNativeSql =
    "INSERT INTO CloudDB_Native (UserDSID, XMLData, SchemaName) VALUES (?, ?, ?)";

  static final int insertNativeType = 20;

  static final String insertMapSql =
    "INSERT INTO CloudDB_Map (UserDSID, XMLData, SchemaName) VALUES (?, ?, ?)";

  static final int insertMapType = 21;

  /**
   * SequenceNumber records each line's position so that selectLogSql can return the lines in their
   * original order.
   */
  static final String insertLogSql =
    "INSERT INTO CloudDB_Log (UserDSID, SequenceNumber, Event) VALUES (?, ?, ?)";

  static final int insertLogType = 22;

  static final String insertPropertiesSql =
    "INSERT INTO CloudDB_Properties (UserDSID, Name, Value) VALUES (?, ?, ?)";

  static final int insertPropertiesType = 23;

  /**
   * Each *Type constant equals its statement's position here, from selectConfigSql at 0 to
   * insertPropertiesSql at 23, and those constants are what prepare receives; adding or reordering
   * entries means renumbering the constants to match.
   */
  static final String[] allSqlStatements = {
    selectConfigSql,
    selectScriptSql,
    selectNativeSql,
    selectMapSql,
    selectLogSql,
    selectPropertiesSql,
    countConfigSql,
    countScriptSql,
    countNativeSql,
    countMapSql,
    countLogSql,
    countPropertiesSql,
    deleteConfigSql,
    deleteScriptSql,
    deleteNativeSql,
    deleteMapSql,
    deleteLogSql,
    deletePropertiesSql,
    insertConfigSql,
    insertScriptSql,
    insertNativeSql,
    insertMapSql,
    insertLogSql,
    insertPropertiesSql
    };
    
  /**
   * Names ending in ".old" or ".new" count as backups; deleteStream reports success for them
   * without a database call.
   */
  private static final boolean isBackupName(
    String name
    ) {

    return (name.endsWith(".old") || name.endsWith(".new"));
  }

  final TextCodec textCodec =
    new TextCodec();

  /**
   * Worst-case encoded size of one character, used by the readers to size the byte array before
   * encoding the rebuilt text.
   */
  final int bytesPerChar =
    textCodec.maxBytesPerChar();

  /**
   * Bound as parameter 1 of every statement, so each table row is scoped to this data source id.
   */
  final int dsid;

  final DbContext context;

  /**
   * Scratch space for LogReader and PropertiesReader; it is cleared before each attempt so that a
   * retried query does not append rows twice.
   */
  final StringBuilder textBuffer =
    new StringBuilder(256);

  /**
   * Builder for the key/value style log messages written when blobs are read, written or fail.
   */
  final LogBuilder logRecord =
    new LogBuilder();
    
  final Logger logger;
  /**
   * Copied from the pool; each retry loop stops once tries reaches this value, so it allows
   * maxRetries + 1 attempts, e.g. three attempts for a value of 2.
   */
  final int maxRetries;
  
  /**
   * Static and created by the first constructor call; every instance and every inner reader or
   * writer borrows connections from it.
   */
  static ConnectionPool connectionPool;
  
  static TempFileFactory tempFiles;
  
  public JdbcFileStore(
    final DbContext context,
    final String dbPath,
    final int dsid
    ) throws AdapterException {
    
    // The context and logger are assigned before initPools runs, because initPools passes logger
    // to the ErrorBuilder it creates.
    this.context = context;
    this.dsid = dsid;
    this.logger = context.logger;
    initPools(dbPath);
    // Read only after initPools, since connectionPool may still be null before that call.
    this.maxRetries = connectionPool.maxRetries;
  }
  
  /**
   * Initialize the shared connection pool and temp file factory
   * if they do not exist yet.
   */
  private final synchronized void initPools(
    final String dbPath
    ) throws AdapterException {
    
    // Only the first call builds the pool and temp file factory, so the dbPath passed to any later
    // constructor is ignored.
    if (connectionPool == null) {
      DbConfig dbConfig = new DbConfig(
        dbPath,
        new ErrorBuilder(logger)
        );
      connectionPool = new ConnectionPool(
        dbConfig, 
        allSqlStatements,
        logger
        );
      tempFiles = new TempFileFactory(
        dbConfig.tempDirectory(),
        dbConfig.tempThreshold()
        );
    }
  }
    
  /**
   * Chooses a reader by name suffix; each reader runs its query in its constructor, so a missing
   * row or a database failure is reported here and not on the first read.
   */
  public InputStream openInputStream(
    String name
    ) throws IOException {
    
    try {
      if (name.endsWith(".properties")) {
        return new PropertiesReader(name);
      }
      else if (name.endsWith(".log")) {
        return new LogReader(name);
      }
      else if (name.endsWith(".script")) {
        return new ScriptReader(name);
      }
      else if (name.endsWith(".config")) {
        return new ConfigReader(name);
      }
      else if (name.endsWith(".map")) {
        // A ".map" suffix is 3 characters after the dot, e.g. "db.public.map" yields "public"; a
        // null segment means the name has no schema and is rejected with error 134.
        String schemaName = extractSegment(name, 3);
        if (schemaName == null) {
          throw new IOException(ErrorCodes.message(
            134,
            true,
            new Object[] {
              "openInputStreamElement", 
              name
            }
            ));
        }
        return new MapReader(name, schemaName);
      }
      else if (name.endsWith(".native")) {
        // Same as for map streams, with the 6-character "native" suffix, e.g. "db.s1.native"
        // yields "s1".
        String schemaName = extractSegment(name, 6);
        if (schemaName == null) {
          throw new IOException(ErrorCodes.message(
            134,
            true,
            new Object[] {
              "openInputStreamElement", 
              name
            }
            ));
        }
        return new NativeReader(name, schemaName);
      }
      else {
        throw new IOException(ErrorCodes.message(
          134,
          true,
          new Object[] {
            "openInputStreamElement", 
            name
          }
          ));
      }
    }
    catch (AdapterException ex) {
      // ResourceLoader only declares IOException, so adapter errors are rethrown as IOException
      // carrying only their message.
      throw new IOException(ex.getMessage());
    }
  }
  
  /**
   * Properties and script output is accepted only under ".properties.new" and ".script.new" names;
   * plain ".properties" or ".script" names fall through to error 134. Script, config, map and
   * native writers are opened transactional, so their close replaces the old blob in one
   * transaction.
   */
  public OutputStream openOutputStream(
    String name
    ) throws IOException {
    
    if (name.endsWith(".properties.new")) {
      return new PropertiesWriter(name);
    }
    else if (name.endsWith(".log")) {
      return new LogWriter(name);
    }
    else if (name.endsWith(".config")) {
      return new ConfigWriter(name, true);
    }
    else if (name.endsWith(".script.new")) {
      return new ScriptWriter(name, true);
    }
    else if (name.endsWith(".map")) {
      String schemaName = extractSegment(name, 3);
      if (schemaName == null) {
        throw new IOException(ErrorCodes.message(
          134,
          true,
          new Object[] {
            "openOutputStreamElement", 
            name
          }
          ));
      }
      return new MapWriter(name, schemaName, true);
    }
    else if (name.endsWith(".native")) {
      String schemaName = extractSegment(name, 6);
      if (schemaName == null) {
        throw new IOException(ErrorCodes.message(
          134,
          true,
          new Object[] {
            "openOutputStreamElement", 
            name
          }
          ));
      }
      return new NativeWriter(name, schemaName, true);
    }
    else {
      throw new IOException(ErrorCodes.message(
        134,
        true,
        new Object[] {
          "openOutputStreamElement", 
          name
        }
        ));
    }
  }
  
  public boolean streamExists(
    String name
    ) throws IOException {
    
    String schemaName = null;
    int type;
    
    // Of the ".new" names only the script and properties ones are expected, and they never exist
    // as separate streams; any other ".new" name is an error.
    if (name.endsWith(".new")) {
      if (
        name.endsWith(".script.new") ||
        name.endsWith(".properties.new")
        ) {
        return false;
      }
      throw new IOException(ErrorCodes.message(
        134,
        true,
        new Object[] {
          "isStreamElement", 
          name
        }
        ));
    }
    else if (name.endsWith(".script")) {
      type = countScriptType;
    }
    else if (name.endsWith(".properties")) {
      type = countPropertiesType;
    }
    else if (name.endsWith(".log")) {
      type = countLogType;
    }
    else if (name.endsWith(".config")) {
      type = countConfigType;
    }
    else if (name.endsWith(".map")) {
      type = countMapType;
      schemaName = extractSegment(name, 3);
    }
    else if (name.endsWith(".native")) {
      type = countNativeType;
      schemaName = extractSegment(name, 6);
    }
    else {
      // An unknown suffix reports "does not exist" rather than failing, unlike deleteStream, which
      // throws for the same name.
      return false;
    }
    
    // only map and native streams carry a schema name
    if (
      schemaName == null &&
      (type == countMapType || type == countNativeType)
      ) {
      throw new IOException(ErrorCodes.message(
        134,
        true,
        new Object[] {
          "isStreamElement", 
          name
        }
        ));
    }

    try {
      // hasRows runs the COUNT(*) statement chosen above and reports true when the count is above
      // zero.
      return hasRows(name, schemaName, type);
    }
    catch (AdapterException ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
  /**
   * Creating directories is a no-op for ".new" names, since those are written to tables; any other
   * name raises error 134.
   */
  public void createParentDirs(
    String name
    ) throws IOException {

    if (name.endsWith(".new")) {
      return;
    }
    throw new IOException(ErrorCodes.message(
      134,
      true,
      new Object[] {
        "createParentDirs", 
        name
      }
      ));
  }
  
  public boolean deleteStream(
    String name
    ) throws IOException {
    
    // Backup names have no rows of their own, so their deletion reports success at once.
    if (isBackupName(name)) {
      return true;
    }
    
    int type;
    String schemaName = null;
    
    if (name.endsWith(".script")) {
      type = deleteScriptType;
    }
    else if (name.endsWith(".properties")) {
      type = deletePropertiesType;
    }
    else if (name.endsWith(".log")) {
      type = deleteLogType;
    }
    else if (name.endsWith(".config")) {
      type = deleteConfigType;
    }
    else if (name.endsWith(".map")) {
      type = deleteMapType;
      schemaName = extractSegment(name, 3);
    }
    else if (name.endsWith(".native")) {
      type = deleteNativeType;
      schemaName = extractSegment(name, 6);
    }
    else {
      throw new IOException(ErrorCodes.message(
        134,
        true,
        new Object[] {
          "isStreamElement", 
          name
        }
        ));
    }
    
    // only map and native streams carry a schema name
    if (
      schemaName == null &&
      (type == deleteMapType || type == deleteNativeType)
      ) {
      throw new IOException(ErrorCodes.message(
        134,
        true,
        new Object[] {
          "isStreamElement", 
          name
        }
        ));
    }

    try {
      // Returns true even when no rows matched; only a failure after the last retry turns into an
      // IOException.
      deleteRows(name, schemaName, type);
      return true;
    }
    catch (AdapterException ex) {
      throw new IOException(ex.getMessage());
    }
  }
  
  /**
   * Only "X.new" to "X" is accepted, e.g. "db.script.new" to "db.script", where removing the 4
   * characters of ".new" gives the target; the writer already stored its data under the dsid, so
   * nothing is moved.
   */
  public void renameStream(String from, String to) throws IOException {
    
    if (
      (from.endsWith(".new")) && 
      (from.substring(0, from.length() - 4).equals(to))
      ) {
      return;
    }
    
    throw new IOException(ErrorCodes.message(
      134,
      true,
      new Object[] {
        "renameElement", 
        from + ", " + to
      }
      ));
  }
  
  /**
   * The output stream is not used, and the handle's commit does nothing, because each writer
   * commits its own transaction in close.
   */
  public CommitHandle newCommitHandle(
    final OutputStream out
    ) throws IOException {
    
    return new CommitHandle();
  }
  
  /**
   * These conversions keep only the message text; the original exception is not attached as the
   * cause.
   */
  private static IOException toIOException(
    SforceException ex
    ) {
    
    return new IOException(ex.getMessage());
  }

  private static IOException toIOException(
    SQLException ex
    ) {

    return new IOException(ex.getMessage());
  }

  private static IOException toIOException(
    AdapterException ex
    ) {

    return new IOException(ex.getMessage());
  }
  
  private static IOException combineIOException(
    SQLException ex1,
    SQLException ex2
    ) {

    return new IOException(
      ex1.getMessage() +
      lineSeparator +
      ex2.getMessage()
      );
  }
  
  /**
   * Returns the dot-separated segment just before ".suffix", or null when it is missing or empty.
   * Trace for "db.public.map" with suffixLength 3: length 13, end = 13 - 3 - 2 = 8 ('c'), the last
   * dot at or before 8 is at 2, and substring(3, 9) gives "public".
   */
  private static String extractSegment(
    String name,
    final int suffixLength
    ) {
    
    int end;
    
    // index of the last character before the "." and the suffix
    if ((end = name.length() - suffixLength - 2) < 0) {
      return null;
    }
    
    // segment is empty
    if (name.charAt(end) == '.') {
      // A dot here means an empty segment, e.g. "db..map" has end 2 pointing at a dot.
      return null;
    }
    
    // A dot must also come before the segment, so "public.map" (no earlier dot) returns null
    // instead of treating "public" as the schema.
    int lastDot = name.lastIndexOf('.', end);
    if (lastDot < 0) {
      return null;
    }
    
    return name.substring(lastDot + 1, end + 1);
  }
  
  /**
   * Deletes every row of one stream for this dsid, and for map or native streams only the given
   * schema's row.
   */
  private final void deleteRows(
    String name, 
    final String schemaName,
    final int type
    ) throws AdapterException {
    
    PooledConnection2 pc = null;
    try {
      int cnt, tries = 0;
      boolean ok = false;
      
      pc = connectionPool.acquire();
      while (!ok) {
        try {
          PreparedStatement ps = pc.prepare(type);
          ps.setInt(1, dsid);
          // Only the map and native delete statements have a second parameter, and only they are
          // called with a non-null schemaName.
          if (schemaName != null) {
            ps.setString(2, schemaName);
          }
          cnt = ps.executeUpdate();
          ok = true;
          if (logger.isLoggable(Level.FINER)) {
            logger.logp(
              Level.FINER, 
              logger.getName(), 
              "FileUtilJDBC",
              "Successfully deleted stream named {0} " + 
                "for DSID {1} with {2} rows affected.",
              new Object[] {
                name,
                dsid, 
                cnt
              }
              );
          }
        }
        catch (SQLException ex) {
          // After the last allowed attempt the SQLException is converted to an AdapterException;
          // before that the same pooled connection is reset and the statement is prepared again.
          if (tries >= maxRetries) {
            throw ErrorCodes.exception(ex);
          }
          tries++;
          pc.reset();
        }
      }
    }
    finally {
      connectionPool.release(pc);
    }
  }

  /**
   * Returns whether the COUNT(*) statement given by type finds at least one row for this dsid and
   * schema.
   */
  private final boolean hasRows(
    String name, 
    final String schemaName,
    final int type
    ) throws AdapterException {
    
    boolean result = false;
    
    PooledConnection2 pc = null;
    ResultSet rs = null;
    try {
      int cnt, tries = 0;
      boolean ok = false;
      
      pc = connectionPool.acquire();
      while (!ok) {
        try {
          PreparedStatement ps = pc.prepare(type);
          ps.setInt(1, dsid);
          if (schemaName != null) {
            ps.setString(2, schemaName);
          }
          rs = ps.executeQuery();
          // COUNT(*) without GROUP BY always yields exactly one row, so the result of next() is
          // not checked before reading column 1.
          rs.next();
          cnt = rs.getInt(1);
          result = (cnt > 0);
          ok = true;
          if (logger.isLoggable(Level.FINER)) {
            logger.logp(
              Level.FINER, 
              logger.getName(), 
              "FileUtilJDBC",
              "Successfully checked row existence for stream named {0} " + 
                "for DSID {1} with {2} rows count.",
              new Object[] {
                name,
                dsid, 
                cnt
              }
              );
          }
        }
        catch (SQLException ex) {
          if (tries >= maxRetries) {
            throw ErrorCodes.exception(ex);
          }
          tries++;
          pc.reset();
        }
      }
    }
    finally {
      // The result set is closed before the connection goes back to the pool.
      ConnectionPool.closeResultSet(rs);
      connectionPool.release(pc);
    }
    
    return result;
  }

  /**
   * Returned by newCommitHandle; commit does nothing here because the writers commit their rows in
   * close.
   */
  public class CommitHandle implements Committable {

    CommitHandle() {
    }

    public void commit(
      ) throws IOException {
    }
  }

  /**
   * Buffers every written byte in a temp file and stores it as one blob when closed; insertIndex
   * and deleteIndex are statement numbers from allSqlStatements, and gzip must match the flag the
   * matching reader uses.
   */
  private abstract class BlobWriter extends OutputStream {
    
    protected TempFile buffer;
    protected OutputStream stream;
    protected String schemaName;
    protected boolean transactional;
    final String streamName;
    final boolean gzip;
    int insertIndex;
    int deleteIndex;
    
    BlobWriter(
      final String streamName,
      final String schemaName,
      final int insertIndex,
      final int deleteIndex,
      final boolean transactional,
      final boolean gzip
      ) {
      
      // The temp file is taken from the shared factory here and handed back in close, on success
      // or failure alike.
      buffer = tempFiles.create();
      stream = buffer.openOutput();
      this.streamName = streamName;
      this.schemaName = schemaName;
      this.transactional = transactional;
      this.gzip = gzip;
      this.insertIndex = insertIndex;
      this.deleteIndex = deleteIndex;
    }
    
    public void write (
      int b
      ) throws IOException {
      
      // close sets stream to null, so any write after close fails with "Stream closed".
      if (stream == null) {
        throw new IOException("Stream closed");
      }
      stream.write(b);
    }
    
    public void write (
      byte b[]
      ) throws IOException {
      
      if (stream == null) {
        throw new IOException("Stream closed");
      }
      stream.write(b);
    }

    public void write (
      byte b[],
      int offset,
      int length
      ) throws IOException {
      
      if (stream == null) {
        throw new IOException("Stream closed");
      }
      stream.write(b, offset, length);
    }
    
    /**
     * Logged only at CONFIG level or finer; the exception itself is still kept and rethrown by the
     * caller once retries run out.
     */
    protected void logWriteError(SQLException ex) {
      
      if (logger.isLoggable(Level.CONFIG)) {
        logRecord.add("error writing blob");
        logRecord.add("dsid", dsid);
        logRecord.add("stream", streamName);
        logRecord.add("origSize", buffer.size());
        logger.logp(
          Level.CONFIG,
          logger.getName(),
          "FileUtilJDBC.OutputStream.close",
          logRecord.toString(),
          ex
          );
      }
    }
    
    public void close(
      ) throws IOException {
      
      // A second close finds stream null and returns without touching the database again.
      if (stream == null) {
        return;
      }
      
      PooledConnection2 pc = null;
      TempFile compBuffer = null;
      try {
        int tries = 0;
        boolean ok = false;
        
        pc = connectionPool.acquire();
        while (!ok) {
          Connection con = pc.getConnection();
          SQLException exception = null;
          try {

            // With transactional set, the old row is deleted and the new one inserted under
            // autocommit off, so readers see either the old blob or the new one, and a failed
            // insert rolls back the delete.
            if (transactional) {
              con.setAutoCommit(false);
              PreparedStatement ps = pc.prepare(deleteIndex);
              ps.setInt(1, dsid);
              if (schemaName != null) {
                ps.setString(2, schemaName);
              }
              int cnt = ps.executeUpdate();

              if (logger.isLoggable(Level.FINER)) {
                logger.logp(
                  Level.FINER,
                  logger.getName(),
                  "FileUtilJDBC",
                  "Successfully deleted blob stream named {0} " +
                  "for DSID {1} with rows affected {2}.",
                  new Object[] {
                    streamName, 
                    dsid, 
                    cnt
                    }
                  );
              }
            }

            PreparedStatement ps = pc.prepare(insertIndex);
            ps.setInt(1, dsid);
            // For gzip streams the whole buffer is compressed into a second temp file and that
            // file's size is bound as the length; finish flushes the gzip trailer before the size
            // is read.
            if (gzip) {
              compBuffer = tempFiles.create();
              GZIPOutputStream gzipOut = new GZIPOutputStream(
                compBuffer.openOutput()
                );
              gzipOut.write(
                buffer.bytes(),
                0,
                buffer.size()
                );
              gzipOut.finish();
              gzipOut.close();
              ps.setBinaryStream(
                2,
                compBuffer.openInput(),
                compBuffer.size()
              );
            }
            else {
              ps.setBinaryStream(
                2,
                buffer.openInput(),
                buffer.size()
                );
            }
            // Schema is parameter 3 for the map and native inserts, after UserDSID and XMLData.
            if (schemaName != null) {
              ps.setString(3, schemaName);
            }
            ps.executeUpdate();

            if (logger.isLoggable(Level.FINER)) {
              logRecord.add("wrote blob");
              logRecord.add("dsid", dsid);
              logRecord.add("stream", streamName);
              logRecord.add("origSize", buffer.size());
              if (compBuffer != null) {
                logRecord.add("compSize", compBuffer.size());
              }
              logger.logp(
                Level.FINER,
                logger.getName(),
                "FileUtilJDBC.OutputStream.close",
                logRecord.toString()
                );
            }
            
            // Autocommit is switched back on so that the connection returns to the pool in its
            // default mode.
            if (transactional) {
              con.commit();
              con.setAutoCommit(true);
            }
            
            ok = true;
          }
          catch (SQLException ex) {
            logWriteError(ex);
            exception = ex;
          }
          // On failure the transaction is rolled back so the old blob stays in place, errors from
          // the rollback itself are ignored, and the whole delete-and-insert is retried on a reset
          // connection.
          if (exception != null) {
            if (transactional) {
              try {
                con.rollback();
                con.setAutoCommit(true);
              }
              catch (SQLException ignore) {
              }
            }
            if (tries >= maxRetries) {
              throw toIOException(exception);
            }
            tries++;
            pc.reset();
          }
        }
      }
      catch (AdapterException ex) {
        throw toIOException(ex);
      }
      finally { 
        // Releasing the buffer and clearing stream in finally means a failed close cannot be
        // retried by calling close again; the data is discarded.
        if (buffer != null) {
          tempFiles.release(buffer);
          buffer = null;
          stream = null;
        }
        if (compBuffer != null) {
          tempFiles.release(compBuffer);
        }
        try {
          connectionPool.release(pc);
        }
        catch (AdapterException ex) {
          throw toIOException(ex);
        }
      }
    }
  }

  /**
   * Script blobs are stored uncompressed and without a schema, matching ScriptReader.
   */
  private class ScriptWriter extends BlobWriter {

    ScriptWriter(
      String name, 
      boolean transaction
      ) {
      
      super(
        name,
        null,
        insertScriptType,
        deleteScriptType,
        transaction,
        false
        );
    }
  }
  
  /**
   * Native blobs are gzipped and keyed by schema; NativeReader decompresses with the same flag, so
   * the two must change together.
   */
  private class NativeWriter extends BlobWriter {

    NativeWriter(
      String name, 
      String schemaName,
      boolean transaction
      ) {
      
      super(
        name,
        schemaName, 
        insertNativeType, 
        deleteNativeType,
        transaction,
        true
        );
    }
  }
  
  /**
   * Map blobs are gzipped and keyed by schema, matching MapReader.
   */
  private class MapWriter extends BlobWriter {

    MapWriter(
      String name, 
      String schemaName,
      boolean transaction
      ) {
      
      super(
        name,
        schemaName,
        insertMapType,
        deleteMapType, 
        transaction,
        true
        );
    }
  }
  
  /**
   * Config blobs are stored uncompressed and without a schema, matching ConfigReader.
   */
  private class ConfigWriter extends BlobWriter {

    ConfigWriter(
      String name, 
      boolean transaction
      ) {
      
      super(
        name,
        null,
        insertConfigType,
        deleteConfigType,
        transaction,
        false
        );
    }
  }

  /**
   * Uses the buffering of BlobWriter but overrides close to store the text one line per row rather
   * than as a single blob.
   */
  private class LogWriter extends BlobWriter {
    
    LogWriter(
      String name
      ) {
      
      super(
        name,
        null,
        insertLogType,
        deleteLogType,
        false,
        false
        );
    }
    
    /**
     * Decodes the buffered bytes with textCodec and inserts each line as its own row in a single
     * transaction; existing log rows for the dsid are not deleted first.
     */
    public void close(
      ) throws IOException {
      
      PooledConnection2 pc = null;
      try {
        int tries = 0;
        boolean ok = false;
        
        pc = connectionPool.acquire();
        while (!ok) {
          Connection con = pc.getConnection();
          SQLException exception = null;
          try {
            PreparedStatement ps = pc.prepare(insertIndex);
            // Autocommit is turned off so that all lines of one close are committed together or
            // not at all.
            con.setAutoCommit(false);
            String str = buffer.readText(textCodec);
            int rows = 0, index = 0;
            ps.setInt(1, dsid);
            // Splits on '\n' and drops a trailing '\r'. Trace for "a\r\nb\n": first end = 2, the
            // char before it is '\r', so line "a" gets number 0; then index 3, end = 4, line "b"
            // gets number 1; index 5 equals the length and the loop stops.
            while (index < str.length()) {
              int end = index;
              while (str.charAt(end) != '\n') end++;
              char ch = str.charAt(end - 1);
              String line = str.substring(
                index, 
                ch == '\r' ? end - 1 : end
                );
              // Lines are numbered from 0 in the order written, which selectLogSql later uses to
              // restore that order.
              ps.setInt(2, rows++);
              ps.setString(3, line);
              ps.executeUpdate();
              index = end + 1;
            }
            con.commit();
            con.setAutoCommit(true);
            ok = true;
            if (logger.isLoggable(Level.FINER)) {
              logger.logp(
                Level.FINER, 
                logger.getName(),
                "FileUtilJDBC", 
                "Successfully wrote to log stream named {0} " + 
                  "for DSID {1} with {2} rows.",
                new Object[] {
                  streamName, 
                  dsid,
                  rows
                  }
                );
            }
          }
          catch (SQLException ex) {
            logWriteError(ex);
            exception = ex;
          }
          if (exception != null) {
            try {
              con.rollback();
              con.setAutoCommit(true);
            }
            catch (SQLException ignore) {
            }
            if (tries >= maxRetries) {
              throw toIOException(exception);
            }
            tries++;
            pc.reset();
          }
        }
      }
      catch (AdapterException ex) {
        throw toIOException(ex);
      }
      catch (SforceException ex) {
        // A SforceException from decoding the buffer is not retried; it is converted and thrown at
        // once.
        throw toIOException(ex);
      }
      finally {
        if (buffer != null) {
          tempFiles.release(buffer);
          buffer = null;
          stream = null;
        }
        try {
          connectionPool.release(pc);
        }
        catch (AdapterException ex) {
          throw toIOException(ex);
        }
      }
    }
  }
  
  /**
   * Uses the buffering of BlobWriter but overrides close to parse properties text into name/value
   * rows.
   */
  private class PropertiesWriter extends BlobWriter {
    
    PropertiesWriter(
      String name
      ) {
      
      super(
        name,
        null,
        insertPropertiesType,
        deletePropertiesType,
        false,
        false
        );
    }
    
    /**
     * Deletes all property rows for the dsid and inserts the parsed lines in one transaction, so
     * the stored set always matches the last properties text written.
     */
    public void close(
      ) throws IOException {
      
      PooledConnection2 pc = null;
      try {
        int tries = 0;
        boolean ok = false;
        
        pc = connectionPool.acquire();
        while (!ok) {
          Connection con = pc.getConnection();
          SQLException exception = null;
          try {
            con.setAutoCommit(false);
            
            PreparedStatement ps = pc.prepare(deleteIndex);
            ps.setInt(1, dsid);
            int cnt = ps.executeUpdate();
            if (logger.isLoggable(Level.FINER)) {
              logger.logp(
                Level.FINER,
                logger.getName(),
                "FileUtilJDBC",
                "Successfully deleted properties for stream named {0} " +
                "for DSID {1} with {2} rows.",
                new Object[] {
                  streamName, 
                  dsid,
                  cnt
                  }
                );
            }
  
            String str = buffer.readText(textCodec);
            ps = pc.prepare(insertIndex);
            int rows = 0, index = 0, comment = -1;
            ps.setInt(1, dsid);
            while (index < str.length()) {
              int start = index;
              int end = index;
              while (str.charAt(end) != '\n') end++;
              char ch = str.charAt(end - 1);
              int lineEnd = ch == '\r' ? end - 1 : end;
              String name, value;
              // Comment lines get fixed names by position: the first '#' line becomes
              // "HSQL.db.engine.version", the second "Timestamp", the third "Comment1", the fourth
              // "Comment2", and so on, each with the text after '#' as its value.
              if (str.charAt(start) == '#') {
                if (comment == -1) {
                  name = "HSQL.db.engine.version";
                }
                else {
                  if (comment == 0) {
                    name = "Timestamp";
                  }
                  else {
                    name = "Comment" + comment;
                  }
                }
                comment++;
                value = str.substring(start + 1, lineEnd);
              }
              else {
                // Splits at the first '=' found from the line start, so the value may itself
                // contain '=', e.g. "a=b=c" gives name "a" and value "b=c".
                int indexOf = str.indexOf('=', start);
                // A line with no '=' raises error 132; as an IOException it is not handled by the
                // SQLException retry path.
                if (indexOf < 0) {
                  String ss = ErrorCodes.message(
                    132,
                    true,
                    new Object[] { str.substring(start, lineEnd) }
                    );
                  throw new IOException(ss);
                }
                name = str.substring(start, indexOf);
                value = str.substring(indexOf + 1, lineEnd);
              }
  
              ps.setString(2, name);
              ps.setString(3, value);
              ps.executeUpdate();
              index = end + 1;
              rows++;
            }
            con.commit();
            con.setAutoCommit(true);
            ok = true;
            if (logger.isLoggable(Level.FINER)) {
              logger.logp(
                Level.FINER, 
                logger.getName(),
                "FileUtilJDBC", 
                "Successfully wrote to properties stream named {0} " + 
                  "for DSID {1} with {2} rows.",
                new Object[] {
                  streamName, 
                  dsid,
                  rows
                  }
                );
            }
          }
          catch (SQLException ex) {
            logWriteError(ex);
            exception = ex;
          }
          if (exception != null) {
            try {
              con.rollback();
              con.setAutoCommit(true);
            }
            catch (SQLException ignore) {
            }
            if (tries >= maxRetries) {
              throw toIOException(exception);
            }
            tries++;
            pc.reset();
          }
        }
      }
      catch (AdapterException ex) {
        throw toIOException(ex);
      }
      catch (SforceException ex) {
        throw toIOException(ex);
      }
      finally {
        if (buffer != null) {
          tempFiles.release(buffer);
          buffer = null;
          stream = null;
        }
        try {
          connectionPool.release(pc);
        }
        catch (AdapterException ex) {
          throw toIOException(ex);
        }
      }
    }
  }

  /**
   * Holds the stream's content in a temp file filled during construction; reads are served from
   * that file and need no database connection after the constructor returns.
   */
  private abstract class BlobReader extends InputStream {
    
    protected TempFile buffer;
    protected InputStream stream;
    final String streamName;

    /**
     * For subclasses that build the buffer themselves, as LogReader and PropertiesReader do.
     */
    BlobReader(String streamName) {
      this.streamName = streamName;
    }

    /**
     * Selects the stream's row with the statement given by type and copies its first column into
     * the buffer, decompressing when gzip is set.
     */
    BlobReader(
      String streamName, 
      final String schemaName,
      final int type,
      final boolean gzip
      ) throws AdapterException, IOException {
      
      this.streamName = streamName;
      buffer = tempFiles.create();
      
      PooledConnection2 pc = null;
      ResultSet rs = null;
      TempFile compBuffer = null;
      try {
        int tries = 0;
        boolean ok = false;
        
        pc = connectionPool.acquire();
        while (!ok) {
          SQLException exception = null;
          try {
            PreparedStatement ps = pc.prepare(type);
            ps.setInt(1, dsid);
            if (schemaName != null) {
              ps.setString(2, schemaName);
            }
            rs = ps.executeQuery();
            // A missing row is an error (151, with the dsid and stream name) rather than an empty
            // stream.
            if (!rs.next()) {
              throw ErrorCodes.exception(
                151,
                new Object[] { dsid, streamName }
                );
            }
            InputStream in = rs.getBinaryStream(1);
            // The gzip flag has to match the one the writer used; NativeReader and MapReader pass
            // true, as NativeWriter and MapWriter do.
            if (gzip) {
              compBuffer = tempFiles.create();
              InputStream compIn = compBuffer.wrapInput(in);
              GZIPInputStream gzipIn = new GZIPInputStream(compIn);
              stream = buffer.wrapInput(gzipIn);
              // The gzip stream is closed right after it has been wrapped into buffer.
              gzipIn.close();
            }
            else {
              stream = buffer.wrapInput(in);
            }
            ok = true;

            if (logger.isLoggable(Level.FINER)) {
              logRecord.add("read blob");
              logRecord.add("dsid", dsid);
              logRecord.add("stream", streamName);
              logRecord.add("origSize", buffer.size());
              if (compBuffer != null) {
                logRecord.add("compSize", compBuffer.size());
              }
              logger.logp(
                Level.FINER, 
                logger.getName(),
                "FileUtilJDBC.InputStream.constructor", 
                logRecord.toString()
                );
            }
          }
          catch (SQLException ex) {
            logReadError(ex);
            exception = ex;
          }
          // A failed attempt is retried on a reset connection until maxRetries is reached, then
          // converted with ErrorCodes.
          if (exception != null) {
            if (tries >= maxRetries) {
              throw ErrorCodes.exception(exception);
            }
            tries++;
            pc.reset();
          }
        }
      }
      finally {
        // Only the compression scratch file is released here; buffer stays alive because stream
        // reads from it until close.
        if (compBuffer != null) {
          tempFiles.release(compBuffer);
        }
        ConnectionPool.closeResultSet(rs);
        connectionPool.release(pc);
      }
    }

    public int read(
      ) throws IOException {
      
      // close sets stream to null, so reads after close fail with "Stream closed".
      if (stream == null) {
        throw new IOException("Stream closed");
      }
      return stream.read();
    }

    public int read(
      final byte b[]
      ) throws IOException {
      
      if (stream == null) {
        throw new IOException("Stream closed");
      }
      return stream.read(b);
    }

    public int read(
      final byte b[], 
      final int offset, 
      final int length
      ) throws IOException {
      
      if (stream == null) {
        throw new IOException("Stream closed");
      }
      return stream.read(b, offset, length);
    }

    public void close(
      ) throws IOException {
      
      // Hands the temp file back once; later calls find buffer null and do nothing.
      if (buffer != null) {
        tempFiles.release(buffer);
        buffer = null;
        stream = null;
      }
    }
    
    /**
     * Logged only at CONFIG level or finer; the caller still keeps and rethrows the exception once
     * retries run out.
     */
    protected void logReadError(SQLException ex) {
      
      if (logger.isLoggable(Level.CONFIG)) {
        logRecord.add("error reading blob");
        logRecord.add("dsid", dsid);
        logRecord.add("stream", streamName);
        logger.logp(
          Level.CONFIG,
          logger.getName(),
          "FileUtilJDBC.IntputStream", 
          logRecord.toString(),
          ex
          );
      }
    }
  }

  /**
   * Reads the uncompressed script blob written by ScriptWriter.
   */
  private class ScriptReader extends BlobReader {

    ScriptReader(String name) throws AdapterException, IOException {
      super(
        name, 
        null, 
        selectScriptType, 
        false
        );
    }
  }
  
  /**
   * Reads the gzipped native blob for one schema, as written by NativeWriter.
   */
  private class NativeReader extends BlobReader {

    NativeReader(String name, String schemaName) throws AdapterException, IOException {
      super(
        name, 
        schemaName, 
        selectNativeType, 
        true
        );
    }
  }
  
  /**
   * Reads the gzipped map blob for one schema, as written by MapWriter.
   */
  private class MapReader extends BlobReader {

    MapReader(String name, String schemaName) throws AdapterException, IOException {
      super(
        name, 
        schemaName, 
        selectMapType, 
        true
        );
    }
  }
  
  /**
   * Reads the uncompressed config blob written by ConfigWriter.
   */
  private class ConfigReader extends BlobReader {

    ConfigReader(String name) throws AdapterException, IOException {
      super(
        name, 
        null,
        selectConfigType, 
        false
        );
    }
  }

  /**
   * Rebuilds the log text from its rows in SequenceNumber order, each followed by lineSeparator,
   * and encodes it into the buffer.
   */
  private class LogReader extends BlobReader {

    LogReader(String name) throws AdapterException {
      super(name);
      buffer = tempFiles.create();
      PooledConnection2 pc = null;
      ResultSet rs = null;
      try {
        int tries = 0;
        boolean ok = false;
        
        pc = connectionPool.acquire();
        while (!ok) {
          try {
            int cnt = 0;
            // textBuffer is cleared at the start of every attempt, so rows from a failed attempt
            // are not carried into the retry.
            textBuffer.setLength(0);
            PreparedStatement ps = pc.prepare(selectLogType);
            ps.setInt(1, dsid);
            rs = ps.executeQuery();
            while(rs.next()) {
              textBuffer.append(rs.getString(1));
              textBuffer.append(lineSeparator);
              cnt++;
            }

            String str = textBuffer.toString();
            // The array is sized for the worst case, e.g. 10 characters with 3 bytes per character
            // gives 30 bytes, and setLength then trims the buffer to the count encode actually
            // produced.
            byte[] bytes = buffer.allocate(str.length() * bytesPerChar);
            int count = textCodec.encode(str, bytes, 0);
            buffer.setLength(count);
            stream = buffer.openInput();
            if (logger.isLoggable(Level.FINER)) {
              logger.logp(
                Level.FINER, 
                logger.getName(),
                "FileUtilJDBC",
                "Successfully read log stream named {0} " +
                  "for DSID {1} with {2} bytes and {3} rows.", 
                new Object[] { 
                  name, 
                  dsid, 
                  count, 
                  cnt
                  }
                );
            }
            
            ok = true;
          } 
          catch (SQLException ex) {
            logReadError(ex);
            if (tries >= maxRetries) {
              throw ErrorCodes.exception(ex);
            }
            tries++;
            pc.reset();
          } 
          catch (SforceException ex) {
            // Encoding errors are not retried; they are converted to an AdapterException at once.
            throw ErrorCodes.exception(ex);
          }
        }
      }
      finally {
        ConnectionPool.closeResultSet(rs);
        connectionPool.release(pc);
      }
    }
  }

  /**
   * Rebuilds properties text from the name/value rows, turning the fixed comment names back into
   * '#' lines.
   */
  private class PropertiesReader extends BlobReader {

    PropertiesReader(String name) throws AdapterException {
      super(name);
      buffer = tempFiles.create();
      PooledConnection2 pc = null;
      ResultSet rs = null;
      try {
        int tries = 0;
        boolean ok = false;
        
        pc = connectionPool.acquire();
        while (!ok) {
          try {
            PreparedStatement ps = pc.prepare(selectPropertiesType);
            ps.setInt(1, dsid);
            rs = ps.executeQuery();
            textBuffer.setLength(0);
            int cnt = 0;
            while (rs.next()) {
              String name2 = rs.getString(1);
              // Rows named "HSQL.db.engine.version" or "Timestamp", or whose name starts with
              // "Comment", are written as '#' followed by the value, e.g. ("Timestamp", "x") gives
              // "#x"; any other row gives "name=value".
              if (
                name2.equals("HSQL.db.engine.version") ||
                name2.equals("Timestamp") ||
                name2.startsWith("Comment")
                ) {
                textBuffer.append('#');
              }
              else {
                textBuffer.append(name2);
                textBuffer.append('=');
              }
              textBuffer.append(rs.getString(2));
              textBuffer.append(lineSeparator);
              cnt++;
            }
  
            String str = textBuffer.toString();
            // Sized and trimmed the same way as in LogReader: characters times bytesPerChar, then
            // cut to the encoded count.
            byte[] bytes = buffer.allocate(str.length() * bytesPerChar);
            int count = textCodec.encode(str, bytes, 0);
            buffer.setLength(count);
            stream = buffer.openInput();
            ok = true;
            
            if (logger.isLoggable(Level.FINER)) {
              logger.logp(
                Level.FINER, 
                logger.getName(),
                "FileUtilJDBC",
                "Successfully read properties stream named {0} " +
                  "for DSID {1} with {2} bytes and {3} rows.", 
                new Object[] { 
                  name, 
                  dsid, 
                  count,
                  cnt
                  }
                );
            }
          }
          catch (SQLException ex) {
            logReadError(ex);
            if (tries >= maxRetries) {
              throw ErrorCodes.exception(ex);
            }
            tries++;
            pc.reset(); 
          }
          catch (SforceException ex) {
            // Encoding errors are converted at once without a retry; the finally block still
            // closes the result set and releases the connection.
            throw ErrorCodes.exception(ex);
          }
        }
      }
      finally {
        ConnectionPool.closeResultSet(rs);
        connectionPool.release(pc);
      }
    }
  }
}
