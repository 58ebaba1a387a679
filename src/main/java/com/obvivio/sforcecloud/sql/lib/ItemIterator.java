package com.obvivio.sforcecloud.sql.lib;

/**
 * Iterator over the items of the engine's collections; nextInt() serves
 * collections of int keys.
 */
public interface ItemIterator {

    boolean hasNext();

    Object next();

    int nextInt();
}
