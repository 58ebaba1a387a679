package com.obvivio.jdbcspysforce;

import java.sql.Connection;

/** Wraps a connection the Driver made in the logged connection. */
public final class SpyClassUtility {
    private SpyClassUtility() {
    }

    public static Connection wrap(Connection connection, SpyLoggerForDriver logger) {
        SpyConnection40 spy = new SpyConnection40();
        spy.init(connection, logger);
        return spy;
    }
}
