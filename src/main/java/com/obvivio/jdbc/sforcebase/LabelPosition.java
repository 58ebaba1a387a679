/*
 * Plain holder pairing a label string with an integer position.
 */
package com.obvivio.jdbc.sforcebase;

public class LabelPosition
{
	private static String footprint = "$Revision: #1 $";
	public String label;
	public int position;
}
