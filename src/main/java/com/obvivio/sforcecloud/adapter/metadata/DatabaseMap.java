/*
 * Holds the tables and foreign-key relations parsed from one versioned map XML document for a
 * schema. readMap puts tables whose schema attribute names a schema other than the owner into
 * child maps, one per schema name, each with a new DataSourceConfig of the owner's type. After
 * parsing, lookup maps are copied into arrays for indexed access, and every child map shares the
 * parent's relation map and array. Lookups by name go through the maps, by index through the
 * arrays, so the index getters need readMap to have run first.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.error.AdapterException;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;

/**
 * Contains the metadata loaded from a cloud metadata map file.
 */
public class DatabaseMap extends MetadataElement
{
	static String revision = "$Revision: #4 $";
	static final int FORMAT_VERSION = 1;
	private final MetaSchema source;
	private SourceTable[] tables;
    private HashMap<String,SourceTable> tableMap;
	private ForeignKeyRelation[] relations;
    private HashMap<String,ForeignKeyRelation> relationMap;
    private final DataSourceConfig owner;
    /**
     * Schemas and child maps found for tables belonging to other schemas, keyed by schema name;
     * the arrays are filled at the end of readMap.
     */
    private DataSourceConfig[] schemas;
    private HashMap<String,DataSourceConfig> schemaMap = new HashMap<String,DataSourceConfig>();
    private DatabaseMap[] childMaps;
    private HashMap<String,DatabaseMap> childMapByName = new HashMap<String,DatabaseMap>();
    
    DatabaseMap(DataSourceConfig owner, MetaSchema source)
    {
        this.owner = owner;
        this.source = source;
    }
    
    /**
     * Prepares a child map with the owner's name and an empty table map so readMap can add tables
     * to it directly.
     */
    public void initialize()
    {
        name = owner.getName();
        tableMap = new HashMap<String,SourceTable>();
    }
    
    public DataSourceConfig getOwner()
    {
    	return owner;
    }
    
    public MetaSchema getSource()
    {
    	return source;
    }
	
	public int getTableCount()
	{
		return tables.length;
	}
	
	public SourceTable getTable(int ix)
	{
		return tables[ix];
	}
	
	public SourceTable getTable(String name)
	{
	    return tableMap.get(name);
	}
	
	public ForeignKeyRelation getRelation(int ix)
	{
		return relations[ix];
	}
	
	public int getRelationCount()
	{
		return relations.length;
	}

    public ForeignKeyRelation getRelation(String name)
    {
        return relationMap.get(name);
    }

    /**
     * Matches by object identity in either direction, so swapping primary and foreign finds the
     * same relation; returns null when none matches.
     */
    public ForeignKeyRelation findRelation(SourceTable primary, SourceTable foreign)
    {
        for(int ix = 0; ix < relations.length; ix++)
        {
            ForeignKeyRelation rel = relations[ix];
            SourceTable priTable = rel.getPrimaryKeyTable();
            SourceTable forTable = rel.getForeignKeyTable();

            if(((priTable == primary) && (forTable == foreign)) ||
                ((forTable == primary) && (priTable == foreign)))
                return rel;
        }
        return null;
    }
    
    /**
     * Find a relationship which defines a foreign key based on the specified column.
     */
    public ForeignKeyRelation findRelationByColumn(ColumnMapping column)
    {
        SourceTable table = column.getTable();
        
        for(int ix = 0; ix < relations.length; ix++)
        {
            ForeignKeyRelation rel = relations[ix];
            
            if((rel.getForeignKeyColumn() == column) &&
               (rel.getForeignKeyTable() == table))
                return rel;
        }
        return null;
    }
	
	/**
	 * The document's element must be Map with a version attribute equal to FORMAT_VERSION; a
	 * missing attribute reads as 0 and is rejected.
	 */
	public void load(String configFile, InputStream stream) throws AdapterException
	{
        XMLInputFactory xmlFactory = Statement2.newXmlInputFactory();
        try
        {
            XMLStreamReader reader = xmlFactory.createXMLStreamReader(stream, "UTF-8");
            int type = reader.next();
            int version;
            
            while(type != XMLStreamConstants.END_DOCUMENT)
            {
                if(type == XMLStreamConstants.START_ELEMENT)
                {
                    requireStartElement(reader, "Map");
                    version = readIntAttribute(reader, null, "version", 0);
                    if(FORMAT_VERSION == version)
                        readMap(reader);
                    else
                        throw ErrorBuilder.badScaleError(configFile,
                                version, FORMAT_VERSION);
                }
                type = reader.next();
            }
            reader.close();
        }
        catch(XMLStreamException e)
        {
            throw ErrorBuilder.wrapXmlException(e);
        }
    }
	
