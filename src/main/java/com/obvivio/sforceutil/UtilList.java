package com.obvivio.sforceutil;

import java.util.ArrayList;

/**
 * Untyped growable list.
 */
public class UtilList
extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	public Object getAt(int index)
	{
		return(get(index));
	}	// getAt(int index)

	public void append(Object item)
	{
		add(item);
	}	// append(Object item)

	/**
	 * Drops the items from newSize on.
	 */
	public void truncate(int newSize)
	{
		if (newSize < size())
			removeRange(newSize, size());
	}	// truncate(int newSize)
}	// public class UtilList
