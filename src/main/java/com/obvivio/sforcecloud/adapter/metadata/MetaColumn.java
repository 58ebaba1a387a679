package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.SqlTypes;

import java.util.ArrayList;

/**
 * Manage a column definition from the mapping file. A column or field is
 * typically associated with an object.
 */
public abstract class MetaColumn extends MetadataElement
{
    static String revision = "$Revision: #5 $";
    
	/** Filterable flag value - None */
	public static final int FLAG_NONE = 0;
	/* Filterable flag bits */
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_4 = 4;
	public static final int FLAG_8 = 8;
	public static final int FLAG_16 = 16;
	public static final int FLAG_32 = 32;
	public static final int FLAG_64 = 64;
	public static final int FLAG_128 = 128;
	public static final int FLAG_256 = 256;
	public static final int FLAG_512 = 512;
	/** Filterable flag value - All */
	public static final int FLAG_1023 = 1023;

	/** Associated table definition. */
	private final EntityMetadata table;

	/** List of options. */
	private ArrayList<MetaOption> options;

	/** Native data type. */
	private String nativeType;

	/** Standard SQL type code for column. */
	private int sqlType;

	/** Indicates whether null values are allowed. */
	private boolean nullable;

	/** Indicates whether values must be unique. */
	private boolean unique;

	/** Indicates whether updates are allowed. */
	private boolean updateable;

	/** Indicates whether the column value is generated. */
	private boolean generated;

	/** Indicates that column contains object reference. */
	private boolean refId;

	/** Indicates that column is a rowId. */
	protected boolean rowId;

	/** Indicates that column is case sensitive */
	private boolean caseSensitive;

	/** Indicates that column is an externalId. */
	private boolean externalId;

	/** Display or transfer length of column data. */
	protected int length;

	/** Number of digits for column data. */
	private int precision;

	/** Number of digits after decimal point. */
	private int scale;

	/** Bit mask to indicate how column can be used in query. */
	private int filterable;

	/** Identify order in combined primary keys. */
	protected int primaryKeyOrdinal;

	/** Column kind. */
	private final int kind;

	/**
	 * Construct a column with a given kind.
	 * @param table Associated table
	 * @param kind Kind of column
	 */
	protected MetaColumn (EntityMetadata table, int kind)
	{
		this.table = table;
		this.kind = kind;
		options = new ArrayList<MetaOption>();
	}

