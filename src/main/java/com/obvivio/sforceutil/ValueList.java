package com.obvivio.sforceutil;

/**
 * List of values collected from a parse tree.
 */
public class ValueList
extends UtilList
{
	private static final long serialVersionUID = 1L;

	public Object valueAt(int index)
	{
		return(get(index));
	}	// valueAt(int index)

	public void addValue(Object value)
	{
		add(value);
	}	// addValue(Object value)
}	// public class ValueList
