/*
 * Serialises a new metadata configuration file as XML: a Database root holding the format version,
 * one User, the named remote schema with its options and an optional SchemaView, and a local
 * PUBLIC schema. Each element's attributes are written right after its start, before any child
 * content, as streaming XML writers require.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.schematool.MappedSchema;
import com.obvivio.sforcecloud.error.AdapterException;

import java.io.OutputStream;
import java.util.List;

/**
 * Responsible for writing the metadata configuration file.
 */
public class ConfigWriter extends XmlDocumentWriter
{
    static String revision = "$Revision: #2 $";
    
    public ConfigWriter(ErrorBuilder errors)
    {
        super(errors);
    }
    
    /**
     * Write the configuration file that describes the connections to the source databases.
     * @param stream output stream to write to.
     */
    public void write(String adapter, String userName, String schemaName,
            String sessionOptions, String schemaOptions, List<MappedSchema> tables,
            OutputStream stream) throws AdapterException
    {
        try
        {
            beginDocument(stream);
            startElement("Database");
            writeNamespace(null, "http//configvendor.example/cloud/config");
            writeIntAttribute("version", CloudMetadata.FORMAT_VERSION);
            writeUser(userName, schemaName);
            writeSchema(schemaName, adapter, sessionOptions, schemaOptions, tables);
            writePublicSchema();
            endIndentedElement();
            endDocument();
        }
        catch(XMLStreamException e)
        {
            throw ErrorBuilder.wrapXmlException(e);
        }
    }
    
    /**
     * The user gets the named schema as its default and may use both that schema and PUBLIC.
     */
    private final void writeUser(String userName, String defaultSchema) throws XMLStreamException
    {
        startElement("User");
        writeAttribute("name", userName);
        writeAttribute("defaultSchema", defaultSchema);
        // Each writeAttribute after writeEmptyElement attaches to that empty element, so both
        // UseSchema entries carry their own name.
        writeEmptyElement("UseSchema");
        writeAttribute("name", defaultSchema);
        writeEmptyElement("UseSchema");
        writeAttribute("name", "PUBLIC");
        endIndentedElement();
    }
    
    private final void writePublicSchema() throws XMLStreamException
    {
        writeEmptyElement("Schema");
        writeAttribute("name", "PUBLIC");
        writeAttribute("type", "local");
    }
    
    private final void writeSchema(String schemaName, String adapter, String sessionOptions,
            String schemaOptions, List<MappedSchema> tables) throws XMLStreamException, AdapterException
    {
        startElement("Schema");
        writeAttribute("name", schemaName);
        writeAttribute("type", adapter);
        // Null or empty option strings leave out the matching element entirely rather than writing
        // an empty one.
        if((schemaOptions != null) && (schemaOptions.length() > 0))
        {
            startElement("ConfigOptions");
            writeCharacters(schemaOptions);
            endElement();
        }
        if((sessionOptions != null) && (sessionOptions.length() > 0))
        {
            startElement("SessionOptions");
            writeCharacters(sessionOptions);
            endElement();
        }
        // Tables are written inside a versioned SchemaView only when the list is non-empty.
        if((tables != null) && (tables.size() > 0))
        {
            startElement("SchemaView");
            writeIntAttribute("version", CloudMetadata.FORMAT_VERSION);
            
            for(MappedSchema table : tables)
                table.writeXml(this);
            endIndentedElement();
        }
        endIndentedElement();
    }
}
