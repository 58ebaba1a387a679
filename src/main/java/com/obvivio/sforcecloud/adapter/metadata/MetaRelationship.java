package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.error.AdapterException;

/**
 * The Relationship class defines a child relationship for a parent object.
 * Child relationships define the relationship to children of the current
 * object. For example, a Case object may have many Tasks associated with it
 * while a Task is associated with a single Case.
 */
public class MetaRelationship extends RelationshipBase
{
    static String revision = "$Revision: #2 $";
    
	/** Child table name */
	protected String childTableName;
	
	/** Child table definition. */
	private EntityMetadata childTable;

	/** Name of child column used in join. */
	protected String childColumnName;
	
	/** Child column definition. */
	private MetaColumn childColumn;

	/** Indicates that child items are deleted with parent. */
	protected boolean cascadeDelete;

	/**
	 * Create a new child relationship.
	 * @param table Table this relationship is associated with
	 * @param column Column this relationship refers to
	 */
	protected MetaRelationship(EntityMetadata table, MetaColumn column)
	{
		super (table, column);
	}

	/**
	 * Parse a <Child> element.
	 * @param reader XML reader with position at <Child> element
	 * @throws XMLStreamException
	 */
	@Override
	protected void parseXml (XMLStreamReader reader) throws XMLStreamException
	{
		super.parseXml (reader);
		
		childTableName = reader.getAttributeValue (null, "childObject");
        childColumnName = reader.getAttributeValue(null, "childField");
		cascadeDelete = readBooleanAttribute (reader, null, "cascadeDelete", false);
		
		// skip any extra child elements
		int eventType = reader.next();
		int depth = 0;
		while (eventType != XMLStreamReader.END_ELEMENT || depth > 0)
		{
		    if (eventType == XMLStreamReader.START_ELEMENT)
		        depth++;
		    else if (eventType == XMLStreamReader.END_ELEMENT)
		        depth--;
		    eventType = reader.next();
		}
	}

	/**
	 * Retrieve the child object table definition.
	 * @return Child table definition
	 */
	public EntityMetadata getChildTable()
	{
		return childTable;
	}
	
	/**
	 * Retrieve the column definition for the join in the child objects.
	 * @return the childColumn
	 */
	public MetaColumn getChildColumn()
	{
		return childColumn;
	}

	/**
	 * Get indication that children will be deleted when parent is deleted.
	 * @return the cascadeDelete
	 */
	public boolean isCascadeDelete()
	{
		return cascadeDelete;
	}

	final void resolve() throws AdapterException
	{
		childTable = super.entity.getMapper().findTable(childTableName);
		if (childTable == null)
			throw ErrorBuilder.badMappingError (super.entity.getName(), this.name, childTableName);
		
		childColumn = childTable.getColumnByName(childColumnName);
		if (childColumn == null)
			throw ErrorBuilder.badSchemaError (super.entity.getName(), this.name, childColumnName);
	}

}
