package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public class NodeFinder
	implements BaseSQLTreeTraversalVisitor
{
	private SqlNode target;
	private boolean found;
	private static String footprint = "$Revision: #1 $";




	public boolean containsNode(SqlNode start, SqlNode target, ErrorContext context)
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




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		boolean gotoChild = true;

		if (node == target)
		{
			found = true;
			gotoChild = false;
		}

		return gotoChild;
	}




}