	final void readMap(XMLStreamReader reader) throws XMLStreamException
	{
		// Table and relation maps are replaced on every call, so reading a second map discards the
		// first.
		int type = reader.next();
        name = owner.getName();
        tableMap = new HashMap<String,SourceTable>();
        relationMap = new HashMap<String,ForeignKeyRelation>();
        
        while(type != XMLStreamConstants.END_ELEMENT)
        {
            if(type == XMLStreamConstants.START_ELEMENT)
            {
                String localName = reader.getLocalName();
                
                if(localName.compareTo("Table") == 0)
                {
                    SourceTable table = new SourceTable(this);
                    table.parseXml(reader);
                    String schemaName = table.getSchema();
                    
                    // A table with no schema attribute or the owner's own schema name stays in
                    // this map; any other name routes it to that schema's child map, created on
                    // first use.
                    if((schemaName != null) && !owner.getName().equals(schemaName))
                    {
                        DataSourceConfig schema;
                        
                        if(!schemaMap.containsKey(schemaName))
                        {
                            schema = new DataSourceConfig(schemaName, owner.getType());
                            schemaMap.put(schema.getName(), schema);
                        }
                        else
                            schema = schemaMap.get(schemaName);
                        
                        DatabaseMap adapter;
                        
                        if(!childMapByName.containsKey(schemaName))
                        {
                            adapter = new DatabaseMap(schema, source);
                            adapter.initialize();
                            schema.setAdapter(adapter);
                            childMapByName.put(schemaName, adapter);
                        }
                        else
                            adapter = childMapByName.get(schemaName);
                        table.setAdapter(adapter);
                        adapter.tableMap.put(table.getName(), table);
                    }
                    else
                        tableMap.put(table.getName(), table);
                }
                else
                {
                    // Any child element other than Table must be Relationship, otherwise
                    // requireStartElement rejects it.
                    requireStartElement(reader, "Relationship");
                    ForeignKeyRelation relation = new ForeignKeyRelation(this);
                    relation.parseXml(reader);
                    relationMap.put(relation.getName(), relation);
                }
            }
            type = reader.next();
        }

        // Arrays are built only after all elements are read, so every table and relation is in the
        // map first.
        Collection<SourceTable> col1 = tableMap.values();
        tables = new SourceTable[col1.size()];
        col1.toArray(tables);
        Collection<ForeignKeyRelation> col2 = relationMap.values();
        relations = new ForeignKeyRelation[col2.size()];
        col2.toArray(relations);
        Collection<DataSourceConfig> col3 = schemaMap.values();
        schemas = new DataSourceConfig[col3.size()];
        col3.toArray(schemas);
        Collection<DatabaseMap> col4 = childMapByName.values();
        childMaps = new DatabaseMap[col4.size()];
        col4.toArray(childMaps);
        
        // Child tables are frozen into arrays only now, once all tables are in, and each child
        // points at the parent's relation collection rather than its own.
        for(int ix = 0; ix < col4.size(); ix++)
        {
            DatabaseMap child = childMaps[ix];
            Collection<SourceTable> col5 = child.tableMap.values();
            child.tables = new SourceTable[col5.size()];
            col5.toArray(child.tables);
            child.relationMap = relationMap;
            child.relations = relations;
        }
	}

    /**
     * Returns 0 before readMap has run, when the array is still unset.
     */
    public int getSchemaCount()
    {
        return schemas == null ? 0 : schemas.length;
    }

    public DataSourceConfig getSchema(int ix)
    {
        return schemas[ix];
    }
    
    public DataSourceConfig getSchema(String name)
    {
        return schemaMap.get(name);
    }
    
    public DatabaseMap getChild(String name)
    {
        return childMapByName.get(name);
    }

    public DatabaseMap getChild(int ix)
    {
        return childMaps[ix];
    }
    
    
    /**
     * Resolves a table through the child map registered for the given schema name.
     */
    public SourceTable getColumn(String schemaName, String tableName)
    {
        return getChild(schemaName).getTable(tableName);
    }

}
