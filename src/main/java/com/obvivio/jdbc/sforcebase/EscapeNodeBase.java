/*
 * Wraps the parsed SqlNode of one escape clause with the exception generator and a new SqlWriter
 * that subclasses use to render SQL text.
 */
package com.obvivio.jdbc.sforcebase;

/**
 *
 * Base class for escape clause nodes.
 *
 */
public class EscapeNodeBase
{
	private static String footprint = "$Revision: #1 $";

    // Escape node types
    public static final int TYPE_DATE = 8193;
    public static final int TYPE_TIME = 8194;
    public static final int TYPE_TIMESTAMP = 8196;
    public static final int TYPE_FUNCTION = 8200;
    public static final int TYPE_WHERE = 8208;
    public static final int TYPE_CALL = 8209;
    public static final int TYPE_CALL_RESULT = 8210;
    public static final int TYPE_LIKE_ESCAPE = 8212;

	// ---------- INSTANCE DATA -----------
	SqlExceptionGenerator exceptions;
	SqlWriter output;
	SqlNode node;


    public EscapeNodeBase(SqlNode node, SqlExceptionGenerator exGen)
		{
        this.node = node;

		exceptions = exGen;
        output = new SqlWriter();
		}



	public final int getType()
		{
		return node.type;
		}
}
