/*
 * Holds a named, ordered list of StatementBase items with an optional description, on top of
 * SourceMetadata. Each item is stored under its own name, so it can be reached by list position or
 * by name. A column ordinal is an item's position in that list. findItem can fall back to a
 * case-insensitive scan. execute is not supported here and always throws.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.SourceMetadata;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.SqlRecord;
import com.obvivio.sforcecloud.sql.lib.NamedItemList;

public abstract class NamedMetadataContainer extends SourceMetadata
{
	static String revision = "$Revision: #1 $";

	public static final int MODE_FIRST = 1;
	public static final int MODE_SECOND = 2;
	public static final int MODE_THIRD = 3;
	
	private NamedItemList items = new NamedItemList();
	private String description;
	
	public void setName(String name)
	{
		super.name = name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	public StatementBase getItem(int itemIndex)
	{
		return (StatementBase) items.get(itemIndex);
	}

	public StatementBase getItemByName(String itemName)
	{
		return (StatementBase) items.get(itemName);
	}

	public void addItem(StatementBase item)
	{
		// The key is taken from the item itself, so the item's name must be set before it is
		// added.
		items.put(item.getName(),item);
	}

	@Override
	public int getColumnOrdinal(String columnName) throws AdapterException
	{
		int index = items.indexOf(columnName);
		
		// A name not in the list gives -1, which becomes error 28 carrying the name instead of
		// being returned as an ordinal.
		if (index == -1)
		{
			throw ErrorCodes.error(28,columnName);
		}
		else
		{
			return index;
		}
	}
	
	public StatementBase findItem(String itemName, boolean allowCaseMismatch) 
	{
		int index = items.indexOf(itemName);
		
		// The exact-name lookup runs first. Only when it misses and allowCaseMismatch is set are
		// the items compared ignoring case, in list order, and the first match wins. For example,
		// "account" finds an item named "Account".
		if ((index == -1) && allowCaseMismatch)
		{
			int len = items.size();

			for (int j = 0; j < len; j += 1)
			{
				StatementBase testItem = (StatementBase) items.get(j);
			
				if (itemName.equalsIgnoreCase(testItem.getName()))
				{
					return testItem;
				}
			}

			return null;
		}
		else
		{
			// This is reached on an exact hit or when case mismatch is not allowed. A miss returns
			// null here, unlike getColumnOrdinal, which throws.
			return (index == -1) ? null : (StatementBase) items.get(index);
		}
	}
	
	public void execute(Statement2 stmt, SqlRecord identities) throws AdapterException
	{
		throw ErrorCodes.unsupported(73);
	}
}
