/*
 * Keeps int keys boxed as Integer in a HashMap. KeySet and its iterator read that same map, so
 * they show later puts, and they go in hash order rather than insertion order.
 */
package com.obvivio.sforcecloud.sql.lib;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Map from int keys to objects.
 */
public class IntObjectMap {

    private final HashMap<Integer, Object> map = new HashMap<Integer, Object>();

    /** Answers the previous value of the key, or null. */
    public Object put(int key, Object value) {
        return map.put(Integer.valueOf(key), value);
    }

    public Object get(int key) {
        return map.get(Integer.valueOf(key));
    }

    public int size() {
        return map.size();
    }

    public KeySet keySet() {
        return new KeySet();
    }

    /** Live view of the keys. */
    public final class KeySet {

        public int size() {
            return map.size();
        }

        public ItemIterator iterator() {
            final Iterator<Integer> it = map.keySet().iterator();
            return new ItemIterator() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public Object next() {
                    return it.next();
                }

                // nextInt unboxes the same key that next answers boxed; both advance the one
                // shared iterator, so each call moves past one key.
                public int nextInt() {
                    return it.next().intValue();
                }
            };
        }
    }
}
