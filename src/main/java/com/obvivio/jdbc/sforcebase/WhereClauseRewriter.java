/*
 * Replaces escape nodes in a statement tree with text produced by an EscapeTranslator. For each
 * node whose type has the 0x2000 bit, visit passes the node to the translator. For type 8208 it
 * also passes the text of the clause after the preceding type-1008 node. replaceLiterals then
 * rebuilds the node and that clause from getSql and getWhereClause. currentNode and whereNode
 * carry the nodes between these steps.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

final class WhereClauseRewriter
	implements BaseSQLTreeTraversalVisitor
{
	private static String footprint = "$Revision: #1 $";
	private EscapeTranslator sink;
	private SqlExceptionGenerator context;
	private SqlNode currentNode = null;
	private SqlNode whereNode;


	public void rewriteWhere(SqlNode node, EscapeTranslator sink, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder walker = new ParamBinder();
		
		this.sink = sink;

		this.context = context;
		walker.setContext(context);
		
		walker.setVisitor(this);
		walker.walk(node);
	}
	


	
	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		
		
		if (node != null && (node.type & 0x2000) != 0)
		{
			currentNode = node;

			// Build the where clause from statement
			sink.translateEscape(currentNode, extractPattern(currentNode));
			replaceLiterals(sink.getSql(), sink.getWhereClause());
		}

		return true;
	}




	private final String extractPattern(SqlNode node)
		throws SQLException
	{
		String where = null;

		// Other escape types get an empty pattern. 8208 is 0x2010, so it passes the bit test.
		if (node.type != 8208)
		{
			return "";
		}

		boolean searching = true;
		whereNode = null;

		// Walks back through previous nodes to the nearest type-1008 node. If there is none, node,
		// whereNode and the pattern all end up null.
		while (node !=null && searching == true)
		{
			if ( (node =node.previous())!=null && 
				node.type == 1008 )
			{
				searching = false;
			}
		}

		if (node != null)
		{
			if ( (node=node.next()).type == 1009 )
			{
				// An empty where clause is kept as it is
			}
		}

		if (node != null)
		{
			whereNode =node;
			where = (new SqlWriter()).toSql(node, false, context);
			
			// Empty clause text becomes null.
			if (where.length() == 0)
			{
				where = null;
			}
		}
		
		return where;
	}





	private final void replaceLiterals(String sql, String where)
		throws SQLException
	{
		if (sql != null)
		{
			NodeBuilder builder = null;
			SqlNode subNode = null;
			String newText;
			boolean paramInSql = true;
			boolean paramInWhere = true;
			boolean sqlHasP = true;

			if (sql.indexOf('?') == -1)
			{
				paramInSql = false;
			}

			if (sql.indexOf('(') == -1)
			{
				sqlHasP = false;
			}

			if (where == null || where.indexOf('?') == -1)
			{
				paramInWhere = false;
			}


			// A node builder is only needed when some text must be parsed: the SQL has a '?' or
			// '(', or the where text has a '?'.
			if (paramInSql==true || sqlHasP==true || paramInWhere==true )
			{
				builder = new NodeBuilder(sink, 1);
				builder.init(null, context);
			}

			newText = " " + sql + " ";
			
			// Example: "a = 1" becomes a single type-1016 node " a = 1 ", while "f(?)" is parsed
			// into a subtree. The padding spaces keep the new text apart from neighbouring tokens.
			if (paramInSql == false && sqlHasP == false)
			{
				subNode = new SqlNode(1016, newText);
			}
			else
			{
				subNode = builder.build(newText, '"');
			}

			// The escape node's old children are cleared before the new node is added.
			currentNode.clear();
	
			currentNode.add(subNode);

			// The clause is rewritten only when extractPattern found a clause node and the
			// translator returned where text. It is parsed only if it contains '?'.
			if (whereNode != null && where != null)
			{
				newText = " " + where + " ";
				
				if (paramInWhere == true)
				{
					subNode = builder.build(newText, '"');
				}
				else
				{
					subNode = new SqlNode(1016, newText);
				}

				whereNode.clear();
				whereNode.add(subNode);
			}
		
		}
	}
}
