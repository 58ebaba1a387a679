/*
 * Keeps a connection's client info and also serves the rows of the client info property list. Only
 * three property names are accepted, matched without regard to case and always stored under their
 * listed spelling. Values are cut to MAX_LENGTH characters. A set call is refused for an unknown
 * name or a closed connection. setClientInfo needs a connection given through the constructor or
 * init, since it asks that connection whether it is closed.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.ClientInfoStatus;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;

/**
 * The client info of a connection, and the rows of DatabaseMetaData.getClientInfoProperties.
 */
public class ResultSetWrapper implements CloudRowSource {
    /** The standard client info properties the driver keeps, with their descriptions. */
    private static final String[][] PROPERTIES = {
        { "ApplicationName", "Name of the application using the connection" },
        { "ClientUser", "Name of the user the application works for" },
        { "ClientHostname", "Host name of the computer the application runs on" } };
    /**
     * The longest value kept, and also the maximum length reported in each property row.
     */
    static final int MAX_LENGTH = 255;

    private Connection connection;
    private final Properties values = new Properties();

    public ResultSetWrapper() {
    }

    public ResultSetWrapper(Connection connection) {
        init(connection);
    }

    public void init(Connection connection) {
        this.connection = connection;
    }

    /**
     * Maps a name to its listed spelling, so "clientuser" gives "ClientUser"; any other name gives
     * null.
     */
    private static String known(String name) {
        for (String[] p : PROPERTIES)
            if (p[0].equalsIgnoreCase(name))
                return p[0];
        return null;
    }

    /** Keeps a value (at most MAX_LENGTH chars); null removes it. */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        String key = known(name);
        // An unknown name reports REASON_UNKNOWN_PROPERTY, while a known name on a closed
        // connection reports REASON_UNKNOWN.
        if (key == null || isClosed())
            throw new SQLClientInfoException(Collections.singletonMap(name,
                key == null ? ClientInfoStatus.REASON_UNKNOWN_PROPERTY : ClientInfoStatus.REASON_UNKNOWN));
        // A 300-character value keeps only its first 255 characters.
        if (value == null)
            values.remove(key);
        else
            values.setProperty(key, value.length() > MAX_LENGTH ? value.substring(0, MAX_LENGTH) : value);
    }

    public String getClientInfo(String name) {
        String key = known(name);
        // Unknown names and unset properties both give null.
        return key == null ? null : values.getProperty(key);
    }

    public Properties getClientInfo() {
        // Returned as a copy, so changes the caller makes never reach the stored values.
        Properties copy = new Properties();
        copy.putAll(values);
        return copy;
    }

    private boolean isClosed() {
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            // A failed check counts as closed, so setClientInfo refuses the value.
            return true;
        }
    }

    public int getRowCount() {
        // One row per listed property, so always three.
        return PROPERTIES.length;
    }

    /**
     * index must be 0 to 2; each row holds the name, MAX_LENGTH and the description.
     */
    public RowData3 getRow(int index) {
        RowData3 row = new RowData3();
        row.text = PROPERTIES[index][0];
        row.count = Integer.valueOf(MAX_LENGTH);
        row.extra = PROPERTIES[index][1];
        return row;
    }
}
