package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

/**
 * The tokenizer of a statement. Unquoted words come in upper case (next(),
 * getToken()) and as written (getText()); string literals, numbers,
 * parameters and operators are tokens of their own kinds. One token can be
 * pushed back. A ';' ends the statement.
 */
public class SqlRecord
{
    static final int END = 0;
    static final int WORD = 1;
    static final int QUOTED = 2;
    static final int STRING = 3;
    static final int NUMBER = 4;
    static final int SYMBOL = 5;
    static final int PARAM = 6;
    static final int HEX = 7;

    private final String sql;
    private int pos;
    private String token = "";
    private String text = "";
    private int type = END;
    private int start;
    private boolean pending;
    private int parameters;

    public SqlRecord(String sql)
    {
        this.sql = sql;
    }

    final String getSql()
    {
        return sql;
    }

    /** Reads the next token and answers where it starts. */
    final int readToken() throws AdapterException
    {
        if (pending)
        {
            pending = false;
            return start;
        }
        int n = sql.length();
        while (pos < n)
        {
            char c = sql.charAt(pos);
            if (Character.isWhitespace(c))
                pos++;
            else if (c == '-' && pos + 1 < n && sql.charAt(pos + 1) == '-')
            {
                while (pos < n && sql.charAt(pos) != '\n')
                    pos++;
            }
            else if (c == '/' && pos + 1 < n && sql.charAt(pos + 1) == '*')
            {
                int e = sql.indexOf("*/", pos + 2);
                pos = e < 0 ? n : e + 2;
            }
            else
                break;
        }
        start = pos;
        if (pos >= n || sql.charAt(pos) == ';')
        {
            type = END;
            token = text = "";
            return start;
        }
        char c = sql.charAt(pos);
        if (Character.isLetter(c) || c == '_' || c == '$')
        {
            if ((c == 'X' || c == 'x') && pos + 1 < n && sql.charAt(pos + 1) == '\'')
            {
                pos++;
                readQuoted('\'');
                type = HEX;
                return start;
            }
            while (pos < n && (Character.isLetterOrDigit(sql.charAt(pos)) || sql.charAt(pos) == '_' || sql.charAt(pos) == '$'))
                pos++;
            text = sql.substring(start, pos);
            token = text.toUpperCase();
            type = WORD;
        }
        else if (c == '"' || c == '`' || c == '[')
        {
            readQuoted(c == '[' ? ']' : c);
            type = QUOTED;
        }
        else if (c == '\'')
        {
            readQuoted('\'');
            type = STRING;
        }
        else if (Character.isDigit(c) || c == '.' && pos + 1 < n && Character.isDigit(sql.charAt(pos + 1)))
        {
            while (pos < n && (Character.isDigit(sql.charAt(pos)) || sql.charAt(pos) == '.'))
                pos++;
            if (pos < n && (sql.charAt(pos) == 'E' || sql.charAt(pos) == 'e'))
            {
                int p = pos + 1;
                if (p < n && (sql.charAt(p) == '+' || sql.charAt(p) == '-'))
                    p++;
                if (p < n && Character.isDigit(sql.charAt(p)))
                {
                    pos = p;
                    while (pos < n && Character.isDigit(sql.charAt(pos)))
                        pos++;
                }
            }
            token = text = sql.substring(start, pos);
            type = NUMBER;
        }
        else if (c == '?')
        {
            pos++;
            token = text = "?";
            type = PARAM;
            parameters++;
        }
        else
        {
            String two = pos + 1 < n ? sql.substring(pos, pos + 2) : "";
            if (two.equals("<>") || two.equals("!=") || two.equals(">=") || two.equals("<=") || two.equals("||"))
                pos += 2;
            else
                pos++;
            token = text = sql.substring(start, pos);
            type = SYMBOL;
        }
        return start;
    }

    private void readQuoted(char close) throws AdapterException
    {
        StringBuilder sb = new StringBuilder();
        int n = sql.length();
        pos++;
        for (;;)
        {
            if (pos >= n)
                throw ErrorCodes.create(11, sql.substring(start));
            char c = sql.charAt(pos++);
            if (c == close)
            {
                if (pos < n && sql.charAt(pos) == close && close != ']')
                {
                    sb.append(c);
                    pos++;
                    continue;
                }
                break;
            }
            sb.append(c);
        }
        text = sb.toString();
        token = sql.substring(start, pos);
    }

    /** The current token; words in upper case, quoted tokens with their quotes, "" at the end. */
    final String getToken()
    {
        return token;
    }

    /** The current token as written. */
    final String getText()
    {
        return text;
    }

    final int getType()
    {
        return type;
    }

    final int getStart()
    {
        return start;
    }

    /** Offset just after the current token. */
    final int getPosition()
    {
        return pending ? start : pos;
    }

    final int getParameterCount()
    {
        return parameters;
    }

    final boolean hasPending()
    {
        return pending;
    }

    final void pushBack()
    {
        pending = true;
    }

    /** The next token (words in upper case), "" at the end. */
    public String next() throws AdapterException
    {
        readToken();
        return token;
    }

    /** Whether the next token is a word or symbol equal to s, without reading it. */
    final boolean peek(String s) throws AdapterException
    {
        readToken();
        pushBack();
        return token.equals(s) && (type == WORD || type == SYMBOL);
    }

    /** The kind of the next token, without reading it. */
    final int peekType() throws AdapterException
    {
        readToken();
        pushBack();
        return type;
    }

    /** Reads the next token if it is the word or symbol s. */
    public boolean consumeIf(String s) throws AdapterException
    {
        readToken();
        if (token.equals(s) && (type == WORD || type == SYMBOL))
            return true;
        pushBack();
        return false;
    }

    public void expect(String s) throws AdapterException
    {
        if (!consumeIf(s))
        {
            readToken();
            throw ErrorCodes.create(11, token.length() == 0 ? "end of statement" : text);
        }
    }

    public int nextInt() throws AdapterException
    {
        readToken();
        boolean minus = type == SYMBOL && token.equals("-");
        if (minus)
            readToken();
        if (type != NUMBER || token.indexOf('.') >= 0)
            throw ErrorCodes.create(11, text);
        try
        {
            int v = Integer.parseInt(token);
            return minus ? -v : v;
        }
        catch (NumberFormatException e)
        {
            throw ErrorCodes.create(11, text);
        }
    }

    /** A name: a word as written or a quoted identifier. */
    public String readName() throws AdapterException
    {
        readToken();
        if (type != WORD && type != QUOTED)
            throw ErrorCodes.create(11, token.length() == 0 ? "end of statement" : text);
        return text;
    }

    public String nextIdentifier() throws AdapterException
    {
        return readName();
    }

    /** A name as the engine stores it: unquoted words in upper case. */
    final String readIdentifier() throws AdapterException
    {
        readToken();
        if (type == WORD)
            return token;
        if (type == QUOTED)
            return text;
        throw ErrorCodes.create(11, token.length() == 0 ? "end of statement" : text);
    }

    /** Hands the token that ended a clause back to the caller. */
    public void end()
    {
        pushBack();
    }

    /** Reads the next token; one other than a comma stays to be read again. */
    public String nextToken() throws AdapterException
    {
        readToken();
        if (!(type == SYMBOL && token.equals(",")))
            pushBack();
        return token;
    }

    final boolean isWord(String s)
    {
        return type == WORD && token.equals(s);
    }
}
