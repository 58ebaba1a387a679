/*
 * Splits SQL text into a flat list of SqlNode leaves, then walks that list with a cursor (pos) and
 * nests the leaves under the node it is given, recursing for parenthesized groups and escapes.
 * Whitespace and comments are gathered in pending and placed just before the next real token, so
 * none is dropped. tokenize must run before the cursor methods, because it resets tokens, pos,
 * depth and pending. build does both in order and rejects anything left after the top-level
 * sequence, such as a stray closing parenthesis.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Turns SQL text into SqlNode trees: tokens (whitespace and comments stay as
 * TRIVIA leaves), parenthesized groups, parameter markers (flag 1) and JDBC
 * escapes (flag 2). build() gives a FRAGMENT node; SqlParser adds statements
 * and clauses.
 *
 * An escape is handled as the translator's getPrecedence(type) says: 1 (or no
 * translator) rewrites it here into the engine's SQL, 2 does the same and also
 * gives it its escape type (with the 0x2000 bit) for EscapeTranslator.
 * translateEscape, 0 leaves it.
 */
class NodeBuilder
{
	/**
	 * Bits for flags: OPT_PARAMS makes ? a PARAM token, and OPT_ESCAPES makes { open a JDBC escape
	 * and } end a sequence.
	 */
	static final int OPT_PARAMS = 1;
	static final int OPT_ESCAPES = 2;
	static final int OPT_SORT_KEYS = 16;

	// what else ends a parseSequence() besides ) } ; and the stop words
	static final int STOP_COMMA = 1;
	static final int STOP_PAREN = 2;
	static final int STOP_LIMIT = 4;

	protected EscapeTranslator translator;
	protected int flags;
	/**
	 * When set, an escape whose keyword is not recognized is a syntax error instead of being kept
	 * as written.
	 */
	protected boolean strict;
	protected ParsedStatement statement;
	protected SqlExceptionGenerator errors;
	/**
	 * Set once any escape is built in partial mode, that is, one left for the translator.
	 */
	boolean escapesFound = false;

	protected ArrayList<SqlNode> tokens;
	/**
	 * Index in tokens of the next token not yet placed in the tree.
	 */
	private int pos;
	/**
	 * Parenthesis nesting depth; a ; ends a sequence only at depth 0.
	 */
	private int depth;
	/**
	 * Trivia already read past but not yet placed in the tree.
	 */
	protected ArrayList<SqlNode> pending = new ArrayList<SqlNode>();


	NodeBuilder()
	{
	}


	NodeBuilder(EscapeTranslator translator, int flags)
	{
		this.translator = translator;
		this.flags = flags;
	}


	void init(ParsedStatement statement, SqlExceptionGenerator errors)
	{
		this.statement = statement;
		this.errors = errors;
	}


	/**
	 * quote is the identifier quote character, whose spans become QUOTED tokens; a single quote
	 * always starts a STRING, even when quote is also '.
	 */
	SqlNode build(String text, char quote)
		throws SQLException
	{
		tokenize(text, quote);
		SqlNode fragment = new SqlNode(SqlNode.FRAGMENT, null);
		parseSequence(fragment, false, null, 0);
		if (peek() != null)
		{
			throw syntaxError();
		}
		return fragment;
	}


	/**
	 * Returns the exception rather than throwing it, so callers write throw syntaxError().
	 */
	final SQLException syntaxError()
	{
		return errors.createException(6018, "42000");
	}


	// ---------------- tokens ----------------

	protected final void tokenize(String s, char quote)
		throws SQLException
	{
		// Resets all cursor state, so one builder can be reused for another text.
		tokens = new ArrayList<SqlNode>();
		pos = 0;
		depth = 0;
		pending.clear();
		int n = s.length();
		int i = 0;
		while (i < n)
		{
			char c = s.charAt(i);
			// d is the following character, or 0 at the end of the text, and is used to spot
			// two-character tokens.
			char d = (i + 1 < n) ? s.charAt(i + 1) : 0;
			int j = i + 1;
			int type = SqlNode.PUNCT;
			if (CharClass.isSpace(c))
			{
				while (j < n && CharClass.isSpace(s.charAt(j)))
				{
					j++;
				}
				type = SqlNode.TRIVIA;
			}
			else if (c == '-' && d == '-')
			{
				// A -- comment runs up to the newline but not including it, so the newline starts
				// the next whitespace token; with no newline the comment runs to the end.
				j = s.indexOf('\n', i);
				j = (j < 0) ? n : j;
				type = SqlNode.TRIVIA;
			}
			else if (c == '/' && d == '*')
			{
				j = s.indexOf("*/", i + 2);
				if (j < 0)
				{
					throw syntaxError();
				}
				j += 2;
				type = SqlNode.TRIVIA;
			}
			else if (c == '\'' || c == quote)
			{
				j = endQuote(s, i, c);
				type = (c == '\'') ? SqlNode.STRING : SqlNode.QUOTED;
			}
			else if (Character.isDigit(c))
			{
				j = endNumber(s, i);
				type = SqlNode.NUMBER;
			}
			else if (CharClass.isIdentifierStart(c))
			{
				while (j < n && CharClass.isIdentifierPart(s.charAt(j)))
				{
					j++;
				}
				type = SqlNode.WORD;
			}
			else if (c == '?' && (flags & OPT_PARAMS) != 0)
			{
				type = SqlNode.PARAM;
			}
			else if (c == ',')
			{
				type = SqlNode.COMMA;
			}
			else if ((c == '<' && (d == '>' || d == '=')) || (d == '=' && (c == '>' || c == '!'))
				|| (c == '|' && d == '|'))
			{
				// The pair is <>, <=, >=, != or ||, kept as one token; any other character becomes
				// a one-character PUNCT token.
				j++;
			}
			tokens.add(new SqlNode(type, s.substring(i, j)));
			i = j;
		}
	}


