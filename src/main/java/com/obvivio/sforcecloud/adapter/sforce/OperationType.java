/*
 * Bulk job operations, each with the lowercase label sent in the operation element; fromCode maps
 * adapter action codes to them, and fromString maps labels read back from job info.
 */
package com.obvivio.sforcecloud.adapter.sforce;

public enum OperationType
{
    INSERT("insert"),
    UPDATE("update"),
    DELETE("delete"),
    UPSERT("upsert");
 
    private final String name;
   
    private OperationType (String _name)
    {
        name = _name;
    }
   
    public String toString()
    {
        return name;
    }

    /**
     * Codes map as 1 INSERT, 2 DELETE, 3 UPDATE and 4 UPSERT; the default label shares the INSERT
     * branch, so any other code, such as 0 or 5, yields INSERT.
     */
    public static OperationType fromCode (int sqlAction)
    {
        OperationType op;
        switch (sqlAction)
        {
        default:
        case 1:
            op = OperationType.INSERT;
            break;
        case 2:
            op = OperationType.DELETE;
            break;
        case 3:
            op = OperationType.UPDATE;
            break;
        case 4:
            op = OperationType.UPSERT;
            break;
        }
        return op;
    }
    
    public static OperationType fromString (String s)
    {
        // Matches the lowercase label exactly; any other text returns null.
        OperationType opType = null;
        if (s.equals(OperationType.INSERT.toString()))
        {
            opType = OperationType.INSERT;
        }
        else if (s.equals(OperationType.UPDATE.toString()))
        {
            opType = OperationType.UPDATE;
        }
        else if (s.equals(OperationType.DELETE.toString()))
        {
            opType = OperationType.DELETE;
        }
        else if (s.equals(OperationType.UPSERT.toString()))
        {
            opType = OperationType.UPSERT;
        }
        return opType;
    }
}
