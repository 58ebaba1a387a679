package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Manage a column option value consisting of value and label.
 */
public class MetaOption extends MetadataElement
{
	private static String revision = "$Revision: #3 $";
    
	/** Reference to table definition. */
    private EntityMetadata table;

	/** Reference to column definition. */
	private MetaColumn column;
	
    /** String representing an enumerated value of a column */
    private String value;
	
    /** Human readable string representing an enumerated value of a column */
	private String label;

	/** Indicates that this option is default value. */
	private boolean defaultValue;
	
	/**
	 * Create a new option instance.
	 */
	protected MetaOption (EntityMetadata table, MetaColumn column)
	{
	    this.table = table;
	    this.column = column;
	}

	/**
	 * Assign all values from an existing option value.
	 * @param from Source value
	 */
	public void copyFrom (MetaOption from)
	{
		value = from.getValue();
		label = from.getLabel();
		defaultValue = from.isDefaultValue();
	}

    /**
     * Read a single option specifying a value, label, and default flag.
     * 
     * @param reader XML parser at start element position
     * @throws XMLStreamException
     */
    protected void readOption (XMLStreamReader reader) throws XMLStreamException
    {
        this.value = reader.getAttributeValue (null, "value");
        this.label = reader.getAttributeValue (null, "label");
        
        String str = reader.getAttributeValue (null, "defaultValue");
        defaultValue = false;
        if (str != null)
            defaultValue = Boolean.parseBoolean(str);
        
        // skip to the end element
        int eventType = reader.getEventType();
        while (eventType != XMLStreamReader.END_ELEMENT)
        {
            eventType = reader.next();
        }
    }

    /**
     * @return the table
     */
    public EntityMetadata getTable()
    {
        return table;
    }

    /**
     * @return the column
     */
    public MetaColumn getColumn()
    {
        return column;
    }

	/**
	 * Return string representing an enumerated value of a column.
	 * @return the option value
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Return human readable string representing an enumerated value of a column.
	 * @return the option label
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Return flag indicating it is the default value for the enumeration.
	 * @return the defaultValue flag
	 */
	public boolean isDefaultValue()
	{
		return defaultValue;
	}

}
