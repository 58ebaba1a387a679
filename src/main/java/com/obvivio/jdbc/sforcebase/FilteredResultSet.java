/*
 * Advances a source cursor until its current row passes the client-side filters held in rowData,
 * so callers see only matching rows. moveTo drives fetchNext on the source and asks applyFilters
 * to test each row. applyFilters reads each filtered column from the source and hands it to
 * matchValue, which compares by the filter's runtime class: exact equality for numbers and
 * booleans, and case-insensitive membership for a String array. A String filter is matched either
 * by equality or as a SQL LIKE pattern. setCursor must supply rowData before the first moveTo.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.Assertions;
import java.sql.SQLException;

public final class FilteredResultSet extends BaseResultSet2
{
  private static String footprint = "$Revision: #1 $";

  RowData rowData;
  boolean pendingFlag=false;

  public void setCursor(RowData rd)
  {
    rowData = rd;
  }

  @Override
  public boolean moveTo(int row)
      throws SQLException
  {
    // The row argument is not consulted: each call moves forward from wherever the source stands,
    // skipping rows that fail a filter, and returns false once the source has no more rows.
    do
    {
      if (!source.fetchNext())
        return false;
    }
    while (!applyFilters());
    return true;
  }

  private final boolean applyFilters()
      throws SQLException
  {
    boolean result = true;
    // The loop stops at the first failing filter because result turns false, so later columns are
    // not read; with no entries, or only null filters, the row passes.
    for (int i = 0; i < rowData.size() && result; ++i)
    {
      Object value = rowData.getFilter(i);
      if (value != null)
      {
        int col = rowData.getColumnIndex(i);
        boolean wildcards = rowData.hasWildcards(i);
        // The column is read from the source as the value type derived from that column's SQL type
        // in the metadata.
        result = matchValue(
            source.getValue(col, ColumnValue.toValueType(metadata.getColumn(col).sqlType)),
            value, wildcards);
      }
    }
    return result;
  }

  private final boolean matchValue(ColumnValue val, Object filter, boolean wildcards)
  {
    if (filter == null)
      return true;
    if (val == null)
      return false;
    // SQL NULL never matches a non-null filter, not even an empty string.
    if (val.isNull())
      return false;

    // sij and pij index the value and the pattern; sav and pav remember where they stood after the
    // most recent '%', with pav -1 until one is seen, so a later mismatch can retry with that '%'
    // swallowing one more value character.
    int sij = 0;
    int pij = 0;
    int sav = 0;
    int pav = -1;
    final int schr = '_';
    final int pchr = '%';
    final int nchr = '\\';
    // Both flags follow wildcards, so the tests below invert: without wildcards the value is
    // trimmed and both sides are upper-cased (value ' abc ' equals filter 'ABC'); with wildcards
    // neither happens and the LIKE match is sensitive to case and spaces.
    boolean ignoreCase = wildcards;
    boolean trimSpaces = wildcards;
    int l2;
    try
    {
      if (filter instanceof Integer)
      {
        int val0 = val.getInt(context);
        return ((Integer) filter).intValue() == val0;
      }
      else if (filter instanceof Short)
      {
        short val0 = val.getShort(context);
        return ((Short) filter).shortValue() == val0;
      }
      else if (filter instanceof Long)
      {
        long val0 = val.getLong(context);
        return ((Long) filter).longValue() == val0;
      }
      else if (filter instanceof Boolean)
      {
        boolean val0 = val.getBoolean(context);
        return ((Boolean) filter).booleanValue() == val0;
      }
      else if (filter instanceof String)
      {

        String filter0 = (String) filter;
        String val0 = val.getString(-1, context);
        if (!trimSpaces)
          val0 = val0.trim();
        if (!ignoreCase)
        {
          val0 = val0.toUpperCase();
          filter0 = filter0.toUpperCase();
        }
        if (!wildcards)
          return val0.compareTo(filter0) == 0;

        // match val0 against the LIKE pattern in filter0
        int l1 = val0.length();
        l2 = filter0.length();
        // '_' matches one character, '%' any run, and a backslash makes the next pattern character
        // literal. Example, value ABCD against A%D: A matches, '%' saves sav 1 and pav 2, D fails
        // against B then C so sav moves to 2 then 3, D matches D, and the value ends with pij at
        // 3, the pattern length, so the result is true.
        while (sij != l1)
        {
          if (pij == l2)
          {
            if (pav == -1)
              return false;
            sij = ++sav;
            pij = pav;
          }
          else if (filter0.charAt(pij) == pchr)
          {
            // Consecutive '%' act as one, and each '_' right after them consumes one value
            // character before the backtrack point is saved.
            pij++;
            while (pij < l2 && filter0.charAt(pij) == pchr)
              pij++;
            while (pij < l2 && filter0.charAt(pij) == schr
                && sij < l1)
            {
              sij++;
              pij++;
            }
            if (!(pij < l2 && filter0.charAt(pij) == pchr))
            {
              // A '%' that ends the pattern matches the rest of the value, so the scan ends as a
              // success.
              if (pij == l2)
              {
                sij = l1;
                break;
              }
              sav = sij;
              pav = pij;
            }
          }
          else if (filter0.charAt(pij) == schr)
          {
            sij++;
            pij++;
          }
          else if (filter0.charAt(pij) == nchr
              && ++pij == l2)
          {
            // Reached only when the pattern ends in a lone backslash; any other backslash has
            // already advanced pij in the condition above, so the next branch compares the escaped
            // character literally.
            if (pav == -1)
              return false;
            sij = ++sav;
            pij = pav;
          }
          else if (filter0.charAt(pij) == val0.charAt(sij))
          {
            sij++;
            pij++;
          }
          else
          {
            // A mismatch with no earlier '%' fails outright; otherwise the match retries from the
            // saved point.
            if (pav == -1)
              return false;
            sij = ++sav;
            pij = pav;
          }
        }

        // skip trailing '%' in the pattern
        while (pij < l2 && filter0.charAt(pij) == pchr)
          pij++;
      }
      else if (filter instanceof String[])
      {
        String filter0[] = (String[]) filter;

        // Membership ignores case, but the value is not trimmed here.
        String val0 = val.getString(-1, context).toUpperCase();
        for (int i = 0; i < filter0.length; ++i)
          if (filter0[i].toUpperCase().equals(val0))
            return true;
        return false;
      }
      else
      {
        Assertions.check("Unhandled data type in client side result set filter!", false);
        // Any other filter class yields false once the assertion call returns.
        return false;
      }
    }
    catch (Exception e)
    {
      // Any exception while reading or converting the value counts as a non-match instead of
      // propagating.
      return false;
    }

    // Only the LIKE path reaches here: it matches when the whole pattern was consumed after
    // skipping trailing '%'.
    return pij == l2;
  }

}
