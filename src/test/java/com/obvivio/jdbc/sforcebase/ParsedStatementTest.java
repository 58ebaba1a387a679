/*
 * Runs ParsedStatement over SQL strings and checks the rewritten SQL, the statement type, the
 * parameter count and the clause flags it reports. parse() builds a statement with escape
 * processing and a fresh SqlExceptionGenerator, and rewrite() trims the result and collapses
 * whitespace so that comparisons do not depend on the parser's spacing. The tests cover binding
 * and validation, JDBC escapes, call escapes with and without a return value, the outer-join
 * rewrite of the base translator, quoted and commented text left untouched, batches, and syntax
 * errors that all map to one message.
 */
package com.obvivio.jdbc.sforcebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/**
 * The JDBC pre-parser as a statement uses it: ParsedStatement with escape
 * processing (flag 2) and a translator that, like CloudProcedureDialect,
 * translates {call} itself (precedence 2) and leaves the others to the parser.
 */
public class ParsedStatementTest
{
	private static final EscapeTranslator DIALECT = new EscapeTranslator()
	{
		@Override
		public int getPrecedence(int type)
		{
			return (type == EscapeNodeBase.TYPE_CALL) ? 2 : 1;
		}

		@Override
		public String translateCall(CallEscape escape)
		{
			// The argument text arrives with nested escapes already translated, as the {d} inside
			// the call in callEscapes shows.
			return "CALL " + escape.getProcedureName() + "(" + escape.getArguments() + ")";
		}
	};

	private static ParsedStatement parse(String sql, EscapeTranslator translator) throws SQLException
	{
		return new ParsedStatement(sql, ParsedStatement.OPT_ESCAPES, false, translator,
			new SqlExceptionGenerator(new BaseMessages(), false));
	}

	private static String rewrite(String sql) throws SQLException
	{
		// Collapsing every whitespace run to one space lets expected strings be written on a
		// single line.
		return parse(sql, DIALECT).getNormalizedSql().trim().replaceAll("\\s+", " ");
	}

	@Test
	public void parameterMarkersAreCountedAndBound() throws SQLException
	{
		// The ? inside quotes and the one after -- are not markers, so only two are counted.
		ParsedStatement ps = parse("select a from t where b = ? and c in (?, '?') -- ?\n", DIALECT);
		assertEquals(ParsedStatement.TYPE_SELECT, ps.getStatementType());
		assertEquals(2, ps.countParams());
		try
		{
			// validate() refuses to run while any marker is unbound and reports SQLState 07002.
			ps.validate();
			fail("unbound parameters");
		}
		catch (SQLException e)
		{
			assertEquals("07002", e.getSQLState());
		}
		// Indexes are 0-based and the values are spliced in as SQL text, so a string value carries
		// its own quotes.
		ps.setParamValue(0, "'x'");
		ps.setParamValue(1, "3");
		ps.validate();
		assertEquals("select a from t where b = 'x' and c in (3, '?') -- ?\n", ps.getNormalizedSql());
		// The condition text starts after WHERE, includes the bound values and the trailing
		// comment, and drops the final newline.
		assertEquals("b = 'x' and c in (3, '?') -- ?", ps.getConditionText());
	}

	@Test
	public void escapesAreRewritten() throws SQLException
	{
		assertEquals("select DATE '2020-01-31', TIME '10:20:30', TIMESTAMP '2020-01-31 10:20:30.5' from t",
			rewrite("select {d '2020-01-31'}, {t '10:20:30'}, {ts '2020-01-31 10:20:30.5'} from t"));
		// The SQL_INTEGER type name becomes INTEGER, and the empty parentheses of current_date are
		// dropped.
		assertEquals("select ucase(name), current_date, convert(x, INTEGER) from t",
			rewrite("select {fn ucase(name)}, {fn current_date()}, {fn convert(x, SQL_INTEGER)} from t"));
		assertEquals("select * from a left outer join b on a.id = b.id where a.x = 1",
			rewrite("select * from {oj a left outer join b on a.id = b.id} where a.x = 1"));
		assertEquals("select * from t where n like 'a\\%' ESCAPE '\\'",
			rewrite("select * from t where n like 'a\\%' {escape '\\'}"));
		// The limit escape becomes an upper-case LIMIT, and its offset part is kept as written.
		assertEquals("select * from t LIMIT 10 offset 5", rewrite("select * from t {limit 10 offset 5}"));
		assertTrue(parse("select * from t {limit 10}", DIALECT).hasLimit());
	}

	@Test
	public void callEscapes() throws SQLException
	{
		// The {d} nested in the call arguments is translated too, and both ? markers are still
		// counted.
		ParsedStatement call = parse("{call sch.proc(?, {d '2020-01-31'}, ?)}", DIALECT);
		assertEquals(ParsedStatement.TYPE_SPECIAL, call.getStatementType());
		assertEquals(2, call.countParams());
		assertEquals("CALL sch.proc(?, DATE '2020-01-31', ?)", call.getNormalizedSql().trim());

		// The ?= return marker is not counted as a parameter; it only sets hasReturnValue and is
		// left out of the CALL text.
		ParsedStatement function = parse("{?= call f(?)}", DIALECT);
		assertEquals(ParsedStatement.TYPE_SPECIAL, function.getStatementType());
		assertEquals(1, function.countParams());
		assertTrue(function.hasReturnValue());
		assertFalse(call.hasReturnValue());
		assertEquals("CALL f(?)", function.getNormalizedSql().trim());
	}

