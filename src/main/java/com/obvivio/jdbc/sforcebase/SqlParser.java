/*
 * Turns SQL text into the pre-parser tree on top of NodeBuilder's token stream. parse splits the
 * text at semicolons into statements and sends each to a builder chosen by its first word. The
 * stop-word arrays tell parseSequence where each clause ends. When a ParsedStatement has been
 * attached, the builders record the top-level WHERE condition, the insert columns and first values
 * row, the SET list and FOR UPDATE/READ on it. Parenthesized subqueries come back through subquery
 * and never record anything.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.UtilList;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * The JDBC pre-parser. The tree it gives:
 * ROOT(1001) holds STATEMENTs(1002), each with one body: QUERY(1003),
 * INSERT(1004), UPDATE(1005), DELETE(1007), a statement that starts with an
 * escape (1006) or OTHER(1015). A QUERY holds the SELECT token, the select
 * LIST(1014), then FROM(1008) and an always present WHERE(1009) (empty when
 * the statement has none), GROUP BY(1012), HAVING(1011), ORDER BY(1013) and
 * LIMIT(1010). A clause keyword owns the clause's content as children, the
 * WHERE keyword a CONDITION(1029). Parameter markers are PARAM(1018) leaves.
 * Flag 16 collects the ORDER BY keys as {key, ASC/DESC token or null}.
 */