	/**
	 * Determine if this column is equivalent to another column
	 * @param column Column to test against
	 * @return true if equivalent
	 */
	public boolean isEquivalentTo (MetaColumn column)
	{
		if (name.equals (column.name) == true && nativeType.equals(column.nativeType) == true
				&& sqlType == column.sqlType && nullable == column.nullable && unique == column.unique
				&& updateable == column.updateable && generated == column.generated
				&& refId == column.refId && rowId == column.rowId
				&& caseSensitive == column.caseSensitive && externalId == column.externalId
				&& length == column.length && precision == column.precision && scale == column.scale
				&& filterable == column.filterable)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Copy an existing column XML structure definition.
	 * @param element Existing column to copy
	 */
	@Override
	protected void copyFrom (MetadataElement element)
	{
		super.copyFrom(element);
		MetaColumn from = (MetaColumn) element;
		nativeType = from.nativeType;
		sqlType = from.sqlType;
		nullable = from.nullable;
		unique = from.unique;
		generated = from.generated;
		updateable = from.updateable;
		refId = from.refId;
		rowId = from.rowId;
		caseSensitive = from.caseSensitive;
		externalId = from.externalId;
		length = from.length;
		precision = from.precision;
		scale = from.scale;
		filterable = from.filterable;
		primaryKeyOrdinal = from.primaryKeyOrdinal;

		int optionCount = from.getOptionCount();
		for (int i = 0; i < optionCount; i++)
		{
			MetaOption option = new MetaOption(this.table, this);
			option.copyFrom(from.getOption(i));
			options.add(option);
		}
	}

	/**
	 * Read column definition from XML file.
	 * @throws XMLStreamException 
	 */
	protected void readColumn (XMLStreamReader xr) throws XMLStreamException
	{
	    name = xr.getAttributeValue (null, "name"); 
	    nativeType = xr.getAttributeValue (null, "nativeType");
	    String sqlTypeName = xr.getAttributeValue (null, "sqlType");
	    try
	    {
	    	sqlType = SqlTypes.fromName (sqlTypeName);
	    }
	    catch (AdapterException ex)
	    {
	    	// ignore errors
	    }
	    
	    nullable = readBooleanAttribute (xr, null, "nullable", true);
	    unique = readBooleanAttribute (xr, null, "unique", false);
	    generated = readBooleanAttribute (xr, null, "generated", false);
	    updateable = readBooleanAttribute (xr, null, "updateable", true);
	    refId = readBooleanAttribute (xr, null, "refid", false);
	    rowId = readBooleanAttribute (xr, null, "rowid", false);
	    caseSensitive = readBooleanAttribute (xr, null, "caseSensitive", true);
	    externalId = readBooleanAttribute (xr, null, "externalId", false);
	    length = readIntAttribute (xr, null, "length", 0);
        precision = readIntAttribute (xr, null, "precision", 0);
        scale = readIntAttribute (xr, null, "scale", 0);
        filterable = readIntAttribute (xr, null, "filterable", 0x3FF);
        primaryKeyOrdinal = readIntAttribute (xr, null, "primaryKeyOrdinal", -1);
        if (primaryKeyOrdinal == -1 && rowId)
        	primaryKeyOrdinal = 0;	    

        int eventType = xr.next();
        while (eventType != XMLStreamReader.END_ELEMENT)
        {
            if (eventType == XMLStreamReader.START_ELEMENT)
            {
        	    String elementName = xr.getLocalName();
        	    if (elementName.compareTo ("Parent") == 0)
        	        this.table.readParentRelationship (xr, this);
        	    else if (elementName.compareTo ("Child") == 0)
        	        this.table.readChildRelationship (xr, this);
        	    else if (elementName.equals("Options") == true)
        	        readOptions (xr, this);
        	    else
    	            readChild (xr);
            }
                
            eventType = xr.next();
        }

	}
	
	/**
	 * Handle any other child element; it must be a Child element.
	 * @throws XMLStreamException 
	 */
	protected void readChild (XMLStreamReader xr) throws XMLStreamException
	{
		requireStartElement (xr, "Child");
	}

	/**
	 * Identify the kind of column.
	 * @return the column kind
	 */
	public int getKind()
	{
		return kind;
	}

	/**
	 * Return the associated table.
	 * @return Table definition
	 */
	public EntityMetadata getTable()
	{
		return table;
	}

	/**
	 * Get native type name (native to server).
	 * @return the native data type name
	 */
	public String getNativeType()
	{
		return nativeType;
	}

	/**
	 * Modify native type name (native to server).
	 * @param newType the new native type name
	 */
	public void setNativeType (String newType)
	{
		nativeType = newType;
	}
	
	/**
     * Get data type for column
     */
	public abstract int getDataType();
	
	/**
	 * Return standard SQL type code for column.
	 * @return the standard code
	 */
	public int getSqlType()
	{
		return sqlType;
	}

	/**
	 * Modify standard SQL type code for column.
	 * @param newCode New type code
	 */
	public void setSqlType (int newCode)
	{
		sqlType = newCode;
	}
	
	/**
	 * Get indication that null is allowed in column.
	 * @return true if null is allowed
	 */
	public boolean isNullable()
	{
		return nullable;
	}

	/**
	 * Modify nullable flag
	 * @param isNullable New value for nullable
	 */
	public void setNullable (boolean isNullable)
	{
		nullable = isNullable;
	}
	
	/**
	 * Get indication that values must be unique in column.
	 * @return true if unique is required
	 */
	public boolean isUnique()
	{
		return unique;
	}
	
	/**
	 * Check whether a column is generated.
	 */
	public boolean isGenerated()
	{
	    return generated;
	}

	/**
	 * Get indication that values can be updated in column.
	 * @return true if updates are allowed
	 */
	public boolean isUpdateable()
	{
		return updateable;
	}

	/**
	 * Get indication that column contains a object reference.
	 * @return true if this column refers to a object
	 */
	public boolean isReference()
	{
		return refId;
	}

	/**
	 * Get indication that column is rowid.
	 * @return true if column is rowid
	 */
	public boolean isRowId()
	{
		return rowId;
	}

	/**
	 * Get indication that column is case sensitive.
	 * @return true if column is case sensitive
	 */
	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}

	/**
	 * Modify case sensitive flag.
	 * @param caseFlag New value for case sensitive flag
	 */
	public void setCaseSensitive (boolean caseFlag)
	{
		caseSensitive = caseFlag;
	}
	
    /**
     * Get indication that column is an external Id.
     * @return true if column is an external Id value
     */
    public boolean isExternalId()
    {
        return externalId;
    }

	/**
	 * Get length of data for column.
	 * @return the length
	 */
	public int getLength()
	{
		return length;
	}

	/**
	 * Get number of digits for column.
	 * @return the precision
	 */
	public int getPrecision()
	{
		return precision;
	}

	/**
	 * Assign new precision number of digits for column.
	 * @param newPrecision
	 */
	public void setPrecision (int newPrecision)
	{
		precision = newPrecision;
	}

	/**
	 * Get number of digits to right of decimal point for column.
	 * @return the scale
	 */
	public int getScale()
	{
		return scale;
	}

