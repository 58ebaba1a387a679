/*
 * Parses a semicolon-separated list of key=value pairs, optionally wrapped in parentheses, into
 * java.util.Properties, and formats Properties back into that form. The constructor narrows the
 * string to a start..end window without the parentheses. parse then calls parseEntry repeatedly,
 * and each call resets the shared key, value, pos and state fields and runs the
 * character-by-character state machine built from the inner ParserState classes until doneState is
 * reached. Each state's accept handles one character and may replace the shared state, while
 * finish handles reaching the window's end. Syntax errors are raised through the ErrorBuilder with
 * the offending position.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.error.AdapterException;

import java.util.Enumeration;
import java.util.Properties;

public class PropertyListParser
{
	static String revision = "$Revision: #1 $";
	
	private String source;
	private String key;
	private StringBuilder value;
	private int pos;
	private int keyStart;
	private int start;
	private int end;
	private ParserState state;
	
	private ParserState startState = new LeadingWhitespaceState();
	private ParserState keyState = new KeyEndState();
	private ParserState afterEqualsState = new ValueStartState();
	private ParserState valueState = new ValueState();
	private ParserState secondEqualsState = new EscapedEqualsState();
	private ParserState singleQuotedValueState = new SingleQuotedValueState();
	private ParserState afterSingleQuoteState = new SingleQuoteStartState();
	private ParserState doubleQuotedValueState = new DoubleQuotedValueState();
	private ParserState afterDoubleQuoteState = new DoubleQuoteStartState();
	private ParserState separatorState = new AfterDoubleQuotedValueState();
	
	private ParserState doneState = new TerminalState();
		
	private final ErrorBuilder errorFactory;
	
	abstract class ParserState
	{
		abstract void accept(char b) throws AdapterException;
		
		/**
		 * Called when input runs out in this state; by default the entry is complete, while the
		 * states inside a key, an escape or an open quote override it to throw.
		 */
		void finish() throws AdapterException
		{
			state = doneState;
		}
	}
	
	class TerminalState extends ParserState
	{
		TerminalState()
		{
		}
		
		@Override
		final void accept(char b)
		{
		}
	}
	
	class LeadingWhitespaceState extends ParserState
	{
		LeadingWhitespaceState()
		{
		}
		
		@Override
		final void accept(char b) throws AdapterException
		{
			// Blank and empty entries are skipped here, so ";;" or leading spaces add nothing, and
			// a key may not begin with '='.
			if ((b == ';') || isWhitespace(b))
			{
				// ignore
			}
			else if (b == '=')
			{
				throw errorFactory.intError(pos);
			}
			else
			{
				// This first key character is consumed here, so its position is recorded for
				// captureKey instead of being collected.
				keyStart = pos;
				state = keyState;
			}
		}		
	}

	class ValueState extends ParserState
	{
		ValueState()
		{
		}
		
		@Override
		final void accept(char b)
		{
			if (b == '=')
			{
				// Inside an unquoted value '=' must be doubled: "a==b" yields the value "a=b",
				// while a single '=' fails in the next state.
				state = secondEqualsState;
			}
			else if (b == ';')
			{
				trimValue();
				state = doneState;
			}
			else
			{
				appendChar(b);
			}
		}

		@Override
		final void finish()
		{
			trimValue();
			state = doneState;
		}
	}

	class KeyEndState extends ParserState
	{
		KeyEndState()
		{
		}
		
		@Override
		final void accept(char b)
		{
			// Every character up to '=' belongs to the key, inner spaces included; reaching the
			// end without '=' throws in finish.
			if (b == '=')
			{
				captureKey();
				state = afterEqualsState;
			}
		}

		@Override
		final void finish() throws AdapterException
		{
			throw errorFactory.intError(pos);
		}
	}

	class ValueStartState extends ParserState
	{
		ValueStartState()
		{
		}
		
		@Override
		final void accept(char b) throws AdapterException
		{
			if (isWhitespace(b))
			{
				// ignore
			}
			else if (b == '\'')
			{
				state = singleQuotedValueState;
			}
			else if (b == '"')
			{
				state = doubleQuotedValueState;
			}
			else if (b == '=')
			{
				throw errorFactory.intError(pos);
			}
			else if (b == ';')
			{
				// An empty value such as "k=;" ends the entry, and parse then drops the pair
				// because the value is empty.
				state = doneState;
			}
			else
			{
				appendChar(b);
				state = valueState;
			}
		}		
	}

	class EscapedEqualsState extends ParserState
	{
		EscapedEqualsState()
		{
		}
		
		@Override
		final void accept(char b) throws AdapterException
		{
			if (b == '=')
			{
				appendChar(b);
				state = valueState;
			}
			else
			{
				// The error points one position back, at the first '=' of the pair.
				throw errorFactory.intError(pos-1);
			}
		}

		@Override
		final void finish() throws AdapterException
		{
			throw errorFactory.intError(pos-1);
		}
	}

	class SingleQuotedValueState extends ParserState
	{
		SingleQuotedValueState()
		{
		}
		
		@Override
		final void accept(char b)
		{
			if (b == '\'')
			{
				state = afterSingleQuoteState;
			}
			else
			{
				appendChar(b);
			}
		}
		
		@Override
		final void finish() throws AdapterException
		{
			throw errorFactory.intError(pos);
		}
	}
	
	class SingleQuoteStartState extends ParserState
	{
		SingleQuoteStartState()
		{
		}
		
		@Override
		final void accept(char b) throws AdapterException
		{
			// Doubled quotes stand for one literal quote, so 'it''s' gives it's; after a closing
			// quote only ';' or spaces may follow.
			if (b == '\'')
			{
				appendChar(b);
				state = singleQuotedValueState;
			}
			else if (b == ';')
			{
				state = doneState;
			}
			else if (isWhitespace(b))
			{
				state = separatorState;
			}
			else
			{
				throw errorFactory.intError(pos);
			}
		}
	}

	class DoubleQuotedValueState extends ParserState
	{
		DoubleQuotedValueState()
		{
		}
		
		@Override
		final void accept(char b)
		{
			if (b == '"')
			{
				state = afterDoubleQuoteState;
			}
			else
			{
				appendChar(b);
			}
		}
		
		@Override
		final void finish() throws AdapterException
		{
			throw errorFactory.intError(pos);
		}
	}
	
	class DoubleQuoteStartState extends ParserState
	{
		DoubleQuoteStartState()
		{
		}
		
		@Override
		final void accept(char b) throws AdapterException
		{
			if (b == '"')
			{
				appendChar(b);
				state = doubleQuotedValueState;
			}
			else if (b == ';')
			{
				state = doneState;
			}
			else if (isWhitespace(b))
			{
				state = separatorState;
			}
			else
			{
				throw errorFactory.intError(pos);
			}
		}
	}

	/**
	 * Shared by both quote styles: after a closed quoted value only spaces, then ';' or the end of
	 * input, may follow.
	 */
	class AfterDoubleQuotedValueState extends ParserState
	{
		AfterDoubleQuotedValueState()
		{
		}
		
		@Override
		final void accept(char b) throws AdapterException
		{
			if (b == ';')
			{
				state = doneState;
			}
			else if (isWhitespace(b))
			{
				state = separatorState;
			}
			else
			{
				throw errorFactory.intError(pos);
			}
		}
	}

	
	PropertyListParser(String src, ErrorBuilder errorFactory)
	{
		this.errorFactory = errorFactory;
		
		String value = src;
		
		source = src;
		
		end = value.length();

		this.value = new StringBuilder();
		
		// skip leading whitespace and opening paren
		
		int l = -1;
		
		// If the first non-space character is '(' and the last non-space character after it is
		// ')', the window shrinks to the text between them, e.g. " (a=1) " gives start 2 and end
		// 5; without a matching ')' the whole string, '(' included, stays in the window.
		for (int j = 0; j < end; j++)
		{
			char ch = value.charAt(j);
			
			if (ch == '(')
			{
				l = j;
				break;
			}

			if (isWhitespace(ch))
			{
				continue;
			}

			break;
		}
		
		if (l != -1)
		{
			// skip trailing whitespace and closing paren.  ok to throw away the paren.
			
			int r = -1;
			
			for (int j = end-1; j > l; j--)
			{
				char ch = value.charAt(j);
				
				if (ch == ')')
				{
					r = j;
					break;
				}

				if (isWhitespace(ch))
				{
					continue;
				}

				break;
			}
			
			if (r != -1)
			{
				start = l+1;
				end = r;
			}
		}
	}
	
	final int getStart()
	{
		return start;
	}
	
	final int getEnd()
	{
		return end;
	}
	
	final int parseEntry(int start) throws AdapterException
	{
		key = "";
		value.setLength(0);
		// Each call restarts the machine at start; when start < end the first step always consumes
		// a character, so the returned length is at least 1 and includes any terminating ';',
		// which keeps parse advancing.
		pos = start;
		state = startState;
		
		do
		{
			if (pos == end)
			{
				// finish() might transition to done, 
				// or decide to throw immediately
				state.finish();
			}
			else
			{
				char ch = source.charAt(pos);
				state.accept(ch);
				pos += 1;
			}
		}
		while (state != doneState);
		
		return pos - start;		
	}
	
	final String getKey()
	{
		return key;
	}
	
	final String getValue()
	{
		return value.toString();
	}
	
	/**
	 * Only the space character counts; tabs and newlines are treated as ordinary characters.
	 */
	static boolean isWhitespace(char ch)
	{
		return (ch == ' ');
	}
	
	private final void captureKey()
	{
		int keyLength = pos - keyStart;
		
		// The loop cannot run past keyStart because the key's first character is never a space.
		while (isWhitespace(source.charAt(keyStart + keyLength - 1)))
		{
			keyLength -= 1;
		}
		
		// Keys are lowercased, so "User" and "USER" land on the same property.
		key = source.substring(keyStart,keyStart+keyLength).toLowerCase();		
	}

	private final void appendChar(char ch)
	{
		value.append(ch);		
	}

	private final void trimValue()
	{
		while (value.length() > 0)
		{
			if (isWhitespace(value.charAt(value.length()-1)))
			{
				value.setLength(value.length()-1);
			}
			else
			{
				break;
			}
		}		
	}


	public static Properties parse(String value, ErrorBuilder errorFactory) throws AdapterException
	{
		Properties props = new Properties();
		
		PropertyListParser parser = new PropertyListParser(value, errorFactory);
		
		int start = parser.getStart();
		int end = parser.getEnd();
		
		while (start < end)
		{
			int len = parser.parseEntry(start);

			String k = parser.getKey();
			
			// Entries with an empty key or value are dropped, and a repeated key keeps its last
			// value because setProperty replaces the earlier one.
			if (k.length() != 0)
			{
				String v = parser.getValue();
				
				if (v.length() != 0)
				{
					props.setProperty(k,v);					
				}
			}
			
			start += len;
		}
		
		return props;
	}

	public static String format(Properties p)
	{
		StringBuilder result = new StringBuilder();
		
		Enumeration<?> en = p.propertyNames();
		
		while (en.hasMoreElements())
		{
			String k = (String) en.nextElement();
			String v = p.getProperty(k);
			
			if ((k == null) || (k.length() <= 0))
			{
				continue;
			}
			
			if ((v == null) || (v.length() == 0))
			{
				continue;
			}
			
			result.append(k);
			result.append("=");
			
			if ((v != null) && (v.length() != 0))
			{
				// Values holding ';', '=' or a quote are wrapped in double quotes with inner
				// double quotes doubled, e.g. a"b;c becomes "a""b;c", which the double-quoted
				// parser states read back.
				if (needsQuoting(v))
				{
					result.append("\"");
					
					int lv = v.length(); 
					
					for (int i = 0; i < lv; i += 1)
					{
						char ch = v.charAt(i);
						
						switch (ch)
						{
						case '"':
							result.append("\"\"");
							break;
							
						default:
							result.append(ch);
						}
					}
					
					result.append("\"");
				}
				else
				{
					result.append(v);					
				}
			}
			
			result.append(";");
		}
		
		return result.toString();
	}

	private static boolean needsQuoting(String v)
	{
		int l = v.length();
		
		for (int i = 0; i < l; i += 1)
		{
			char ch = v.charAt(i);
			
			switch (ch)
			{
			case ';':
			case '=':
			case '"':
			case '\'':
				return true;
			}
		}
		
		return false;
	}
}
