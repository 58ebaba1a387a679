/*
 * Serves as the Salesforce connection factory, handing out statements, metadata describers,
 * per-alias schema options and connection properties, and the logged-in sessions that statements
 * use. Schema options and properties live in static tables shared by all instances. Sessions are
 * cached per instance by full connection key, so a login happens only on a key's first request.
 * Class loading sets the level of four web-service loggers from a system property and reads the
 * build id from a bundled properties file.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.Connection2;
import com.obvivio.sforcecloud.adapter.ConnectionProperties;
import com.obvivio.sforcecloud.adapter.ConnectionRegistry;
import com.obvivio.sforcecloud.adapter.NamedMetadataContainer;
import com.obvivio.sforcecloud.adapter.ProviderOptions;
import com.obvivio.sforcecloud.adapter.RowCounter;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.StatementBase;
import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforceutil.PropertiesLoader;
import com.obvivio.sforceutil.SforceException;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SforceAdapter2 extends Connection2 {

	static String revision = "$Revision: #2 $";

	/**
	 * Text after the last '/' of the most recently created session's endpoint; it is static, so
	 * the next login in any instance overwrites it.
	 */
	public static String lastPathName;

	public static final String PRODUCT_NAME = "Salesforce";

	/**
	 * Keeps the placeholder when sforce.properties can't be loaded or has no buildid key.
	 */
	public static final String buildId; 

	final Logger logger;
	final SforceErrorMapper errorMapper;
	/**
	 * Static, so all adapter instances share one object per alias; nothing here ever removes an
	 * entry.
	 */
	private static Hashtable<String, BulkLoadOptions> catalogCache = new Hashtable<String, BulkLoadOptions>();
	private static Hashtable<String, ConnectionConfig> propertiesCache = new Hashtable<String, ConnectionConfig>();
	private HashMap<String, SforceConnection> sessionCache = new HashMap<String, SforceConnection>();

	// CXF and web service loggers

	 static final  Logger reflectionLogger;
	 static final  Logger sforceServiceLogger;
	 static final  Logger metadataServiceLogger;
	 static final  Logger interceptorChainLogger;

	static {
		Level cxfLoggerLevel = Level.OFF; // defaults to nothing
		// A bad value makes Level.parse throw before the assignment, so the loggers stay OFF and
		// class loading goes on.
		try {
			String cxfValue = System.getProperty("DDTEK.cxfLoggerLevel");
			if (cxfValue != null) {
				cxfLoggerLevel = Level.parse(cxfValue);
			}
		} catch (Throwable t) {
			Logger initLogger = Logger.getLogger("datadirect.cloud.adapter");
			initLogger.log(Level.CONFIG, "Unable to process DDTEK.cxfLoggerLevel", t);
		}
		// The loggers are held in static fields because java.util.logging keeps loggers only
		// weakly, and a level set on an unreferenced logger can be lost after garbage collection.
		reflectionLogger = Logger
				.getLogger("org.apache.cxf.service.factory.ReflectionServiceFactoryBean");
		reflectionLogger.setLevel(cxfLoggerLevel);

		sforceServiceLogger = Logger.getLogger("com.sforce.soap.partner.SforceService");
		sforceServiceLogger.setLevel(cxfLoggerLevel);

		metadataServiceLogger = Logger.getLogger("com.sforce.soap._2006._04.metadata.MetadataService");
		metadataServiceLogger.setLevel(cxfLoggerLevel);

		interceptorChainLogger = Logger
				.getLogger("org.apache.cxf.phase.PhaseInterceptorChain");
		interceptorChainLogger.setLevel(cxfLoggerLevel);
		
		
		
		String value = "????"; 
		try {
			Properties buildProperties = new PropertiesLoader(new com.obvivio.jdbc.sforce.SforceDriver().getClass(), "sforce.properties").load();
			value = buildProperties.getProperty("buildid", value);
		}
		catch (SforceException e) {
			// the placeholder build id is kept
		}

		buildId = value; 
	}

	public SforceAdapter2(String logName) {
		logger = Logger.getLogger("com.obvivio.sforcecloud.adapter." + logName);
		errorMapper = new SforceErrorMapper(logger);
	}

	@Override
	public Statement2 createStatement(ConnectionRegistry registry, ConnectionProperties mergedProps,
			DataSourceConfig config) throws AdapterException {
		// mergedProps must be a ConnectionConfig, as getProperties returns, or the cast throws
		// ClassCastException.
		return new SforceAdapter(this, registry, (ConnectionConfig) mergedProps, config);
	}

	@Override
	public ProviderOptions getSchema(String aliasName) throws AdapterException {
		// Null is folded into "", so both share one entry; the first call creates the options and
		// every later call returns that same object.
		if (aliasName == null)
			aliasName = "";
		BulkLoadOptions catalog = catalogCache.get(aliasName);
		if (catalog == null) {
			catalog = new BulkLoadOptions(aliasName, errorMapper);
			catalogCache.put(aliasName, catalog);
		}
		return catalog;
	}

	@Override
	public ConnectionProperties getProperties(String aliasName) throws AdapterException {
		if (aliasName == null)
			aliasName = "";
		ConnectionConfig properties = propertiesCache.get(aliasName);
		if (properties == null) {
			properties = new ConnectionConfig(aliasName, errorMapper);
			propertiesCache.put(aliasName, properties);
		}
		return properties;
	}

	/**
	 * The session is cached only after login succeeds, so a login that throws leaves no entry and
	 * the next call logs in again.
	 */
	final SforceConnection getSession(Logger driverLogger, ConnectionConfig properties, RowCounter rowCounter)
			throws AdapterException {
		final String connectionKey = properties.fullConnectionKey;
		SforceConnection result = sessionCache.get(connectionKey);
		if (result == null) {
			result = new SforceConnection(driverLogger);
			result.login(properties, rowCounter);
			sessionCache.put(connectionKey, result);
			// For "a/b/c" this yields "c"; with no '/' lastIndexOf gives -1 and the whole address
			// is kept.
			lastPathName = result.endpointAddress.substring(result.endpointAddress.lastIndexOf('/') + 1);
		}
		return result;
	}

	@Override
	public MetaSchema describeTable(ProviderOptions options) throws AdapterException {
		return new SforceMetaSchema(this, (BulkLoadOptions) options);
	}

	@Override
	public StatementBase getConnectionInfo() throws AdapterException {
		return new SforceFieldDefinition();
	}

	@Override
	public NamedMetadataContainer describeObject(DataSourceConfig config) throws AdapterException {
		return new SObjectTable(config);
	}
}