	/**
	 * Modify scale (number of digits to right of decimal point).
	 * @param newScale Number of digits right decimal point
	 */
	public void setScale (int newScale)
	{
		scale = newScale;
	}

	/**
	 * Get bit mask to indicate what usage is allowed for column.
	 * @return the filterable flag
	 */
	public int getFilterable()
	{
		return filterable;
	}

	/**
	 * Assign new bit mask to indicate what usage is allowed for column.
	 * @param newValue Bitmask of usage
	 */
	public void setFilterable (int newValue)
	{
		filterable = newValue;
	}

	/**
	 * Get the type name of the column.
	 * @return null by default
	 */
	public String getTypeName()
	{
		return null;
	}

	/**
	 * Indicates whether the column supports a search filter for a 
	 * particular predicate type.
	 * @param value a predicate comparison type
	 * @return {@code true} if the predicate type is supported by
	 * the column; {@code false} otherwise.
	 */
	public boolean hasFilterFlag(int value)
	{
		int type = 0;    // default to no filterable usage
		
		switch (value)
		{
		case 21:
			type = FLAG_1;
			break;
		case 22:
			type = FLAG_4;
			break;
		case 23:
			type = FLAG_8;
			break;
		case 24:
			type = FLAG_32;
			break;
		case 25:
			type = FLAG_16;
			break;
		case 26:
			type = FLAG_2;
			break;
		case 27:
			type = FLAG_64;
			break;
		case 30:
			type = FLAG_128;
			break;
		case 31:
			type = FLAG_256;
			break;
		case 32:
			type = FLAG_512;
			break;
		}
		
		if ((filterable & type) == type)
			return true;
		else
			return false;
	}

	/**
	 * Identify order in combined primary keys.
	 * @return position in multiple primary keys (zero based).
	 */
	public int getPrimaryKeyOrdinal()
	{
		return primaryKeyOrdinal;
	}

    /**
     * Read a option element for the column.
     * @param reader XML parser at start element position
     * @param column Column for this option
     * @throws XMLStreamException
     */
    protected void readOption (XMLStreamReader reader, MetaColumn column) throws XMLStreamException
    {
        MetaOption option = new MetaOption(table, column);
        option.readOption (reader);
        options.add (option);
    }

	/**
	 * Read all options parsing the defintion from the file. An option consists
	 * of a value and optional label.
	 * @param reader XML reader where the option element must be next
	 * @param column Column this option is associated with
	 * @throws XMLStreamException 
	 */
	protected void readOptions (
			XMLStreamReader reader, 
			MetaColumn column) throws XMLStreamException
	{
		int eventType = reader.next();
		while (eventType != XMLStreamReader.END_ELEMENT)
		{
		    if (eventType == XMLStreamReader.START_ELEMENT)
	        {
		        reader.require (XMLStreamReader.START_ELEMENT, null, "Option");
	            readOption (reader, column);
	        }
	            
	        eventType = reader.next();
		}
	}

	/**
	 * Get count of options available for column.
	 * @return number of options or 0 if none exist
	 */
	public int getOptionCount()
	{
		int value = 0;
		if (options != null)
			value = options.size();
		return value;
	}

	/**
	 * Retrieve one of the options from the list.
	 * @param ordinal Ordinal of option
	 * @return Option definition or null if there is no such option
	 */
	public MetaOption getOption (int ordinal)
	{
		MetaOption found = null;
		
		int count = this.getOptionCount();
		if (count > 0 && ordinal >= 0 && ordinal < count)
			found = options.get(ordinal);
		
		return found;
	}
	
	/**
	 * Look for an option value given the option value string.
	 * @param optionValue Value of option
	 * @return Option value for given option or null if not found
	 */
	public MetaOption findOptionByValue (String optionValue)
	{
		boolean doneFlag = false;
		MetaOption foundOption = null;
		
		int count = this.getOptionCount();
		for (int i=0; doneFlag == false && i < count; i++)
		{
			MetaOption option = this.getOption(i);
			if (option.getValue().equals(optionValue) == true)
			{
				foundOption = option;
				doneFlag = true;
			}
		}
		
		return foundOption;
	}
	
	/**
	 * Look for an option value given the option label string.
	 * @param optionLabel Label of option
	 * @return Option value for given option or null if not found
	 */
	public MetaOption findOptionByLabel (String optionLabel)
	{
		boolean doneFlag = false;
		MetaOption foundOption = null;
		
		int count = this.getOptionCount();
		for (int i=0; doneFlag == false && i < count; i++)
		{
			MetaOption option = this.getOption(i);
			if (option.getLabel().equals(optionLabel) == true)
			{
				foundOption = option;
				doneFlag = true;
			}
		}
		
		return foundOption;
	}
}
