/*
 * Describes one data source read from XML. parseXml takes its name, type, option strings and any
 * SchemaView block. loadMetadata then builds native metadata, transforms it through the schema
 * views, writes a map file when needed and loads that file into a DatabaseMap. The configOptions
 * string is shared state: parseSchemaViews reads it for the uppercase setting, and
 * loadMetadataFiles passes it to the connection to get the ProviderOptions. parseXml must
 * therefore run before loadMetadata, and the TableSet is built on first request and reused
 * afterwards.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.Connection2;
import com.obvivio.sforcecloud.adapter.ProviderOptions;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.schematool.MappedSchema;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DataSourceConfig extends MetadataElement {

    static String    revision = "$Revision: #6 $";

    /**
     * The type value that marks a data source local; parseXml treats every other type value as
     * remote.
     */
    static final String LOCAL_TYPE = "local";

    private boolean  local;

    private boolean  remote;

    private String   type;

    private String   sessionOptions = "";

    /**
     * Stays empty when the XML has no ConfigOptions element. Splitting it then yields one empty
     * entry that matches no option, so parseSchemaViews keeps uppercase identifiers.
     */
    private String   configOptions = "";

    private DatabaseMap adapter;

    private TableSet tableSet;

    private ProviderOptions adapterDescriptor;

    /**
     * Stays null unless a SchemaView element is parsed with a non-null connection, so
     * getSchemaViews and loadMetadataFiles can see null here.
     */
    private ArrayList<MappedSchema> schemaViews;

    // ///
    // Constructors.
    // ///
    DataSourceConfig() {
    }

    /**
     * Sets only the name and type; the local and remote flags are set only by parseXml.
     */
    DataSourceConfig(String name, String type) {
        super.name = name;
        this.type = type;
    }

    // ///
    // Methods for initializing elements from XML.
    // ///
    final void parseXml(
            String projectName,
            XMLStreamReader reader,
            Connection2 conn) throws XMLStreamException, AdapterException {

        super.name = reader.getAttributeValue(
            null,
            "name");
        type = reader.getAttributeValue(null,
            "type");

        // The type attribute must be present, because equals is called on it; exactly one of local
        // and remote becomes true.
        if (type.equals(LOCAL_TYPE)) {
            local = true;
        } else {
            remote = true;
        }

        // Walks the direct children of the data source element until its closing tag.
        int event = reader.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                String elementName = reader.getLocalName();
                if (elementName.compareTo("ConfigOptions") == 0) {
                    configOptions = readText(reader);
                } else if (elementName.compareTo("SessionOptions") == 0) {
                    sessionOptions = readText(reader);
                } else if (null != conn && elementName.compareTo("SchemaView") == 0) {
                    schemaViews = parseSchemaViews(reader, conn);
                } else {
                    // Skips an unrecognised element with a depth counter. level starts at 1 for
                    // the element just opened, rises on each nested start and falls on each end,
                    // and the element is finished when it reaches 0. For <A><B/></A>: B start
                    // gives 2, B end gives 1, A end gives 0.
                    boolean done = false;
                    int level = 1;
                    while (!done) {
                        event = reader.next();
                        if (event == XMLStreamConstants.START_ELEMENT) {
                            level++;
                        } else if (event == XMLStreamConstants.END_ELEMENT) {
                            done = --level == 0;
                        }
                    }
                }
            }
            event = reader.next();
        }

    }

    /**
     * Builds one MappedSchema for each child of a SchemaView element; each one is opened through
     * the connection with the uppercase setting and then reads its own XML.
     */
    final ArrayList<MappedSchema> parseSchemaViews(
            XMLStreamReader reader,
            Connection2 conn) throws XMLStreamException, AdapterException {

        ArrayList<MappedSchema> schemaViews = new ArrayList<MappedSchema>();

        boolean uppercase = true;

        // configOptions is read as semicolon-separated name=value pairs, and only
        // uppercaseidentifiers=false in any letter case turns uppercase off. Example:
        // "a=1;UppercaseIdentifiers=FALSE" gives the pairs [a,1] and [UppercaseIdentifiers,FALSE],
        // so uppercase becomes false. An entry with no '=' has length 1 and is ignored, and the
        // limit of 2 keeps any further '=' inside the value.
        String []opts = configOptions.split(";");
        for (int i =0; i < opts.length; i++) {
            String [] nvp = opts[i].split("=", 2);
            if (nvp[0].equalsIgnoreCase("uppercaseidentifiers") &&
                    2 == nvp.length && nvp[1].equalsIgnoreCase("false")) {
                uppercase = false;
            }
        }

        int event = reader.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
           if (event == XMLStreamConstants.START_ELEMENT) {
               // Every child must be a MappedSchema element, as checked by requireStartElement.
               requireStartElement(reader, "MappedSchema");
               MappedSchema schema = conn.openSchema(
                   reader.getAttributeValue(null, "name"),
                   uppercase);
               schema.readXml(reader, conn);
               schemaViews.add(schema);
           }
           event = reader.next();
        }

        return schemaViews;
    }

    public ArrayList<MappedSchema> getSchemaViews() {
        return schemaViews;
    }

    /**
     * Retries at most once. If the first attempt fails with error code -531 or -530 while it was
     * case-sensitive and had a cache, it runs again case-insensitive and with no cache. Example:
     * code -530, isCaseInsensitive false and a non-null cache give a second call with true and
     * null. Every other failure, and any failure of the retry, propagates.
     */
    final void loadMetadata(
            String projectName,
            Statement2 esql, 
            boolean isCaseInsensitive, 
            HashMap<String, Integer> cache,
            com.obvivio.sforcecloud.sql.Connection2 pipeline) throws AdapterException {
        
        try {
            loadMetadataFiles(
                projectName, 
                esql, 
                isCaseInsensitive, 
                cache, 
                pipeline);
        } catch (AdapterException ae) {
            boolean doRetry = false;
            int code = ae.getErrorCode();
            if ((code == -531 || 
                 code == -530) &&
                 !isCaseInsensitive && null != cache) {
                doRetry = true;
            }
            
            if (doRetry) {
                loadMetadataFiles(
                    projectName, 
                    esql, 
                    true, 
                    null, 
                    pipeline);
            } else {
                throw ae;
            }
        }
    }
        
    /**
     * Writes "<project>.<name>.native" from the described source and rereads it through the schema
     * views. It regenerates "<project>.<name>.map" only when something changed or the map is
     * missing, then loads the map into a new DatabaseMap.
     */
    private final void loadMetadataFiles(
            String projectName,
            Statement2 esql,
            boolean isCaseInsensitive,
            HashMap<String, Integer> cache,
            com.obvivio.sforcecloud.sql.Connection2 pipeline) throws AdapterException {

        Connection2 connection = esql.getConnection();
        adapterDescriptor = connection.getSchema(configOptions);
        
        try {
            MetaSchema source = connection.describeTable(adapterDescriptor);
            
            // The source's case handling follows the provider's uppercase-identifier setting; the
            // isCaseInsensitive argument goes only to fillMapping.
            source.setCaseInsensitive(adapterDescriptor.isUppercaseIdentifiers());
            
            // Generate the native metadata.
            String nativeFileName = projectName + "." + name + ".native";
            boolean modified = source.fillMapping(
                esql,
                nativeFileName,
                pipeline,
                isCaseInsensitive,
                cache);
            
            // Transform the native metadata using the schema views.
            InputStream in = pipeline.getResourceLoader().openInput(nativeFileName);
            source.initialize(nativeFileName, in, schemaViews);
            in.close();
            
            // Same as modified || source.isResolved(): either a rewritten native file or a true
            // isResolved forces a new map.
            modified = modified ? true : source.isResolved();
            
            // Generate the map.
            String mapFileName =  projectName + "." + name + ".map";
            boolean exists = pipeline.getResourceLoader().exists(mapFileName);
            // Modified with an existing map: the old map is deleted and rewritten. Unmodified with
            // no map: a map is written. Unmodified with an existing map: that map is reused.
            if (modified || !exists) {
                if (exists) {
                    pipeline.getResourceLoader().delete(mapFileName);
                }
                
                OutputStream out = null;
                                
                // out is set to null only after a successful close, so the finally block can tell
                // success from failure. On failure it closes the stream and deletes the partial
                // map, so a later run cannot reuse it as current.
                try {
                    out = pipeline.getResourceLoader().openOutput(mapFileName);
                    esql.writeTo(source, schemaViews, adapterDescriptor, out);
                    out.close();
                    out = null;
                } finally {
                    if (out != null) {
                        // Some type of exception occurred. Close the stream and
                        // delete the output file.
                        out.close();
                        pipeline.getResourceLoader().delete(mapFileName);
                    }
                }
            }

            in = pipeline.getResourceLoader().openInput(mapFileName);
            // The new DatabaseMap replaces any adapter set earlier through setAdapter.
            adapter = new DatabaseMap(this, source);
            adapter.load(mapFileName, in);
            in.close();
        } catch (FileNotFoundException fnfe) {
            throw new AdapterException(fnfe, ErrorCodes.getMessage(98),
                    98);
        } catch (IOException ioe) {
            throw new AdapterException(ioe, ErrorCodes.getMessage(98),
                    98);
        }
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isRemote() {
        return remote;
    }

    public String getSessionOptions() {
        return sessionOptions;
    }
    
    public String getConfigOptions() {
        return configOptions;
    }

    public ProviderOptions getAdapterDescriptor() {
        return adapterDescriptor;
    }

    public String getType() {
        return type;
    }

    public DatabaseMap getAdapter() {
        return adapter;
    }

    public void setAdapter(DatabaseMap adapter) {
        this.adapter = adapter;
    }

    /**
     * Builds the set with the given statement on the first call only; later calls ignore esql and
     * return the cached set.
     */
    public TableSet getTableSet(Statement2 esql) throws AdapterException {
        if (tableSet == null) {
            tableSet = new TableSet(this, esql);
        }

        return tableSet;
    }
}
