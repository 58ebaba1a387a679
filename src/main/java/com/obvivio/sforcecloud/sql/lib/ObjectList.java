/*
 * Growable list over an ArrayList; get throws IndexOutOfBoundsException for positions outside 0 to
 * size() - 1.
 */
package com.obvivio.sforcecloud.sql.lib;

import java.util.ArrayList;

public class ObjectList {

  private final ArrayList<Object> items = new ArrayList<Object>();

  public boolean add(Object item) {
    return items.add(item);
  }

  public Object get(int index) {
    return items.get(index);
  }

  public int size() {
    return items.size();
  }
}
