/*
 * Parses one column definition from a token stream into a Salesforce metadata CustomField, and
 * writes existing columns back out as SQL text in the matching grammar. init reads the create
 * grammar (SQL type, optional size, NULL or NOT NULL, EXT_ID, DEFAULT, START WITH).
 * parseColumnChange reads the alter grammar (Sforce type, a LOOKUP or MASTERDETAIL target,
 * REQUIRED, UNIQUE, EXT_ID). Both parsers first set the label, the full name objectName.column__c
 * and the statement name, then check size and options with the static type predicates before
 * filling the field. References are settled later: connect turns an unbound reference into
 * TEXT(18), and bindDescriptor turns a TEXT(18) field into a LOOKUP or MASTER_DETAIL that points
 * at the bound table.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.StatementBase;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.adapter.metadata.SourceMetadata;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.ParsedValue;
import com.obvivio.sforcecloud.sql.SqlRecord;
import com.obvivio.sforcecloud.sql.ValueParser;
import com.sforce.soap._2006._04.metadata.CustomField;
import com.sforce.soap._2006._04.metadata.EncryptedFieldMaskChar;
import com.sforce.soap._2006._04.metadata.EncryptedFieldMaskType;
import com.sforce.soap._2006._04.metadata.FieldType;

import java.util.HashMap;

/**
 * <code>SforceFieldDefinition</code> is responsible for
 * adding a column to a source table.
 */
class SforceFieldDefinition extends StatementBase
{
    // Revision tag.
    static String revisionTag = "$Revision: #1 $";


    // Sforce keywords and identifiers.

    private static final String KEYWORD_REQUIRED = "REQUIRED";
    /**
     * Option keywords of the alter grammar, read by parseColumnChange and written by
     * appendAlterColumnSql; the create grammar uses NOT NULL in place of REQUIRED.
     */
    private static final String KEYWORD_UNIQUE = "UNIQUE";
    private static final String KEYWORD_MASTERDETAIL = "MASTERDETAIL";
    private static final String KEYWORD_LOOKUP = "LOOKUP";

    /**
     * SQL type keywords for init; those that are keys of SQL_TO_SFORCE_TYPES are renamed before
     * the type index lookup, and any other keyword goes to the lookup as written.
     */
    private static final String TYPE_BIGINT = "BIGINT";
    private static final String TYPE_BOOLEAN = "BOOLEAN";
    private static final String TYPE_DECIMAL = "DECIMAL";
    private static final String TYPE_INT = "INT";
    private static final String TYPE_INTEGER = "INTEGER";
    private static final String TYPE_VARCHAR_IGNORECASE = "VARCHAR_IGNORECASE";
    private static final String TYPE_VARCHAR = "VARCHAR";


    // Sforce specific constraints.

    /** Maximum number of digits for a NUMBER precision. */
    static final int NUMBER_PRECISION = 18;

    /** Length of an Sforce ID. */
    static final int ID_LENGTH = 18;

    /** Maximum size of text fields. */
    static final int TEXT_MAX_LENGTH = 255;

    /** Maximum size of encrypted textfields. */
    static final int ENCRYPTED_TEXT_MAX_LENGTH = 175;

    /** Maximum size of Long Text fields. */
    static final int LONG_TEXT_MAX_LENGTH = 32768;

    /**
     * Minimum length of data to make a text field a Long Text field.
     */
    static final int LONG_TEXT_THRESHOLD = 256;


    // Static map of SQL-to-Sforce types.

    private static final HashMap<String, String> SQL_TO_SFORCE_TYPES =
        new HashMap<String, String>();

    static {
        // Only keys of this map are translated; the two VARCHAR keys are also what init uses to
        // mark a text column that may grow into a Long Text Area.
        SQL_TO_SFORCE_TYPES.put(TYPE_BOOLEAN, "CHECKBOX");
        SQL_TO_SFORCE_TYPES.put(TYPE_DECIMAL, "NUMBER");
        // INTEGER is stored under the INT name, so both spellings reach the same index entry.
        SQL_TO_SFORCE_TYPES.put(TYPE_INTEGER, TYPE_INT);
        SQL_TO_SFORCE_TYPES.put(TYPE_VARCHAR_IGNORECASE, "TEXT");
        SQL_TO_SFORCE_TYPES.put(TYPE_VARCHAR, "TEXT");
    }


    // Instance variables.

    /** Sforce "Field" object defining the column. */
    private CustomField field = new CustomField();

    /** Name of the Salesforce object.  */
    private String objectName;

    /** Entity defining the reference if defined, otherwise <code>null</code>. */
    private SourceMetadata referenceTable;

