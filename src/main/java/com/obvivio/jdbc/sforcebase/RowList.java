package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.ObjectList;

/**
 * This is the staging area for rows to go into a RowListResultSet.
 */
public class RowList {
  private static String footprint = "$Revision: #1 $";

  ObjectList items;

  public RowList() {
    items = new ObjectList();
  }

  public void add(RowData2 row) {
    items.append(row);
  }

  public RowData2 get(int index) {
    return (RowData2) items.itemAt(index);
  }

  public int size() {
    return items.size();
  }

  public Object replace(int index, Object row) {
    Object ret = items.itemAt(index);
    items.setItemAt(row, index);
    return ret;
  }
}
