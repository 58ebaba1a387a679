/*
 * Collects every type-1018 node under a start node, in the order the walker visits them. The list
 * is created on the first match, so collectParameters returns null when there are none. A second
 * call on the same instance appends to the earlier list.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ValueList;

import java.sql.SQLException;

final class ParameterCollector implements BaseSQLTreeTraversalVisitor
{
	private static String footprint = "$Revision: #1 $";
	private ValueList parameters;
	private SqlExceptionGenerator context;




	public ValueList collectParameters(SqlNode node, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();

		this.context = context;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);

		return parameters;
	}




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		if (node.type == 1018)
		{
			if (parameters == null)
			{
				parameters = new ValueList();
			}

			parameters.add(node);
		}

		// Always descends, so parameters nested at any depth are found.
		return true;
	}


}
