/*
 * Counts the top-level arguments of a parenthesised list by walking the tree and tracking
 * parenthesis depth. Each token that is not a list separator is filed in the inherited entries
 * under its zero-based argument index.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public class ArgumentCounter extends ArgumentCollector
{
	private static String footprint = "$Revision: #1 $";
	private int depth;
	private int argCount;




	public int countTopLevelArgs(SqlNode node, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();
		
		// depth starts at -1 so that the first opening parenthesis brings it to 0, the level at
		// which commas separate arguments.
		depth = -1;
		argCount = 0;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);

		// Example: for "f(a, b)" the opening parenthesis sets argCount to 1 and "a" is filed under
		// 0. The comma raises argCount to 2, "b" is filed under 1, and the call returns 2. For
		// "f()" argCount reaches 1 with nothing filed, so 0 is returned.
		if (argCount == 1 && super.entries.size() == 0)
		{
			argCount = 0;
		}

		return argCount;
	}




	@Override
	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		boolean gotoChild = true;
		boolean promoted = true;


		if (node.text != null)
		{
			char c;

			c = node.text.charAt(0);
 			
			if (c == '(')
			{
				depth++;

				if (argCount == 0)
				{
					promoted = false;
					argCount = 1;
				}
			}
			else if (c == ')')
			{
				depth--;

				if (depth ==-1)
				{
					// The closing parenthesis that returns depth to -1 ends the outer list. It is
					// not filed and its children are not visited.
					promoted = false;
					gotoChild = false;
				}
			}
	
			else if (depth == 0 && c == ',')
			{
				promoted = false;
				argCount++;
			}
	
			if (argCount > 0 && promoted)
			{
				entries.addValue(new Integer(argCount-1));
				entries.addValue(node);
			}
		}
		
		return gotoChild;
	}




}
