package com.obvivio.sforcecloud.sql.lib;

import java.util.Arrays;

/**
 * Growable list of objects.
 */
public class ItemList {

    private Object[] items = new Object[8];
    private int count;

    public boolean add(Object item) {
        if (count == items.length) {
            items = Arrays.copyOf(items, count * 2);
        }
        items[count++] = item;
        return true;
    }

    public Object get(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(index + " >= " + count);
        }
        return items[index];
    }

    public int size() {
        return count;
    }

    /**
     * Copies the items into the array, or into a new array of the same
     * component type if it is too small.
     */
    public Object[] toArray(Object[] array) {
        if (array.length < count) {
            array = Arrays.copyOf(array, count);
        }
        System.arraycopy(items, 0, array, 0, count);
        if (array.length > count) {
            array[count] = null;
        }
        return array;
    }
}
