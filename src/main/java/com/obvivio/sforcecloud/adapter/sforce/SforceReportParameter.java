package com.obvivio.sforcecloud.adapter.sforce;

import java.sql.Types;

/**
 * Specialized object for saving filters or parameters for SalesForce userdefined reports.
 */
class SforceReportParameter extends com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition
{
	static String revision = "$Revision: #1 $";
	/**
	 * Internal name passed to SalesForce.
	 */
	private final String key;
	/**
	 * Value assigned to this parameter.
	 */
	private String value;
	/**
	 * Default value of the parameter.
	 */
	private String defaultValue = "";
	/**
	 * List of possible (named) values for parameter.
	 */
	private com.obvivio.sforcecloud.sql.lib.NamedItemList choices;
	private int typeCode;
	ValueCodec dataType;

	/**
	 * The constructor saves the internal key and sets the datatype to
	 * VARCHAR.
	 */
	SforceReportParameter(String key)
   	{
   		this.key = key;
   		this.sqlType = Types.VARCHAR;
   		this.nullable = true;	// a filter left unset keeps its default
   	}

    final void setName(String name)
	{
    	this.name = name;
	}

	final void setType(int type)
	{
		this.typeCode = type;
		sqlType = SforceFieldTypes.getSqlType(type);
		dataType = SforceFieldTypes.getSqlTypeHandler(sqlType);
	}

	final String getValue()
	{
		return this.value;
	}

	final void setValue(String value)
	{
		this.value = value;
	}

	final void appendValue(String value)
	{
		if (this.value == null)
		{
			this.value = value;
		}
		else
		{
			this.value += value;
		}
	}

	final void setFormat(String format)
	{
		this.name2 = format;
	}

	final String getKey()
	{
		return this.key;
	}

	final void setHint(String hint)
	{
		this.displayName = hint;
	}

	final String getDefaultValue()
	{
		return this.defaultValue;
	}

	final void setDefaultValue(String dflt)
	{
		this.defaultValue = dflt;
	}

	final void addChoice(String name, String value)
	{
		if (choices == null)
		{
			choices = new com.obvivio.sforcecloud.sql.lib.NamedItemList();
		}
		choices.add(name, value);
	}

	@Override
	public int getJdbcType()
	{
		if (choices == null)
		{
			return 0;
		}
		return choices.size();
	}

	final boolean hasChoice(String value)
	{
		if (choices == null)
		{
			return false;
		}
		return choices.contains(value);
	}

	final String findChoice(String value)
	{
		String found = (String) choices.get(value);
		if (found == null)
		{
			// Do linear search of value.
			int count = choices.size();
			for (int i=0; i < count; i++)
			{
				String choice = (String) choices.getItem(i);
				if (value.equalsIgnoreCase(choice))
				{
					return choice;
				}
			}
		}
		return found;
	}

	@Override
	public String toSqlTypeName(int index)
	{
		return (String) choices.getItem(index);
	}

    /**
     * Appends "1" to a name, or increments a trailing digit. Used when a
     * name is already taken.
     * 
     * @param name base name
     * @return appended name
     */
    static String incrementSuffix(String name)
    {
        char lastCharacter = name.charAt(name.length() - 1);
        if (!Character.isDigit(lastCharacter))
        {
            return name + '1';
        }
        int suffix = Character.digit(lastCharacter, 10);
        if (suffix == 9)
        {
            return name + '1';
        }
        suffix++;
        return name.substring(0, name.length() - 1) + suffix;
    }
}
