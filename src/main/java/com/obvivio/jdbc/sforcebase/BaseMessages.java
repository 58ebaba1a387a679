/*
 * Loads a driver-specific message bundle, plus a shared default bundle loaded once when the class
 * initializes. getMessage tries the local bundle, then the default, then a built-in "not found"
 * text, and formatMessage prefixes the vendor and driver tag before applying MessageFormat to the
 * whole string.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BaseMessages {
    private static final String footprint = "$Revision: #4 $";
    /**
     * Shared by all instances and set in the static block; if that bundle is missing, class
     * initialization fails.
     */
    private static BaseLocalMessages defaultMessages;
    private BaseLocalMessages localMessages;
    private String driverName;

    public String getDriverName() {
        return this.driverName;
    }

    public BaseMessages(String driverName) throws SQLException {
        this.driverName = driverName;
        this.loadLocalMessages();
    }

    /**
     * Uses the base bundle as the local messages and leaves the driver name empty.
     */
    public BaseMessages() throws SQLException {
        this.driverName = "";
        String bundleName = "com.obvivio.jdbc.sforcebase.BaseLocal";

        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
            this.localMessages = (BaseLocalMessages) Class.forName(bundleName + "Messages").newInstance();
            this.localMessages.setBundle(bundle);
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
    }

    private final void loadLocalMessages() throws SQLException {
        // For a driver name "Foo" this loads bundle "com.obvivio.jdbc.foo.FooLocal" and class
        // "com.obvivio.jdbc.foo.FooLocalMessages".
        String bundleName = "com.obvivio.jdbc." + this.driverName.toLowerCase() + "." + this.driverName + "Local";

        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleName);
            this.localMessages = (BaseLocalMessages) Class.forName(bundleName + "Messages").newInstance();
            this.localMessages.setBundle(bundle);
        } catch (Exception e) {
            // Any failure, such as a missing bundle or class or a class of the wrong type, becomes
            // an SQLException carrying only the original message.
            throw new SQLException(e.getMessage());
        }
    }

    public final BaseLocalMessages getLocalMessages() {
        return this.localMessages;
    }

    public final BaseLocalMessages getDefaultMessages() {
        return defaultMessages;
    }

    public String getMessage(int id, String[] args, boolean includeName) {
        String message = null;
        if (this.localMessages != null) {
            try {
                message = this.localMessages.getMessage(id, args);
            } catch (MissingResourceException e) {
                ;
            }
        }

        if (message == null) {
            try {
                message = defaultMessages.getMessage(id, args);
            } catch (MissingResourceException e) {
                message = "(Internal Error) Message " + id + " not found.";
                // Arguments are cleared so the fallback text is returned without being run through
                // MessageFormat.
                args = null;
            }
        }

        return this.formatMessage(message, args, includeName);
    }

    protected String formatMessage(String message, String[] args, boolean includeName) {
        String text = "[ExampleVendor][" + this.driverName + " JDBC Driver]";
        if (includeName) {
            text = text + "[" + this.driverName + "]";
        }

        text = text + message;
        if (args != null) {
            // MessageFormat processes the whole text, prefix included, so quotes and braces
            // anywhere in it are parsed; with driver "Foo", message "Value {0} bad" and argument
            // "x", the result is "[ExampleVendor][Foo JDBC Driver]Value x bad".
            text = MessageFormat.format(text, args);
        }

        return text;
    }

    protected String decorateMessage(String message, String source) {
        // The 32 extra characters cover the fixed text: 16 for "[ExampleVendor][", 14 for " JDBC
        // Driver][" and 1 for "]", which is 31. No MessageFormat is applied here.
        StringBuilder builder = new StringBuilder(message.length() + source.length() + 32);
        builder.append("[ExampleVendor][");
        builder.append(this.driverName);
        builder.append(" JDBC Driver][");
        builder.append(source);
        builder.append("]");
        builder.append(message);
        return builder.toString();
    }

    static {
        ResourceBundle bundle = ResourceBundle.getBundle("com.obvivio.jdbc.sforcebase.BaseLocal");
        defaultMessages = new BaseLocalMessages();
        defaultMessages.setBundle(bundle);
    }
}
