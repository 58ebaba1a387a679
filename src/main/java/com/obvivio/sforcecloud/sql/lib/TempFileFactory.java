package com.obvivio.sforcecloud.sql.lib;

import java.io.File;

/**
 * Makes the temp buffers of a JdbcFileStore: each keeps up to threshold bytes
 * in memory and the rest in a file in dir (null: the system's temp directory).
 */
public class TempFileFactory {

  final File dir;
  final int threshold;

  public TempFileFactory(
    final File dir,
    final int threshold
    ) {

    this.dir = dir;
    this.threshold = threshold;
  }

  public TempFile create(
    ) {

    return new TempFile(dir, threshold);
  }

  /** Frees the buffer's memory and deletes its file. */
  public void release(
    final TempFile file
    ) {

    file.release();
  }
}
