package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * {call name(args)} and {?= call name(args)}: the procedure's name and the
 * text of its arguments (without the parentheses).
 */
public class CallEscape extends EscapeNodeBase
{
	private String name;
	private String arguments = "";


	public CallEscape(SqlNode n, SqlExceptionGenerator exGen)
	{
		super(n, exGen);

		// children: "{" ["?" "="] keyword name... [(args)] "}" (the braces and keyword may be rewritten)
		SqlNode c = n.firstChild();
		while (c != null && c.type != SqlNode.WORD)
		{
			c = c.nextSibling();
		}
		StringBuilder sb = new StringBuilder();
		for (c = (c == null) ? null : c.nextSibling();
			c != null && c.type != SqlNode.GROUP && c != n.lastChild(); c = c.nextSibling())
		{
			sb.append(write(output, c, exceptions));
		}
		name = sb.toString().trim();
		if (c != null && c.type == SqlNode.GROUP)
		{
			String args = write(output, c, exceptions).trim();
			arguments = args.substring(1, args.length() - 1).trim();
		}
	}


	public final String getProcedureName()
	{
		return name;
	}


	public final String getArguments()
	{
		return arguments;
	}


	static String write(SqlWriter output, SqlNode n, SqlExceptionGenerator exceptions)
	{
		try
		{
			return output.toSql(n, false, exceptions);
		}
		catch (SQLException sqle)
		{
			throw new IllegalStateException(sqle.getMessage(), sqle);
		}
	}
}
