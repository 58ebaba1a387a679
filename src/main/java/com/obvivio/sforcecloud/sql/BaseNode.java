package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.rowio.RowOutput;

import java.io.IOException;

/**
 * A node of an index tree. The status is the node's AVL balance (height of
 * the right subtree less that of the left), -2 when the node is in no tree.
 */
abstract class BaseNode
{
    int status = -2;

    abstract void clear();

    abstract BaseNode getLeft() throws AdapterException;

    abstract void setLeft(BaseNode node) throws AdapterException;

    abstract BaseNode getRight() throws AdapterException;

    abstract void setRight(BaseNode node) throws AdapterException;

    abstract BaseNode getParent() throws AdapterException;

    abstract void setParent(BaseNode node) throws AdapterException;

    abstract boolean isLeftOf(BaseNode node) throws AdapterException;

    abstract boolean isRightOf(BaseNode node) throws AdapterException;

    abstract boolean isRoot();

    abstract void setStatus(int status) throws AdapterException;

    abstract boolean isLeftChild() throws AdapterException;

    abstract boolean isParentOf(BaseNode node);

    abstract void serialize(RowOutput out) throws IOException;

    /** The row this node indexes. */
    abstract Row getRow() throws AdapterException;
}
