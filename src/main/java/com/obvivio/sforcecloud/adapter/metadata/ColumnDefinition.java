/*
 * Abstract description of one column that subclasses fill in: SQL type, size, precision, scale,
 * nullability and names. Each subclass supplies its own JDBC type code and a type name for a given
 * dialect.
 */
package com.obvivio.sforcecloud.adapter.metadata;

public abstract class ColumnDefinition extends MetadataElement {

    static String revision = "$Revision: #1 $";

    protected int sqlType;

    protected int size;

    protected int precision;

    protected int scale;

    protected boolean nullable;

    protected String name2;

    protected String displayName;

    public int getSqlType() {
        return sqlType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public int getSize() {
        return size;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    /**
     * Returns the name2 field, not the name inherited from MetadataElement.
     */
    public String getName4() {
        return name2;
    }

    public String getDisplayName() {
        return displayName;
    }

    public abstract int getJdbcType();

    public abstract String toSqlTypeName(int dialect);
}
