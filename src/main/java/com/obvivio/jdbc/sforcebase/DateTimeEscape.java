package com.obvivio.jdbc.sforcebase;

/**
 * {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} and {ts 'yyyy-mm-dd hh:mm:ss[.f...]'};
 * getType() tells which.
 */
public class DateTimeEscape extends EscapeNodeBase
{
	public DateTimeEscape(SqlNode n, SqlExceptionGenerator exGen)
	{
		super(n, exGen);
	}


	// The quoted literal, quotes included.
	public final String getLiteral()
	{
		for (SqlNode c = node.firstChild(); c != null; c = c.nextSibling())
		{
			if (c.type == SqlNode.STRING)
			{
				return c.text;
			}
		}
		return null;
	}
}
