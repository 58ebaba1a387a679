/*
 * Walks the sibling chain that starts at head to count column nodes, render one column by
 * position, or rebuild a comma-separated select list. Each column node becomes SQL text through
 * output.toSql with the shared exceptions generator, and any SQLException is rethrown unchecked.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

class SelectListEscape extends EscapeNodeBase
	{
	private static String footprint = "$Revision: #1 $";

	SqlNode head;

	public SelectListEscape(SqlNode n, SqlExceptionGenerator exGen)
		{
		super(n, exGen);
		init();
		}

	// Node type 1024 marks a column, 1019 a separating comma
	public final int countColumns()
		{
		SqlNode cur = head;
		int c = 0;

		while (cur != null)
		    {
            if (cur.type == 1024)
                c++;
            cur = cur.nextSibling();
            }
		return c;
		}


	public final StringBuilder getColumnAt(int pos)
		{
		SqlNode cur = head;
		int c = 0;

		while (cur != null)
		    {
            if (cur.type == 1024)
                {
                c++;
                // Positions are 1-based because c is incremented before the comparison, so with
                // columns a and b, pos 2 returns b; pos 0, a negative pos or one past the column
                // count falls through to null.
                if (c == pos)
                    return new StringBuilder().append(formatColumn(cur));
                }
            cur = cur.nextSibling();
            }
		return null;
		}


	public final String toSelectList()
		{
		SqlNode cur = head;
		StringBuilder sb = new StringBuilder();

		while (cur != null)
		    {
            if (cur.type == 1024)
                {
                sb.append(formatColumn(cur));
                }
            else if (cur.type == 1019)
                {
                sb.append(", ");
                }
            cur = cur.nextSibling();
            }

		return new String(sb);
		}


	void init()
		{
		}

    private final String formatColumn(SqlNode t)
        {
        try
            {
            String s = output.toSql(t, false, exceptions);
            return s;
            }
        catch (SQLException sqle)
            {
            // Passing sqle as the cause keeps the original SQLException reachable through
            // getCause.
            throw new IllegalStateException(sqle.getMessage(), sqle);
            }
        }
	}
