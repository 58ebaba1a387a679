package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.rowio.RowOutput;

import java.io.IOException;

/**
 * A binary tree node with left, right and parent links.
 */

abstract class TreeNode extends BaseNode
{
	static String revision = "$Revision: #1 $";

	protected BaseNode left;
	protected BaseNode right;
	protected BaseNode parent;
	
	/**
	 * Initialize a node.
	 */

	@Override
	void clear()
	{
		status = -2;
		parent = null;
		left = right = null;
	}

	/**
	 * Return the left member of this node, or null
	 * if there is no such value.
	 * 
	 * @return a BaseNode or null
	 */
	
	@Override
	final BaseNode getLeft()
		throws AdapterException
	{
		return left;
	}

	/**
	 * Set the left side of the node. 
	 * @param p_node the left node
	 */
	
	@Override
	final void setLeft(BaseNode p_node)
		throws AdapterException
	{
		left = p_node;
	}
	
	/**
	 * Return true if p_parent is the left member of this node.
	 * 
	 * @param p_parent the node to compare
	 * 
	 * @return true if it is the left member
	 */

	@Override
	final boolean isLeftOf(BaseNode p_parent)
		throws AdapterException
	{		
		return left == p_parent;
	}
	
	/**
	 * Return true if p_parent is the right member of this node.
	 * 
	 * @param p_parent the node to compare
	 */

	@Override
	final boolean isRightOf(BaseNode p_parent)
		throws AdapterException
	{		
		return right == p_parent;
	}
	
	/**
	 * Return the right member of this node, or null
	 * if there is no such value.
	 * 
	 * @return a BaseNode or null
	 * @throws AdapterException 
	 */
	
	@Override
	final BaseNode getRight() throws AdapterException
	{
		return right;
	}

	/**
	 * Set the right side of the node.
	 * @param p_node the right node 
	 */
	
	@Override
	final void setRight(BaseNode p_node)
		throws AdapterException
	{
		right = p_node;
	}
	
	/**
	 * Return the parent of this node, or null
	 * if there is no such value.
	 * 
	 * @return a BaseNode 
	 * @throws AdapterException
	 */
	
	@Override
	final BaseNode getParent() throws AdapterException
	{
		return parent;
	}
	
	/**
	 * Return true if we are the root of the tree.
	 */
	
	@Override
	final boolean isRoot()
	{
		return parent == null;
	}

	/**
	 * Set the parent of the node.
	 * @param p_node the parent node 
	 */
	
	@Override
	final void setParent(BaseNode p_node)
		throws AdapterException
	{
		parent = p_node;
	}
	
	/**
	 * Update the status of the node.
	 * @param p_status the node status 
	 */

	@Override
	final void setStatus(int p_status)
		throws AdapterException
	{
		status = p_status;
	}
	
	/**
	 * Return true if we are a left-hand node or the root. 
	 */

	@Override
	final boolean isLeftChild()
		throws AdapterException
	{		
		if (isRoot())
			return true;
		
		return isParentOf(getParent().getLeft());
	}

	/**
	 * Return true if the node is this.
	 * 
	 * @param p_node some node
	 * 
	 * @return true if this node is p_node
	 */
	
	@Override
	final boolean isParentOf(BaseNode p_node)
	{		
		return (p_node == this);
	}
	
	/**
	 * Nothing is written for this node.
	 * 
	 * @param p_output the output stream
	 * 
	 * @throws IOException
	 */
	
	@Override
	final void serialize(RowOutput p_output) throws IOException
	{
	}
}
