/*
 * Maps Salesforce objects and fields onto the driver's relational metadata. fillMapping describes
 * the queryable objects through the adapter, writes them to a schema file and registers this
 * schema as a listener, while createTable supplies SforceObjectMetadata for each table. A naming
 * mode fixed at construction picks one of two parallel name sets for the ten standard fields, such
 * as Id becoming ID or ROWID, and the name and column-type lookups follow it. The ordinal-keyed
 * overrides describe the native types by reading SforceFieldTypes tables, using the ordinal as the
 * index.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.Connection2;
import com.obvivio.sforcecloud.sql.lib.ResourceLoader;
import com.obvivio.sforcecloud.sql.persist.ConfigStore;
import com.obvivio.sforcecloud.sql.store.ValueFactory;
import com.sforce.soap.partner.Field;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SforceMetaSchema extends MetaSchema
{
    static String revision = "$Revision: #3 $";

    static final int apiVersion = 2;
    static final String NAMESPACE = "http//drivers.example/cloud/native/sforce";

    static final String AUDIT_ATTR = "audit";

    static final String CUSTOM_ATTR = "custom";

    static final String APEX_TYPE_ATTR = "apexType";

    static final String SFORCE_NAME_ATTR = "sforceName";
    static final String KEY_PREFIX_ATTR = "keyPrefix";
    static final String CAN_RETRIEVE_ATTR = "canRetrieve";

    static final String LABEL_ATTR2 = "label";

    static final String DEFAULT_ATTR = "default";

    static final String ROW_ID_COLUMN = "ROWID";
    static final String SYS_NAME_COLUMN = "SYS_NAME";

    /*
     * SYS columns are used with the system mode of name mapping
     */
    static final String SYS_IS_DELETED_COLUMN = "SYS_ISDELETED";
    static final String SYS_CREATED_DATE_COLUMN = "SYS_CREATEDDATE";
    static final String SYS_CREATED_BY_ID_COLUMN = "SYS_CREATEDBYID";
    static final String SYS_LAST_MODIFIED_DATE_COLUMN = "SYS_LASTMODIFIEDDATE";
    static final String SYS_LAST_MODIFIED_BY_ID_COLUMN = "SYS_LASTMODIFIEDBYID";
    static final String SYS_SYSTEM_MOD_STAMP_COLUMN = "SYS_SYSTEMMODSTAMP";
    static final String SYS_LAST_ACTIVITY_DATE_COLUMN = "SYS_LASTACTIVITYDATE";
    static final String SYS_OWNER_ID_COLUMN = "SYS_OWNERID";

    /**
     * Column names for the default naming mode; each has a SYS_ or ROWID counterpart above for
     * system mode.
     */
    static final String ID_COLUMN = "ID";
    static final String NAME_COLUMN = "NAME";

    static final String IS_DELETED_COLUMN = "ISDELETED";
    static final String CREATED_DATE_COLUMN = "CREATEDDATE";
    static final String CREATED_BY_ID_COLUMN = "CREATEDBYID";
    static final String LAST_MODIFIED_DATE_COLUMN = "LASTMODIFIEDDATE";
    static final String LAST_MODIFIED_BY_ID_COLUMN = "LASTMODIFIEDBYID";
    static final String SYSTEM_MOD_STAMP_COLUMN = "SYSTEMMODSTAMP";
    static final String LAST_ACTIVITY_DATE_COLUMN = "LASTACTIVITYDATE";
    static final String OWNER_ID_COLUMN = "OWNERID";

    /**
     * Salesforce field names as the API spells them; these are the keys of both name maps below.
     */
    static final String ID_FIELD = "Id";
    static final String NAME_FIELD = "Name";
    static final String IS_DELETED_FIELD = "IsDeleted";
    static final String CREATED_DATE_FIELD = "CreatedDate";
    static final String CREATED_BY_ID_FIELD = "CreatedById";
    static final String LAST_MODIFIED_DATE_FIELD = "LastModifiedDate";
    static final String LAST_MODIFIED_BY_ID_FIELD = "LastModifiedById";
    static final String SYSTEM_MOD_STAMP_FIELD = "SystemModstamp";
    static final String LAST_ACTIVITY_DATE_FIELD = "LastActivityDate";
    static final String OWNER_ID_FIELD = "OwnerId";

    static final String MASTER_RECORD_ID_FIELD = "MasterRecordId";

    final SforceAdapter2 session;
    final BulkLoadOptions settings;
    /**
     * True when getMapSystemColumns() is 1; it then selects the SYS_ and ROWID names and
     * sysColumnTypes instead of the plain names and columnTypes.
     */
    private boolean sysNameMode;

    /**
     * Writes the schema to the specified <code>filename</code>. An existing
     * file is kept unless a describe is forced or type codes are given.
     * @param filename
     * @return true if a new schema file was freshly written
     */
    @Override
    public boolean fillMapping(Statement2 statement, String filename, Connection2 conn, boolean checkForDescribeAll, HashMap<String, Integer> defaultTypeCodes)
        throws AdapterException
    {
        // The statement must be an SforceAdapter; any other Statement2 makes this cast throw
        // ClassCastException.
        SforceAdapter adapter2 = (SforceAdapter) statement;

        ResourceLoader loader = conn.getResourceLoader();
        boolean schemaExisted;
        boolean success = false;

        // A failed existence check is logged and treated as no file, so a fresh describe and write
        // follow.
        try {
            schemaExisted = loader.exists(filename);
        } catch (IOException e1) {
            ConfigStore.logIOError(filename, e1);
            schemaExisted = false;
        }

        try {
            // A forced describe or supplied type codes discard an existing file; otherwise an
            // existing file is kept, nothing is described or written, and the method returns
            // false.
            if (schemaExisted && (checkForDescribeAll || defaultTypeCodes != null)) {
                /* Remove the old file so that it is written again */
                loader.delete(filename);
                schemaExisted = false;
            }

            // The same set of object names goes both to the describe call and to the writer.
            HashSet<String> tablesWithAnonymousNamesFilter = new HashSet<String>();
            tablesWithAnonymousNamesFilter.add("ActivityHistory");
            tablesWithAnonymousNamesFilter.add("AggregateResult");
            tablesWithAnonymousNamesFilter.add("EmailStatus");
            tablesWithAnonymousNamesFilter.add("FeedComment");
            tablesWithAnonymousNamesFilter.add("FeedPost");
            tablesWithAnonymousNamesFilter.add("FeedTrackedChange");
            tablesWithAnonymousNamesFilter.add("Name");
            tablesWithAnonymousNamesFilter.add("NoteAndAttachment");
            tablesWithAnonymousNamesFilter.add("OpenActivity");
            tablesWithAnonymousNamesFilter.add("ProcessInstanceHistory");
            tablesWithAnonymousNamesFilter.add("UserProfileFeed");
            tablesWithAnonymousNamesFilter.add("ContentDocumentLink");
            tablesWithAnonymousNamesFilter.add("Vote");
            tablesWithAnonymousNamesFilter.add("UserRecordAccess");

            List sobjectList = null;

            if (!schemaExisted) {
                sobjectList = adapter2.describeQueryableObjects(tablesWithAnonymousNamesFilter);
            }

            // A null list, whether from a kept file or from a describe that returned null, leaves
            // success false and writes no file.
            if (sobjectList != null) {
                OutputStream out = null;
                try {
                    NativeMetadataWriter writer =
                        new NativeMetadataWriter(this, tablesWithAnonymousNamesFilter, adapter2.errors);

                    out = loader.openOutput(filename);
                    writer.writeObjects(sobjectList, out);
                    // Closing and nulling the stream marks a finished write; the finally block
                    // sees a non-null stream only when writing failed, and then closes it and
                    // deletes the partial file before the exception propagates.
                    out.close();
                    out = null;
                    success = true;

                } finally {
                    if (out != null) {
                        out.close();
                        loader.delete(filename);
                    }
                }

            }
        } catch (FileNotFoundException e) {
            // Both kinds of I/O failure are wrapped in an AdapterException carrying message and
            // code 98.
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        } catch (IOException e) {
            throw new AdapterException(e, ErrorCodes.getMessage(98), 98);
        }

        // Reached on every path that does not throw, whether or not a file was written.
        adapter2.registerSchemaListener(this);
        return success;
    }

    SforceMetaSchema(SforceAdapter2 session, BulkLoadOptions settings)
    {
        this.session = session;
        this.settings = settings;

        this.sysNameMode = settings.getMapSystemColumns() == 1;
    }

    final boolean isNameColumn(String col)
    {
        // Exact, case-sensitive match against NAME or, in system mode, SYS_NAME.
        String name = sysNameMode ? SYS_NAME_COLUMN : NAME_COLUMN;

        if (col.equals(name)) {
            return true;
        }

        return false;
    }

    final boolean hasColumn(String col)
    {
        // Only the ten standard columns of the active mode count, e.g. SYS_NAME gives false when
        // system mode is off.
        HashMap<String, Integer> map = sysNameMode ? sysColumnTypes : columnTypes;

        return map.containsKey(col);
    }

    final boolean isIdColumn(String col)
    {
        String name = sysNameMode ? ROW_ID_COLUMN : ID_COLUMN;

        if (col.equals(name)) {
            return true;
        }

        return false;
    }

    final int lookupColumnType(String col)
    {

        // The name must be in the active map, as hasColumn checks; a missing key gives null, and
        // unboxing that to int throws NullPointerException.
        HashMap<String, Integer> map = sysNameMode ? sysColumnTypes : columnTypes;

        return map.get(col);
    }

    /**
     * Both maps hold the same ten Salesforce field keys and differ only in the column names they
     * give.
     */
    private static final HashMap<String, String> sforceToColumn = new HashMap<String, String>();
    private static final HashMap<String, String> sforceToSysColumn = new HashMap<String, String>();

    static {
        sforceToColumn.put(ID_FIELD, ID_COLUMN);
        sforceToColumn.put(NAME_FIELD, NAME_COLUMN);
        sforceToColumn.put(IS_DELETED_FIELD, IS_DELETED_COLUMN);
        sforceToColumn.put(CREATED_DATE_FIELD, CREATED_DATE_COLUMN);
        sforceToColumn.put(CREATED_BY_ID_FIELD, CREATED_BY_ID_COLUMN);
        sforceToColumn.put(LAST_MODIFIED_DATE_FIELD, LAST_MODIFIED_DATE_COLUMN);
        sforceToColumn.put(LAST_MODIFIED_BY_ID_FIELD, LAST_MODIFIED_BY_ID_COLUMN);
        sforceToColumn.put(SYSTEM_MOD_STAMP_FIELD, SYSTEM_MOD_STAMP_COLUMN);
        sforceToColumn.put(LAST_ACTIVITY_DATE_FIELD, LAST_ACTIVITY_DATE_COLUMN);
        sforceToColumn.put(OWNER_ID_FIELD, OWNER_ID_COLUMN);

        sforceToSysColumn.put(ID_FIELD, ROW_ID_COLUMN);
        sforceToSysColumn.put(NAME_FIELD, SYS_NAME_COLUMN);
        sforceToSysColumn.put(IS_DELETED_FIELD, SYS_IS_DELETED_COLUMN);
        sforceToSysColumn.put(CREATED_DATE_FIELD, SYS_CREATED_DATE_COLUMN);
        sforceToSysColumn.put(CREATED_BY_ID_FIELD, SYS_CREATED_BY_ID_COLUMN);
        sforceToSysColumn.put(LAST_MODIFIED_DATE_FIELD, SYS_LAST_MODIFIED_DATE_COLUMN);
        sforceToSysColumn.put(LAST_MODIFIED_BY_ID_FIELD, SYS_LAST_MODIFIED_BY_ID_COLUMN);
        sforceToSysColumn.put(SYSTEM_MOD_STAMP_FIELD, SYS_SYSTEM_MOD_STAMP_COLUMN);
        sforceToSysColumn.put(LAST_ACTIVITY_DATE_FIELD, SYS_LAST_ACTIVITY_DATE_COLUMN);
        sforceToSysColumn.put(OWNER_ID_FIELD, SYS_OWNER_ID_COLUMN);
    }

    final boolean hasSforceField(String sforceField)
    {
        // Checking only sforceToColumn answers for both modes, because the two maps hold the same
        // keys.
        return sforceToColumn.containsKey(sforceField);
    }

    @Override
    protected EntityMetadata createTable()
    {
        return new SforceObjectMetadata(this);
    }

    private final boolean isSmallNumber(Field field)
    {
        // Small means integer-valued with at most nine digits, and only when the number mapping
        // setting is 0; e.g. precision 9 and scale 0 qualify, while precision 10 or scale 2 do
        // not.
        return ((settings.getNumberFieldMapping() == 0)
            && (field.getScale() == 0) && (field.getPrecision() <= 9));
    }

    /* Maps the Salesforce field type to the internal type index */
    final int getColumnType(Field field)
    {

        int columnType;
        // The API type name becomes an index through SforceFieldTypes, which the switch maps to
        // the internal column type; indexes 0, 8 and 10 also look at the field itself, splitting
        // on auto-number, on length and HTML formatting, and on isSmallNumber.
        int index = SforceFieldTypes.indexOfTypeName(field.getType().value());
        switch (index) {
        default:
            ErrorCodes.assertCondition(false, "unexpected apex type");
        case 0:
            if (field.isAutoNumber()) {
                columnType = 2;
            } else {
                columnType = 21;
            }
            break;
        case 1:
            columnType = 19;
            break;
        case 2:
            columnType = 15;
            break;
        case 3:
            columnType = 5;
            break;
        case 4:
            columnType = 20;
            break;
        case 5:
            columnType = 3;
            break;
        case 6:
            columnType = 4;
            break;
        case 7:
            columnType = 6;
            break;
        case 8:
            // Length 255 is tested before the HTML flag; that flag is a Boolean that may be null,
            // so it is null-checked before unboxing, and null counts as not HTML.
            if (field.getLength() == 255) {
                columnType = 22;
            } else if (field.isHtmlFormatted() != null && field.isHtmlFormatted()) {
                columnType = 11;
            } else {
                columnType = 14;
            }
            break;
        case 9:
            columnType = 13;
            break;
        case 10:
            // With number mapping 0, a field of scale 0 and precision 7 gives 13, the same as
            // index 9, while precision 12 gives 16.
            if (isSmallNumber(field)) {
                columnType = 13;
            } else {
                columnType = 16;
            }
            break;
        case 11:
            columnType = 17;
            break;
        case 12:
            columnType = 18;
            break;
        case 13:
            columnType = 12;
            break;
        case 14:
            columnType = 7;
            break;
        case 15:
            columnType = 23;
            break;
        case 16:
            columnType = 8;
            break;
        case 17:
            columnType = 24;
            break;
        case 18:
            columnType = 9;
            break;
        case 19:
            columnType = 1;
            break;
        case 20:
            columnType = 10;
            break;
        case 21:
            columnType = 25;
            break;
        case 22:
            columnType = 0;
            break;
        case 23:
            columnType = 26;
            break;
        }

        return columnType;
    }

    /* Returns the JDBC type code used for the field */
    final int getFilterType(Field field)
    {

        int columnType;
        int index = SforceFieldTypes.indexOfTypeName(field.getType().value());
        // Indexes with no case of their own fall to the default, which gives 12 (VARCHAR) except
        // for a non-filterable index 8 field, which gives -1 (LONGVARCHAR).
        switch (index) {

        case 5:
            columnType = -4;
            break;
        case 6:
            columnType = 16;
            break;
        case 7:
        case 11:
            columnType = 8;
            break;
        case 9:
            columnType = 4;
            break;
        case 10:
            // Index 10 follows the same small-number rule as getColumnType: 4 (INTEGER) when
            // small, otherwise 8 (DOUBLE).
            if (isSmallNumber(field)) {
                columnType = 4;
            } else {
                columnType = 8;
            }
            break;
        case 14:
            columnType = 91;
            break;
        case 15:
            columnType = 92;
            break;
        case 16:
            columnType = 93;
            break;

        default:
            if (index == 8 && !field.isFilterable()) {
                columnType = -1;
            } else {
                columnType = 12;
            }

        }

        return columnType;
    }

    /**
     * Column type codes for the system-mode names; columnTypes below gives the same code to each
     * matching plain name, so lookupColumnType returns equal results in both modes.
     */
    private static final HashMap<String, Integer> sysColumnTypes = new HashMap<String, Integer>();
    static {
        sysColumnTypes.put(ROW_ID_COLUMN, 12);
        sysColumnTypes.put(SYS_NAME_COLUMN, 21);
        sysColumnTypes.put(SYS_IS_DELETED_COLUMN, 4);
        sysColumnTypes.put(SYS_CREATED_DATE_COLUMN, 8);
        sysColumnTypes.put(SYS_CREATED_BY_ID_COLUMN, 20);
        sysColumnTypes.put(SYS_LAST_ACTIVITY_DATE_COLUMN, 7);
        sysColumnTypes.put(SYS_LAST_MODIFIED_DATE_COLUMN, 8);
        sysColumnTypes.put(SYS_LAST_MODIFIED_BY_ID_COLUMN, 20);
        sysColumnTypes.put(SYS_OWNER_ID_COLUMN, 20);
        sysColumnTypes.put(SYS_SYSTEM_MOD_STAMP_COLUMN, 8);
    }

    private static final HashMap<String, Integer> columnTypes = new HashMap<String, Integer>();
    static {
        columnTypes.put(ID_COLUMN, 12);
        columnTypes.put(NAME_COLUMN, 21);
        columnTypes.put(IS_DELETED_COLUMN, 4);
        columnTypes.put(CREATED_DATE_COLUMN, 8);
        columnTypes.put(CREATED_BY_ID_COLUMN, 20);
        columnTypes.put(LAST_ACTIVITY_DATE_COLUMN, 7);
        columnTypes.put(LAST_MODIFIED_DATE_COLUMN, 8);
        columnTypes.put(LAST_MODIFIED_BY_ID_COLUMN, 20);
        columnTypes.put(OWNER_ID_COLUMN, 20);
        columnTypes.put(SYSTEM_MOD_STAMP_COLUMN, 8);
    }

    final String toColumnName(String sforcName)
    {

        // Returns null for any field outside the ten standard ones, e.g. Email gives null, while
        // Id gives ID or ROWID by mode.
        HashMap<String, String> map = sysNameMode ? sforceToSysColumn : sforceToColumn;

        return map.get(sforcName);
    }

    /**
     * Objects that addRelatedObjectTypes adds with value 3 when the schema holds them.
     */
    private static final String[] relatedObjectNames = new String[] {"Attachment",
        "ContentVersion", "EntitySubscription", "Event", "FeedComment", "FeedPost",
        "Group", "NewsFeed", "Note", "ProcessInstance",
        "Task", "User", "UserProfileFeed"
    };

    final void addRelatedObjectTypes(HashMap<String, Integer> map)
    {
        // Names that findTable does not find are skipped; found ones are put with value 3,
        // replacing any earlier value under that key.
        for (int i = 0; i < relatedObjectNames.length; ++i) {
            String name = relatedObjectNames[i];
            if (findTable(name) != null) {
                map.put(name, 3);
            }
        }
    }

    @Override
    public Boolean isColumnUpdateable(int ordinal)
    {
        // The ordinal indexes the SforceFieldTypes arrays directly, here and in the other
        // array-backed overrides; an ordinal past an array's length throws
        // ArrayIndexOutOfBoundsException.
        return SforceFieldTypes.boolFlagByType[ordinal];
    }

    @Override
    public Boolean isColumnNullable(int ordinal)
    {
        // TRUE only for SQL type -1; every other type reports FALSE.
        return getColumnSqlType(ordinal) == -1 ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public Boolean isColumnGenerated(int ordinal)
    {
        return Boolean.FALSE;
    }

    @Override
    public int getColumnType(int ordinal)
    {
        // Shifts the zero-based ordinal by one, e.g. ordinal 0 gives 1 and ordinal 25 gives 26.
        return ordinal + 1;
    }

    @Override
    public int getFieldCount()
    {
        return 26;
    }

    @Override
    public String getColumnFieldName(int ordinal)
    {
        return getColumnNativeType(ordinal);
    }

    @Override
    public Integer getColumnFilterable(int ordinal)
    {

        Integer filterable;
        // SQL types -5, 4 and 93 report 0, types 3 and 8 report 18, and all others report null.
        switch (getColumnSqlType(ordinal)) {

        case -5:
        case 4:
        case 93:
            filterable = ValueFactory.toInteger(0);
            break;

        case 3:
        case 8:
            filterable = ValueFactory.toInteger(18);
            break;

        default:
            filterable = null;

        }

        return filterable;
    }

    @Override
    public Integer getColumnScale(int ordinal)
    {

        Integer scale;
        // The same five SQL types as in getColumnFilterable get scale 0; every other type has no
        // scale.
        switch (getColumnSqlType(ordinal)) {

        case -5:
        case 3:
        case 4:
        case 8:
        case 93:
            scale = ValueFactory.toInteger(0);
            break;

        default:
            scale = null;

        }

        return scale;
    }

    @Override
    public String getColumnNativeType(int ordinal)
    {
        return SforceFieldTypes.getSforceTypeName(ordinal);
    }

    @Override
    public Integer getColumnPrecision(int ordinal)
    {
        return ValueFactory.toInteger(SforceFieldTypes.binaryFlagByType[ordinal]);
    }

    @Override
    public Integer getColumnPrimaryKeyOrdinal(int ordinal)
    {

        // Only SQL types 3, 4, -5 and 8 get 10; unlike getColumnScale, type 93 is not among them
        // and gets null.
        int sqlType = getColumnSqlType(ordinal);
        if (
            sqlType != 3
            && sqlType != 4
            && sqlType != -5
            && sqlType != 8
            ) {
            return null;
        }

        return ValueFactory.toInteger(10);
    }

    @Override
    public Integer getColumnLength(int ordinal)
    {

        int length;
        // type 15 takes its length from the settings
        if (ordinal == 15) {
            length = settings.getMultiSelectLength();
        } else {
            length = SforceFieldTypes.maxLengthByType[ordinal];
        }

        return ValueFactory.toInteger(length);
    }

    @Override
    public Integer getColumnPosition(int ordinal)
    {
        return ValueFactory.toInteger(SforceFieldTypes.typeCodeByType[ordinal]);
    }

    @Override
    public int getColumnSqlType(int ordinal)
    {
        return ValueFactory.toInteger(SforceFieldTypes.getSqlType(ordinal));
    }

    @Override
    public Boolean isColumnUnique(int ordinal)
    {

        // Gives FALSE for the same four SQL types that getColumnPrimaryKeyOrdinal accepts, and
        // null for the rest.
        int sqlType = getColumnSqlType(ordinal);
        if (
            sqlType != 3
            && sqlType != 4
            && sqlType != -5
            && sqlType != 8
            ) {

            return null;
        }

        return Boolean.FALSE;
    }

    @Override
    public String getColumnName(int ordinal)
    {
        return SforceFieldTypes.typeAttributesByType[ordinal];
    }

    @Override
    public int getVersion()
    {
        return apiVersion;
    }

    @Override
    public String getSourceName()
    {
        // The key column name follows the naming mode: ROWID in system mode, ID otherwise.
        return sysNameMode ? ROW_ID_COLUMN : ID_COLUMN;
    }

    @Override
    public Integer getColumnIndex(MetaColumn column)

    {

        // The column's data type, its typeCode for an SforceColumn, picks a size rule from
        // decimalDigitsByType: 1 takes the column precision, 2 its length, 3 the table maximum for
        // the type, and any other value leaves 0.
        int ordinal = column.getDataType();
        int length = 0;

        switch (SforceFieldTypes.decimalDigitsByType[ordinal]) {
        case 1:
            length = column.getPrecision();
            // A zero precision is replaced only for type 13, which then reports 10; other types
            // keep 0.
            if (length == 0) {
                if (ordinal == 13) {
                    length = 10;
                }

            }
            break;

        case 2:
            length = column.getLength();
            break;

        case 3:
            length = SforceFieldTypes.maxLengthByType[ordinal];
            break;

        }

        return ValueFactory.toInteger(length);
    }

    @Override
    public Integer getColumnOrdinal(MetaColumn column)
    {

        Integer scale;
        // The same five SQL types as getColumnScale, but the scale comes from the column itself,
        // e.g. a type 3 column with scale 2 gives 2.
        switch (column.getSqlType()) {

        case -5:
        case 3:
        case 4:
        case 8:
        case 93:
            scale = ValueFactory.toInteger(column.getScale());
            break;

        default:
            scale = null;

        }

        return scale;
    }

    @Override
    public String getSourceUrl()
    {
        return SforceAdapter2.lastPathName;
    }

    @Override
    public String getSourcePath()
    {
        return SforceAdapter2.buildId;
    }

}
