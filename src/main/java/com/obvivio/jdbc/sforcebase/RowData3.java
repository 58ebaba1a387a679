/*
 * Mutable holder for one four-field row read by ResultSetCursor.
 */
package com.obvivio.jdbc.sforcebase;

public class RowData3
{
	private static String footprint = "$Revision: #1 $";

	public String text;
	public Integer count;
	public String type;
	public String extra;
	
	public RowData3()
	{
	}
}
