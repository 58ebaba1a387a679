package com.obvivio.sforcecloud.sql.lib;

/**
 * The parameter rows of a deferred operation (ParameterListOp); an ItemList
 * so that it can be handed to the table's row execution.
 */
public class ParameterList extends ItemList {
}