    /** <code>true</code> if this column will implement an auto number. */
    boolean requiresAutoNumber;

    /** <code>true</code> if the object type already has this column. */
    boolean isForeignKey;

    /** <code>true</code> if this column is a #id column. */
    boolean isKeyColumn;

    /** common SQL datatype for the column. */
    private int sqlType;


    //-------------------------------------------------------------------------
    // Look-up methods
    //-------------------------------------------------------------------------

    /**
     * Gets the <code>Field</code> for the column definition.
     */
    final CustomField getField()
    {
        // Returns the held field itself, so changes made afterwards by bindDescriptor, connect or
        // finish are visible through the returned reference.
        return field;
    }


    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type is numeric.
     */
    private static boolean isNumber(FieldType type)
    {
        // PERCENT, NUMBER and CURRENCY share the number rules: precision up to NUMBER_PRECISION,
        // an optional scale, and the check that scale stays below precision.
        return (type == FieldType.PERCENT) ||
               (type == FieldType.NUMBER) ||
               (type == FieldType.CURRENCY);
    }

    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type is text.
     */
    private static boolean isText(FieldType type)
    {
        // Includes the two long text types, so every rule keyed on isText also applies to
        // LONG_TEXT_AREA and HTML.
        return (type == FieldType.TEXT) ||
               (type == FieldType.ENCRYPTED_TEXT) ||
               (type == FieldType.LONG_TEXT_AREA) ||
               (type == FieldType.HTML);
    }
    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type is long text.
     */
    private static boolean isLongText(FieldType type)
    {
        return (type == FieldType.LONG_TEXT_AREA) ||
               (type == FieldType.HTML);
    }

     /**
     * @param type  The type to check.
     * @return <code>true</code> if data type accepts a length.
     */
    private static boolean isSizable(FieldType type)
    {
        // Accepts the same set of types as isLengthed, so a type that may take a size must also be
        // given one unless init treats it as fixed-length.
        if (isNumber(type)) {
            return true;
        }
        if (isText(type)) {
            return true;
        }
        return false;
    }

    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type accepts a scale.
     */
    private static boolean isScalable(FieldType type)
    {
        // Only numeric types take the second size argument; a scale on a text type fails the check
        // with error 11.
        if (isNumber(type)) {
            return true;
        }
        return false;
    }

    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type requires a length.
     */
    private static boolean isLengthed(FieldType type)
    {
        // A type in this set written without a parenthesized size is rejected with error 253.
        if (isNumber(type)) {
            return true;
        }
        if (isText(type)) {
            return true;
        }
        return false;
    }


    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type can be required.
     */
    private static boolean isRequirable(FieldType type)
    {
        // Long text, checkbox, auto number and both reference types cannot be required; for
        // references the append methods express requiredness through MASTER_DETAIL instead.
        return !isLongText(type) &&
                (type != FieldType.CHECKBOX) &&
                (type != FieldType.AUTO_NUMBER) &&
                (type != FieldType.MASTER_DETAIL) &&
                (type != FieldType.LOOKUP);
    }

    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type can be unique.
     */
    private static boolean canBeUnique(FieldType type)
    {
        // Only the two long text types are excluded; finish relies on this to mark every other
        // field unique.
        return !isLongText(type);
    }


    /**
     * @param type  The type to check.
     * @return <code>true</code> if data type can be an external id.
     */
    private static boolean canBeExternalId(FieldType type)
    {
        return !isLongText(type);
    }



    /**
     * @param type  The type to check.
     * @return the maximum length for the data type.
     */
    private static int maxLengthOf(FieldType type)
    {
        // Returns 0 for any type outside the groups below. Example: TEXT gives 255, ENCRYPTED_TEXT
        // 175, NUMBER 18, LONG_TEXT_AREA 32768.
        int max = 0;

        if (isNumber(type)) {
            max = NUMBER_PRECISION;
        } else if (type == FieldType.TEXT) {
            max = TEXT_MAX_LENGTH;
        } else if (type == FieldType.ENCRYPTED_TEXT) {
            max = ENCRYPTED_TEXT_MAX_LENGTH;
        } else if (isLongText(type)) {
            max = LONG_TEXT_MAX_LENGTH;
        }
        return max;
    }


    //-------------------------------------------------------------------------
    // Initialization methods
    //-------------------------------------------------------------------------

