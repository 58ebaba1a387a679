/*
 * Holds the string tokens of one select-list item and answers questions about its shape: whether
 * it is a plain expression, or a bare or qualified '*'. normalize strips whitespace and AS from
 * the shared token list in place and records whether an alias follows. The positional getters
 * index the list by its size and the aliased flag, so they give meaningful results only after
 * normalize has run.
 */
package com.obvivio.jdbc.sforcebase;

public final class SelectItem
{
  private static String footprint = "$Revision: #1 $";
  com.obvivio.sforceutil.UtilList tokens;
  /**
   * Set only by normalize; shifts every positional getter by one token.
   */
  boolean aliased = false;

  SelectItem(com.obvivio.sforceutil.UtilList tokens)
  {
    this.tokens = tokens;
  }

  final String getText() {
    int size = this.tokens.size();

    StringBuilder builder = new StringBuilder(size);

    for (int j = 0; j < size; j++) {
      builder.append((String)this.tokens.getAt(j));
    }

    return builder.toString();
  }

  /**
   * Whitespace tokens are ignored. A non-space first token must start an identifier or be '"', and
   * any token starting with (, *, + or - fails. A leading whitespace token skips the first-token
   * check entirely.
   */
  public boolean isSimpleExpression()
  {
    for (int i = 0; i < this.tokens.size(); i++) {
      char c = ((String)this.tokens.getAt(i)).charAt(0);
      if (!CharClass.isSpace(c))
      {
        if ((i == 0) && (!CharClass.isIdentifierStart(c)) && (c != '"'))
          return false;
        if ((c == '(') || (c == '*') || (c == '+') || (c == '-')) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * True only when the tokens are '*' plus whitespace; any other token, or a '(', gives false.
   */
  public boolean isWildcard()
  {
    boolean hasStar = false;
    for (int i = 0; i < this.tokens.size(); i++) {
      String str = (String)this.tokens.getAt(i);
      if (str.charAt(0) == '*')
        hasStar = true;
      else if (str.charAt(0) == '(')
        return false;
      else if (!CharClass.isSpace(str.charAt(0))) {
        return false;
      }
    }
    return hasStar;
  }

  /**
   * True when a '*' appears together with other non-space tokens and no '(', as in tokens t, ., *.
   */
  public boolean isMixedWildcard()
  {
    int hasStar = 0;
    int hasOther = 0;
    for (int k = 0; k < this.tokens.size(); k++) {
      String str = (String)this.tokens.getAt(k);
      if (str.charAt(0) == '*')
        hasStar = 1;
      else if (str.charAt(0) == '(')
        return false;
      else if (!CharClass.isSpace(str.charAt(0))) {
        hasOther = 1;
      }
    }
    return (hasStar != 0) && (hasOther != 0);
  }

  public com.obvivio.sforceutil.UtilList getTokens()
  {
    return this.tokens;
  }

  // Strips whitespace and an "AS" keyword, marking whether an alias follows.
  public boolean normalize(int mode, char[] allowedStarts)
  {
    // mode 1 or more drops a leading whitespace token; a trailing whitespace token is always
    // dropped.
    String first = (String)this.tokens.getAt(0);
    if (mode >= 1) {
      if (CharClass.isSpace(first.charAt(0)))
        this.tokens.remove(0);
    }
    com.obvivio.sforceutil.UtilList list = this.tokens;
    if (CharClass.isSpace(((String)list.getAt(list.size() - 1)).charAt(0)))
    {
      com.obvivio.sforceutil.UtilList trimmed = this.tokens;
      trimmed.remove(trimmed.size() - 1);
    }

    // A non-identifier first character must appear in allowedStarts. A space removed at size-2 or
    // an AS at size-3 marks an alias. For a . b space AS space x, the loop leaves a . b x with
    // aliased true. A '(' or '*' fails after earlier tokens may already be removed.
    for (int i = 0; i < this.tokens.size(); i++) {
      String token = (String)this.tokens.getAt(i);
      char c = token.charAt(0);
      if ((i == 0) && (!CharClass.isIdentifierStart(c))) {
        int matched = 0;
        for (int k = 0; k < allowedStarts.length; k++) {
          if (c == allowedStarts[k]) {
            matched = 1;
          }
        }
        if (matched == 0)
          return false;
      }
      if (CharClass.isSpace(c)) {
        if (i == this.tokens.size() - 2)
          this.aliased = true;
        this.tokens.remove(i);
        i--;
      } else if ((token.equalsIgnoreCase("AS")) && (i == this.tokens.size() - 3)) {
        this.aliased = true;
        this.tokens.remove(i);
        i--;

      }
      else if (c == '(')
        return false;
      else if (c == '*') {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns token 0 only for lists of at least 6 tokens, or 8 when aliased; a seven-token p . o .
   * t . c gives "p".
   */
  public String getPrefix()
  {
    if (this.tokens.size() >= (this.aliased ? 8 : 6)) {
      return (String)this.tokens.getAt(0);
    }
    return "";
  }

  /**
   * Returns token 2 for seven tokens and token 0 for five, or for eight and six when aliased; any
   * other size gives "".
   */
  public String getTable()
  {
    int size = this.tokens.size();
    if (this.aliased) {
      if (size == 8) {
        return (String)this.tokens.getAt(2);
      }
      if (size == 6) {
        return (String)this.tokens.getAt(0);
      }
    }
    else {
      if (size == 7) {
        return (String)this.tokens.getAt(2);
      }
      if (size == 5) {
        return (String)this.tokens.getAt(0);
      }
    }
    return "";
  }

  /**
   * Returns the token three places from the end, or four when aliased; for a . b x aliased the
   * result is "a".
   */
  public String getOwner()
  {
    int size = this.tokens.size();
    if (this.aliased) {
      if (size >= 4)
        return (String)this.tokens.getAt(size - 4);
    }
    else if (size >= 3) {
      return (String)this.tokens.getAt(size - 3);
    }
    return "";
  }

  /**
   * Returns the last token, or the one before it when the last token is the alias.
   */
  public String getColumn()
  {
    if (this.aliased) {
      com.obvivio.sforceutil.UtilList list = this.tokens;
      return (String)list.getAt(list.size() - 2);
    }
    com.obvivio.sforceutil.UtilList list = this.tokens;
    return (String)list.getAt(list.size() - 1);
  }

  public boolean isAliased()
  {
    return this.aliased;
  }
}
