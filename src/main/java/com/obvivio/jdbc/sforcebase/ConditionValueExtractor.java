/*
 * Gathers a statement's parameter nodes and, for each one, builds select texts that describe what
 * the parameter is compared with. For each parameter, extractFilterValues looks back for a
 * type-1042 node. The type of that node's parent picks one of four cases: a relation, a condition
 * with AND, a value list or a LIKE. buildSelectForColumn turns each chosen node into a select
 * string. The answer holds one list per parameter, in walk order.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ValueList;

import java.sql.SQLException;

final class ConditionValueExtractor
	implements BaseSQLTreeTraversalVisitor
{
	private SqlExceptionGenerator context;
	private static String footprint = "$Revision: #1 $";
	private ValueList conditions = new ValueList();



	/**
	 * Returns null when an SQLException is thrown or when some parameter has no type-1042 node
	 * before it. A parameter whose situation matches no case gets an empty list.
	 */
	final ValueList extractFilterValues(SqlNode node, SqlExceptionGenerator context) 
	{
		Object answer = null;


		try
		{
			this.context = context;

			ParamBinder walker = new ParamBinder();
			walker.setContext(context);
			walker.setVisitor(this);
			walker.walk(node);

			answer = (Object) new ValueList();
		
			int L = conditions.size();

			boolean ok = true;

			for (int i = 0; i < L && ok; i++)
			{
				// Each list is added to the answer before it is filled, so answer positions match
				// condition positions even when nothing is found.
				ValueList values = new ValueList();

				((ValueList) answer).add(values);

				SqlNode n = (SqlNode) (conditions.get(i));
				SqlNode a;

				// Walks back through previous nodes until a type-1042 node. Reaching null fails
				// the whole extraction.
				for (a = n; a != null && a.type != 1042; a=a.previous())
				{
				}

				if (a == null)
				{
					ok = false;
				}
				else
				{
					// Detect situation and collect column name if possible
					a=a.parent();
					switch (a.type)
					{
					case 1043:	// Relation
					{
						// Each case first walks back from the parameter to the nearest type-1047
						// node, which anchors where the operands sit.
						SqlNode beforeRelop = n;

						do
						{
							
							beforeRelop=beforeRelop.previous();
						}
						while (beforeRelop.type != 1047);
	
						SqlNode colNode = null;

						// When the anchor has no next node, the column is the parent of the node
						// before it; otherwise it is two nodes after the anchor. A null select
						// fails the whole extraction.
						if (beforeRelop.next() == null)
						{
							colNode = beforeRelop.previous().parent();
						}
						else
						{
							colNode = beforeRelop.next().next();
						}

						String sql = buildSelectForColumn(colNode);

						if (sql == null)
						{
							ok = false;
						}
						else
						{
							values.add(sql);
						}

						break;
					}

					case 1044:	// Condition with an AND part
					{
						SqlNode beforeParamInCond = n;
						boolean doFirst = false;
						boolean doListTest = false;
						boolean doLast = false;

						do
						{
							
							beforeParamInCond=beforeParamInCond.previous();
						}
						while (beforeParamInCond.type != 1047);
	
						// The anchor's position picks which two operands are described. With no
						// next node, the first and middle are used; as the condition's first
						// child, the middle and last; anywhere else, the first and last.
						if (beforeParamInCond.next() == null)
						{
							doFirst = true;
							doListTest = true;
						}

						else if (beforeParamInCond == 
							beforeParamInCond.parentNode.firstChild)
						{
							// First item in a condition
							doListTest = true;
							doLast = true;
						}
						else
						{
							doFirst = true;
							doLast = true;
						}

						SqlNode inParenthNode = beforeParamInCond.parentNode;
						

						if (doFirst == true)
						{
							String sql = buildSelectForColumn(
								inParenthNode.firstChild);

							if (sql != null)
							{
								values.add(sql);
							}
						}

						if (doListTest == true)
						{
							String sql = null;
							SqlNode n2;

							// The middle operand is two nodes after the first child, or three when
							// that node is not type 1047. It is used only if it is type 1047.
							n2 = inParenthNode.firstChild.nextNode.nextNode;

							if (n2.type != 1047)
							{
								n2 = n2.nextNode;
							}

							if (n2.type == 1047)
							{
								sql = buildSelectForColumn(n2);
							}

							if (sql != null)
							{
								values.add(sql);
							}
						}
					
						if (doLast == true)
						{
							String sql = null;
							SqlNode n2;

							// The last operand is looked for after the node three past the first
							// child, one further when that node is not the word "and". It is used
							// only if it is type 1047.
							n2 = inParenthNode.firstChild.nextNode.nextNode.nextNode;


							if ( n2.text == null || 
								!(n2.text.equalsIgnoreCase("and")))
							{
								n2=n2.nextNode;
							}

							if ((n2 = n2.nextNode).type == 1047)
							{
								sql = buildSelectForColumn(n2);
							}

							if (sql != null)
							{
								values.add(sql);
							}
						}
					
						break;
					}

					case 1045:	// Condition with a value list
					{
						SqlNode condNode = a;
						boolean showColumn = false;
						boolean searchList;
						SqlNode beforeParamList = n;

						do
						{
							
							beforeParamList=beforeParamList.previous();
						}
						while (beforeParamList.type != 1047);

						// Both branches set searchList, so the list is always scanned. The column
						// is described first only when the anchor is not followed by "in" or
						// "not".
						if (beforeParamList.nextNode != null &&
							(beforeParamList.nextNode.text.equalsIgnoreCase("in") ||
							beforeParamList.nextNode.text.equalsIgnoreCase("not")))
						{
							searchList = true;
						}
						else
						{
							searchList = true;
							showColumn = true;
						}

						if (showColumn == true)
						{
							String sql = buildSelectForColumn(condNode.firstChild);

							// A select that still contains a '?' is not kept.
							if (sql != null && sql.indexOf('?') == -1)
							{
								values.add(sql);
							}
							else
							{
								searchList = true;
							}
						}

						if (searchList == true)
						{
							SqlNode first = condNode.firstChild;
							SqlNode listNode;

							// The list node is two nodes after the first child, or three when
							// "not" comes between.
							if (first.nextNode.text.equalsIgnoreCase("not"))
							{
								listNode = first.nextNode.nextNode.nextNode;
							}
							else
							{
								listNode = first.nextNode.nextNode;
							}

							// Use the first list item without parameters
							for (SqlNode item = listNode.firstChild.nextNode;
								searchList && item.nextNode != null;
								item = item.nextNode)
							{
								// The scan starts at the list's second child and skips type-1019
								// nodes. It never reaches the last child, since it requires a next
								// node.
								if (item.type != 1019)
								{
									String sql = buildSelectForColumn(item);

									if (sql != null && sql.indexOf('?') == -1)
									{
										searchList = false;
										values.add(sql);
									}
								}
							}
						}

						break;
					}

					case 1046:	// Like
					{
						// Values compared with LIKE are character strings
						values.add("charish"); 

						SqlNode beforeParamLikeCond = n;
						do
						{
							
							beforeParamLikeCond=beforeParamLikeCond.previous();
						}
						while (beforeParamLikeCond.type != 1047);
	
						SqlNode firstLikePart = null;
						String sql = null;
						
						// The operand follows "like", or "not like", after the anchor. When the
						// anchor is followed by neither, the condition's first child is used.
						if (beforeParamLikeCond.nextNode != null && 
							(beforeParamLikeCond.nextNode.text.equalsIgnoreCase("like") || 
							beforeParamLikeCond.nextNode.text.equalsIgnoreCase("not")))
						{
							if (beforeParamLikeCond.nextNode.text.equalsIgnoreCase("not"))
							{
								firstLikePart = beforeParamLikeCond.nextNode.nextNode.nextNode;
							}
							else
							{
								firstLikePart = beforeParamLikeCond.nextNode.nextNode;
							}
						}
						else
						{
							firstLikePart = beforeParamLikeCond.parentNode.firstChild;
						}

						sql = buildSelectForColumn(firstLikePart);

						if (sql != null)
						{
							values.add(sql);
						}

	
						break;
					}

					default: // Keep it simple
						break;
					}
				}
			}

			if (ok == false)
			{
				answer = null;
			}
		}
		catch(SQLException se)
		{
			return null;
		}

		return (ValueList) answer;
	}




	/**
	 * Returns null when writing throws an SQLException. If the node's parent is type 1007 and that
	 * parent's grandparent is type 1022, that statement is written instead, with its where clause
	 * replaced by "where 0 = 1". Otherwise the text is "select", then the node's SQL, then the SQL
	 * of the node two after the grandparent of the nearest earlier type-1003 node.
	 */
	private final String buildSelectForColumn(SqlNode node)
	{
		try
		{
			SqlNode a = node.parent();

			// Column of a nested select: write that select instead
			if (a.type == 1007)
			{
				SqlNode b = a.parent().parent();	
	
				if (b != null && b.type == 1022)
				{
					return (new SqlWriter()).toWhereSql(b, context);
				}
	
			}

			StringBuilder builder = new StringBuilder("select ");
			SqlWriter sw = new SqlWriter();

			builder.append(sw.toSql(node, false, context));
			builder.append(' ');

			do
			{
				node = node.previous();
			}
			while (node.type != 1003);
	
			a = node.parent().parent().next().next();

			builder.append(sw.toSql(a, false, context));

			return builder.toString();
		}
		catch(SQLException se)
		{
		}

		return null;
	}




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		// Collect parameter nodes

		boolean gotoChild = true;

		if (node != null && node.type == 1018)
		{
			conditions.add(node);
		}

		return gotoChild;
	}
	
}
