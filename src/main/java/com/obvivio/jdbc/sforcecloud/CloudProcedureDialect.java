/*
 * Escape translator for the cloud connection. It rewrites a call escape as a plain CALL statement,
 * and getPrecedence gives token 8209 precedence 2 and every other token 1.
 */
package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.CallEscape;
import com.obvivio.jdbc.sforcebase.EscapeTranslator;

/**
 * Cloud escape translator and make the CALL clause through this translator.
 *
 */
public class CloudProcedureDialect
	extends EscapeTranslator
{
	static String revision = "$Revision: #1 $";

	private CloudConnection connection;

	CloudProcedureDialect(
		CloudConnection connection
		)
	{
		this.connection = connection;
	}

	@Override
	public int getPrecedence(
		int token
		)
	{
		int winner;

		switch (token)
		{
		case 8209:
			winner = 2;
			break;
		default:
			winner = 1;
		}
		return winner;
	}
	
	@Override
	public String translateCall(
		CallEscape escape
		)
	{
		StringBuilder text;
		
		text = new StringBuilder();
		// For example, procedure name proc with argument text "?, ?" gives "CALL proc(?, ?)".
		text.append("CALL ");
		text.append(escape.getProcedureName());
		text.append("(");
        text.append(escape.getArguments());
		text.append(")");
		return text.toString();
	}
}