    /**
     * Initializes the field being added to a source table.
     *
     * @param statement  The Statement2 executing this operation.
     * @param table  The table for which to alter.
     * @param columnName  The name of the new column.
     * @param record  The columns descriptors.
     * @throws AdapterException
     */
    @Override
    public void init(Statement2 statement, SourceMetadata table, String columnName, SqlRecord record)
            throws AdapterException
    {
        // Both casts assume the adapter's own statement and mapper classes; any other
        // implementation fails with a ClassCastException.
        SforceAdapter adapter = (SforceAdapter)statement;
        SforceMetaSchema objectType = (SforceMetaSchema)table.getMapper();
        this.objectName = table.getEntityName();

        // Column names are matched upper-cased against the schema, while the label and full name
        // keep the caller's spelling.
        String upperColumn = columnName.toUpperCase();
        // These flags drive the final checks: a #name column must be auto number or TEXT(80), a
        // column the object already has must keep its existing type code, and a #id column is
        // accepted only in the #id type form.
        requiresAutoNumber = objectType.isNameColumn(upperColumn);
        isForeignKey = objectType.hasColumn(upperColumn);
        isKeyColumn = objectType.isIdColumn(upperColumn);
        field.setLabel(columnName);
        // For object Invoice__c and column Total this gives Invoice__c.Total__c.
        field.setFullName(this.objectName+ "."+ columnName + "__c");
        setName(columnName);
        int length = 0;
        // The first token is the type; the block below consumes the rest of this column's
        // definition, up to the separating comma or the closing parenthesis.
        String typeName = record.next();
        {
            String saveType = null;
            int scale = 0;
            boolean isTextField = false;

            // The keyword as written is kept for error messages, since typeName is overwritten by
            // the mapped name and later by option tokens.
            saveType = typeName;
            if (SQL_TO_SFORCE_TYPES.containsKey(typeName)) {
                typeName = SQL_TO_SFORCE_TYPES.get(typeName);
                if (saveType.equals(TYPE_VARCHAR) ||
                    saveType.equals(TYPE_VARCHAR_IGNORECASE)) {
                    isTextField = true;
                }
            }
            // An unknown keyword fails here with error 16, naming what was written.
            Integer index = SforceFieldTypes.sforceTypeIndex.get(typeName);
            if (index == null) throw ErrorCodes.errorWithValue(16, saveType);
            sqlType = index.intValue();
            boolean isFixedType = false;
            // Type code 13 has a fixed length and takes no size.
            if (sqlType == 13) {
                // A parenthesized size is rejected for this type because isFixedType is set, and
                // length 9 is what ValueParser receives when checking a DEFAULT value for it.
                isFixedType = true;
                length = 9;
            }

            // Codes with no direct FieldType are handled below: a reference becomes a LOOKUP that
            // NOT NULL may later raise to MASTER_DETAIL, the #id type is accepted only for the
            // schema's #id column, and anything else is unknown.
            FieldType type = SforceFieldTypes.getFieldType(sqlType);
            if (type == null) {
                // Type code 20 is a reference, type code 12 the #id column.
                if (sqlType == 20) {
                    type = FieldType.LOOKUP;
                } else if (sqlType == 12) {
                    // Only an optional PRIMARY KEY may follow; the method then returns without
                    // setting a field type, and isKeyColumn makes hasNext report true and execute
                    // pass.
                    if (isKeyColumn)  {
                        if (record.consumeIf("PRIMARY")) {
                            record.expect("KEY");
                        }
                        typeName = record.next();
                        // Any other trailing token, such as NOT, is rejected with error 11.
                        if (!typeName.equals(",") && !typeName.equals(")")) {
                            throw ErrorCodes.errorWithValue(11, typeName);
                        }
                        record.end();
                        return;
                    }
                    throw adapter.errors.invalidIdColumn(objectType.getSourceName());
                } else {
                    throw ErrorCodes.errorWithValue(16, saveType);
                }
            }
            // The size is parsed as (length) or (length,scale).
            if (record.consumeIf("(")) {
                if (isFixedType || !isSizable(type)) {
                    throw ErrorCodes.errorWithValue(11, "(");
                }
                length = record.nextInt();
                if (length < 0) {
                    throw ErrorCodes.errorCode(254);
                }
                // Text longer than the text maximum becomes a Long Text Area.
                if (isTextField && length > TEXT_MAX_LENGTH) {
                    // Example: VARCHAR(300) maps to TEXT, is switched to LONG_TEXT_AREA, and then
                    // passes the 256 to 32768 range; VARCHAR(100) stays TEXT with a 255 limit. A
                    // type that reached TEXT without a VARCHAR keyword is not switched.
                    type = FieldType.LONG_TEXT_AREA;
                }
                if (length > maxLengthOf(type)) {
                    throw ErrorCodes.errorCode(254);
                }
                // Long text shorter than 256 is rejected even when the long text type is declared
                // directly, for example with size 200.
                if (isLongText(type) && (length < LONG_TEXT_THRESHOLD)) {
                    throw ErrorCodes.errorCode(254);
                }
                if (record.consumeIf(",")) {
                    ErrorCodes.check(isScalable(type), 11);
                    scale = record.nextInt();
                }
                record.expect(")");
            } else if (!isFixedType && (isLengthed(type))) {
                throw ErrorCodes.errorCode(253);
            }

            // Precision must exceed scale: DECIMAL(10,2) gives precision 10 and scale 2, while
            // DECIMAL(5,5) is rejected; with no scale given, scale stays 0.
            if (isNumber(type)) {
                if (scale >= length) {
                    throw adapter.errors.invalidScale();
                }
                field.setPrecision(length);
                field.setScale(scale);
            }
            // Text types, long text included, store the parsed size as the field length.
            if (isText(type)) {
                field.setLength(length);
            }
            // The checkbox default of false is set before the option loop, so a DEFAULT option
            // parsed below replaces it.
            if (type == FieldType.LONG_TEXT_AREA) {
                field.setVisibleLines(3); // Default visible lines for Long Text Area.
            } else if (type == FieldType.HTML) {
                field.setVisibleLines(11); // Default visible lines for HTML Area.
            } else if (type == FieldType.CHECKBOX) {
                field.setDefaultValue("false");
            } else if (type == FieldType.ENCRYPTED_TEXT) {
                field.setMaskChar(EncryptedFieldMaskChar.ASTERISK);
                field.setMaskType(EncryptedFieldMaskType.ALL);
            }

            // Process remainder of column string.

            typeName = record.next();
            // Options may come in any order and may repeat; the loop stops at the comma or closing
            // parenthesis that ends this column, or at an empty token marking the end of input.
            while ((!typeName.equals(",")) && (!typeName.equals(")")) &&
                    (typeName.length() != 0)) {

                if (typeName.equals("NULL")) {
                    field.setRequired(false);
                 } else if (typeName.equals("NOT")) {
                    record.expect("NULL");
                    // NOT NULL on a reference raises it to MASTER_DETAIL without marking it
                    // required; on a checkbox or auto number it is accepted and has no effect.
                    if (type == FieldType.LOOKUP) {
                        type = FieldType.MASTER_DETAIL;
                    } else if (isRequirable(type)) {
                        field.setRequired(true);
                    } else if (isLongText(type)) {
                        throw adapter.errors.invalidOption("NOT NULL", saveType);
                    }
                } else if (typeName.equals("EXT_ID")) {
                    if (!canBeExternalId(type)) {
                        throw adapter.errors.invalidOption("EXT_ID", saveType);
                    }
                    field.setExternalId(true);
                } else if (typeName.equals("DEFAULT")) {
                    // The default is parsed with the handler's SQL type and the declared length
                    // and scale, so it is checked against the column's own size.
                    int handlerType = SforceFieldTypes.getSqlType(sqlType);
                    ParsedValue value = ValueParser.parse(statement.getSqlConnection(), record, handlerType, length, scale);
                    int kind = value.getKind();

                    // Kinds 1, 4 and -4 are literal values, kind 7 a date/time function.
                    if ((kind == 1) ||
                        (kind == 4) ||
                        (kind == -4)) {
                        // A literal that evaluates to null sets no default, which leaves any
                        // earlier one, such as the checkbox false, in place.
                        ValueCodec handler = SforceFieldTypes.getSqlTypeHandler(handlerType);
                        Object references = value.toValue(statement, handlerType);
                        if (references != null) {
                            StringBuilder sb = new StringBuilder();
                            handler.appendDefault(sb, references);
                            field.setDefaultValue(sb.toString());
                        }
                    } else if (kind == 7) {
                        // A date/time function becomes the formula TODAY() or NOW(), chosen by the
                        // parsed value's type; any other function fails with error 46.
                        if (value.isType(9)) {
                            field.setDefaultValue("TODAY()");
                        } else if (value.isType(42)) {
                            field.setDefaultValue("NOW()");
                        } else {
                            throw ErrorCodes.errorCode(46);
                        }
                    } else {
                        throw ErrorCodes.errorCode(46);
                    }
                } else if (typeName.equals("START")) {
                    // The starting number is read before the type check, so a malformed number
                    // fails ahead of the wrong-type error.
                    record.expect("WITH");
                    int start = record.nextInt();
                    if (type != FieldType.AUTO_NUMBER) {
                        throw adapter.errors.invalidOption("START WITH", saveType);
                    }
                    field.setStartingNumber(start);
                } else {
                    throw ErrorCodes.errorWithValue(11, typeName);
                }
                typeName = record.next();
            }
            record.end();

            // The type is stored only here, after NOT NULL may have changed it.
            // isAutoNumberOrText80 reads it back from the field, so this assignment must come
            // before that check.
            field.setType(type);
            if (requiresAutoNumber) {
                if (!isAutoNumberOrText80()) {
                    throw adapter.errors.invalidNameColumnType();
                }
            } else if (isForeignKey) {
                // A column the object already has must be declared again with the same type code;
                // the mismatch error names the existing type.
                int keyType = objectType.lookupColumnType(columnName);
                if (sqlType != keyType) {
                    throw adapter.errors.columnTypeMismatch(columnName, SforceFieldTypes.getSforceTypeName(keyType));
                }
            }
        }

    }
    /**
     * @return <code>true</code> if the column type is valid for a #name column.
     */
    private final boolean isAutoNumberOrText80()
    {
        // Example: VARCHAR(80) qualifies as a #name column, while VARCHAR(81) and INTEGER do not.
        FieldType type = field.getType();
        if ((type == FieldType.AUTO_NUMBER) ||
            ((type == FieldType.TEXT) && (field.getLength().intValue() == 80))) {
            return true;
        }
        return false;
    }

