/*
 * Provides the abstract base for java.sql.Driver: each entry point takes the driver name from the
 * concrete subclass through DriverFactory and then loads that driver's URL parser and connection.
 * connect parses the URL into driver properties, merges the caller's Properties, picks spy
 * attributes, initializes the connection, applies and validates its property store, and opens it.
 * When spy attributes remain, the connection is wrapped in a spy logger. The exception generator
 * is created lazily and cached in the messages field; subclasses use registerDriver and may
 * override filterSpyAttributes.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.jdbcspysforce.SpyClassUtility;
import com.obvivio.jdbcspysforce.SpyLoggerForDriver;
import com.obvivio.sforceutil.Assertions;
import com.obvivio.sforceutil.StandardOutputHandler;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;

public abstract class BaseDriver implements Driver {
    private static String footprint = "$Revision: #11 $";
    /**
     * Filled lazily by resolveMessages; stays null until the first connect.
     */
    public SqlExceptionGenerator messages;

    /**
     * Builds a throwaway connection only to read the driver version from its metadata, then prints
     * message 6016 with that version as its single argument; any failure prints just the exception
     * message to standard error.
     */
    protected static void printDriverVersion(BaseDriver driver) {
        try {
            String driverName = DriverFactory.extractDriverName(driver);
            BaseMessages messages = new BaseMessages(driverName);
            String[] arguments = new String[1];
            BaseConnection connection = DriverFactory.createConnection(driverName);
            arguments[0] = DriverFactory.factory.createMetaData(connection, (CloudResultFactory) null).getDriverVersion();
            System.out.println(messages.getMessage(6016, arguments, false));
            System.out.flush();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

    }

    /**
     * Registration failures are swallowed, so a driver that fails to register gives no sign of it
     * here.
     */
    protected static void registerDriver(BaseDriver driver) {
        try {
            DriverManager.registerDriver(driver);
        } catch (Exception e) {
            ;
        }

    }

    public final boolean acceptsURL(String url) throws SQLException {
        String driverName = DriverFactory.extractDriverName(this);
        BaseURLParser parser = DriverFactory.loadUrlParser(driverName);
        // Passing null properties makes this a pure URL test with no properties collected.
        return parser.matchesUrl(driverName, url, null);
    }

    /**
     * Returns null for a URL the parser does not recognize at all, so DriverManager can try other
     * drivers.
     */
    public final Connection connect(String url, Properties info) throws SQLException {
        String driverName = DriverFactory.extractDriverName(this);
        BaseConnection connection = DriverFactory.createConnection(driverName);
        DriverProperties properties = new DriverProperties(connection.settings);
        SqlExceptionGenerator exceptions = this.resolveMessages();
        // The DriverManager login timeout is stored as a string before the URL is parsed into the
        // same properties.
        properties.put("loginTimeout", String.valueOf(DriverManager.getLoginTimeout()));
        BaseURLParser parser = DriverFactory.loadUrlParser(driverName);
        boolean accepted = parser.matchesUrl(driverName, url, properties);
        String spyAttributes = null;
        if (accepted) {
            String urlSpyAttributes = properties.get("SpyAttributes");
            String infoSpyAttributes = null;
            if (info != null) {
                Enumeration names = info.propertyNames();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    // Keys are matched after trimming and ignoring case, so " spyattributes "
                    // counts; if several keys match, the last one enumerated wins.
                    if (name.trim().equalsIgnoreCase("SPYATTRIBUTES")) {
                        infoSpyAttributes = info.getProperty(name);
                    }
                }
            }

            // spy attributes given in the properties take precedence over the URL
            String selectedSpyAttributes;
            if (urlSpyAttributes == null) {
                selectedSpyAttributes = infoSpyAttributes;
            } else {
                // Only the URL copy is removed; a spy key in info is still copied in by putAll
                // below.
                properties.remove("SpyAttributes");
                if (infoSpyAttributes != null) {
                    selectedSpyAttributes = infoSpyAttributes;
                } else {
                    selectedSpyAttributes = urlSpyAttributes;
                }
            }

            if (info != null) {
                properties.putAll(info);
            }

            // Default implementation returns the value unchanged; a subclass returning null turns
            // off spy wrapping for this connection.
            spyAttributes = this.filterSpyAttributes(selectedSpyAttributes, properties);
            // The property store is fetched only after initialize has run, then applied to and
            // validated against the properties before open.
            connection.impl.initialize(properties, connection, exceptions);
            DriverPropertyStore store = connection.getPropertyStore();
            properties.applyStore(store);

            try {
                properties.validate(store, exceptions);
                connection.open(properties, exceptions, createLogger(properties));
            } catch (SQLException e) {
                throw e;
            }
        } else if (parser.matchesUrl(driverName, url, null)) {
            throw exceptions.createException(6030);
        } else {
            // spyAttributes is still null on this branch, so null is returned.
            connection = null;
        }

        if (spyAttributes != null) {
            try {
                properties.put("SPYATTRIBUTES", spyAttributes);
                // Strips one leading '(' (code 40) and one trailing ')' (code 41): "(a=b)" becomes
                // "a=b". An empty value throws here, and so does "(" once stripped, and both fall
                // back to the unwrapped connection.
                if ((int) spyAttributes.charAt(0) == 40) {
                    spyAttributes = spyAttributes.substring(1);
                }

                if ((int) spyAttributes.charAt(spyAttributes.length() - 1) == 41) {
                    spyAttributes = spyAttributes.substring(0, spyAttributes.length() - 1);
                }

                SpyLoggerForDriver spyLogger = new SpyLoggerForDriver();
                spyLogger.setOptions(BaseConnection.toProperties(spyAttributes));
                return SpyClassUtility.wrap(connection, spyLogger);
            } catch (Exception e) {
                return connection;
            }
        } else {
            return connection;
        }
    }

    public final int getMajorVersion() {
        // Both version numbers are looked up by key in the metadata class for this driver
        // instance.
        return BaseDatabaseMetaData.getVersionNumber("driverMajorVersion", this);
    }

    public final int getMinorVersion() {
        return BaseDatabaseMetaData.getVersionNumber("driverMinorVersion", this);
    }

    /**
     * Returns null for an unrecognized URL; the info argument is not consulted.
     */
    public final DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        DriverPropertyInfo[] infos = null;
        String driverName = DriverFactory.extractDriverName(this);
        BaseURLParser parser = DriverFactory.loadUrlParser(driverName);
        if (parser.matchesUrl(driverName, url, null)) {
            BaseConnection connection = DriverFactory.connectionForDriver(this);
            infos = connection.getPropertyStore().getInfos();
        }

        return infos;
    }

    public final boolean jdbcCompliant() {
        return true;
    }

    /** The parent of the java.util.logging loggers of the driver (com.obvivio.jdbc.sforcecloud.*). */
    public java.util.logging.Logger getParentLogger() {
        return java.util.logging.Logger.getLogger("com.obvivio.jdbc");
    }

    /**
     * Synchronized so that concurrent first connects create the cached generator only once; each
     * call still returns a new generator built from the cached one's messages and vendor-code
     * flag.
     */
    private final synchronized SqlExceptionGenerator resolveMessages() throws SQLException {
        if (this.messages == null) {
            try {
                this.messages = DriverFactory.factory.createError(DriverFactory.extractDriverName(this));
            } catch (SQLException e) {
                throw e;
            }
        }

        try {
            return DriverFactory.factory.createMessages(this.messages.getMessages(), this.messages.isReturnVendorCode());
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Never returns null: any exception while reading the flag or installing the handler is
     * swallowed and the logger is returned as is.
     */
    public static Assertions createLogger(DriverProperties properties) {
        Assertions logger = new Assertions();

        try {
            String debugToStandardOut = properties.get("debug_to_standard_out");
            if (debugToStandardOut != null && debugToStandardOut.equalsIgnoreCase("true")) {
                ;
            }

            // the standard output handler is installed whether or not the flag is set
            logger.setHandler(new StandardOutputHandler());
        } catch (Exception e) {
            ;
        }

        return logger;
    }

    protected String filterSpyAttributes(String spyAttributes, DriverProperties properties) {
        return spyAttributes;
    }
}
