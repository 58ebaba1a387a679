/*
 * Holds a mutable set of connection options as public fields. Both constructors call resetDefaults
 * first, and the int constructor then runs applyVersionInfo, so version parts that are -1 keep
 * their reset value of zero. loadDriver returns the driver object if one is set, otherwise looks
 * one up by driverClassName with the given properties, and returns null when neither is set or the
 * lookup throws SforceException.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Contains a generic description of connection settings used by the "connect" routines.
 * 
 */
public class ConnectionSettings implements ConnectionDescriptor {
	static private String footprint = "$Revision: #5 $";

    public String host;
    public int versionMajor;
    public String user;
    public String password;
    public int flags;
    public String sessionId;
    public int versionMinor;
    public int versionPatch;
    public String path;
    public String token;
    public boolean secure;
    /**
     * resetDefaults never touches this field, so it keeps this initializer or whatever a caller
     * assigned.
     */
    public boolean autoCommit = false;
    public boolean readOnly;
    public boolean verbose;
    public boolean trace;

	public boolean cacheEnabled;
    
    public boolean useBatch;
	public int batchSize;

    public int fetchSize;

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_FOUR = 4;
	
	public boolean pooled;
	public boolean ssl;
    public boolean compressed;
	public int versionBuild;

    public com.obvivio.sforceutil.DriverInfo driver;
    public String driverClassName;
	public boolean debug;
	

    public ConnectionSettings(int flags) {
		resetDefaults();
		applyVersionInfo(flags);
	}
	
	public ConnectionSettings() {
		resetDefaults();
	}

	/**
	 * Leaves flags, versionBuild, autoCommit, driver and driverClassName unchanged; user and
	 * password become null while host, sessionId, path and token become empty strings.
	 */
	public void resetDefaults() {
		host = "";
		user = null;
		password = null;
		sessionId = "";
		path = "";
		token = "";
		secure = false;
		readOnly = false;
		verbose = false;
		trace = false;
		useBatch = true;
		cacheEnabled = false;
		fetchSize = 2;
		batchSize = 4;
		pooled = false;
		versionMajor = 0;
		versionMinor = 0;
		versionPatch = 0;
		ssl = true;
		compressed = false;
		debug = false;
	}

	public boolean isReadOnly() throws SQLException {
		return readOnly;
	}

	public void applyVersionInfo(int flags) {
		this.flags = flags;
		// parts that are -1 leave the current value in place
		int [] parts = VersionUtil.split(this.flags);
		// Indices 0 to 3 are read, so split must return at least four entries; they fill major,
		// minor, patch and build in that order.
		if (parts[0] != -1) {
			this.versionMajor = parts[0];
		}
		if (parts[1] != -1) {
			this.versionMinor = parts[1];
		}
		if (parts[2] != -1) {
			this.versionPatch = parts[2];
		}
		if (parts[3] != -1) {
			this.versionBuild = parts[3];
		}
	}
	
	public com.obvivio.sforceutil.DriverInfo loadDriver(Properties props) {
		com.obvivio.sforceutil.DriverInfo driver = null;
		
		// A driver object already set takes precedence, even when driverClassName is also set.
		if (this.driver != null) {
			driver = this.driver;
		} else if (this.driverClassName != null) {
			try {
				driver = com.obvivio.sforceutil.DriverInfo.forName(this.driverClassName, props);
			} catch (com.obvivio.sforceutil.SforceException e) {
			}
		}
		return driver;
	}
	
	public String getDriverName() {
		return "unknown";
	}

	public int getCapabilities() {
		return 0;
	}


	public int getVersionPatch() {
		return versionPatch;
	}
	
	public int getFlags() {
		return flags;
	}

	public int getVersionMinor() {
		return versionMinor;
	}

	public int getVersionMinorAlt() {
		return versionMinor;
	}
}
