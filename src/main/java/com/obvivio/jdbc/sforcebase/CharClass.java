/*
 * Classifies characters for the SQL pre-parser: whitespace, and identifier characters that also
 * admit underscore and dollar sign.
 */
package com.obvivio.jdbc.sforcebase;

/**
 * Character classes of the SQL pre-parser.
 */
final class CharClass
{
	static boolean isSpace(char c)
	{
		return Character.isWhitespace(c);
	}


	static boolean isIdentifierStart(char c)
	{
		return Character.isLetter(c) || c == '_' || c == '$';
	}


	static boolean isIdentifierPart(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}
}
