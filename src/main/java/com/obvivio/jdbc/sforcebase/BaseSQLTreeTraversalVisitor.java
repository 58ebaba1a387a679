/*
 * Callback for walking an SQL node tree; it receives each node together with its depth.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

public interface BaseSQLTreeTraversalVisitor {
    String footprint = "$Revision: #1 $";

    boolean visit(SqlNode node, int depth) throws SQLException;
}
