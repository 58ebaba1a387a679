/*
 * Finds the argument list that follows a type-1014 node. Given a non-null replacement, it replaces
 * that node with fixed text. Otherwise it counts the arguments and files each token in the
 * inherited entries under a zero-based argument index, with commas at parenthesis depth 0 as
 * separators.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public class ArgumentRewriter
	extends ArgumentCollector
{
	private static String footprint = "$Revision: #1 $";
	private int parenDepth;
	private int argIndex;
	private String replacement;
	private int startLevel;




	public void rewriteArgument(SqlNode node, String f, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();
		
		replacement = f;
		parenDepth = -1;
		argIndex = 0;
		startLevel = -1;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);
	}




	public int countArguments(SqlNode node, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();
		
		parenDepth = -1;
		argIndex = 0;
		startLevel = -1;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);

		// Stays 0 when the walk meets no type-1014 node. Otherwise it is one plus the number of
		// depth-0 commas seen.
		return argIndex;
	}




	@Override
	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		boolean gotoChild = true;


		if (node.type == 1014)
		{
			parenDepth = 0;
			argIndex = 1;

			startLevel = level;

			if (replacement != null)
			{
				// The replacement is padded with a space on each side so it cannot run into
				// neighbouring tokens. The replaced node's children are then skipped.
				node.replace(new SqlNode(1016, " " + replacement + " "));
				gotoChild = false;
			}
		}
		else if (startLevel == level)
		{
			// A later node at the same level as the type-1014 node stops descent there.
			gotoChild = false;
		}
		else if (node.text != null && argIndex != -1)
		{
			char c;

			c = node.text.charAt(0);
			
			if (c == '(')
			{
				parenDepth++;
			}
			else if (c == ')')
			{
				parenDepth--;
			}
	
			if (node.text.charAt(0) != ',' || parenDepth != 0)
			{
				entries.addValue(new Integer(argIndex-1));
				entries.addValue(node);
			}
			else
			{
				argIndex++;
			}
		}
		
		return gotoChild;
	}




}
