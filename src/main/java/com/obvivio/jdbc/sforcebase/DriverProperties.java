package com.obvivio.jdbc.sforcebase;

import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * The properties of a connect request, from the URL and the connect Properties, looked up without case.
 * Once the property store is applied, the back end's defaults answer for the properties not given.
 */
public class DriverProperties {
    private final LinkedHashMap<String, String[]> values = new LinkedHashMap<String, String[]>();
    private DriverPropertyStore store;
    private ConnectionSettings settings;

    public DriverProperties(ConnectionSettings settings) {
        this.settings = settings;
    }

    public void put(String name, String value) {
        values.put(name.toUpperCase(), new String[] { name, value });
    }

    public void putAll(Properties properties) {
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            put(name, properties.getProperty(name));
        }
    }

    public void remove(String name) {
        values.remove(name.toUpperCase());
    }

    /** The value given for a property, or null. */
    public String get(String name) {
        String[] v = values.get(name.toUpperCase());
        return v == null ? null : v[1];
    }

    /** The value given, else the back end's default, or null. */
    public String getOption(String name) {
        String v = get(name);
        if (v == null && store != null) {
            DriverPropertyInfo info = store.getInfo(name);
            if (info != null)
                v = info.value;
        }
        return v;
    }

    public boolean getBooleanOption(String name) {
        return "true".equalsIgnoreCase(getOption(name));
    }

    /** The option's value trimmed, or null when it is absent or empty. */
    public String getValue(String name) {
        String v = getOption(name);
        if (v != null)
            v = v.trim();
        return v == null || v.length() == 0 ? null : v;
    }

    /** The properties given, under the names they were given with. */
    private Properties toProperties() {
        Properties p = new Properties();
        for (String[] v : values.values())
            if (v[1] != null)
                p.setProperty(v[0], v[1]);
        return p;
    }

    /** Takes the back end's properties: the store reports the values given, and gives its defaults to the rest. */
    public void applyStore(DriverPropertyStore store) {
        this.store = store;
        store.applyProperties(toProperties());
    }

    /**
     * Checks that every required property has a value and copies the connection's general
     * settings (user, password, read only) into the connection settings.
     */
    public void validate(DriverPropertyStore store, SqlExceptionGenerator exceptions) throws SQLException {
        DriverPropertyInfo[] infos = store.getInfos();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].required && getValue(infos[i].name) == null)
                throw exceptions.createException(6025, new String[] { infos[i].name }, "08001");
        }
        settings.user = getOption("user");
        settings.password = getOption("password");
        settings.readOnly = getBooleanOption("readonly");
    }
}
