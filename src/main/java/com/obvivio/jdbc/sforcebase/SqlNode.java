package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Node of the JDBC pre-parser's tree. Leaves carry the statement's tokens as
 * text (whitespace and comments are TRIVIA leaves), so writing the text of the
 * nodes in document order gives the statement back. A clause keyword token
 * owns the clause's content as its children. firstItem/nextItem chain the
 * children that are not trivia.
 */
public class SqlNode
{
	static final int ROOT = 1001;
	static final int STATEMENT = 1002;
	static final int QUERY = 1003;
	static final int INSERT = 1004;
	static final int UPDATE = 1005;
	static final int ESCAPE_STATEMENT = 1006;
	static final int DELETE = 1007;
	static final int FROM = 1008;
	static final int WHERE = 1009;
	static final int LIMIT = 1010;
	static final int HAVING = 1011;
	static final int GROUP_BY = 1012;
	static final int ORDER_BY = 1013;
	static final int LIST = 1014;
	static final int OTHER = 1015;
	static final int TEXT = 1016;
	static final int PARAM = 1018;
	static final int COMMA = 1019;
	static final int TRIVIA = 1020;
	static final int WORD = 1021;
	static final int STRING = 1023;
	static final int NUMBER = 1025;
	static final int QUOTED = 1026;
	static final int PUNCT = 1027;
	static final int GROUP = 1028;
	static final int CONDITION = 1029;
	static final int ESCAPE = 1030;
	static final int FRAGMENT = 1031;
	static final int SORT_KEY = 1032;
	static final int ESCAPE_BIT = 0x2000;

	int type;
	String text;
	SqlNode parentNode;
	SqlNode firstChild;
	SqlNode nextNode;
	SqlNode firstItem;
	SqlNode nextItem;
	private SqlNode lastNode;
	private SqlNode lastItem;

	SqlNode(int type, String text)
	{
		this.type = type;
		this.text = text;
	}

	SqlNode firstChild()
	{
		return firstChild;
	}

	SqlNode nextSibling()
	{
		return nextNode;
	}

	SqlNode next()
	{
		return nextNode;
	}

	SqlNode parent()
	{
		return parentNode;
	}

	SqlNode lastChild()
	{
		return lastNode;
	}

	// The previous sibling, or the parent of a first child.
	SqlNode previous()
	{
		SqlNode p = previousSibling();
		return (p != null) ? p : parentNode;
	}

	// The next node in document order.
	SqlNode nextToken()
	{
		return (firstChild != null) ? firstChild : following();
	}

	private SqlNode following()
	{
		for (SqlNode n = this; n != null; n = n.parentNode)
		{
			if (n.nextNode != null)
			{
				return n.nextNode;
			}
		}
		return null;
	}

	private SqlNode previousSibling()
	{
		if (parentNode == null || parentNode.firstChild == this)
		{
			return null;
		}
		SqlNode p = parentNode.firstChild;
		while (p != null && p.nextNode != this)
		{
			p = p.nextNode;
		}
		return p;
	}

	void add(SqlNode child)
	{
		child.parentNode = this;
		child.nextNode = null;
		child.nextItem = null;
		if (lastNode == null)
		{
			firstChild = child;
		}
		else
		{
			lastNode.nextNode = child;
		}
		lastNode = child;
		if (child.type != TRIVIA)
		{
			if (lastItem == null)
			{
				firstItem = child;
			}
			else
			{
				lastItem.nextItem = child;
			}
			lastItem = child;
		}
	}

	void addChild(SqlNode child)
	{
		add(child);
	}

	void clear()
	{
		for (SqlNode c = firstChild; c != null; c = c.nextNode)
		{
			c.parentNode = null;
		}
		firstChild = null;
		lastNode = null;
		firstItem = null;
		lastItem = null;
	}

	// Puts other in this node's place; this node leaves the tree.
	void replace(SqlNode other)
	{
		if (parentNode == null)
		{
			return;
		}
		SqlNode p = previousSibling();
		other.parentNode = parentNode;
		other.nextNode = nextNode;
		if (p == null)
		{
			parentNode.firstChild = other;
		}
		else
		{
			p.nextNode = other;
		}
		parentNode.relink();
		parentNode = null;
	}

	void detach()
	{
		if (parentNode == null)
		{
			return;
		}
		SqlNode p = previousSibling();
		if (p == null)
		{
			parentNode.firstChild = nextNode;
		}
		else
		{
			p.nextNode = nextNode;
		}
		parentNode.relink();
		parentNode = null;
	}

	/**
	 * Replaces the nodes from first to last (in document order) by sub.
	 * Nodes that only partly lie in the range keep their other children.
	 */
	void replaceRange(SqlNode first, SqlNode last, SqlNode sub, SqlExceptionGenerator context)
		throws SQLException
	{
		ArrayList<SqlNode> range = new ArrayList<SqlNode>();
		SqlNode n = first;
		while (n != last)
		{
			if (n == null)
			{
				throw context.createException(6018, "42000");
			}
			if (n.contains(last))
			{
				n = n.firstChild;
				continue;
			}
			range.add(n);
			n = n.following();
		}
		range.add(last);
		range.get(0).replace(sub);
		for (int i = 1; i < range.size(); i++)
		{
			range.get(i).detach();
		}
	}

	private boolean contains(SqlNode node)
	{
		for (SqlNode n = node.parentNode; n != null; n = n.parentNode)
		{
			if (n == this)
			{
				return true;
			}
		}
		return false;
	}

	void relink()
	{
		lastNode = null;
		firstItem = null;
		lastItem = null;
		for (SqlNode c = firstChild; c != null; c = c.nextNode)
		{
			lastNode = c;
			c.nextItem = null;
			if (c.type != TRIVIA)
			{
				if (lastItem == null)
				{
					firstItem = c;
				}
				else
				{
					lastItem.nextItem = c;
				}
				lastItem = c;
			}
		}
	}
}
