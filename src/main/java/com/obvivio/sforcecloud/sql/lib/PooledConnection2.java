package com.obvivio.sforcecloud.sql.lib;

import com.obvivio.sforcecloud.error.AdapterException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A connection of a ConnectionPool with its prepared statements, one per
 * entry of the pool's SQL list.
 */
public class PooledConnection2 {

  final ConnectionPool pool;
  private Connection connection;
  private final PreparedStatement[] statements;

  PooledConnection2(
    final ConnectionPool pool,
    final Connection connection
    ) {

    this.pool = pool;
    this.connection = connection;
    this.statements = new PreparedStatement[pool.sql.length];
  }

  public Connection getConnection(
    ) {

    return connection;
  }

  /** The statement of the pool's sql[index], with no parameters set. */
  public PreparedStatement prepare(
    final int index
    ) throws SQLException {

    PreparedStatement ps = statements[index];
    if (ps == null) {
      ps = connection.prepareStatement(pool.sql[index]);
      statements[index] = ps;
    }
    else {
      ps.clearParameters();
    }
    return ps;
  }

  /** After an error: drops the connection and its statements, opens a new one. */
  public void reset(
    ) throws AdapterException {

    close();
    connection = pool.connect();
  }

  void close(
    ) {

    for (int i = 0; i < statements.length; i++) {
      if (statements[i] != null) {
        try {
          statements[i].close();
        }
        catch (SQLException ignore) {
        }
        statements[i] = null;
      }
    }
    try {
      connection.close();
    }
    catch (SQLException ignore) {
    }
  }
}
