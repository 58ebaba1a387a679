/*
 * Attaches an adapter connection to an XML configuration file named after a base name, creating or
 * recreating that file according to a create mode, then builds one statement per non-local schema
 * the connecting user may use and registers it in a ConnectionRegistry. open drives the flow: it
 * parses the create mode, resolves the adapter factory through the cached reflective getAdapter,
 * may delete old files, writes a new configuration with writeConfig and reads it back through
 * loadMetadata and readSchemas into the schema and user maps and arrays. The first successful open
 * fixes the instance state (initialized, createMode, currentUser, storage), and later calls only
 * check requests against it. The index accessors read the schemas and users arrays, which are null
 * until loadMetadata has run.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.Connection2;
import com.obvivio.sforcecloud.adapter.ConnectionProperties;
import com.obvivio.sforcecloud.adapter.ConnectionRegistry;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.ProviderOptions;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Catalog;
import com.obvivio.sforcecloud.sql.lib.ResourceLoader;
import com.obvivio.sforcecloud.sql.persist.ConfigReader;
import com.obvivio.sforcecloud.sql.persist.ConfigStore;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudMetadata extends MetadataElement
{
    static String revision = "$Revision: #7 $";
    /**
     * Results of parseCreateMode for the cloudcreatedb property: NOT_EXIST creates the
     * configuration only when it is missing and is also the default, FORCE_NEW deletes existing
     * files and recreates them, and NO throws code 94 instead of creating a missing file.
     */
    public static final int MODE_NOT_EXIST = 0;
    public static final int MODE_FORCE_NEW = 1;
    public static final int MODE_NO = 2;
    
	/**
	 * Maps adapter type names, as given by the cloudadapter property or a schema's type, to class
	 * names that getAdapter instantiates reflectively; each class needs a public constructor
	 * taking one String.
	 */
	private static HashMap<String,String> factoryClasses = new HashMap<String,String>();
	static
	{
		factoryClasses.put("Salesforce", "com.obvivio.sforcecloud.adapter.sforce.SforceAdapter2");
		factoryClasses.put("RightNow"  , "com.obvivio.sforcecloud.adapter.rightnow.RightNowFactory");
		factoryClasses.put("OData"     , "com.obvivio.sforcecloud.adapter.odata.ODataFactory");
		factoryClasses.put("DynamicsCRM", "com.obvivio.sforcecloud.adapter.dynamicscrm.DynCrmFactory");
		factoryClasses.put("Rollbase"  , "com.obvivio.sforcecloud.adapter.rollbase.RollbaseFactory");
		factoryClasses.put("Cassandra" , "com.obvivio.sforcecloud.adapter.cassandra.CassandraFactory");
		factoryClasses.put("MongoDB"   , "com.obvivio.sforcecloud.adapter.mongodb.MongoDBFactory");
	}
	
	/**
	 * Set true only at the end of a successful open; from then on open takes the re-attach branch
	 * and skips file creation and metadata loading.
	 */
	private boolean initialized;
    /**
     * loadMetadata reads a Database element only when its version attribute equals this value; any
     * other version, or a missing attribute (read as 0), throws.
     */
    static final int FORMAT_VERSION = 1;

    private final String baseName;
    private final String adapterName;
    /**
     * Always the base name plus ".config", so base name db reads and writes db.config.
     */
    private final String configFileName;

    /**
     * Arrays built from the map values by readSchemas, and for schemas possibly again by open;
     * their order follows HashMap iteration, so index positions carry no meaning.
     */
    DataSourceConfig[] schemas;
    Schema[] users;
    
    private final HashMap<String,DataSourceConfig> schemaMap = new HashMap<String,DataSourceConfig>();
    private final HashMap<String,TextElement> sessions = new HashMap<String,TextElement>();
    private final HashMap<String,Schema> userMap = new HashMap<String,Schema>();
    /**
     * Holds one factory instance per type name, so repeated opens and schema checks reuse the same
     * object.
     */
    private final HashMap<String,Connection2> adapterCache = new HashMap<String,Connection2>();
    /**
     * Create mode of the first open; a later open asking for FORCE_NEW is rejected unless this
     * also holds FORCE_NEW.
     */
    private int createMode;
    /**
     * User resolved by the first open; later opens must resolve to this same object unless
     * supportsUser is set.
     */
    private Schema currentUser;
    
    private final Logger logger;
    public final ErrorBuilder errors;
    private com.obvivio.sforcecloud.sql.Connection2 storage;
    /**
     * Taken from the factory's isReadOnly(); when true the connecting user name reaches
     * loadMetadata, and later opens may use a different user.
     */
    private boolean supportsUser;
    
    public CloudMetadata(String adapter, String baseName)
    {
        logger = Logger.getLogger("datadirect.cloud.sql." + adapter);
        errors = new ErrorBuilder(logger);
        adapterName = adapter;
        this.baseName = baseName;
        configFileName = baseName + ".config";
    }
    
    /**
     * Process metadata from the persistent file, from properties specified on the
     * connection string, or both.
     */
    public ConnectionRegistry open(ConfigReader config, com.obvivio.sforcecloud.sql.Connection2 storage) throws AdapterException
    {
        boolean needCreate;
        // Each property may be null; empty or null values skip the checks and password handling
        // that depend on them.
        String userName = config.getProperty("clouduser");
        String password = config.getProperty("cloudpassword");
        String connectionOptions = config.getProperty("cloudconnectionstring");
        String configOptions = config.getProperty("cloudconfigoptions");
        String createStr = config.getProperty("cloudcreatedb");
        String schemaName = config.getProperty("cloudschema");
        String adapter = config.getProperty("cloudadapter");
        ConfigWriter writer = null;
        Statement2 statement = null;
        ConnectionRegistry rval = new ConnectionRegistry(adapterName);
        int createMode = parseCreateMode(createStr);
        boolean createdConfig = false;
        
        if(!initialized)
        {
            // We are not yet attached to a metadata configuration file. See if one
            // already exists.
            this.createMode = createMode;
            try
            {
                // An I/O error while probing is reported and treated as a missing file, so the
                // creation path is tried.
                needCreate = !storage.getResourceLoader().exists(configFileName);
            }
            catch(IOException e)
            {
                ConfigStore.reportIOException(configFileName, e);
                needCreate = true;
            }

            // Throws code 256 when the cloudadapter value is not a known type.
            Connection2 factory = getAdapter(adapter);
            supportsUser = factory.isReadOnly();
            String user = supportsUser ? userName : null;

            // Before deleting, the existing file is loaded on a best-effort basis with all errors
            // ignored, only to learn schema names; base name db with schema S1 also deletes
            // db.S1.map and db.S1.native.
            if(!needCreate && (createMode == MODE_FORCE_NEW))
            {
                try {loadMetadata(storage.getResourceLoader(), factory, user);}
                catch(Exception ex) {}
                ArrayList<String> files = new ArrayList<String>();
                String[] suffixes = new String[] {".log", ".script", ".cache",
                        ".properties", ".backup", ".app.log"};
                for(int suffix = 0; suffix < suffixes.length; suffix++)
                    files.add(baseName + suffixes[suffix]);
                // schemas stays null when the load failed before readSchemas built the arrays, in
                // which case only the fixed-suffix files are deleted.
                if(schemas != null)
                {
                    for(int schemaIndex = 0; schemaIndex < schemas.length; schemaIndex++)
                    {
                        DataSourceConfig schema = schemas[schemaIndex];
                        files.add(baseName + "." + schema.getName() + ".map");
                        files.add(baseName + "." + schema.getName() + ".native");
                    }
                }
                deleteFiles(files, storage);
                // Forces the configuration to be rewritten after the old files are gone.
                needCreate = true;
            }
            
            if(needCreate)
            {
                if(createMode == MODE_NO)
                    throw ErrorCodes.create(94, baseName);
            
                // The new file stores the URL prefix derived from the connection options and the
                // dialect derived from the config options.
                String sessionOptions = factory.getProperties(connectionOptions).getUrlPrefix();
                String schemaOptions = factory.getSchema(configOptions).getDialect();
                writer = new ConfigWriter(errors);
                // Remembers that this call wrote the file, so a later applySchema failure can
                // delete it and the next open starts over.
                createdConfig = writeConfig(storage, writer, adapter, userName, schemaName,
                        sessionOptions, schemaOptions);
            }
            
            // Attach to the database
            loadMetadata(storage.getResourceLoader(), factory, user);

            // An existing file opened in a mode other than NO must already contain the requested
            // schema with a matching dialect, or code 90 is thrown.
            if(!needCreate && (createMode != MODE_NO))
                validateSchemaMatch(schemaName, configOptions);
        }
        else
        {
            // We have previously attached to the data source. Attempt to create a new connection.
            if((createMode == MODE_FORCE_NEW) && (this.createMode != createMode))
                throw ErrorCodes.forCode(90);
            // In the re-attach branch the same schema and dialect check applies, and it is skipped
            // in NO mode.
            if(createMode != MODE_NO)
                validateSchemaMatch(schemaName, configOptions);
        }
        
        // With supportsUser, readSchemas may have added an entry copied from the first user, so an
        // unlisted name can still resolve here.
        Schema user = getUser(userName);
        if(user == null)
            throw ErrorCodes.create(37, userName);
        if(initialized)
        {
            if((user != currentUser) && !supportsUser)
                throw ErrorCodes.create(37, userName);
        }
        else
            currentUser = user;
        int schemaCount = user.getUseSchemaCount();
        
        for(int ix = 0; ix < schemaCount; ix++)
        {
            PasswordElement use = user.getUseSchema(ix);
            DataSourceConfig s2 = getSchema(use.getName());
            // Local schemas have no remote adapter, so they get no statement here and are skipped
            // in the second loop as well.
            if(s2.isLocal())
                continue;
            Connection2 adapter2 = getAdapter(s2.getType());
            // Builds the property string as stored session options, an optional password entry,
            // then the caller's options, separated by ';': session "url=x", secret "p" and options
            // "a=1" give "url=x;password=p;a=1".
            StringBuilder sb = new StringBuilder();
            sb.append(s2.getSessionOptions());
            sb.append(';');
            // A null or empty secret adds no password entry.
            String secret = use.getPassword(password);
            if((secret != null) && (secret.length() > 0))
            {
                sb.append("password=");
                sb.append(secret);
                sb.append(';');
            }
            sb.append(connectionOptions);
            ConnectionProperties properties = adapter2.getProperties(sb.toString());
            
            // make sure we don't change data sources just by changing the schema
            String sessionStart = adapter2.getProperties(s2.getSessionOptions()).getUrlPrefix();
            // If the caller's options change the URL prefix computed from the stored session
            // options alone, code 90 is thrown, so one configuration cannot be pointed at another
            // data source.
            String sessionEnd = properties.getUrlPrefix();
            if(!sessionEnd.equals(sessionStart))
                throw ErrorCodes.forCode(90);
            ProviderOptions schemaOptions = adapter2.getSchema(s2.getConfigOptions());
            // statement keeps the last value assigned in this loop, and the second loop registers
            // mapped schemas under that statement, or under null when every used schema is local.
            statement = adapter2.createStatement(rval, properties, s2);
            try
            {
                // When this call created the configuration, a failure here deletes the file before
                // the exception is rethrown.
                statement.applySchema(schemaOptions);
            }
            catch(AdapterException e)
            {
                if(createdConfig)
                {
                    try
                    {
                        storage.getResourceLoader().delete(configFileName);
                    }
                    catch(IOException ex)
                    {
                        ConfigStore.reportIOException(configFileName, ex);
                    }
                }
                throw e;
            }
            
            // Per-schema metadata is loaded only on the first open; later opens reuse what is
            // already attached.
            if(!initialized)
            {
                boolean refresh = properties.isRefreshSchema();
                // Legacy mode rewrites the configuration with the current URL prefix and dialect,
                // then clears the flag so the rewrite happens once.
                if(schemaOptions.isLegacyMode())
                {
                    if(writer == null)
                        writer = new ConfigWriter(errors);
                    writeConfig(storage, writer, adapter, userName, schemaName, sessionEnd,
                        schemaOptions.getDialect());
                    schemaOptions.setLegacyMode(false);
                }
                // Strict mode forces a metadata refresh regardless of the refresh property, then
                // clears the flag.
                if(schemaOptions.isStrictMode())
                {
                    refresh = true;
                    schemaOptions.setStrictMode(false);
                }
                s2.loadMetadata(baseName, statement, refresh, null, storage);
            }
            rval.register(statement, s2.getName());
        }
        
        // Second pass: each remote schema's DatabaseMap lists further schemas, which are added to
        // schemaMap by name and registered under the shared statement.
        for(int ix = 0; ix < schemaCount; ix++)
        {
            String name = user.getUseSchema(ix).getName();
            DataSourceConfig s2 = getSchema(name);
            if(s2.isLocal())
                continue;
            DatabaseMap adapter2 = s2.getAdapter();
            int mapSchemaCount = adapter2.getSchemaCount();
            
            for(int mapIx = 0; mapIx < mapSchemaCount; mapIx++)
            {
                MetadataElement schema3 = adapter2.getSchema(mapIx);
                // The cast requires every schema in the map to be a DataSourceConfig.
                schemaMap.put(schema3.name, (DataSourceConfig)schema3);
                rval.register(statement, schema3.name);
            }
        }
        // Rebuilds the array only when the map holds more entries than the user's schema count.
        if(schemaMap.size() > schemaCount)
        {
            Collection<DataSourceConfig> col = schemaMap.values();
            schemas = new DataSourceConfig[col.size()];
            col.toArray(schemas);
        }
        
        // Kept for configureSchema, which passes it to the per-schema loader.
        this.storage = storage;
        initialized = true;
        return rval;
    }

    private final boolean writeConfig(com.obvivio.sforcecloud.sql.Connection2 storage, ConfigWriter writer, String adapter,
            String userName, String schemaName,
            String sessionOptions, String schemaOptions) throws AdapterException
    {
        OutputStream stream = null;
        boolean ok = false;
        
        try
        {
            try
            {
                // On success the stream is closed and set to null; if the write throws, the
                // finally block still sees the stream, closes it and deletes the partial file.
                stream = storage.getResourceLoader().openOutputStream(configFileName);
                writer.write(adapter, userName, schemaName, sessionOptions, schemaOptions,
                        null, stream);
                stream.close();
                stream = null;
                ok = true;
            }
            finally
            {
                if(stream != null)
                {
                    // Close the stream and try to delete the file.
                    stream.close();
                    storage.getResourceLoader().delete(configFileName);
                }
            }
        }
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is caught before IOException because it is a subclass; it
            // reports code 273 with the file name and message, while other I/O failures give code
            // 98.
            throw ErrorCodes.createWithArgs(273, new Object[] {configFileName,
                        e.getMessage()});
        }
        catch(IOException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
        
        // Failures throw instead of returning, so a normal return always yields true.
        return ok;
    }
    
    public void configureSchema(Statement2 statement, DataSourceConfig schema,
            boolean identifierCase, HashMap<String,Integer> fetchSizes)
        throws AdapterException
    {
        // Uses the storage saved by open, which is null until the first open completes.
        schema.loadMetadata(baseName, statement, identifierCase, fetchSizes, storage);
    }

    private final void validateSchemaMatch(String schemaName, String schemaOptions)
    throws AdapterException
    {
        // Unknown schema names throw code 90; null or empty options skip the dialect comparison.
        DataSourceConfig schema = this.schemaMap.get(schemaName);
        if(schema == null)
            throw ErrorCodes.forCode(90);
        if((schemaOptions != null) && (schemaOptions.length() != 0))
        {
            Connection2 fact = getAdapter(schema.getType());
            ProviderOptions config = fact.getSchema(schema.getConfigOptions());
            ProviderOptions options = fact.getSchema(schemaOptions);
            // Both option strings are parsed by the schema's own factory so their dialects are
            // compared on equal terms.
            if(!config.getDialect().equals(options.getDialect()))
                throw ErrorCodes.forCode(90);
        }
    }

    public String getUserRole(String name)
    {
        // Falls back to "PUBLIC" both for unknown users and for users without a default schema.
        Schema schema = userMap.get(name);
        if(schema != null)
        {
            String rval = schema.getDefaultSchema();
            if(rval != null)
                return rval;
        }
        return "PUBLIC";
    }
    
    public String getDefaultSchemaName()
    {
        // Returns the first remote schema in HashMap order, or null when none is remote.
        for(int ix = 0; ix < schemas.length; ix++)
        {
            DataSourceConfig schema = schemas[ix];
            if(schema.isRemote())
                return schema.name;
        }
        return null;
    }
    
    public DataSourceConfig getSchema(String name)
    {
        return schemaMap.get(name);
    }
    
    public Schema getUser(String name)
    {
        return userMap.get(name);
    }
    
    public SourceTable resolveTable(Catalog.ColumnKey key)
    {
        // The key's scope must name a loaded schema, because getSchema returns null for unknown
        // names.
        return getSchema(key.scope.name).getAdapter().getTable(key.name);
    }
    
    public DataSourceConfig getSchema(int ix)
    {
        return schemas[ix];
    }

    public int getSchemaCount()
    {
        return schemas.length; 
    }
    
    public Schema getUser(int ix)
    {
        return users[ix];
    }

    public int getUserCount()
    {
        return users.length; 
    }
    
    private final void deleteFiles(ArrayList<String> files, com.obvivio.sforcecloud.sql.Connection2 storage) throws AdapterException
    {
        String file = null;
        // Files are handled in list order; a file that exists but cannot be deleted is logged and
        // stops the loop with code 89.
        int count = files.size();
        
        try
        {
            for(int ix = 0; ix < count; ix++)
            {
                file = files.get(ix);
                if(storage.getResourceLoader().exists(file))
                    if(!storage.getResourceLoader().delete(file))
                    {
                        logger.fine("CREATEMODE: Unable to delete: " + file);
                        throw ErrorCodes.forCode(89);
                    }
            }
        }
        catch(IOException e)
        {
            // An I/O error is reported against the file being processed, and the remaining files
            // are not attempted.
            ConfigStore.reportIOException(file, e);
        }
    }

	/**
	 * Load metadata from a previously-saved XML file.
	 */
	public void loadMetadata(ResourceLoader loader, Connection2 factory,
		String userName) throws AdapterException
	{
	    // Clearing first makes each load replace rather than merge earlier schema and user
	    // entries.
	    schemaMap.clear();
	    sessions.clear();
	    userMap.clear();
	    if(logger.isLoggable(Level.FINE))
	        logger.fine("Attaching to database: " + configFileName);
		try
        {
            InputStream stream = loader.openInputStream(configFileName);
            XMLInputFactory xmlFactory = Statement2.newXmlInputFactory();
            
            try
            {
                XMLStreamReader reader = xmlFactory.createXMLStreamReader(stream, "UTF-8");
                int type = reader.next();
                int version;
                
                // Every top-level element must be Database; its children are consumed by
                // readSchemas before reading continues to the end of the document.
                while(type != XMLStreamConstants.END_DOCUMENT)
                {
                    if(type == XMLStreamConstants.START_ELEMENT)
                    {
                        requireStartElement(reader, "Database");
                        version = readIntAttribute(reader, null, "version", 0);
                        if(FORMAT_VERSION == version)
                            readSchemas(baseName, reader, factory, userName);
                        else
                            throw ErrorBuilder.badScaleError(configFileName,
                                    version, FORMAT_VERSION);
                    }
                    type = reader.next();
                }
                reader.close();
            }
            catch(XMLStreamException e)
            {
                // XML parse errors are wrapped, while a missing file or any other I/O failure
                // becomes code 98.
                throw ErrorBuilder.wrapXmlException(e);
            }
            stream.close();
        }
        catch(FileNotFoundException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
        catch(IOException e)
        {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }
	}
	
	private final void readSchemas(String configFile, XMLStreamReader reader,
	    Connection2 factory, String userName) throws XMLStreamException, AdapterException
	{
        int type = reader.next();
	    Schema firstUser = null;
        
        // The loop stops at the first END_ELEMENT it sees, so it depends on User and Schema
        // parsing leaving the reader past their own end tags.
        while(type != XMLStreamConstants.END_ELEMENT)
        {
            if(type == XMLStreamConstants.START_ELEMENT)
            {
                String name = reader.getLocalName();
                // A duplicate User or Schema name replaces the earlier entry, since only the last
                // put is kept.
                if(name.compareTo("User") == 0)
                {
                    Schema user = new Schema();
                    
                    user.parseXml(reader);
                    userMap.put(user.getName(), user);
                    if(firstUser == null)
                        firstUser = user;
                }
                else if(name.compareTo("Schema") == 0)
                {
                    DataSourceConfig schema = new DataSourceConfig();
                    schema.parseXml(configFile, reader, factory);
                    schemaMap.put(schema.getName(), schema);
                }
            }
            
            type = reader.next();
        }
        
        // An unlisted connecting name gets a new entry copying the first user's default schema and
        // schema list, so it can attach with the same rights.
        if((userName != null) && (firstUser != null) && (userMap.get(userName) == null))
        {
            Schema pseudoSchema = new Schema();
            pseudoSchema.setDefaultSchema(firstUser.getDefaultSchema());
            pseudoSchema.setUseSchemas(firstUser.getUseSchemas());
            
            // Register a copy of the first user under the requested user name.
            pseudoSchema.name = userName;
            userMap.put(userName, pseudoSchema);
        }
        
        // The arrays are rebuilt from the maps after parsing, including any copied user entry.
        Collection<DataSourceConfig> col = schemaMap.values();
        schemas = new DataSourceConfig[col.size()];
        col.toArray(schemas);
	    Collection<Schema> col2 = userMap.values();
	    users = new Schema[col2.size()];
	    col2.toArray(users);
	}
	
    /**
     * Parse a "createdb" property
     */
    private final int parseCreateMode(String createStr) throws AdapterException
    {
        int rval = MODE_NOT_EXIST;
        if((createStr != null) && (createStr.length() > 0))
        {
            // Matching ignores case, so "ForceNew" gives MODE_FORCE_NEW; any unrecognised text
            // throws an argument error naming cloudcreatedb.
            createStr = createStr.toLowerCase();
            if(createStr.equals("forcenew"))
                rval = MODE_FORCE_NEW;
            else if(createStr.equals("notexist"))
                rval = MODE_NOT_EXIST;
            else if(createStr.equals("no"))
                rval = MODE_NO;
            else
                throw errors.stringArgError("cloudcreatedb");
        }
        return rval;
    }
    
    public Connection2 getAdapter(String name) throws AdapterException
    {
        // A cache hit returns the shared instance; otherwise the class is created once and cached.
        Connection2 rval = adapterCache.get(name);
        if(rval == null)
        {
        	String clsName = factoryClasses.get(name);
        	if(clsName != null)
        	{
	            try
	            {
	                Class<?> cls = Class.forName(clsName);
	                Constructor<?> ctor = cls.getConstructor(String.class);
                    rval = (Connection2) ctor.newInstance(adapterName);
	            }
	            catch(Exception e)
	            {
	                // Any reflective failure becomes code 256 carrying the exception text.
	                throw ErrorCodes.createWithArgs(256, new Object[] {e.toString()});
	            }
        	}
        	else
        	    throw ErrorCodes.createWithArgs(256, new Object[] {String.valueOf(name)});
            // Only successfully created instances reach the cache, because each failure path
            // throws first.
            adapterCache.put(name, rval);
        }
        return rval;
    }
}
