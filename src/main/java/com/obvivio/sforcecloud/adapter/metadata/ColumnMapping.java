/*
 * Binds one named column of a SourceTable to a MetaColumn of that table's entity, reading the
 * binding from an XML element. It also records whether the column is a primary or foreign key and
 * its primary-key ordinal. readXml must run before the type, size and nullability getters, because
 * they all delegate to the resolved column. isSameColumn treats two mappings as equal when their
 * names match and their columns are equivalent.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ColumnMapping extends MetadataElement
{
	static String revision = "$Revision: #2 $";

	private final SourceTable table;
	/**
	 * Position fixed by whoever constructs the mapping; readXml never changes it.
	 */
	private final int index;
	
	private MetaColumn column;
	private boolean primaryKey;
	private int primaryKeyOrdinal;
	private boolean foreignKey;
	
	ColumnMapping(SourceTable table, int index)
	{
		this.table = table;
		this.index = index;
	}
	
	final void readXml(XMLStreamReader stream) throws XMLStreamException
	{
		// The reader must be positioned on the mapping's start element so its attributes can be
		// read.
		super.name = stream.getAttributeValue(null,NAME_ATTR);
		
		String fieldName = stream.getAttributeValue(null,FIELD_NAME_ATTR);
		// The field name is resolved against the table's entity, and every delegating getter below
		// depends on the column found here.
		column = table.getEntity().getColumnByName(fieldName); 

		primaryKey = readBooleanAttribute(stream,null,PRIMARY_KEY_ATTR,false);
		// A missing ordinal defaults to 0 for a primary key and -1 otherwise. For example,
		// primaryKey="true" with no ordinal gives 0, while a non-key column gives -1.
		primaryKeyOrdinal = readIntAttribute(stream,null,PRIMARY_KEY_ORDINAL_ATTR,primaryKey ? 0 : -1);
		foreignKey = readBooleanAttribute(stream,null,FOREIGN_KEY_ATTR,false);
		
		// The loop stops at the first END_ELEMENT event and leaves the reader on it, so the caller
		// can continue with the next sibling.
		int eventType = stream.next();
		
		// skip the element's content
		while (eventType != XMLStreamConstants.END_ELEMENT)
		{
			eventType = stream.next();
		}
	}

	public int getSqlType()
	{
		return column.getSqlType();
	}

	public boolean isPrimaryKey()
	{
		return primaryKey;
	}
	
	public boolean isForeignKey()
	{
		return foreignKey;
	}
	
	public MetaColumn getColumn()
	{
		return column;
	}

	public SourceTable getTable()
	{
		return table;
	}
	
	public boolean isCaseSensitive()
	{
		return column.isCaseSensitive();
	}
	
	public int getPrecision()
	{
		return column.getPrecision();
	}
	
	public int getScale()
	{
		return column.getScale();
	}
	
	public int getLength()
	{
		return column.getLength();
	}

	public int getIndex()
	{
		return index;
	}

	public String getNativeType()
	{
		return column.getNativeType();
	}
	
	public int getDataType()
	{
		return column.getDataType();
	}
	
	public boolean isNullable()
	{
		return column.isNullable();
	}
	
	public boolean isExternalId()
	{
		return column.isExternalId();
	}
	
	public boolean isGenerated()
	{
		return column.isGenerated();
	}
	
	public String getLabel()
	{
		return column.getTypeName();
	}
	
	public int getPrimaryKeyOrdinal()
	{
		return primaryKeyOrdinal;
	}
	
	public boolean hasFlag(int flag)
	{
		return column.hasFilterFlag(flag);
	}
	
	public boolean isSameColumn(ColumnMapping other)
	{
		// Both tests must pass: a mapping with the same name but bound to a non-equivalent column
		// is not the same.
		if (!name.equals(other.name))
		{
			return false;
		}
		
		if (!column.isEquivalentTo(other.column))
		{
			return false;
		}
		
		return true;
	}
}
