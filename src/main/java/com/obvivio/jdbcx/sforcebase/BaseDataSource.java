/*
 * Opens the driver's connections for the DataSource, ConnectionPoolDataSource and XADataSource
 * interfaces: each getXxxConnection calls open, which builds the driver properties from the bean
 * fields and the subclass's pairs and opens a BaseConnection; the caller then wraps it as a pooled
 * or XA connection and, when a spy logger exists, in a logged one. getReference stores the
 * non-null bean properties so a loader class can rebuild the data source.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.BaseConnection;
import com.obvivio.jdbc.sforcebase.BaseDriver;
import com.obvivio.jdbc.sforcebase.DriverFactory;
import com.obvivio.jdbc.sforcebase.DriverProperties;
import com.obvivio.jdbc.sforcebase.DriverPropertyStore;
import com.obvivio.jdbc.sforcebase.SforceWrapperUtil;
import com.obvivio.jdbc.sforcebase.SqlExceptionGenerator;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;

/**
 * The DataSource of a driver, also its ConnectionPoolDataSource and XADataSource.  The driver is named by
 * the class's simple name (SforceDataSource: Sforce), read from toString, which stays Object's.  A connection
 * is opened as the driver opens one for the URL jdbc:obvivio:&lt;driver&gt;://serverName with the data
 * source's properties.  The Reference of the data source names the loader of its class or of the nearest
 * superclass that has one (CloudDataSource: CloudDataSourceLoader).
 */
public abstract class BaseDataSource implements DataSource, ConnectionPoolDataSource, XaSource, Referenceable, Serializable
{
    String description;

    String serverName;

    String databaseName;

    String user;

    String password;

    int loginTimeout;

    String spyAttributes;

    /**
     * The log writer and spy logger are transient, so they are not kept when the data source is
     * serialized.
     */
    transient PrintWriter logWriter;

    /** The spy logger of the data source (BaseLog), or null when it logs nothing. */
    transient Object spyLogger;

    /**
     * Built on the first open and reused; being transient, it is built again after
     * deserialization.
     */
    private transient SqlExceptionGenerator messages;

    public BaseDataSource()
    {
    }

    /** Adds the subclass's properties to the Reference. */
    protected abstract void implAddProperties(Reference ref);

    /** The subclass's connection properties as name=value pairs separated by ';'. */
    protected abstract String implGetPropertyNameValuePairs() throws SQLException;

