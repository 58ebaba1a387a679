package com.obvivio.sforcecloud.sql.lib;

import java.io.IOException;

/**
 * Makes what was written to a stream durable (JdbcFileStore.CommitHandle).
 */
public interface Committable {

  void commit(
    ) throws IOException;
}