	private int endQuote(String s, int i, char q)
		throws SQLException
	{
		int j = i + 1;
		for (;;)
		{
			// A doubled quote stands for a quote inside the literal, so the search resumes after
			// it: 'it''s' gives one 7-character token.
			int k = s.indexOf(q, j);
			if (k < 0)
			{
				throw syntaxError();
			}
			if (k + 1 < s.length() && s.charAt(k + 1) == q)
			{
				j = k + 2;
			}
			else
			{
				return k + 1;
			}
		}
	}


	/**
	 * Digits, an optional fraction, and an exponent taken only when a digit follows the e and its
	 * sign. 1.5e+3 is one token, but in 2e the e is left to start a word.
	 */
	private static int endNumber(String s, int i)
	{
		int n = s.length();
		int j = digits(s, i);
		if (j < n && s.charAt(j) == '.')
		{
			j = digits(s, j + 1);
		}
		if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E'))
		{
			int k = j + 1;
			if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-'))
			{
				k++;
			}
			if (k < n && Character.isDigit(s.charAt(k)))
			{
				j = digits(s, k);
			}
		}
		return j;
	}


	private static int digits(String s, int j)
	{
		while (j < s.length() && Character.isDigit(s.charAt(j)))
		{
			j++;
		}
		return j;
	}


	// The k-th token ahead that is not trivia (0 is the next one), or null.
	final SqlNode ahead(int k)
	{
		// Looks ahead without moving pos; k counts down on each non-trivia token, so k = 0 finds
		// the first.
		for (int i = pos; i < tokens.size(); i++)
		{
			if (tokens.get(i).type != SqlNode.TRIVIA && k-- == 0)
			{
				return tokens.get(i);
			}
		}
		return null;
	}


	final SqlNode peek()
	{
		return ahead(0);
	}


	static boolean isWord(SqlNode t, String word)
	{
		return t != null && t.type == SqlNode.WORD && t.text.equalsIgnoreCase(word);
	}


	static boolean isText(SqlNode t, String text)
	{
		return t != null && text.equals(t.text);
	}


	private boolean escapes()
	{
		return (flags & OPT_ESCAPES) != 0;
	}


	final boolean isLimitEscape()
	{
		// Used with STOP_LIMIT to end a sequence just before a {limit ...} escape.
		return escapes() && isText(peek(), "{") && isWord(ahead(1), "limit");
	}


	// ---------------- building ----------------

	// Trivia before the next token go into c, or in attach mode under c's last child.
	final void flush(SqlNode c, boolean attach)
	{
		while (pos < tokens.size() && tokens.get(pos).type == SqlNode.TRIVIA)
		{
			pending.add(tokens.get(pos++));
		}
		// With attach and a last child present, the trivia become children of that last child
		// instead of siblings after it.
		SqlNode to = (attach && c.lastChild() != null) ? c.lastChild() : c;
		for (int i = 0; i < pending.size(); i++)
		{
			to.add(pending.get(i));
		}
		pending.clear();
	}


	final SqlNode next(SqlNode c, boolean attach)
	{
		flush(c, attach);
		// Callers make sure a real token remains, as tokens.get fails past the end.
		SqlNode t = tokens.get(pos++);
		c.add(t);
		return t;
	}


	final SqlNode open(SqlNode c, SqlNode child, boolean attach)
	{
		flush(c, attach);
		c.add(child);
		return child;
	}


