/*
 * Base for queued table operations, each tagged with a type and an owning table node. mergeAll
 * folds runs of adjacent mergeable operations into one and keeps their order.
 */
package com.obvivio.sforcecloud.sql;

import java.util.ArrayList;

import com.obvivio.sforcecloud.error.AdapterException;

abstract class TableOp {

    static String revision = "$Revision: #1 $";

    static final int TYPE_PLAIN = 1;
    static final int TYPE_ROWS  = 2;
    static final int TYPE_KEYED = 3;

    final int type;
    final TableNode owner;

    TableOp( int type, TableNode owner ) {
        this.owner = owner;
        this.type = type;
    }

    abstract AdapterException[] execute( Connection2 conn ) throws AdapterException;

    boolean isMergeable( TableOp op ) {
        // The owner is compared by identity, so only operations on the same node object merge.
        return type == op.type && owner == op.owner;
    }

    abstract TableOp merge( TableOp op );

    static ArrayList<TableOp> mergeAll( ArrayList<TableOp> ops ) {

        int count = ops.size();
        // Lists of zero or one operation are returned as they are, not copied.
        if( count < 2 ) return ops;
        ArrayList<TableOp> opl = new ArrayList<TableOp>();
        TableOp acc = ops.get( 0 );
        for( int i = 1; i < count; i++ ) {

            //  See if the operation can be consolidated.
            TableOp op = ops.get( i );
            // Only adjacent operations merge: A, B, C with A and B mergeable gives [A+B, C], but
            // A, C, B gives three.
            if( acc.isMergeable( op ) ) {
                acc = acc.merge( op );
            }

            //  Otherwise keep the accumulated operation and start a new one.
            else {
                opl.add( acc );
                acc = op;
            }
        }

        //  Add the entry that was last accumulated.
        opl.add( acc );
        return opl;
    }
}
