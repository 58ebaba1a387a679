/*
 * Walks a statement tree and records, as table names, the texts of nodes visited deeper than the
 * first FROM keyword node. Callers run collectTables and then read the names through getTableCount
 * and getTable. A second FROM discards the list and blocks further collection, so the count is
 * then zero.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ValueList;

import java.sql.SQLException;

public class TableCollector
	implements BaseSQLTreeTraversalVisitor
{
	private static String footprint = "$Revision: #1 $";
	private ValueList tables; // of strings
	private int fromDepth;




	protected void collectTables(SqlNode node, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();

		fromDepth = 0;
		tables = null;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);
	}




	protected int getTableCount()
	{
		int answer = 0;

		if (tables != null)
		{
			answer = tables.size();
		}

		return answer;
	}




	/**
	 * Valid only for indexes from 0 to getTableCount() minus one.
	 */
	protected String getTable(int index)
	{
		return (String) tables.valueAt(index);
	}




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		boolean gotoChild = true;

		// Nodes with no text, nodes of type 1020 and texts starting with ';' are ignored.
		if (node.text != null && node.type != 1020 &&
			node.text.charAt(0) != ';')
		{
			if (node.text.equalsIgnoreCase("FROM"))
			{
				if (tables == null && fromDepth >= 0)
				{
					tables = new ValueList();

					fromDepth = level;
				}
				else
				{
					// A second FROM clause is not handled here
					tables = null;
					// fromDepth -1 keeps any later FROM from starting a new list.
					fromDepth = -1;
					gotoChild = false;
				}
			}
			else if (tables != null)
			{
				// Nodes no deeper than the FROM node are not collected, and their children are not
				// visited.
				if (level <= fromDepth)
				{
					gotoChild = false;
				}
				else
				{
					tables.addValue(node.text);
				}
			}
		}

		return gotoChild;
	}




}
