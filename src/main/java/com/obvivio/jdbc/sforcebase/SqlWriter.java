/*
 * Renders a SQL node tree back to text by having a ParamBinder walk it with this visitor. toSql
 * collects node texts into a StringBuilder and can cut the result down to its leading keywords,
 * while writeTo streams each text to an output stream when no buffer is set. toWhereSql turns on a
 * mode where a node of type 1009 and its deeper descendants are replaced by " where 0 = 1 ".
 * Fields set by one call stay set for later calls on the same instance.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.OutputContext;
import com.obvivio.sforceutil.UtilStringStream;

import java.sql.SQLException;
import java.util.StringTokenizer;

public class SqlWriter 
	implements BaseSQLTreeTraversalVisitor
{
	private boolean firstTokenOnly;
	private boolean whereMode;					// if so switch where clause off
	/**
	 * Level of the node whose descendants are being dropped in where mode; -1 means nothing is
	 * being skipped.
	 */
	int skipDepth = -1;
	private java.lang.StringBuilder buffer;				// dump to this if they want sql
	private UtilStringStream outputStream;
	private OutputContext outputContext;		// output to this if they do not want sql
	private SqlExceptionGenerator context;
	private static String footprint = "$Revision: #1 $";




	public String toSql(SqlNode node, boolean justFirst, SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();

		firstTokenOnly = justFirst;

		buffer = new StringBuilder();

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);

		try
		{
			if (justFirst == true)
			{
				// Splits on whitespace and '(' so a leading keyword stuck to a parenthesis still
				// separates.
				StringTokenizer tokenizer = new StringTokenizer(
					buffer.toString(), " \t\n\r\f(");

				String firstToken = tokenizer.nextToken();

				if (firstToken.toUpperCase().startsWith("SELECT"))
				{
					firstToken = "select";
				}
				else if (firstToken.toUpperCase().startsWith("CREATE"))
				{
					// For CREATE the next word is kept too, so "create table t (x)" yields "create
					// table"; the original case is preserved.
					firstToken += " " + tokenizer.nextToken();
				}
				

				return firstToken;
			}
		}
		catch(Exception e)
		{
			// Any failure, such as an empty buffer making nextToken throw, is reported as error
			// 6018.
			throw context.
				createException(6018);

		}

		return buffer.toString();
	}




	public void writeTo (
		SqlNode node, 
		UtilStringStream output, 
		OutputContext oc, 
		SqlExceptionGenerator context)
		throws SQLException
	{
		ParamBinder binder = new ParamBinder();

		outputStream = output;
		outputContext = oc;
		this.context = context;

		binder.setContext(context);
		binder.setVisitor(this);
		binder.walk(node);
	}




	/**
	 * Where mode is never switched off again for this writer.
	 */
	public String toWhereSql(SqlNode node, SqlExceptionGenerator context)
		throws SQLException
	{
		whereMode = true;

		return toSql(node, false, context);
	}




	public boolean visit(SqlNode node, int level)
		throws SQLException
	{
		boolean gotoChild = true;

		if (whereMode == true)
		{
			// The node's own text is not written, and its level is recorded so deeper nodes that
			// follow are skipped.
			if (node.type == 1009 && skipDepth == -1)
			{
				if (buffer != null)
				{
					buffer.append(" where 0 = 1 ");
				}
				else
				{
					try
					{
						outputStream.streamTo(" where 0 = 1 ", outputContext);
					}
					catch(Exception e)
					{
						// SQLExceptions pass through unchanged; anything else is wrapped by the
						// context.
						if (e instanceof SQLException == false)
						{
							throw context.wrapException(e);
						}
						throw (SQLException) e;
					}
				}

				skipDepth = level;
			}
			else
			{
				// A node at or above the recorded level ends the skip and is written itself.
				if (skipDepth >= level)
				{
					skipDepth = -1;
				}

				if (skipDepth == -1 && node.text != null)
				{
					buffer.append(node.text);
				}
			}
		}
		else if (node.text != null)
		{
			if (buffer != null)
			{
				buffer.append(node.text);
			}
			else
			{
				try
				{
					outputStream.streamTo(node.text, outputContext);
				}
				catch(Exception e)
				{
					if (e instanceof SQLException == false)
					{
						throw context.wrapException(e);
					}
					throw (SQLException) e;
				}
			}
		}

		
		// In first-token mode, children are not visited below any node with text, except type 1020
		// nodes, "create" and "(", so the walk reaches only the leading keywords.
		if (firstTokenOnly && node.text != null && 
			node.type != 1020 && 
			!node.text.equalsIgnoreCase("create") &&
			!node.text.equalsIgnoreCase("("))
		{
			gotoChild = false;
		}

		return gotoChild;
	}




}
