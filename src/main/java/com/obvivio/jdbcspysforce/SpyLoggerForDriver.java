package com.obvivio.jdbcspysforce;

import java.io.PrintWriter;
import java.sql.DriverManager;

/** The spy logger of a connection made by the Driver: without a log option it writes to DriverManager's log writer. */
public class SpyLoggerForDriver extends SpyLogger {
    PrintWriter defaultWriter() {
        return DriverManager.getLogWriter();
    }
}