	@Test
	public void outerJoinThroughTheBaseTranslator() throws SQLException
	{
		// the base translator asks for every escape and writes {oj} as a table list and WHERE conditions
		ParsedStatement ps = parse("select x.a from {oj x left outer join y on x.id = y.id} where x.q = ?",
			new EscapeTranslator());
		// The join becomes a comma-separated table list, the original WHERE is wrapped in
		// parentheses, and the ON condition is ANDed after it.
		assertEquals("select x.a from x, y where (x.q = ? ) AND x.id = y.id",
			ps.getNormalizedSql().trim().replaceAll("\\s+", " "));
		assertEquals(1, ps.countParams());
		// what it does not translate keeps the parser's own form
		assertEquals("CALL p(?, DATE '2020-01-02')",
			parse("{call p(?, {d '2020-01-02'})}", new EscapeTranslator()).getNormalizedSql().trim());
	}

	@Test
	public void literalsAndCommentsAreLeftAlone() throws SQLException
	{
		// Braces and ? inside quotes, doubled quotes, a block comment and a line comment must all
		// come back exactly as given, with no markers counted.
		String sql = "select '{d 2020}', 'it''s ?', \"odd \"\"?\"\" name\" /* {fn x(?)} */ from t -- {call p}";
		ParsedStatement ps = parse(sql, DIALECT);
		assertEquals(sql, ps.getNormalizedSql());
		assertEquals(0, ps.countParams());
		// Leading comments are skipped before the statement type is taken from the first keyword.
		assertEquals(ParsedStatement.TYPE_SELECT, parse("/* hint */ -- x\n SELECT 1 from t", DIALECT).getStatementType());
	}

	@Test
	public void statementTypesAndClauses() throws SQLException
	{
		ParsedStatement insert = parse("insert into t (a, b) values (?, 'x')", DIALECT);
		assertEquals(ParsedStatement.TYPE_INSERT, insert.getStatementType());
		assertEquals("a, b", insert.getInsertColumnList());
		// getBoundValue(1) is expected to give "a", the first name in the insert column list.
		assertEquals("a", insert.getBoundValue(1));
		ParsedStatement update = parse("update t set a = ? where b = ?", DIALECT);
		assertEquals(ParsedStatement.TYPE_UPDATE, update.getStatementType());
		assertTrue(update.hasWhereClause());
		assertEquals(ParsedStatement.TYPE_DELETE, parse("delete from t", DIALECT).getStatementType());
		assertEquals(ParsedStatement.TYPE_CREATE, parse("create table t (a int)", DIALECT).getStatementType());
		// Statements the parser does not classify, such as DROP, are reported as TYPE_OTHER.
		assertEquals(ParsedStatement.TYPE_OTHER, parse("drop table t", DIALECT).getStatementType());

		ParsedStatement select = parse("select distinct a, b x from t order by a", DIALECT);
		assertTrue(select.isDistinct());
		assertEquals(2, select.countSelectItems());
		assertFalse(select.hasWhereClause());
		assertTrue(select.hasOrderBy());
		// getSelectSql puts "where 0 = 1", which is always false, before ORDER BY; the query then
		// keeps its select list but returns no rows.
		assertEquals("select distinct a, b x from t where 0 = 1 order by a",
			select.getSelectSql().replaceAll("\\s+", " "));
		// A select without FROM is returned unchanged.
		assertEquals("select 1", parse("select 1", DIALECT).getSelectSql());
	}

	@Test
	public void batches() throws SQLException
	{
		// A statement built without SQL starts before its first batch entry, so advanceBatch()
		// must be called before reading it; it returns false once the entries run out.
		ParsedStatement batch = new ParsedStatement(false, DIALECT, new SqlExceptionGenerator(new BaseMessages(), false));
		batch.addBatch("insert into t values (1)", ParsedStatement.OPT_ESCAPES);
		batch.addBatch("delete from t where d < {d '2020-01-01'}", ParsedStatement.OPT_ESCAPES);
		assertTrue(batch.advanceBatch());
		assertEquals(ParsedStatement.TYPE_INSERT, batch.getStatementType());
		assertTrue(batch.advanceBatch());
		assertEquals("delete from t where d < DATE '2020-01-01'", batch.getNormalizedSql().trim());
		assertFalse(batch.advanceBatch());
	}

	@Test
	public void syntaxErrorsGiveTheDriversException() throws SQLException
	{
		// Every malformed input is expected to give the same message as error code 6018.
		String message = new SqlExceptionGenerator(new BaseMessages(), false).createException(6018).getMessage();
		String[] bad = { "select 'abc from t", "select (a from t", "{call p(?}", "select /* open", "select a) from t", "" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				parse(bad[i], DIALECT);
				fail(bad[i]);
			}
			catch (SQLException e)
			{
				assertEquals(bad[i], message, e.getMessage());
				// The empty string is reported with SQLState HY000 and every other bad input with
				// 42000.
				assertEquals(bad[i], bad[i].length() == 0 ? "HY000" : "42000", e.getSQLState());
			}
		}
	}
}