    /**
     * Initializes the field being added to a source table.
     *
     * @param statement  The Statement2 executing this operation.
     * @param table  The source table for which to alter.
     * @param columnName  The name of the new column.
     * @param record  The columns descriptors.
     * @throws AdapterException
     */
    final void parseColumnChange(Statement2 statement, SourceMetadata table,
            String columnName, SqlRecord record) throws AdapterException
    {
        // Sets the same naming state as init; bindDescriptor below depends on objectName and the
        // statement name being set first.
        SforceMetaSchema objectType = (SforceMetaSchema)table.getMapper();
        this.objectName = table.getEntityName();

        String upperColumn = columnName.toUpperCase();
        requiresAutoNumber = objectType.isNameColumn(upperColumn);
        isForeignKey = objectType.hasColumn(upperColumn);
        isKeyColumn = objectType.isIdColumn(upperColumn);
        field.setLabel(columnName);
        field.setFullName(this.objectName+ "."+ columnName + "__c");
        setName(columnName);

        SforceAdapter adapter = (SforceAdapter)statement;
        String typeName = record.next();
        String saveType = typeName;
        // Unlike init, the type token is looked up unchanged, so the alter grammar uses Sforce
        // type names rather than the SQL keywords in SQL_TO_SFORCE_TYPES.
        Integer index = SforceFieldTypes.sforceTypeIndex.get(typeName);
        if (index == null) {
            throw ErrorCodes.errorWithValue(16, typeName);
        }
        sqlType = index.intValue();
        int length = 0;
        int scale = 0;
        FieldType type = null;
        // Type code 20 is a reference to another table.
        if (sqlType == 20) {
            // A reference is written as TYPE LOOKUP Target or TYPE MASTERDETAIL Target; the target
            // is resolved through the statement's adapter, and an unknown table fails with error
            // 22.
            typeName = record.next();
            if (typeName.equals(KEYWORD_LOOKUP)) {
                type = FieldType.LOOKUP;
            } else if (typeName.equals(KEYWORD_MASTERDETAIL)) {
                type = FieldType.MASTER_DETAIL;
            } else {
                throw ErrorCodes.errorWithValue(11, typeName);
            }
            typeName = record.nextIdentifier();

            SourceTable target = statement.getTable().getAdapter().getTable(typeName);
            if (target == null) {
                throw ErrorCodes.errorCode(22);
            }
            // The type must be set before bindDescriptor, which keeps LOOKUP or MASTER_DETAIL as
            // they are and converts only TEXT(18).
            field.setType(type);
            bindDescriptor(target);
        } else {
            type = SforceFieldTypes.getFieldType(sqlType);
            if (type == null) {
                throw ErrorCodes.errorWithValue(16, typeName);
            }
        }
        field.setType(type);

        // Only numeric types get precision and scale in this path.
        boolean isFixedType = isNumber(type);

        if (record.consumeIf("(")) {
            length = record.nextInt();
            ErrorCodes.check(isSizable(type), 11);
            if (length < 0) {
                throw ErrorCodes.errorCode(254);
            }
            // No VARCHAR-to-long-text switch happens here, so a TEXT size over 255 is rejected
            // rather than converted.
            if (length > maxLengthOf(type)) {
                throw ErrorCodes.errorCode(254);
            }
            if (isLongText(type) && (length < LONG_TEXT_THRESHOLD)) {
                throw ErrorCodes.errorCode(254);
            }
            if (record.consumeIf(",")) {
                ErrorCodes.check(isScalable(type), 11);
                scale = record.nextInt();
            }
            record.expect(")");
        } else {
            if (isLengthed(type)) {
                throw ErrorCodes.errorCode(253);
            }
        }
        if (isFixedType) {
            // Same rule as in init: the scale must be below the precision.
            if (scale >= length) {
                throw adapter.errors.invalidScale();
            }
            field.setPrecision(length);
            field.setScale(scale);
        }
        if (isText(type)) {
            field.setLength(length);
        }
        if (type == FieldType.LONG_TEXT_AREA) {
            field.setVisibleLines(3); // Default visible lines for Long Text Area.
        } else if (type == FieldType.HTML) {
            field.setVisibleLines(11); // Default visible lines for HTML Area.
        } else if (type == FieldType.CHECKBOX) {
            field.setDefaultValue("false");
        }

        // Process remainder of column string.

        typeName = record.next();
        // Only REQUIRED, UNIQUE and EXT_ID are accepted here; NULL, NOT NULL, DEFAULT and START
        // WITH from the create grammar fail with error 11.
        while ((!typeName.equals(",")) && (!typeName.equals(")")) &&
                (typeName.length() != 0)) {

            if (typeName.equals(KEYWORD_REQUIRED)) {
                // Unlike NOT NULL in init, REQUIRED on a type that cannot be required is an error;
                // it is not ignored, and it does not turn a lookup into master-detail.
                if (!isRequirable(type)) {
                    throw adapter.errors.invalidOption(KEYWORD_REQUIRED, saveType);
                }
                field.setRequired(true);
            } else if (typeName.equals(KEYWORD_UNIQUE)) {
                if (!canBeUnique(type)) {
                    throw adapter.errors.invalidOption(KEYWORD_UNIQUE, saveType);
                }
                field.setUnique(true);
            } else if (typeName.equals("EXT_ID")) {
                if (!canBeExternalId(type)) {
                    throw adapter.errors.invalidOption("EXT_ID", saveType);
                }
                field.setExternalId(true);
            } else {
                throw ErrorCodes.errorWithValue(11, typeName);
            }
            typeName = record.next();
        }
        record.end();
    }


