/*
 * Parses an outer-join escape node into two lists: table name/alias pairs, and ON conditions
 * paired with the join kind in force when each began. The constructor walks the node's children
 * once. Callers then step through tables with nextColumn before calling getColumn/getAlias, and
 * through conditions with nextCondition before getCondition/getRhsType. Both cursors start before
 * the first entry.
 */
package com.obvivio.jdbc.sforcebase;

import java.util.ArrayList;

/**
 * {oj t1 [a1] LEFT|RIGHT|FULL|INNER [OUTER] JOIN t2 [a2] ON cond ...} read as
 * a list of tables with their aliases (nextColumn/getColumn/getAlias) and the
 * join conditions with the kind of their join (nextCondition/getCondition/
 * getRhsType), for translators that write joins into the WHERE clause.
 */
public class ColumnListEscape extends EscapeNodeBase
{
	public static final int JOIN_INNER = 0;
	public static final int JOIN_LEFT = 1;
	public static final int JOIN_RIGHT = 2;
	public static final int JOIN_FULL = 3;

	/**
	 * Each entry is {name, alias}; the alias is null when none was given.
	 */
	private final ArrayList<String[]> columns = new ArrayList<String[]>();
	private final ArrayList<String> conditions = new ArrayList<String>();
	private final ArrayList<Integer> joins = new ArrayList<Integer>();
	private int column = -1;
	private int condition = -1;


	public ColumnListEscape(SqlNode n, SqlExceptionGenerator exGen)
	{
		super(n, exGen);

		ArrayList<SqlNode> table = new ArrayList<SqlNode>();
		StringBuilder cond = null;
		int join = JOIN_INNER;
		// The walk starts at the third child and stops before the last child.
		SqlNode c = n.firstChild().nextSibling();
		for (c = c.nextSibling(); c != null && c != n.lastChild(); c = c.nextSibling())
		{
			String w = (c.type == SqlNode.WORD) ? c.text.toUpperCase() : "";
			if (w.equals("LEFT") || w.equals("RIGHT") || w.equals("FULL") || w.equals("INNER")
				|| w.equals("CROSS") || w.equals("OUTER") || w.equals("JOIN"))
			{
				// A join keyword closes any pending condition under its join kind and ends the
				// current table. Only LEFT, RIGHT and FULL set the kind; the other keywords keep
				// it. So "a LEFT OUTER JOIN b ON x" records x as JOIN_LEFT.
				if (cond != null)
				{
					addCondition(cond, join);
					cond = null;
					join = JOIN_INNER;
				}
				addTable(table);
				join = w.equals("LEFT") ? JOIN_LEFT : w.equals("RIGHT") ? JOIN_RIGHT
					: w.equals("FULL") ? JOIN_FULL : join;
			}
			else if (w.equals("ON"))
			{
				addTable(table);
				cond = new StringBuilder();
			}
			else if (cond != null)
			{
				// Condition tokens are rendered through CallEscape.write, so nested escapes inside
				// ON are translated too.
				cond.append(CallEscape.write(output, c, exceptions));
			}
			else
			{
				table.add(c);
			}
		}
		// Flushes the last condition and table, which no keyword follows.
		addCondition(cond, join);
		addTable(table);
	}


	private void addCondition(StringBuilder cond, int join)
	{
		// Blank conditions are dropped together with their join kind, so conditions and joins stay
		// parallel and equal in size.
		if (cond != null && cond.toString().trim().length() > 0)
		{
			conditions.add(cond.toString().trim());
			joins.add(Integer.valueOf(join));
		}
	}


	// name tokens, then an alias (after an optional AS)
	private void addTable(ArrayList<SqlNode> table)
	{
		if (table.isEmpty())
		{
			return;
		}
		String alias = null;
		int end = table.size();
		SqlNode last = table.get(end - 1);
		// The last token is an alias only if it is a word or quoted name, not alone, and not after
		// a dot. So "s . t x" gives name "s.t" with alias x, while "s . t" keeps t in the name.
		if (end >= 2 && (last.type == SqlNode.WORD || last.type == SqlNode.QUOTED)
			&& !".".equals(table.get(end - 2).text))
		{
			alias = last.text;
			end--;
			// AS is dropped only when a name token precedes it.
			if (end >= 2 && NodeBuilder.isWord(table.get(end - 1), "AS"))
			{
				end--;
			}
		}
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < end; i++)
		{
			SqlNode t = table.get(i);
			// Tokens are joined with no spaces; group tokens are rendered and trimmed.
			name.append((t.type == SqlNode.GROUP) ? CallEscape.write(output, t, exceptions).trim() : t.text);
		}
		columns.add(new String[] { name.toString(), alias });
		table.clear();
	}


	public final boolean nextColumn()
	{
		// Once this returns false the cursor stays past the end.
		return ++column < columns.size();
	}


	public final String getColumn()
	{
		return columns.get(column)[0];
	}


	public final String getAlias()
	{
		return columns.get(column)[1];
	}


	public final boolean nextCondition()
	{
		return ++condition < conditions.size();
	}


	public final String getCondition()
	{
		return conditions.get(condition);
	}


	public final int getRhsType()
	{
		// Uses the condition cursor, so it gives the join kind of the condition getCondition
		// returns.
		return joins.get(condition).intValue();
	}
}
