package com.obvivio.sforcecloud.sql;

import java.util.logging.Logger;

/**
 * What a file store (lib.JdbcFileStore) takes from the engine's database.
 */
public class DbContext {

  public final Logger logger;

  public DbContext(
    final Logger logger
    ) {

    this.logger = logger;
  }
}
