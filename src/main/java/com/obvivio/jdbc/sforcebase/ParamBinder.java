package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * Walks a SqlNode tree depth first, handing each node and its depth to a
 * visitor; the visitor's answer says whether the node's children are walked.
 * bind() walks with its own check: every parameter marker must have a value.
 */
final class ParamBinder
	implements BaseSQLTreeTraversalVisitor
{
	private SqlExceptionGenerator context;
	private BaseSQLTreeTraversalVisitor visitor;


	void setContext(SqlExceptionGenerator context)
	{
		this.context = context;
	}


	void setVisitor(BaseSQLTreeTraversalVisitor visitor)
	{
		this.visitor = visitor;
	}


	void walk(SqlNode node)
		throws SQLException
	{
		if (node != null)
		{
			walk(node, 0);
		}
	}


	private void walk(SqlNode node, int level)
		throws SQLException
	{
		if (visitor.visit(node, level))
		{
			// the visitor may replace a child, so take the next one first
			SqlNode next;
			for (SqlNode child = node.firstChild; child != null; child = next)
			{
				next = child.nextNode;
				walk(child, level + 1);
			}
		}
	}


	void setup(SqlExceptionGenerator context)
	{
		setContext(context);
	}


	void bind(SqlNode node)
		throws SQLException
	{
		setVisitor(this);
		walk(node);
	}


	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		if (node.type == SqlNode.PARAM && "?".equals(node.text))
		{
			throw context.createException(6019, "07002");
		}
		return true;
	}
}
