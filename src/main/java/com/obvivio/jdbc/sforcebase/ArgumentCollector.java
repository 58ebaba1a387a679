/*
 * Keeps a flat list of argument-number and SqlNode pairs and answers queries over it: the texts or
 * nodes tagged with one argument, or replacing the span of nodes for one argument with a node
 * built from new text. Its visit method returns true, so a walk using this collector descends into
 * every child.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ValueList;

import java.sql.SQLException;

class ArgumentCollector
	implements BaseSQLTreeTraversalVisitor
{
	private static String footprint = "$Revision: #1 $";
	/**
	 * Pairs are stored flat: an Integer argument number at each even index and its SqlNode at the
	 * next index, so every loop here steps two at a time.
	 */
	protected ValueList entries = new ValueList();


	final ValueList getValuesFor(int arg)
		throws SQLException
	{
		Integer I = null;
		SqlNode n = null;
		int L = entries.size();
		ValueList values = new ValueList();
		
		for (int i = 0; i < L; i++)
		{
			// The i++ here plus the loop's i++ advances two per pass, matching the pair layout.
			I = (Integer) (entries.valueAt(i++));
			n = (SqlNode) (entries.valueAt(i));

			if (I.intValue() == arg)
			{
				values.addValue(n.text);
			}
		}
	
		// Returns null rather than an empty list when no pair matches, so callers must test for
		// null.
		if (values.size() == 0)
		{
			values = null;
		}

		return values;
	}




	final ValueList getNodesFor(int arg)
		throws SQLException
	{
		Integer I = null;
		SqlNode n = null;
		int L = entries.size();
		ValueList values = new ValueList();
		
		for (int i = 0; i < L; i+=2)
		{
			I = (Integer) (entries.valueAt(i));
			n = (SqlNode) (entries.valueAt(i+1));

			if (I.intValue() == arg)
			{
				values.addValue(n);
			}
		}
	
		if (values.size() == 0)
		{
			values = null;
		}

		return values;
	}





	final void replaceValue(int arg, String text, SqlExceptionGenerator context)
		throws SQLException
	{
		SqlNode firstNode = null;
		SqlNode lastNode =null;

		int L = entries.size();
		Integer I = null;
		NodeBuilder builder;
		SqlNode subNode;


		for (int i = 0; i < L; i+=2)
		{
			I = (Integer) (entries.valueAt(i));
			SqlNode n = (SqlNode) (entries.valueAt(i+1));

			if (I.intValue() == arg)
			{
				// Leading matches with blank text are left out of the range, but lastNode takes
				// any match; if every match is blank, the range shrinks to the last one.
				if (firstNode == null && n.text.trim().length() != 0) 
				{
					firstNode = n;
				}
				

				lastNode = n;
			}
		}

		if (lastNode != null)
		{
			if (firstNode == null)
			{
				firstNode = lastNode;
			}

			builder = new NodeBuilder();
			builder.init(null, context);

			subNode = builder.build(text, '\"');

			// The call is made on the node before firstNode, so firstNode must have a predecessor
			// or this throws a NullPointerException.
			firstNode.previous().replaceRange(
				firstNode, lastNode, subNode, context);
		}
		
	}




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		// overridden by derived class
		return true;
	}
	

	
}
