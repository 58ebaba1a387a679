package com.obvivio.sforcecloud.sql.persist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Named settings of a connection or a database (the .properties file).
 */
public class ConfigReader {

    private final Properties properties = new Properties();

    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    public void setString(String name, String value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
    }

    public void setInt(String name, int value) {
        properties.setProperty(name, Integer.toString(value));
    }

    public void setBoolean(String name, boolean value) {
        properties.setProperty(name, Boolean.toString(value));
    }

    /** Adds the settings of a .properties stream (java.util.Properties syntax). */
    public void load(InputStream in) throws IOException {
        properties.load(in);
    }

    /** Writes "#header", "#date" and name=value lines; the stream stays open. */
    public void save(OutputStream out, String header) throws IOException {
        properties.store(out, header);
        out.flush();
    }
}
