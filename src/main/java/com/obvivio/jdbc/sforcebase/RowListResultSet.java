/*
 * Exposes a list of type-description rows as a result set whose current row is read column by
 * column. The cursor starts before the first row, and each getColumnValue call copies one field of
 * that row into a newly created ColumnValue.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * Subclass of BaseResultSet that implements a cursor over a RowList object.
 */
public class RowListResultSet extends BaseResultSet {

  private static String footprint = "$Revision: #1 $";

  private RowList rows;

  public RowListResultSet(RowList rows) {
    this.rows = rows;
    // Zero places the cursor before the first row; getColumnValue reads rows.get(currentRow - 1),
    // so row 1 is list index 0.
    this.currentRow = 0;
    this.rowCount = rows.size();
  }

  @Override
  public void closeCursor() throws SQLException {
  }

  @Override
  public int getCursorType() {
    return 2;
  }

  @Override
  public ColumnValue getColumnValue(int column, int options) throws SQLException {
    // Each element must be a RowData2, otherwise the cast fails.
    RowData2 row = (RowData2) rows.get(currentRow - 1);
    ColumnValue arg = null;
    // Columns follow the order of JDBC's DatabaseMetaData.getTypeInfo result, from TYPE_NAME at 1
    // to NUM_PREC_RADIX at 18; any other column number leaves arg null, and null is returned.
    switch (column) {
      case 1:
        arg = valueFactory.createStringValue();
        arg.set(row.typeName);
        break;
      case 2:
        arg = valueFactory.createShortValue();
        arg.set(row.dataType);
        break;
      case 3:
        arg = valueFactory.createIntValue();
        arg.set(row.precision);
        break;
      case 4:
        arg = valueFactory.createStringValue();
        arg.set(row.literalPrefix);
        break;
      case 5:
        arg = valueFactory.createStringValue();
        arg.set(row.literalSuffix);
        break;
      case 6:
        arg = valueFactory.createStringValue();
        arg.set(row.createParams);
        break;
      case 7:
        arg = valueFactory.createShortValue();
        arg.set(row.nullable);
        break;
      case 8:
        arg = valueFactory.createBooleanValue();
        arg.set(row.caseSensitive);
        break;
      case 9:
        arg = valueFactory.createShortValue();
        arg.set(row.searchable);
        break;
      case 10:
        arg = valueFactory.createBooleanValue();
        arg.set(row.unsignedAttribute);
        break;
      case 11:
        arg = valueFactory.createBooleanValue();
        arg.set(row.fixedPrecScale);
        break;
      case 12:
        arg = valueFactory.createBooleanValue();
        arg.set(row.autoIncrement);
        break;
      case 13:
        arg = valueFactory.createStringValue();
        arg.set(row.localTypeName);
        break;
      case 14:
        arg = valueFactory.createShortValue();
        arg.set(row.minimumScale);
        break;
      case 15:
        arg = valueFactory.createShortValue();
        arg.set(row.maximumScale);
        break;
      case 16:
      // No row field backs these two columns, so both return an integer SQL NULL.
      case 17:
        arg = valueFactory.createIntValue();
        arg.setNull();
        break;
      case 18:
        arg = valueFactory.createIntValue();
        arg.set(row.numPrecRadix);
        break;

    }

    return arg;
  }
}
