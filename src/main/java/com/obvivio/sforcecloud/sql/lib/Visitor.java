package com.obvivio.sforcecloud.sql.lib;

/**
 * Callback told about each item of a traversal (e.g. the cells of a record
 * being written).
 */
public interface Visitor {

    void visit(Object item);
}
