package com.obvivio.jdbc.sforcebase;

/**
 * The {fn name(args)} escape (EscapeNodeBase.TYPE_FUNCTION), handed to
 * EscapeTranslator.translateOuterJoin: getProcedureName() gives the
 * function's name and getArguments() its arguments.
 */
public class OuterJoinEscape extends CallEscape
{
	public OuterJoinEscape(SqlNode n, SqlExceptionGenerator exGen)
	{
		super(n, exGen);
	}
}
