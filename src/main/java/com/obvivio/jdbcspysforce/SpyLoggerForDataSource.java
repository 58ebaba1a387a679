package com.obvivio.jdbcspysforce;

import java.io.PrintWriter;
import java.sql.SQLException;

import javax.sql.DataSource;

/** The spy logger of a DataSource: without a log option it writes to the DataSource's log writer. */
public class SpyLoggerForDataSource extends SpyLogger {
    private DataSource dataSource;

    public void init(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    PrintWriter defaultWriter() {
        try {
            return dataSource == null ? null : dataSource.getLogWriter();
        } catch (SQLException e) {
            return null;
        }
    }

    /** Logs an exception a DataSource call throws and gives it back as the SQLException to throw. */
    public SQLException sqlException(Throwable t) {
        exception(t);
        return t instanceof SQLException ? (SQLException) t : new SQLException(String.valueOf(t.getMessage()), t);
    }
}
