/*
 * Stores a possibly qualified name as the tokens it was read from, dots included, together with an
 * alias. Catalog and table are chosen by how many parts there are, and the final name is the last
 * part.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ValueList;

public final class QualifiedName // As it appears in source
{
	private static String footprint = "$Revision: #1 $";
	ValueList parts = new ValueList(); // of Strings

	private int dotCount = 0;
	String alias = "";



	final void addPart(String part)
	{
		// Dots are kept as parts of their own, so "a.b.c" holds five parts.
		if (part.equalsIgnoreCase("."))
		{
			dotCount++;
		}

		parts.add(part);
	}




	final void setAlias (String alias)
	{
		this.alias = alias;
	}




	public String getAlias() 
	{
		return alias;
	}




	public String getCatalog()
	{
		String name = "";

		// Example: "cat.sch.tab" has five parts, so the catalog is "cat". "sch.tab" has three
		// parts and yields "".
		if (parts.size() >= 4)
		{
			name = (String) (parts.valueAt(0));
		}

		return name;
	}




	public String getTableName()
	{
		String tableName = "";
		int L = parts.size();

		int offset = 0;

		// With five parts the table is the middle name, at index 2. With three parts it is the
		// first name, at index 0. Any other count gives "".
		if (L == 5)
		{
			offset = 2;

			tableName = (String) (parts.valueAt(offset));
		}
		else if (L == 3)
		{
			tableName = (String) (parts.valueAt(0));
		}

		return tableName;
	}




	public String getCaseAdjustedName(BaseConnection context)
	{
		String answer = (String) (parts.valueAt(parts.size()-1));

		if (context.identifierCase == 1)
		{
			answer = adjustCase(answer, context);
		}

		return answer;
	}




	static String adjustCase(String name, BaseConnection context)
	{
		if (name == null)
		{
			return name;
		}

		boolean wasQuoted = false;
		
		// Only names longer than two characters with a double quote at each end count as quoted.
		// Their quotes are stripped even when no case flag applies.
		if (name.length() > 2 && name.charAt(0) == '"' && 
			name.charAt(name.length()-1) == '"')
		{
			wasQuoted = true;
		}

		boolean [] cases = context.getCaseSettings();
		
		if (wasQuoted == true)
		{
			name = name.substring(1, name.length()-1);

			// Lowercase wins over uppercase when both flags are set. Slots 1 and 3 govern quoted
			// names; slots 0 and 2 govern unquoted ones.
			if (cases[1] == true)
			{
				return name.toLowerCase();
			}
			if (cases[3] == true)
			{
				return name.toUpperCase();
			}
		}

		else // Unquoted
		{
			if (cases[0] == true)
			{
				return name.toLowerCase();
			}
			if (cases[2] == true)
			{
				return name.toUpperCase();
			}
		}


		return name;
	}




	final String joinParts()
	{
		int L = parts.size();

		// Concatenates the parts as stored, so the dot parts rebuild "a.b". The size argument is
		// only an initial capacity.
		StringBuilder builder = new StringBuilder(parts.size());

		for (int i = 0; i < L; i++)
		{
			builder.append((String) (parts.valueAt(i)));
		}


		return builder.toString();
	}




}
