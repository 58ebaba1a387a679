package com.obvivio.jdbc.sforcebase;

public class LikeEscape extends EscapeNodeBase
	{
	private static String footprint = "$Revision: #1 $";

	public LikeEscape(SqlNode n, SqlExceptionGenerator exGen)
		{
		super(n, exGen);
		}

	public final char getEscapeChar()
		{
		char c = 0;

		// The third child node holds the quoted escape character
		SqlNode esc = node.firstChild().nextSibling().nextSibling();
		String escStr = esc.text;	// should be like: '%'
		if (escStr.length() == 3)
		    c = escStr.charAt(1); // get the % out
		
	    return c;
		}
	}
