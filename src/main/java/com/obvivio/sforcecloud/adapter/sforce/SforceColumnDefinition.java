/*
 * Describes one Salesforce type as a column definition by storing its type name and SQL type code
 * in the inherited name and sqlType fields.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition;

class SforceColumnDefinition extends ColumnDefinition
{
    SforceColumnDefinition(String sforceType, int sqlType)
    {
        this.name = sforceType;
        this.sqlType = sqlType;
    }

    @Override
    public String toSqlTypeName(int reportDateType)
    {
        return null;
    }

    @Override
    public int getJdbcType()
    {
        return 0;
    }

}
