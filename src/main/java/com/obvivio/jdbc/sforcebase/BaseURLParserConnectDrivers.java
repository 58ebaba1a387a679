package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The URL parser of drivers without their own: jdbc:obvivio:&lt;driver&gt;://host[:port][;name=value]...
 * The host goes to serverName, the port to portNumber, each pair to its name.
 */
public class BaseURLParserConnectDrivers implements BaseURLParser {

    public BaseURLParserConnectDrivers() {
    }

    /**
     * @param properties receives the URL's properties; null to check only that the URL is for the driver
     * @return whether the URL is for the driver and, with properties, well formed
     */
    public boolean matchesUrl(String driverName, String url, DriverProperties properties) throws SQLException {
        String prefix = "jdbc:obvivio:" + driverName.toLowerCase() + ":";
        if (url == null || !url.regionMatches(true, 0, prefix, 0, prefix.length()))
            return false;
        if (properties == null)
            return true;
        String rest = url.substring(prefix.length());
        if (!rest.startsWith("//"))
            return false;
        String[] parts = rest.substring(2).split(";", -1);
        String host = parts[0];
        int colon = host.lastIndexOf(':');
        if (colon >= 0) {
            String port = host.substring(colon + 1);
            if (port.length() == 0 || !port.chars().allMatch(Character::isDigit))
                return false;
            properties.put("portNumber", port);
            host = host.substring(0, colon);
        }
        if (host.length() > 0)
            properties.put("serverName", host);
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].trim().length() == 0)
                continue;
            int eq = parts[i].indexOf('=');
            if (eq <= 0)
                return false;
            properties.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
        }
        return true;
    }
}
