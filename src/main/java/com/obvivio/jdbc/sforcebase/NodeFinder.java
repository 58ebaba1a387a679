/*
 * Answers two tree queries with one visitor. containsNode reports whether a given node object is
 * reached when walking from start; find returns the first node of a given type.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public class NodeFinder
	implements BaseSQLTreeTraversalVisitor
{
	private SqlNode target;
	private boolean found;
	private int findType = -1;
	private SqlNode match;
	private static String footprint = "$Revision: #1 $";




	public boolean containsNode(SqlNode start, SqlNode target, SqlExceptionGenerator context)
		throws SQLException
	{
		boolean answer;
		ParamBinder binder = new ParamBinder();

		this.target = target;
		this.found = false;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(start);

		answer = this.found;

		return answer;
	}




	// The first node of the given type under start, or null.
	public SqlNode find(SqlNode start, int type, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();

		this.findType = type;
		this.match = null;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(start);

		return match;
	}




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		boolean gotoChild = true;

		// This is an identity comparison, not equals. A match stops descent below that node.
		if (node == target)
		{
			found = true;
			gotoChild = false;
		}
		else if (node.type == findType && match == null)
		{
			// Only the first node of the type in walk order is kept, because later ones fail the
			// match == null check; its children are skipped.
			match = node;
			gotoChild = false;
		}

		return gotoChild;
	}




}
