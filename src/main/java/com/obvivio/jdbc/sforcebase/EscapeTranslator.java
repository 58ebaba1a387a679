/*
 * Turns one parsed escape clause into replacement SQL text and, for column-list escapes, a WHERE
 * clause, keeping both results in fields that getSql and getWhereClause read afterwards.
 * translateEscape dispatches on the node type, wraps the node in the matching escape class and
 * calls the matching translate method. In this class most translate methods return null and
 * appendSuffix does nothing, so subclasses supply the dialect-specific output. The exception
 * generator should be set through setExceptions before translateEscape, because every wrapper is
 * built with it.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;
import java.sql.SQLException;

/**
 * Translates escape clauses into SQL text and an optional WHERE clause.
 *
 */
public class EscapeTranslator
{
    private static String footprint = "$Revision: #4 $";

	protected TranslationContext context;

	private String escapedSql;
	private String whereClause;

	protected static final int MODE_NONE = 0;
	protected static final int MODE_ALL = 1;
	protected static final int MODE_PARTIAL = 2;

	protected ConnectionSettings settings;
	protected SqlExceptionGenerator exceptions;

	public EscapeTranslator() {}

	public void reset()
		{
		}

	public void setSettings(ConnectionSettings cs)
		{
		settings = cs;
		}

	public void setExceptions(SqlExceptionGenerator ge)
		{
		exceptions = ge;
		}

	protected void setContext(TranslationContext dddeIn)
		{
		context = dddeIn;
		}

	public String translateCall(CallEscape call) throws SQLException
		{
		return null;
		}

	public String translateOuterJoin(OuterJoinEscape n) throws SQLException
		{
		return null;
		}

	public String translateDateTime(DateTimeEscape n) throws SQLException
		{
		return null;
		};

	public String translateLike(LikeEscape like) throws SQLException
		{
		return null;
		};

	public int getPrecedence(int defVal)
		{
		return 2;
		}

	/**
	 * Concatenates the columns the iterator yields, separated by ", ", each followed by a space
	 * and its alias when one exists; for columns a (alias x) and b the result is "a x, b", and an
	 * empty iterator gives an empty string.
	 */
	public String translateColumnList(ColumnListEscape n) throws SQLException
		{
        boolean b = true;
        String col = "";
        String alias;
        StringBuilder sb = new StringBuilder("");

        // node 'n' should be a "column iterator"
        while (n.nextColumn())
            {
            col = n.getColumn();
            alias = n.getAlias();

            if (b)
                {
                b = false;
                }
            else
                sb.append(", ");
            sb.append(col);
            if (alias != null)
                {
                sb.append(" ");
                sb.append(alias);
                }
            }
        return sb.toString();
		}

	public void appendSuffix(StringBuilder suffix, int rhsType)
		{
		}

	/**
	 * Joins conditions with " ) AND ", then inserts one " (" at offset 6, the length of "WHERE ",
	 * for each join so the parentheses balance; conditions a, b, c with a null clause give "WHERE
	 * ( (a ) AND b ) AND c". A non-null clause is used as the start, and the first condition is
	 * then also preceded by a join.
	 */
	private final String buildWhere(ColumnListEscape n, String clause)
		{
		StringBuilder rhs;

		boolean b = true;
		int i = 0;
		StringBuilder sb;
		if (clause == null)
			{
			sb = new StringBuilder("WHERE ");
			b = true;
			}
		else
			{
			sb = new StringBuilder(clause);
			b = false;
			}

		while (n.nextCondition())
			{
			rhs = new StringBuilder(n.getCondition());

			appendSuffix(rhs, n.getRhsType());
			if (b)
				b = false;	// first condition doesn't need parens around it
			else
				{
				sb.append(" ) AND ");
				i++;
				}
			sb.append(rhs.toString());
			}
		while (i != 0)
			{
			sb.insert(6, " (");
			i--;
			}
		return sb.toString();
		}

	public final void translateEscape(SqlNode n, String currentWhere) throws SQLException
		{
	    int nt = n.type;
		if (   (nt == EscapeNodeBase.TYPE_DATE)
			|| (nt == EscapeNodeBase.TYPE_TIME)
			|| (nt == EscapeNodeBase.TYPE_TIMESTAMP))
			{
			escapedSql = translateDateTime(new DateTimeEscape(n, exceptions));
			whereClause = null;
			}
        else if (nt == EscapeNodeBase.TYPE_FUNCTION)
            {
            escapedSql = translateOuterJoin(new OuterJoinEscape(n, exceptions));
            whereClause = null;
            }
		else if (nt == EscapeNodeBase.TYPE_WHERE)
			{
			ColumnListEscape le;

			le = new ColumnListEscape(n, exceptions);
			escapedSql = translateColumnList(le);
			// The same wrapper feeds translateColumnList first and buildWhere second, so its
			// columns are iterated before its conditions.
			whereClause = buildWhere(le, currentWhere);
			}
		else if (   (nt == EscapeNodeBase.TYPE_CALL)
			     || (nt == EscapeNodeBase.TYPE_CALL_RESULT))
			{
			CallEscape le;

			le = new CallEscape(n, exceptions);
			escapedSql = translateCall(le);
			whereClause = null;
			}
        else if (nt == EscapeNodeBase.TYPE_LIKE_ESCAPE)
            {
            escapedSql = translateLike(new LikeEscape(n, exceptions));
            whereClause = null;
            }
		else
			Assertions.check("Unknown escape type.", false);
		}

	public final String getSql()
		{
		return escapedSql;
		}

	public final String getWhereClause()
		{
		return whereClause;
		}

	public boolean isNested()
		{
		return false;
		}
}
