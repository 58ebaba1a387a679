/*
 * HashMap of keys to values, with no eviction or size limit; put answers the replaced value.
 */
package com.obvivio.sforcecloud.sql.lib;

import java.util.HashMap;

public class ObjectCache {

  private final HashMap<Object, Object> map = new HashMap<Object, Object>();

  public Object get(Object key) {
    return map.get(key);
  }

  public Object put(Object key, Object value) {
    return map.put(key, value);
  }
}