final class SqlParser
	extends NodeBuilder
{
	/**
	 * Words that end the select list; they are matched in lowercase by atEnd.
	 */
	private static final String[] LIST_END = { "from", "where", "group", "having", "order", "union",
		"except", "intersect", "minus", "for" };
	/**
	 * Ends the FROM and WHERE clauses.
	 */
	private static final String[] CLAUSE_END = { "where", "group", "having", "order", "limit", "offset",
		"fetch", "union", "except", "intersect", "minus", "for" };
	/**
	 * Ends GROUP BY and HAVING, so either clause stops at the start of the other.
	 */
	private static final String[] GROUP_END = { "having", "order", "limit", "offset", "fetch", "union",
		"except", "intersect", "minus", "for" };
	private static final String[] ORDER_END = { "limit", "offset", "fetch", "union", "except", "intersect",
		"minus", "for" };
	/**
	 * asc, desc and nulls end a sort key, so the direction is read apart from the key.
	 */
	private static final String[] KEY_END = { "asc", "desc", "nulls", "limit", "offset", "fetch", "union",
		"except", "intersect", "minus", "for" };
	private static final String[] LIMIT_END = { "union", "except", "intersect", "minus", "for" };
	/**
	 * Ends the table part of an INSERT, before VALUES, a query or DEFAULT.
	 */
	private static final String[] INSERT_STOP = { "values", "select", "with", "default" };
	private static final String[] WHERE = { "where" };

	/**
	 * Stays null until the first ORDER BY key is collected.
	 */
	UtilList sortKeyPairs;


	SqlParser(EscapeTranslator translator, int flags, boolean strict)
	{
		super(translator, flags);
		this.strict = strict;
	}


	/**
	 * The exception source is set only when the translator has none, but each attach gives it a
	 * new context for this statement.
	 */
	void attach(ParsedStatement statement, SqlExceptionGenerator errors)
	{
		init(statement, errors);
		if (translator != null)
		{
			if (translator.exceptions == null)
			{
				translator.setExceptions(errors);
			}
			translator.setContext(new TranslationContext(statement));
		}
	}


	SqlNode parse(String sql, char quote)
		throws SQLException
	{
		// Lead is every token before the first one peek returns; if that token is not found, every
		// token is lifted out.
		tokenize(sql, quote);
		SqlNode root = new SqlNode(SqlNode.ROOT, null);
		SqlNode first = peek();
		// leading whitespace and comments move behind the first token that names
		// the statement, so that its first word can be read off the tree
		SqlNode[] lead = new SqlNode[tokens.indexOf(first) < 0 ? tokens.size() : tokens.indexOf(first)];
		for (int i = 0; i < lead.length; i++)
		{
			// Taking from the front each time keeps the lead tokens in their order.
			lead[i] = tokens.remove(0);
		}
		for (SqlNode t = peek(); t != null; t = peek())
		{
			// A bare semicolon, as in ";;", goes straight under ROOT as an empty statement.
			if (isText(t, ";"))
			{
				next(root, true);
				continue;
			}
			SqlNode stmt = open(root, new SqlNode(SqlNode.STATEMENT, null), true);
			statement(stmt);
			if (isText(peek(), ";"))
			{
				// The ending semicolon joins the statement's body, not ROOT.
				next(stmt.firstChild, false);
				flush(stmt.firstChild, false);
			}
			else if (peek() != null)
			{
				// Tokens that remain without a semicolon mean the builder stopped before the end.
				throw syntaxError();
			}
		}
		SqlNode to = root;
		for (int i = 0; i < tokens.size() && lead.length > 0; i++)
		{
			SqlNode t = tokens.get(i);
			if (t.type != SqlNode.TRIVIA && t.text != null && t.parentNode != null
				&& !t.text.equalsIgnoreCase("create") && !t.text.equals("(") && !t.text.equals("{"))
			{
				to = t;
				break;
			}
		}
		for (int i = 0; i < lead.length; i++)
		{
			to.add(lead[i]);
		}
		return root;
	}


	private void statement(SqlNode stmt)
		throws SQLException
	{
		SqlNode t = peek();
		// A query may start with WITH.
		if (isWord(t, "select") || isWord(t, "with"))
		{
			query(stmt, true);
		}
		else if (isWord(t, "insert"))
		{
			insert(stmt);
		}
		else if (isWord(t, "update"))
		{
			update(stmt);
		}
		else if (isWord(t, "delete"))
		{
			delete(stmt);
		}
		else
		{
			// An escape at the start makes an escape statement; any other start is parsed flat as
			// OTHER.
			SqlNode body = open(stmt, new SqlNode(isText(t, "{") ? SqlNode.ESCAPE_STATEMENT : SqlNode.OTHER, null), false);
			parseSequence(body, false, null, 0);
		}
	}


	/**
	 * Parenthesized groups holding a query are built as non-top queries.
	 */
	@Override
	void subquery(SqlNode group)
		throws SQLException
	{
		query(group, false);
	}


	// A clause node whose keyword token gets the clause's content.
	private SqlNode clause(SqlNode parent, int type)
	{
		// next returns the keyword token it consumed, and the clause's content is then added under
		// that token.
		SqlNode node = open(parent, new SqlNode(type, null), false);
		return next(node, false);
	}


	private void query(SqlNode parent, boolean top)
		throws SQLException
	{
		SqlNode q = open(parent, new SqlNode(SqlNode.QUERY, null), false);
		if (isWord(peek(), "with"))
		{
			// A WITH part takes the tokens up to SELECT.
			parseSequence(q, false, new String[] { "select" }, 0);
		}
		// Without SELECT, the rest stays flat in the QUERY.
		if (!isWord(peek(), "select"))
		{
			parseSequence(q, false, null, 0);
			return;
		}
		next(q, false);
		// With nothing before a stop word, as in "SELECT FROM t", no LIST node is made.
		if (!atEnd(LIST_END))
		{
			parseSequence(open(q, new SqlNode(SqlNode.LIST, null), false), false, LIST_END, STOP_LIMIT);
		}
		if (isWord(peek(), "from"))
		{
			// The WHERE node is opened right after FROM even when no WHERE keyword follows.
			parseSequence(clause(q, SqlNode.FROM), false, CLAUSE_END, STOP_LIMIT);
			where(open(q, new SqlNode(SqlNode.WHERE, null), false), top);
		}
		// Clauses are read in any order and may repeat; the first token that starts none of them
		// ends the loop.
		for (;;)
		{
			SqlNode t = peek();
			if (isWord(t, "group"))
			{
				parseSequence(clause(q, SqlNode.GROUP_BY), false, GROUP_END, STOP_LIMIT);
			}
			else if (isWord(t, "having"))
			{
				parseSequence(clause(q, SqlNode.HAVING), false, GROUP_END, STOP_LIMIT);
			}
			else if (isWord(t, "order"))
			{
				orderBy(clause(q, SqlNode.ORDER_BY));
			}
			else if (isWord(t, "limit") || isWord(t, "offset") || isWord(t, "fetch"))
			{
				parseSequence(clause(q, SqlNode.LIMIT), false, LIMIT_END, 0);
			}
			else if (isLimitEscape())
			{
				element(q, false);
			}
			else if (isWord(t, "union") || isWord(t, "except") || isWord(t, "intersect") || isWord(t, "minus"))
			{
				// The set operator and any ALL/DISTINCT go under the query; its right side becomes
				// a nested non-top query or a parenthesized element.
				next(q, false);
				while (isWord(peek(), "all") || isWord(peek(), "distinct"))
				{
					next(q, false);
				}
				if (isWord(peek(), "select") || isWord(peek(), "with"))
				{
					query(q, false);
				}
				else if (isText(peek(), "("))
				{
					element(q, false);
				}
			}
			else if (isWord(t, "for"))
			{
				next(q, false);
				// Only the outer query sets these: FOR UPDATE marks it updatable, FOR READ or FOR
				// FETCH marks it read-only.
				if (top && statement != null && isWord(peek(), "update"))
				{
					statement.setUpdatable(true);
				}
				else if (top && statement != null && (isWord(peek(), "read") || isWord(peek(), "fetch")))
				{
					statement.setReadOnly(true);
				}
				parseSequence(q, false, LIMIT_END, 0);
			}
			else
			{
				break;
			}
		}
		parseSequence(q, false, null, 0);
	}


	// no list follows: the next token ends it
	private boolean atEnd(String[] stops)
	{
		// Closing ")", ";" or "}" and a limit escape also end the list.
		SqlNode t = peek();
		return t == null || isText(t, ")") || isText(t, ";") || isText(t, "}") || isLimitEscape()
			|| (t.type == SqlNode.WORD && Arrays.asList(stops).contains(t.text.toLowerCase()));
	}


	private void where(SqlNode where, boolean top)
		throws SQLException
	{
		if (isWord(peek(), "where"))
		{
			SqlNode keyword = next(where, false);
			SqlNode condition = open(keyword, new SqlNode(SqlNode.CONDITION, null), false);
			parseSequence(condition, false, CLAUSE_END, STOP_LIMIT);
			// Nested queries keep their condition in the tree only; UPDATE and DELETE pass top as
			// true.
			if (top && statement != null)
			{
				statement.setConditionNode(condition);
			}
		}
	}


	private void orderBy(SqlNode keyword)
		throws SQLException
	{
		if (isWord(peek(), "by"))
		{
			next(keyword, false);
		}
		for (;;)
		{
			// For "ORDER BY a DESC, b" this collects {a key, DESC token} and {b key, null}.
			SqlNode key = open(keyword, new SqlNode(SqlNode.SORT_KEY, null), false);
			parseSequence(key, false, KEY_END, STOP_COMMA | STOP_LIMIT);
			SqlNode direction = null;
			if (isWord(peek(), "asc") || isWord(peek(), "desc"))
			{
				// Direction and NULLS FIRST/LAST tokens go under the keyword, not under the key.
				direction = next(keyword, false);
			}
			if (isWord(peek(), "nulls"))
			{
				next(keyword, false);
				if (isWord(peek(), "first") || isWord(peek(), "last"))
				{
					next(keyword, false);
				}
			}
			// A key is collected only when the flag is on, the key has some non-trivia content and
			// isName accepts it.
			if ((flags & OPT_SORT_KEYS) != 0 && key.firstItem != null && isName(key))
			{
				if (sortKeyPairs == null)
				{
					sortKeyPairs = new UtilList();
				}
				sortKeyPairs.append(new Object[] { key, direction });
			}
			if (peek() == null || peek().type != SqlNode.COMMA)
			{
				break;
			}
			next(keyword, false);
		}
		// Any tokens left up to ORDER_END stay under the ORDER BY keyword.
		parseSequence(keyword, false, ORDER_END, STOP_LIMIT);
	}


	// a key made of tokens only (a name, a number), not of groups or escapes
	private static boolean isName(SqlNode key)
	{
		for (SqlNode part = key.firstItem; part != null; part = part.nextItem)
		{
			// A child without text is a built node such as a group, so "(a)" is not collected.
			if (part.text == null)
			{
				return false;
			}
		}
		return true;
	}


	private void insert(SqlNode stmt)
		throws SQLException
	{
		SqlNode body = open(stmt, new SqlNode(SqlNode.INSERT, null), false);
		// Reads up to the first "(" or stop word, normally "INSERT INTO t".
		parseSequence(body, false, INSERT_STOP, STOP_PAREN);
		if (isText(peek(), "("))
		{
			// "(" followed by SELECT or WITH is a subquery; any other group is the column list.
			SqlNode inner = ahead(1);
			if (isWord(inner, "select") || isWord(inner, "with"))
			{
				element(body, false);
			}
			else
			{
				SqlNode columns = group(body, false);
				if (statement != null)
				{
					statement.setInsertColumns(columns);
				}
			}
		}
		parseSequence(body, false, INSERT_STOP, STOP_PAREN);
		if (isWord(peek(), "values"))
		{
			next(body, false);
			for (boolean first = true; isText(peek(), "("); first = false)
			{
				SqlNode values = group(body, false);
				// Only the first row is recorded: for VALUES (1,2),(3,4) that is (1,2).
				if (first && statement != null)
				{
					statement.setInsertValues(values);
				}
				if (peek() == null || peek().type != SqlNode.COMMA)
				{
					break;
				}
				next(body, false);
			}
		}
		else if (isWord(peek(), "select") || isWord(peek(), "with"))
		{
			query(body, false);
		}
		parseSequence(body, false, null, 0);
	}


	private void update(SqlNode stmt)
		throws SQLException
	{
		SqlNode body = open(stmt, new SqlNode(SqlNode.UPDATE, null), false);
		// Everything up to SET, usually the table name, stays flat.
		parseSequence(body, false, new String[] { "set" }, 0);
		if (isWord(peek(), "set"))
		{
			SqlNode keyword = next(body, false);
			if (!atEnd(WHERE))
			{
				SqlNode list = open(keyword, new SqlNode(SqlNode.LIST, null), false);
				// The assignments run to WHERE, and the LIST is recorded only when some are
				// present.
				parseSequence(list, false, WHERE, 0);
				if (statement != null)
				{
					statement.setSetClause(list);
				}
			}
		}
		where(open(body, new SqlNode(SqlNode.WHERE, null), false), true);
		parseSequence(body, false, null, 0);
	}


	private void delete(SqlNode stmt)
		throws SQLException
	{
		SqlNode body = open(stmt, new SqlNode(SqlNode.DELETE, null), false);
		// Everything before WHERE, such as "DELETE FROM t", stays flat.
		parseSequence(body, false, WHERE, 0);
		where(open(body, new SqlNode(SqlNode.WHERE, null), false), true);
		parseSequence(body, false, null, 0);
	}
}
