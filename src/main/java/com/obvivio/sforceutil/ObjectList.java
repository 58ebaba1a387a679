package com.obvivio.sforceutil;

import java.util.ArrayList;

/**
 * Untyped list addressed by item index.
 */
public class ObjectList
extends ArrayList<Object>
{
	private static final long serialVersionUID = 1L;

	public void append(Object item)
	{
		add(item);
	}	// append(Object item)

	public Object itemAt(int index)
	{
		return(get(index));
	}	// itemAt(int index)

	public void setItemAt(Object item, int index)
	{
		set(index, item);
	}	// setItemAt(Object item, int index)
}	// public class ObjectList
