package com.obvivio.sforcecloud.adapter.metadata;

/**
 * A cached resolution of a foreign key relation. Contains both the
 * ForeignKeyRelation and the ColumnMapping objects used to resolve it.
 */
public class ResultPair
{
    static String revision = "$Revision: #1 $";
    
    private final ForeignKeyRelation table;
    private final ColumnMapping column;

    public ResultPair(ForeignKeyRelation table, ColumnMapping column)
    {
        this.table = table;
        this.column = column;
    }

    public ColumnMapping getColumn()
    {
        return column;
    }

    /**
     * @return the table
     */
    public ForeignKeyRelation getTable()
    {
        return table;
    }
}
