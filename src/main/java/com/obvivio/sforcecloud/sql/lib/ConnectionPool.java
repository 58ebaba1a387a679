package com.obvivio.sforcecloud.sql.lib;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connections to the external database of a JdbcFileStore, kept open between
 * uses. Each one prepares the statements of sql[] by index, on first use.
 */
public class ConnectionPool {

  final DbConfig config;
  final String[] sql;
  final Logger logger;
  final int maxRetries;

  private final ArrayList<PooledConnection2> idle =
    new ArrayList<PooledConnection2>();

  public ConnectionPool(
    final DbConfig config,
    final String[] sql,
    final Logger logger
    ) {

    this.config = config;
    this.sql = sql;
    this.logger = logger;
    this.maxRetries = config.maxRetries();
  }

  public PooledConnection2 acquire(
    ) throws AdapterException {

    synchronized (idle) {
      if (!idle.isEmpty()) {
        return idle.remove(idle.size() - 1);
      }
    }
    return new PooledConnection2(this, connect());
  }

  /**
   * Takes back a connection from acquire (null is ignored); one whose
   * transaction can't be ended is closed instead.
   */
  public void release(
    final PooledConnection2 pc
    ) throws AdapterException {

    if (pc == null) {
      return;
    }
    try {
      Connection con = pc.getConnection();
      if (con.isClosed()) {
        return; // a reset that could not reconnect
      }
      if (!con.getAutoCommit()) {
        con.rollback();
        con.setAutoCommit(true);
      }
    }
    catch (SQLException ex) {
      pc.close();
      throw ErrorCodes.exception(ex);
    }
    synchronized (idle) {
      idle.add(pc);
    }
  }

  /** Opens a new connection, trying maxRetries more times if it fails. */
  Connection connect(
    ) throws AdapterException {

    for (int tries = 0; ; tries++) {
      try {
        return DriverManager.getConnection(config.url(), config.loginProperties());
      }
      catch (SQLException ex) {
        if (tries >= maxRetries) {
          throw ErrorCodes.exception(ex);
        }
        if (logger != null && logger.isLoggable(Level.CONFIG)) {
          logger.logp(
            Level.CONFIG,
            logger.getName(),
            "FileUtilJDBC",
            "Connection to {0} failed, retrying: {1}",
            new Object[] {
              config.url(),
              ex.getMessage()
            }
            );
        }
      }
    }
  }

  public static void closeResultSet(
    final ResultSet rs
    ) {

    if (rs != null) {
      try {
        rs.close();
      }
      catch (SQLException ignore) {
      }
    }
  }
}