    /**
     * Appends column definition for SQL column create/alter statement.
     */
    static void appendColumnSql(StringBuilder sb, ColumnMapping column) throws AdapterException
    {
        // Output has the form name TYPE[(size[,scale])] [NOT NULL] [EXT_ID] [DEFAULT ...], the
        // create grammar that init reads.
        sb.append(column.getName());
        sb.append(" ");
        SforceColumn info = (SforceColumn)column.getColumn();
        int type = info.getTypeCode();
        // Type codes 19 and 15 are written as type code 22.
        if (type == 19 || type == 15) {
            type = 22;
        }
        String typeName = SforceFieldTypes.getSforceTypeName(type);
        sb.append(typeName);

        // A column that is not nullable is written with NOT NULL; for a reference, init turns that
        // back into MASTER_DETAIL.
        boolean isRequired = !info.isNullable();
        FieldType fieldType = SforceFieldTypes.getFieldType(type);
        if (fieldType == null) {
            // The #id column stops after its type name; its constraint comes from
            // appendConstraintSql as PRIMARY KEY.
            if (type == 12) {
                return; // ignore this column, since it will be the ID column.
            } else if (type == 20) {
                // NOT NULL is written here directly because MASTER_DETAIL fails isRequirable, so
                // the later check does not add it a second time.
                if (isRequired) {
                    fieldType = FieldType.MASTER_DETAIL;
                    sb.append(" ");
                    sb.append("NOT");
                    sb.append(" ");
                    sb.append("NULL");
                } else {
                    fieldType = FieldType.LOOKUP;
                }
            } else {
                throw ErrorCodes.errorWithValue(16, info.getName());
            }
        } else {
            boolean isFixedType = isNumber(fieldType);
            boolean isAutoNumber = (type == 13);
            // Auto number is written without a size, since init rejects one for that fixed-length
            // type. Numbers use precision and scale, and text uses length: a NUMBER with precision
            // 10 and scale 2 gives (10,2), and a TEXT of length 80 gives (80).
            if (!isAutoNumber && isSizable(fieldType)) {
                sb.append("(");
                int prec = info.getLength();
                if (isFixedType) {
                    prec = info.getPrecision();
                }
                sb.append(prec);
                if (isScalable(fieldType)) {
                    sb.append(",");
                    sb.append(info.getScale());
                }
                sb.append(")");
            }
        }

        if (isRequired && isRequirable(fieldType)) {
            sb.append(" ");
            sb.append("NOT");
            sb.append(" ");
            sb.append("NULL");
        }
        // EXT_ID is left out for long text, which init would reject.
        if (info.isExternalId() && canBeExternalId(fieldType)) {
            sb.append(" ");
            sb.append("EXT_ID");
        }

        String defaultValue = info.getTypeName();
        if (defaultValue != null) {
            sb.append(" ");
            sb.append("DEFAULT");
            sb.append(" ");
            sb.append(defaultValue);
        }
    }

