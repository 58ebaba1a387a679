/*
 * Holds one getTypeInfo row as public fields, one for each column of that result; callers fill
 * them in and read them directly, since the class has no logic.
 */
package com.obvivio.jdbc.sforcebase;

/**
 * One row of DatabaseMetaData.getTypeInfo.
 */
public class RowData2 {
    public String typeName;
    public short dataType;
    public int precision;
    public String literalPrefix;
    public String literalSuffix;
    public String createParams;
    public short nullable;
    public boolean caseSensitive;
    public short searchable;
    public boolean unsignedAttribute;
    public boolean fixedPrecScale;
    public boolean autoIncrement;
    public String localTypeName;
    public short minimumScale;
    public short maximumScale;
    public int numPrecRadix;
}
