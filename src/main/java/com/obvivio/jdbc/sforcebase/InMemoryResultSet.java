/*
 * Caches a result set in memory as one array of copied column values per row. Rows are pulled from
 * source only as far as the cursor moves, plus one row of lookahead. Once source reports no more
 * rows, atEnd stays set and totalRowCount holds the number of rows cached.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.util.ArrayList;

public final class InMemoryResultSet extends BaseResultSet2
{
  private static String footprint = "$Revision: #1 $";

  /**
   * One array per fetched row, with list index 0 holding row 1; close sets this to null.
   */
  private ArrayList<ColumnValue[]> rows = new ArrayList<ColumnValue[]>();
  private int rowCount;
  private boolean atEnd;

  @Override
  public void initialize()
      throws SQLException
  {
    super.initialize();
    // Caches row 1 and one lookahead row as soon as the cursor is initialized.
    moveTo(1);
  }

  @Override
  public void close()
      throws SQLException
  {
    super.close();
    rows = null;
  }

  @Override
  public int resultSetType()
  {
    return 1004;
  }

  @Override
  public int concurrency()
  {
    return 2;
  }

  public void setRowPosition(int r)
  {
    currentRow = r;
  }

  @Override
  public boolean moveTo(int row)
      throws SQLException
  {
    boolean result = true;
    // Example: with 0 rows cached, moveTo(3) fetches 3 rows and then one more, so the end is
    // already known when row 3 is the last. The lookahead's result does not change the return
    // value.
    if (row > rowCount)
      result = fetchRows(row - rowCount);
    if (result && row + 1 > rowCount)
      fetchRows(1);
    return result;
  }

  private final boolean fetchRows(int requestedRows)
      throws SQLException
  {
    boolean result = true;
    for (int i = 0; result && i < requestedRows; ++i)
    {
      if (atEnd)
        result = false;
      else
        result = source.fetchNext();
      if (result)
      {
        ++rowCount;
        fetchRow();
      }
      else
      {
        atEnd = true;
        // no more rows: record the total row count
        totalRowCount = rowCount;
      }
    }
    return result;
  }

  private final void fetchRow()
      throws SQLException
  {
    int nc = metadata.columnCount(0);
    ColumnValue[] row = new ColumnValue[nc];
    for (int i = 0; i < nc; ++i)
    {
      ColumnMetadata md = metadata.getColumn(i + 1);
      // Stores a copy of the value rather than the object the source returned.
      row[i] = source.getValue(i + 1, md.valueType).copy();
    }
    rows.add(row);
  }

  @Override
  public ColumnValue getValue(int col, int rowNumber)
      throws SQLException
  {
    // currentRow and col are both 1-based, so row 1, column 1 is rows.get(0)[0].
    ColumnValue[] row = rows.get(currentRow - 1);
    return row[col - 1];
  }

  /**
   * Fetch all remaining rows.
   */
  @Override
  protected boolean fetchAll(int totalRows)
      throws SQLException
  {
    fetchRows(Integer.MAX_VALUE);
    return true;
  }
}