    /**
     * Appends constraint for SQL column create/alter statement.
     */
    static void appendConstraintSql(StringBuilder sb, ColumnMapping column) throws AdapterException
    {
        // Each constraint starts with a comma, so the caller can append it after the column list.
        SforceColumn info = (SforceColumn)column.getColumn();
        SforceMetaSchema type = (SforceMetaSchema)info.getTable().getMapper();
        int sqlTypeId = info.getTypeCode();
        // A #id column gives PRIMARY KEY whether or not the object type already has it.
        if (sqlTypeId == 12) {
                sb.append(", ");
                sb.append("PRIMARY");
                sb.append(" ");
                sb.append("KEY");
                sb.append(" (");
                sb.append(column.getName());
                sb.append(")");
        } else if (!type.hasColumn(column.getName())) {
            if (sqlTypeId == 20) {
                sb.append(", ");
                sb.append("FOREIGN");
                sb.append(" ");
                sb.append("KEY");
                sb.append(" (");
                sb.append(column.getName());
                sb.append(") ");
                sb.append("REFERENCES");
                sb.append(" ");
    	        // A reference column with no recorded relation fails with error 265, naming the
    	        // column.
    	        ForeignKeyRelation fkRelation = column.getTable().getAdapter().findRelationByColumn(column);
    	        if (fkRelation == null) {
    	            throw ErrorCodes.errorWithValue(265, column.getName());
    	        }
                sb.append(fkRelation.getPrimaryKeyTable().getName());
                sb.append(" (");
                sb.append(type.getSourceName());
                sb.append(")");
            } else {
                // UNIQUE is written only for unique columns whose type allows it, so long text is
                // skipped.
                if (info.isUnique()) {
                    FieldType fieldType = SforceFieldTypes.getFieldType(sqlTypeId);
                    if (canBeUnique(fieldType)) {
                        sb.append(", ");
                        sb.append("UNIQUE");
                        sb.append(" (");
                        sb.append(column.getName());
                        sb.append(")");
                    }
                }
            }
        }
    }

