/*
 * Holds the Salesforce-specific side of one column read from the schema XML: the audit, custom,
 * label and default attributes, a native type index, and a ValueCodec chosen by SQL type. After
 * readColumn has run, the formatting methods hand non-null values to that codec and write a fixed
 * text themselves for null, and getFieldType turns the type index back into a FieldType. The codec
 * and type index are set only in readColumn, so the value methods depend on it having run first.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap._2006._04.metadata.FieldType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SforceColumn extends MetaColumn
{
    static String revision = "$Revision: #1 $";

    private boolean audit;
    private boolean custom;

    // API type id
    private int typeCode;
    private String label;

    private String defaultValue;

    ValueCodec formatter;


    SforceColumn(SforceObjectMetadata table, int id)
    {
        super(table, id);
    }

    @Override
    protected void readColumn(XMLStreamReader reader)
        throws XMLStreamException
    {

        // The column's own attributes are taken before delegating to the base read; a missing
        // audit or custom attribute means false, and a missing label or default leaves null.
        audit = readBooleanAttribute(reader, SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.AUDIT_ATTR, false);

        custom = readBooleanAttribute(reader, SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.CUSTOM_ATTR, false);

        label = reader.getAttributeValue(SforceMetaSchema.NAMESPACE, SforceMetaSchema.LABEL_ATTR2);

        defaultValue = reader.getAttributeValue(SforceMetaSchema.NAMESPACE,
            SforceMetaSchema.DEFAULT_ATTR);

        super.readColumn(reader);

        // The type index and codec come from the native and SQL types, so they are derived only
        // after the base read of the element.
        typeCode = SforceFieldTypes.indexOfSforceType(getNativeType());

        formatter = SforceFieldTypes.getSqlTypeHandler(getSqlType());
    }

    final boolean isCustom()
    {
        return custom;
    }

    final boolean isAudit()
    {
        return audit;
    }

    final ValueCodec getFormatter()
    {
        return formatter;
    }

    final String getQualifiedName()
    {
        // Joins table and column names with a dot, e.g. table Account and column Name give
        // Account.Name.
        return getTable().getName() + '.' + getName();
    }

    final void appendValue(StringBuilder sb, Object value)
        throws AdapterException
    {

        // A null value is written as the bare text null instead of going to the codec.
        if (value == null) {
            sb.append("null");
        } else {
            formatter.appendString(sb, value);
        }
    }

    final void appendFormatted(SforceAdapter uncolumned, StringBuilder sb, Object obj)
        throws AdapterException
    {

        if (null == obj) {
            // Null shows as #N/A here, unlike appendValue, which writes null.
            sb.append("#N/A");
        } else {
            formatter.appendTyped(uncolumned, this, sb, obj);
        }
    }

    final Element toElement(SforceAdapter writer, Object value, Document xmlDoc)
        throws AdapterException
    {
        return formatter.toElement(writer, this, value, xmlDoc);
    }

    final int getTypeCode()
    {
        return typeCode;
    }

    final FieldType getFieldType()
    {
        // Index 20 splits by nullability: a nullable column is LOOKUP and a required one
        // MASTER_DETAIL; every other index goes through the SforceFieldTypes table.
        if (typeCode == 20) {

            if (this.isNullable()) {
                return FieldType.LOOKUP;
            } else {
                return FieldType.MASTER_DETAIL;
            }
        } else {
            return SforceFieldTypes.getFieldType(typeCode);
        }
    }

    final String getLabel()
    {
        return label;
    }

    @Override
    public String getTypeName()
    {
        return defaultValue;
    }

    @Override
    public int getDataType()
    {
        // Exposes the same index as getTypeCode; SforceMetaSchema.getColumnIndex uses it to index
        // its per-type tables.
        return typeCode;
    }

}
