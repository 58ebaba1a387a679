package com.obvivio.sforcecloud.adapter.sforce;

/**
 * A name and two column positions handed to a cursor; -1 marks a missing column.
 */
class KeyColumnIndexes
{
	static String revision = "$Revision: #1 $";
	String name;
	int startIndex = -1;
	int endIndex = -1;
}
