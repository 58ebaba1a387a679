package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.schematool.MappedSchema;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Connection2;
import com.obvivio.sforcecloud.sql.lib.LogMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MetaSchema extends MetadataElement
{
    static String revision = "$Revision: #7 $";
    
    private EntityMetadata[] tables;
    private Hashtable<String,EntityMetadata> tablesByName;
	private Boolean caseInsensitive = false;
	private boolean resolved;
	
	protected abstract EntityMetadata createTable();
	
	public int getTableCount()
	{
		return tables.length;
	}

	public EntityMetadata getTable(int ordinal)
	{
		return tables[ordinal];
	}

	/**
	 * Look for a table given its name.
	 * @param tableName Name of table
	 * @return Table definition or null if not found.
	 */
	public EntityMetadata findTable(String tableName)
	{
		String tableKey;
		if (caseInsensitive == true)
			tableKey = tableName.toUpperCase();
		else
			tableKey = tableName;
		return tablesByName.get(tableKey);
	}
	
    /**
     * Determines whether the dsa has been resolved
     */
    public boolean isResolved()
    {
        return resolved;
    }
	
    /**
     * Sets whether the dsa has been resolved
     */
    public void setResolved(boolean resolved)
    {
        this.resolved = resolved;
    }

	/**
	 * Setup the native schema from the XML.
	 * @param scaleName Scale name from schema (used for errors)
	 * @param is XML content of native schema
	 * @param adapterOptions Options to apply to the schema
	 * @throws AdapterException
	 */
	public void initialize(
	        String scaleName, 
	        InputStream is, 
	        ArrayList<MappedSchema> adapterOptions) throws AdapterException
	{
        XMLInputFactory factory = Statement2.newXmlInputFactory();
        XMLStreamReader xr;
        try
        {
            xr = factory.createXMLStreamReader(is, "UTF-8");
       
            int eventType = xr.next();
            while (eventType != XMLStreamReader.END_DOCUMENT)
            {
                if (eventType == XMLStreamReader.START_ELEMENT)
    			{
                    requireStartElement (xr, "Native");

        			int schemaVersion = getVersion();
                    int actualVersion = readIntAttribute (xr, null, "version", 0);
        			if (schemaVersion != actualVersion)
        				throw ErrorBuilder.badScaleError (scaleName, actualVersion, schemaVersion);

        			readTables (xr);
    			}
                eventType = xr.next();
            }
            
            xr.close();
        }
        catch (XMLStreamException e)
        {
            throw ErrorBuilder.wrapXmlException (e);
        }

        // apply options from command-line and/or script
		applyOptions (adapterOptions);
		
		// resolve all the column references to column definitions
		int tableCount = tables.length;
		for (int i = 0; i < tableCount; i++)
		{
			EntityMetadata table = tables[i];
			table.resolveReferences();
		}
		
		/*
		 * Where a child relationship has no matching parent relationship on
		 * the referenced object, log a message and remove the child relationship.
		 */
		int relationshipCount;
		Logger logger = null;
		LogMessage message = null;
		
		for (int i = 0; i < tableCount; i++)
		{
			EntityMetadata table = tables[i];
			relationshipCount = table.getChildRelationshipCount();
			ArrayList<MetaRelationship> badRelationships = null;
			for (int j = 0; j < relationshipCount; j++)
			{
    	        MetaRelationship childRelationship = table.getChildRelationshipAt(j);
    	        EntityMetadata childTable = childRelationship.getChildTable();
    	        MetaColumn childColumn = childRelationship.getChildColumn();
                MetaColumn parentColumn = childRelationship.getColumn();

      	        ParentRelationship parentRelationship = 
      	            childTable.findParentRelationship(childColumn, table, parentColumn);

      	        // If the parent relationship didn't match any metadata, the relationship object 
      	        // needs to be ignored and dropped.
      	        if (parentRelationship == null)
      	        {
      	            if (badRelationships == null)
      	                badRelationships = new ArrayList<MetaRelationship>();
      	            badRelationships.add(childRelationship);
      	            
      	            if (logger == null)
      	            {
      	                logger = Logger.getLogger("datadirect.cloud.adapter");
      	                message = new LogMessage();
      	            }
      	            
      	            if (logger.isLoggable(Level.FINEST))
      	            {
      	                message.append("Ignoring relationship");
      	                message.append("childRelationship", childRelationship.getName());
      	                message.append("parentObject", table.getName());
      	                logger.logp(Level.FINEST, logger.getName(),
      	                        "MetaNative.initialize", message.toString());
      	            }
      	        }
			}
			
			if (badRelationships != null)
			    table.removeChildRelationships(badRelationships);
		}
	}
	
	/**
	 * Parse the objects from the native schema.
	 * @param reader XML reader with position in top element
	 * @throws XMLStreamException
	 */
	public void readTables (XMLStreamReader reader) throws XMLStreamException
	{
		ArrayList<EntityMetadata> list = new ArrayList<EntityMetadata>();

	    int eventType = reader.next();
	    while (eventType != XMLStreamReader.END_ELEMENT)
	    {
	        if (eventType == XMLStreamReader.START_ELEMENT)
			{
			    requireStartElement (reader, "Object");
		        EntityMetadata table = createTable();
		        table.parseXml (reader);
		        list.add (table);
			}
	        eventType = reader.next();
	    }
	    addTables (list);
	}
	
	/**
	 * Add tables to the schema
	 */
    protected void addTables (ArrayList<EntityMetadata> list)
    {
        EntityMetadata[] oldTables = this.tables;
        int oldTableCount = (null == oldTables) ? 0 : oldTables.length;
        this.tables = new EntityMetadata[list.size() + oldTableCount];
        
        list.toArray (this.tables);
        if (null != oldTables)
        {
            int index = list.size();
            for (int i = 0; i < oldTables.length; i++)
                this.tables[index + i] = oldTables[i];
        }
        
        if (null == tablesByName)
            tablesByName = new Hashtable<String, EntityMetadata>();
        int count = list.size();
        for (int i = 0; i < count; i++)
        {
            EntityMetadata table = this.tables[i];
            String name = table.getName();
            String key;
            if (caseInsensitive == true)
                key = name.toUpperCase();
            else
                key = name;
            tablesByName.put (key, table);
        }
    }

	/**
	 * Apply user options to the metadata.
	 * @param options Options to apply
	 * @throws AdapterException
	 */
	protected void applyOptions (ArrayList<MappedSchema> options) throws AdapterException
	{
	    // no options for the native schemas
	}

    
    /**
     * Check if this schema can be cached for connections to the same source.
     * The default is true.
     */
    public boolean isCacheable()
    {
        return true;
    }
    
	/**
	 * @return the refreshMode
	 */
	public int getRefreshMode()
	{
        return 0;
	}

	/**
	 * Modify the refresh mode value
	 */
	public void setRefreshMode(int value) throws AdapterException
	{
		switch (value)
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		default:
			throw ErrorCodes.createException (87, new Object[]{"REFRESH_MODE"});
		}
	}

	/**
	 * Verify whether a table supports a particular feature.
	 * @param sourceTable
	 * @return true if the table supports the feature
	 * @throws AdapterException
	 */
	public boolean supportsFeature (SourceTable sourceTable) throws AdapterException
	{
		return true;
	}

	/**
	 * Check whether the schema/catalog is usable.
	 * @return true if the catalog is usable
	 */
	public boolean isUsable()
	{
		return true;
	}

	/**
	 * Check whether the schema/catalog is searchable.
	 * @return true if the catalog is searchable
	 */
	public boolean isSearchable()
	{
		return true;
	}
	
    /**
     * Check whether the schema/catalog is optimized.
     * @return true if the catalog is optimized
     */
	public boolean isOptimized()
	{
	    return false;
	}
	
    public Boolean getCaseInsensitive()
    {
        return caseInsensitive;
    }

    public void setCaseInsensitive(Boolean caseInsensitive)
    {
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * Return the count of columns (fields) in the XML source 
     */
    public abstract int getFieldCount();
    
    /**
     * Return the JDBC datatype value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract int getColumnType(int ordinal);
    
    /**
     * Return the native datatype value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract String getColumnNativeType(int ordinal);

    /**
     * Return the SQL datatype value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract int getColumnSqlType(int ordinal);

    /**
     * Return the column length value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Integer getColumnLength(int ordinal);
    
    /**
     * Return the column precision value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Integer getColumnPrecision(int ordinal);
    
    /**
     * Return the column name for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract String getColumnName(int ordinal);
    
    /**
     * Return a Boolean flag indicating if the target column is nullable
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Boolean isColumnNullable(int ordinal);
    
    /**
     * Return a Boolean flag indicating if the target column is unique
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Boolean isColumnUnique(int ordinal);
    
    /**
     * Return a Boolean flag indicating if the target column is generated
     * @param ordinal - Position of column in object (zero-based)
     */
    public abstract Boolean isColumnGenerated(int ordinal);
    
    /**
     * Return a Boolean flag indicating if the target column is updateable
     * @param ordinal - Position of column in object (zero-based)
     */
    public abstract Boolean isColumnUpdateable(int ordinal);

    /**
     * Return the field name for the target column
     * @param ordinal - Position of column in object (zero-based)
     */
    public abstract String getColumnFieldName(int ordinal);

    /**
     * Return the column scale value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Integer getColumnScale(int ordinal);

    /**
     * Return the column filterable value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Integer getColumnFilterable(int ordinal);

    /**
     * Return primary key ordinal of the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Integer getColumnPrimaryKeyOrdinal(int ordinal);

    /**
     * Return the position value for the target column
     * @param ordinal - Position of  column in object (zero-based)
     */
    public abstract Integer getColumnPosition(int ordinal);
    
    /**
     * Return ordinal of the target column
     * @param column
     * @return Ordinal of found column or null if not found
     */
    public abstract Integer getColumnOrdinal(MetaColumn column);
    
    /**
     * Retrieve the 0-based column index order based on ordinal position
     * @param column Column to look up
     */
    public abstract Integer getColumnIndex(MetaColumn column);

    /**
     * Return the schema version
     */
    public abstract int getVersion();

    /**
     * Return the source name
     */
    public abstract String getSourceName();

	/**
	 * Build a new mapping for the given statement and SELECT query.
	 * @param statement Statement for the mapping
	 * @param scale Schema scale to add to mapping
	 * @param select Query definition of SELECT statement
	 * @param nativeOrder true for native order
	 * @param fieldMapping Field mapping for index lookups
	 * @throws AdapterException
	 */
	public abstract boolean fillMapping (
			Statement2 statement, 
			String scale, 
			Connection2 select, 
			boolean nativeOrder,
			HashMap<String,Integer> fieldMapping) throws AdapterException;

    /**
     * Return URL to Server
     */
	public abstract String getSourceUrl();
	
    /**
     * Return path to Server
     */
    public abstract String getSourcePath();

}