	final void parseSequence(SqlNode c, boolean attach, String[] stops, int options)
		throws SQLException
	{
		// Stops before the ending token without consuming it, so the caller can check for the
		// closing ) or } and take it.
		for (SqlNode t = peek(); t != null; t = peek())
		{
			String s = t.text;
			if (s.equals(")") || (s.equals("}") && escapes()) || (s.equals(";") && depth == 0)
				|| ((options & STOP_COMMA) != 0 && t.type == SqlNode.COMMA)
				|| ((options & STOP_PAREN) != 0 && s.equals("("))
				|| ((options & STOP_LIMIT) != 0 && isLimitEscape())
				|| (t.type == SqlNode.WORD && matches(s, stops)))
			{
				break;
			}
			element(c, attach);
		}
		// Trivia before the stopping token also go into c, so pending is empty when a sequence
		// ends.
		flush(c, attach);
	}


	private static boolean matches(String s, String[] words)
	{
		for (int i = 0; words != null && i < words.length; i++)
		{
			if (s.equalsIgnoreCase(words[i]))
			{
				return true;
			}
		}
		return false;
	}


	final void element(SqlNode c, boolean attach)
		throws SQLException
	{
		SqlNode t = peek();
		if (t.text.equals("("))
		{
			group(c, attach);
		}
		else if (t.text.equals("{") && escapes())
		{
			escape(c, attach);
		}
		else
		{
			next(c, attach);
		}
	}


	final SqlNode group(SqlNode c, boolean attach)
		throws SQLException
	{
		SqlNode g = open(c, new SqlNode(SqlNode.GROUP, null), attach);
		next(g, false);
		depth++;
		// A group starting with SELECT or WITH goes to subquery, which a subclass can override;
		// the parseSequence that follows takes whatever subquery left.
		if (isWord(peek(), "select") || isWord(peek(), "with"))
		{
			subquery(g);
		}
		parseSequence(g, false, null, 0);
		depth--;
		// Ending on } or at the end of input means the ( has no match.
		if (!isText(peek(), ")"))
		{
			throw syntaxError();
		}
		next(g, false);
		return g;
	}


	// A SELECT inside parentheses; SqlParser gives it its clauses.
	void subquery(SqlNode group)
		throws SQLException
	{
		parseSequence(group, false, null, 0);
	}


	private void escape(SqlNode c, boolean attach)
		throws SQLException
	{
		SqlNode k = ahead(1);
		String w = (k != null && k.type == SqlNode.WORD) ? k.text.toLowerCase() : "";
		int kind = 0;
		int words = 1;
		// For {? = call ...} the keyword sits three tokens after the brace, so three tokens (? =
		// call) are taken as the keyword.
		if (k != null && k.type == SqlNode.PARAM && isText(ahead(2), "=") && isWord(ahead(3), "call"))
		{
			kind = EscapeNodeBase.TYPE_CALL_RESULT;
			words = 3;
		}
		else if (w.equals("d"))
			kind = EscapeNodeBase.TYPE_DATE;
		else if (w.equals("t"))
			kind = EscapeNodeBase.TYPE_TIME;
		else if (w.equals("ts"))
			kind = EscapeNodeBase.TYPE_TIMESTAMP;
		else if (w.equals("fn"))
			kind = EscapeNodeBase.TYPE_FUNCTION;
		else if (w.equals("oj"))
			kind = EscapeNodeBase.TYPE_WHERE;
		else if (w.equals("call"))
			kind = EscapeNodeBase.TYPE_CALL;
		else if (w.equals("escape"))
			kind = EscapeNodeBase.TYPE_LIKE_ESCAPE;
		else if (w.equals("limit"))
			kind = SqlNode.LIMIT;

		if (kind == 0 && strict)
		{
			throw syntaxError();
		}
		int mode = 0;
		// LIMIT is always rewritten, and so is every known kind when there is no translator; an
		// unknown kind keeps mode 0.
		if (kind == SqlNode.LIMIT || (kind != 0 && translator == null))
			mode = EscapeTranslator.MODE_ALL;
		else if (kind != 0)
			mode = translator.getPrecedence(kind);

		// a call keeps its escape type either way: the statement is a procedure call
		int type = (kind == SqlNode.LIMIT) ? SqlNode.LIMIT : SqlNode.ESCAPE;
		// In partial mode the node's type is the escape kind itself, which is how EscapeTranslator
		// finds it.
		if (mode == EscapeTranslator.MODE_PARTIAL || kind == EscapeNodeBase.TYPE_CALL
			|| kind == EscapeNodeBase.TYPE_CALL_RESULT)
		{
			type = kind;
		}
		SqlNode e = open(c, new SqlNode(type, null), attach);
		// Checked before the brace is taken: whether the token before { would run into the
		// escape's first word once the brace is gone. With this, 1{fn abs(x)} reads 1 abs(x), not
		// 1abs(x).
		boolean blankBefore = pos > 0 && joins(tokens.get(pos - 1));
		next(e, true);
		// The keyword tokens (one, or three for ?=call) go into the escape node; an unknown kind
		// takes none, so its first word is parsed as content.
		for (int i = 0; kind != 0 && i < words; i++)
		{
			next(e, true);
		}
		parseSequence(e, true, null, 0);
		if (!isText(peek(), "}"))
		{
			throw syntaxError();
		}
		next(e, true);
		escapesFound |= (mode == EscapeTranslator.MODE_PARTIAL);
		if (mode != EscapeTranslator.MODE_NONE)
		{
			// an escape node for the translator gets the same text, which stands
			// where the translator gives none
			rewrite(e, kind);
			// where a brace kept two tokens apart a blank takes its place
			blank(e.firstChild, blankBefore);
			blank(e.lastChild(), pos < tokens.size() && joins(tokens.get(pos)));
			e.relink();
		}
	}