    /**
     * Appends column alteration for SQL column create/alter statement.
     */
    static void appendAlterColumnSql(StringBuilder sb, ColumnMapping column) throws AdapterException
    {
        // Output has the alter form read by parseColumnChange: name TYPE LOOKUP|MASTERDETAIL
        // Target for references, otherwise name TYPE (size[,scale]), followed by REQUIRED, UNIQUE,
        // EXT_ID and DEFAULT where they apply.
        sb.append(column.getName());
        sb.append(" ");
        SforceColumn info = (SforceColumn)column.getColumn();
        int type = info.getTypeCode();
        // Type codes 19 and 15 are written as type code 22.
        if (type == 19 || type == 15) {
            type = 22;
        }
        String typeName = SforceFieldTypes.getSforceTypeName(type);
        sb.append(typeName);
        sb.append(" ");

        // References are chosen here by isReference rather than by type code, and requiredness
        // selects MASTERDETAIL over LOOKUP.
        boolean isReference = info.isReference();

        boolean isRequired = !info.isNullable();
        FieldType fieldType = null;
        if (isReference) {
            if (isRequired) {
                fieldType = FieldType.MASTER_DETAIL;
                sb.append(KEYWORD_MASTERDETAIL);
            } else {
                fieldType = FieldType.LOOKUP;
                sb.append(KEYWORD_LOOKUP);
            }
            sb.append(" ");
	        ForeignKeyRelation relation = column.getTable().getAdapter().findRelationByColumn(column);
	        if (relation == null) {
	            throw ErrorCodes.errorWithValue(265, column.getName());
	        }
            sb.append(relation.getPrimaryKeyTable().getName());
        } else {
            fieldType = SforceFieldTypes.getFieldType(type);
            if (fieldType == null) {
                throw ErrorCodes.errorWithValue(16, info.getName());
            }
        }
        boolean isFixedType = isNumber(fieldType);
        boolean isAutoNumber = (type == 13);
        // Reference types are not sizable, so no parentheses follow the target table name.
        if (!isAutoNumber && isSizable(fieldType)) {
            sb.append("(");
            int prec = info.getLength();
            if (isFixedType) {
                prec = info.getPrecision();
            }
            sb.append(prec);
            if (isScalable(fieldType)) {
                sb.append(",");
                sb.append(info.getScale());
            }
            sb.append(")");
        }

        // MASTER_DETAIL fails isRequirable, so a required reference carries its requiredness only
        // through the MASTERDETAIL keyword.
        if (isRequired && isRequirable(fieldType)) {
            sb.append(" ");
            sb.append(KEYWORD_REQUIRED);
        }
        if (info.isUnique() && canBeUnique(fieldType)) {
            sb.append(" ");
            sb.append(KEYWORD_UNIQUE);
        }
        if (info.isExternalId() && canBeExternalId(fieldType)) {
            sb.append(" ");
            sb.append("EXT_ID");
        }

        String defaultValue = info.getTypeName();
        if (defaultValue != null) {
            sb.append(" ");
            sb.append("DEFAULT");
            sb.append(" ");
            sb.append(defaultValue);
        }
    }