    /** Sets up the spy logger: it logs when spyAttributes or a log writer is set. */
    protected void initializeLogging()
    {
        // Runs at the start of every open, so a change to spyAttributes or the log writer applies
        // to the next connection; with neither set, spyLogger becomes null.
        spyLogger = spyAttributes != null || logWriter != null ? BaseLog.GetSpyLoggerForDataSource(this, spyAttributes) : null;
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getServerName() { return serverName; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public String getDatabaseName() { return databaseName; }
    public void setDatabaseName(String databaseName) { this.databaseName = databaseName; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getSpyAttributes() { return spyAttributes; }
    public void setSpyAttributes(String spyAttributes) { this.spyAttributes = spyAttributes; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int seconds) { loginTimeout = seconds; }
    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { logWriter = out; }

    public Logger getParentLogger()
    {
        return Logger.getLogger("com.obvivio.jdbc");
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(user, password);
    }

    public Connection getConnection(String user, String password) throws SQLException
    {
        BaseConnection c = open("getConnection", user, password);
        // When BaseLog gives no spy connection, the driver's connection itself is returned.
        Connection spy = BaseLog.GetSpyConnection(c, spyLogger);
        return spy != null ? spy : c;
    }

    public PooledConnection getPooledConnection() throws SQLException
    {
        return getPooledConnection(user, password);
    }

    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        // createContext turns the opened connection into the driver's PooledConnection before any
        // spy wrapping.
        PooledConnection p = DriverFactory.factory.createContext(open("getPooledConnection", user, password));
        PooledConnection spy = BaseLog.GetSpyPooledConnection(p, spyLogger);
        return spy != null ? spy : p;
    }

    public XAConnection getXAConnection() throws SQLException
    {
        return getXAConnection(user, password);
    }

    public XAConnection getXAConnection(String user, String password) throws SQLException
    {
        XAConnection x = DriverFactory.factory.createXaConnection(this, open("getXAConnection", user, password));
        // Wrapped only when a spy logger exists; with no logger or a null wrapper the XA
        // connection is returned as created.
        XAConnection spy = spyLogger != null ? SpyXAConnectionFactory.wrapXAConnection(x, spyLogger) : null;
        return spy != null ? spy : x;
    }

    /** Opens a physical connection of the driver; an error goes through the spy logger. */
    private BaseConnection open(String method, String user, String password) throws SQLException
    {
        initializeLogging();
        BaseLog.Println(spyLogger, "DataSource." + method + "(" + user + ")");
        try
        {
            String name = SforceDataSourceHelper.dataSourceKey(this);
            BaseConnection connection = SforceDataSourceHelper.connectionFor(this);
            // Built lazily and reused, so the error table is created once per data source
            // instance.
            if (messages == null)
                messages = DriverFactory.factory.createError(name);
            SqlExceptionGenerator exceptions = DriverFactory.factory.createMessages(messages.getMessages(), messages.isReturnVendorCode());
            DriverProperties properties = new DriverProperties(connection.settings);
            // loginTimeout is always set, as seconds in a string, so an unset timeout goes in as
            // 0.
            properties.put("loginTimeout", String.valueOf(loginTimeout));
            String url = "jdbc:obvivio:" + name.toLowerCase() + "://" + (serverName == null ? "" : serverName);
            // A URL the driver's parser does not match fails with error 6030 before any of the
            // properties below are set.
            if (!DriverFactory.loadUrlParser(name).matchesUrl(name, url, properties))
                throw exceptions.createException(6030);
            if (databaseName != null)
                properties.put("databaseName", databaseName);
            // Order decides precedence: the subclass's pairs can replace databaseName and
            // loginTimeout, and a non-null user or password argument then replaces any value from
            // the pairs.
            properties.putAll(BaseConnection.toProperties(implGetPropertyNameValuePairs()));
            if (user != null)
                properties.put("user", user);
            if (password != null)
                properties.put("password", password);
            if (connection.impl != null)
                connection.impl.initialize(properties, connection, exceptions);
            // The impl's initialize runs before the property store is applied and the properties
            // validated, and the connection opens only after validation passes.
            DriverPropertyStore store = connection.getPropertyStore();
            properties.applyStore(store);
            properties.validate(store, exceptions);
            connection.open(properties, exceptions, BaseDriver.createLogger(properties));
            return connection;
        }
        catch (SQLException e)
        {
            // Each SQLException goes through the spy logger; if that gives null, the original
            // exception is thrown.
            SQLException logged = BaseLog.GetSqlException(spyLogger, e);
            throw logged != null ? logged : e;
        }
    }

    public Reference getReference() throws NamingException
    {
        // No factory location is given, so the naming context loads the loader class by its name
        // alone.
        Reference ref = new Reference(getClass().getName(), loaderName(), null);
        add(ref, "description", description);
        add(ref, "servername", serverName);
        add(ref, "databasename", databaseName);
        add(ref, "user", user);
        add(ref, "password", password);
        add(ref, "spyattributes", spyAttributes);
        // Null values and a zero loginTimeout are left out of the Reference, and every address
        // name is lowercase.
        if (loginTimeout != 0)
            add(ref, "logintimeout", Integer.toString(loginTimeout));
        implAddProperties(ref);
        return ref;
    }

    private static void add(Reference ref, String name, String value)
    {
        if (value != null)
            ref.add(new StringRefAddr(name, value));
    }

    /** The loader (a BaseDataSourceLoader) named after the class or its nearest superclass that has one. */
    private String loaderName()
    {
        // The loop has no end test and ends by returning: it tries the name plus Loader for the
        // class and then each superclass in turn, SforceDataSourceLoader before
        // CloudDataSourceLoader, through each class's own loader and without initializing the
        // class found.
        for (Class<?> c = getClass(); ; c = c.getSuperclass())
        {
            try
            {
                return Class.forName(c.getName() + "Loader", false, c.getClassLoader()).getName();
            }
            catch (ClassNotFoundException e)
            {
                // on to the superclass: BaseDataSourceLoader ends the search
            }
        }
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        Object o = SforceWrapperUtil.unwrap(iface, this);
        // A null from SforceWrapperUtil means the interface is not supported, which is reported
        // with its canonical name.
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        return iface.cast(o);
    }
}
