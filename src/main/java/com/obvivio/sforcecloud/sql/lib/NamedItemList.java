package com.obvivio.sforcecloud.sql.lib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keyed list: values kept in insertion order and found by key or position.
 * Keys are names (schemas, report choices, metadata items) or row objects.
 */
public class NamedItemList {

    private final ArrayList<Object> keys = new ArrayList<Object>();
    private final ArrayList<Object> values = new ArrayList<Object>();
    private final HashMap<Object, Integer> index = new HashMap<Object, Integer>();

    /**
     * Adds the pair; answers false, and changes nothing, if the key is present.
     */
    public boolean add(Object key, Object value) {
        if (index.containsKey(key)) {
            return false;
        }
        index.put(key, Integer.valueOf(keys.size()));
        keys.add(key);
        values.add(value);
        return true;
    }

    /**
     * Replaces the value of the key, or adds the pair; answers the old value.
     */
    public Object put(Object key, Object value) {
        Integer i = index.get(key);
        if (i == null) {
            add(key, value);
            return null;
        }
        return values.set(i.intValue(), value);
    }

    public int size() {
        return keys.size();
    }

    public int indexOf(Object key) {
        Integer i = index.get(key);
        return i == null ? -1 : i.intValue();
    }

    public boolean contains(Object key) {
        return index.containsKey(key);
    }

    /** The value of the key, or null. */
    public Object get(Object key) {
        Integer i = index.get(key);
        return i == null ? null : values.get(i.intValue());
    }

    public Object lookup(Object key) {
        return get(key);
    }

    public Object getKey(int i) {
        return keys.get(i);
    }

    /** The value at the position. */
    public Object get(int i) {
        return values.get(i);
    }

    public Object getValue(int i) {
        return values.get(i);
    }

    public Object getAt(int i) {
        return values.get(i);
    }

    public Object getItem(int i) {
        return values.get(i);
    }
}