	/**
	 * Token types that would merge with a neighbouring word if no blank stood between them.
	 */
	private static boolean joins(SqlNode t)
	{
		return t.type == SqlNode.WORD || t.type == SqlNode.NUMBER || t.type == SqlNode.QUOTED
			|| t.type == SqlNode.STRING || t.type == SqlNode.PARAM;
	}


	private static void blank(SqlNode brace, boolean blank)
	{
		brace.type = blank ? SqlNode.TRIVIA : SqlNode.PUNCT;
		brace.text = blank ? " " : null;
	}


	// Turns an escape into the engine's own SQL: the braces and keyword go,
	// {d 'x'} becomes DATE 'x', {call p(a)} CALL p(a), {fn f(a)} f(a) and so on.
	private void rewrite(SqlNode e, int kind)
	{
		// kw is the node after the opening brace, which is the escape's keyword.
		SqlNode kw = e.firstChild.nextNode;
		if (kind == EscapeNodeBase.TYPE_CALL_RESULT)
		{
			// For ?=call, the return-value ? loses its PARAM type and its text, the = loses its
			// text, and kw moves on to call.
			kw.type = SqlNode.PUNCT;
			kw.text = null;
			kw.nextNode.text = null;
			kw = kw.nextNode.nextNode;
		}
		String word = null;
		switch (kind)
		{
		case EscapeNodeBase.TYPE_DATE:
			word = "DATE";
			break;
		case EscapeNodeBase.TYPE_TIME:
			word = "TIME";
			break;
		case EscapeNodeBase.TYPE_TIMESTAMP:
			word = "TIMESTAMP";
			break;
		case EscapeNodeBase.TYPE_CALL:
		case EscapeNodeBase.TYPE_CALL_RESULT:
			word = "CALL";
			break;
		case EscapeNodeBase.TYPE_LIKE_ESCAPE:
			word = "ESCAPE";
			break;
		case SqlNode.LIMIT:
			word = "LIMIT";
			break;
		case EscapeNodeBase.TYPE_FUNCTION:
			function(kw.nextNode);
			break;
		}
		// A trailing blank is added only when no trivia hang under the keyword: {d'x'} gets DATE
		// plus a blank, while {d 'x'} keeps its own space. A function escape has no word, so fn
		// gets null text.
		kw.text = (word != null && kw.firstChild == null) ? word + " " : word;
	}


	// CURRENT_DATE() and the like lose their parentheses, CONVERT's SQL_xxx type its prefix.
	private static void function(SqlNode name)
	{
		SqlNode args = (name != null) ? name.nextNode : null;
		if (name == null || name.type != SqlNode.WORD || args == null || args.type != SqlNode.GROUP)
		{
			return;
		}
		SqlNode before = null;
		// Walks to the last item, the closing parenthesis, keeping the item just before it.
		SqlNode item = args.firstItem;
		while (item.nextItem != null)
		{
			before = item;
			item = item.nextItem;
		}
		String f = name.text.toUpperCase();
		// before is the first item only when the group holds two items, its parentheses, so
		// CURRENT_DATE() loses both and reads CURRENT_DATE.
		if (before == args.firstItem && (f.equals("CURRENT_DATE") || f.equals("CURRENT_TIME")
			|| f.equals("CURRENT_TIMESTAMP")))
		{
			args.firstChild.text = null;
			item.text = null;
		}
		else if (f.equals("CONVERT") && before != null && before.type == SqlNode.WORD
			&& before.text.toUpperCase().startsWith("SQL_"))
		{
			// The type is the item just before the closing parenthesis: CONVERT(x, SQL_INTEGER)
			// becomes CONVERT(x, INTEGER).
			before.text = before.text.substring(4);
		}
	}
}