    //-------------------------------------------------------------------------
    // Execution methods
    //-------------------------------------------------------------------------

    /**
     * @return <code>true</code> if column is an #id column.
     */
    @Override
    public boolean hasNext()
    {
        // Reports true exactly when the column matched the schema's #id column in init or
        // parseColumnChange.
        return isKeyColumn;
    }

    /**
     * Performs initial validation of the column.
     */
    @Override
    public void execute() throws AdapterException
    {
        // Any column that is not the #id column fails with error 16, naming its type.
        if (!isKeyColumn) {
            throw ErrorCodes.errorWithValue(16, SforceFieldTypes.getSforceTypeName(sqlType));
        }
    }


    // Standard Metadata methods.
    @Override
    public void bindDescriptor(SourceMetadata reference) throws AdapterException
    {
        this.referenceTable = reference;
        FieldType type = field.getType();
        // TEXT(18) is the form connect gives an unbound reference, and 18 equals ID_LENGTH; the
        // length is cleared because a reference carries none. A required field becomes
        // MASTER_DETAIL with relationship order 0, any other becomes LOOKUP, and required is
        // cleared either way.
        if (type == FieldType.TEXT && field.getLength().intValue() == 18) {
            field.setLength(null);
            Boolean required = field.isRequired();
            if ((required != null) && required.booleanValue()) {
                field.setRelationshipOrder(0);
                type = FieldType.MASTER_DETAIL;
            } else {
                type = FieldType.LOOKUP;
            }
            field.setRequired(null);
            field.setType(type);
        } else if ((type != FieldType.MASTER_DETAIL) && (type != FieldType.LOOKUP)) {
            // Any type other than TEXT(18) or an existing reference fails with error 16.
            throw ErrorCodes.errorWithValue(16, type.toString());
        }
        field.setReferenceTo(this.referenceTable.getEntityName());
        String obj = this.objectName;
        // The relationship name is the object name without __c plus the column name, cut to 40
        // characters: object Invoice__c and column Account give InvoiceAccount.
        if (obj.endsWith("__c")) {
            obj= obj.substring(0, obj.length() - 3);
        }
        obj += getName();
        if (obj.length() > 40) {
            obj = obj.substring(0, 40);
        }
        field.setRelationshipName(obj);
        field.setRelationshipLabel(obj);
    }


    /**
     * Marks every field unique except the two long text types, judged by the field's type at the
     * time of the call.
     */
    @Override
    public void finish() throws AdapterException
    {
        if (canBeUnique(field.getType())) {
            field.setUnique(true);
        }
    }


    /**
     * Null until bindDescriptor sets it, and it stays null for unbound references that connect
     * converts.
     */
    @Override
    public SourceMetadata getDescriptor()
    {
        return referenceTable;
    }

    /**
     * Converts only a reference that has no bound table and is not an existing column; afterwards
     * its type code is 21 and its field is TEXT(18), which a later bindDescriptor call would turn
     * back into a reference.
     */
    @Override
    public void connect(Statement2 statement) throws AdapterException {
        // An unbound reference that is not an existing column becomes a TEXT(18) field.
        if (((sqlType == 20) && (referenceTable == null)) && !isForeignKey) {
            field.setType(FieldType.TEXT);
            sqlType = 21;
            field.setLength(18);
        }
    }
}
