package com.obvivio.jdbc.sforcebase;

/**
 * What an EscapeTranslator can consult about the statement whose escapes it
 * translates. SqlParser.attach hands it to the translator.
 */
public class TranslationContext
{
	private final ParsedStatement statement;


	TranslationContext(ParsedStatement statement)
	{
		this.statement = statement;
	}


	public ParsedStatement getStatement()
	{
		return statement;
	}
}
