/*
 * Answers JDBC metadata queries for a connection. It gives fixed capability answers, reads driver
 * version numbers from a per-driver properties file, parses database versions out of the engine's
 * version text, and builds catalogue result sets. Each catalogue method sends its raw arguments as
 * hints to the back-end factory's getMetadata. It also turns each argument into a filter triple of
 * column number, value and pattern flag; rows() records the triples and, when any exist, wraps the
 * back-end cursor in a FilteredResultSet. result() then gives the cursor a typed column layout
 * built by layout() from one of the compact column strings, and opens it through a forward-only,
 * read-only statement of the connection. init must run, directly or through the two-argument
 * constructor, before any method that reads the connection or factory fields.
 */
package com.obvivio.jdbc.sforcebase;

import com.obvivio.sforceutil.PropertiesLoader;
import com.obvivio.sforceutil.SforceException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * The driver's DatabaseMetaData.  Its rows come from the back end's CloudResultFactory: this class gives
 * each result the columns JDBC defines, filters the rows by the name patterns (FilteredResultSet) and reads
 * the driver's versions from the driver's properties file (&lt;driver&gt;.properties beside its Driver class:
 * driverMajorVersion, driverMinorVersion, buildid).
 */
public class BaseDatabaseMetaData implements DatabaseMetaData {
    /**
     * Set by init; read by nearly every method for the open check, value factory, case settings,
     * transaction support and driver name.
     */
    protected BaseConnection connection;
    /**
     * Back end that supplies the raw metadata cursors, the type-info rows and the engine version
     * text parsed by the version methods.
     */
    protected CloudResultFactory factory;
    /**
     * Turns checked failures, such as a missing driver class or properties file, into
     * SQLExceptions; FilteredResultSet also receives it in rows().
     */
    protected SqlExceptionGenerator exceptions;

    // JDBC column layouts, "NAME TYPE" with S VARCHAR, I INTEGER, H SMALLINT, B BOOLEAN, L BIGINT
    private static final String PROCEDURES = "PROCEDURE_CAT S,PROCEDURE_SCHEM S,PROCEDURE_NAME S,RESERVED1 S,RESERVED2 S,"
        + "RESERVED3 S,REMARKS S,PROCEDURE_TYPE H,SPECIFIC_NAME S";
    /**
     * Each layout's column order fixes the column numbers used by the filter triples, which count
     * from 1. Reordering or inserting a column means renumbering the filters that use this layout.
     */
    private static final String PROCEDURE_COLUMNS = "PROCEDURE_CAT S,PROCEDURE_SCHEM S,PROCEDURE_NAME S,COLUMN_NAME S,"
        + "COLUMN_TYPE H,DATA_TYPE I,TYPE_NAME S,PRECISION I,LENGTH I,SCALE H,RADIX H,NULLABLE H,REMARKS S,COLUMN_DEF S,"
        + "SQL_DATA_TYPE I,SQL_DATETIME_SUB I,CHAR_OCTET_LENGTH I,ORDINAL_POSITION I,IS_NULLABLE S,SPECIFIC_NAME S";
    private static final String TABLES = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,TABLE_TYPE S,REMARKS S,TYPE_CAT S,"
        + "TYPE_SCHEM S,TYPE_NAME S,SELF_REFERENCING_COL_NAME S,REF_GENERATION S";
    private static final String COLUMNS = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,COLUMN_NAME S,DATA_TYPE I,TYPE_NAME S,"
        + "COLUMN_SIZE I,BUFFER_LENGTH I,DECIMAL_DIGITS I,NUM_PREC_RADIX I,NULLABLE I,REMARKS S,COLUMN_DEF S,SQL_DATA_TYPE I,"
        + "SQL_DATETIME_SUB I,CHAR_OCTET_LENGTH I,ORDINAL_POSITION I,IS_NULLABLE S,SCOPE_CATALOG S,SCOPE_SCHEMA S,"
        + "SCOPE_TABLE S,SOURCE_DATA_TYPE H,IS_AUTOINCREMENT S,IS_GENERATEDCOLUMN S";
    private static final String COLUMN_PRIVILEGES = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,COLUMN_NAME S,GRANTOR S,"
        + "GRANTEE S,PRIVILEGE S,IS_GRANTABLE S";
    private static final String TABLE_PRIVILEGES = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,GRANTOR S,GRANTEE S,"
        + "PRIVILEGE S,IS_GRANTABLE S";
    /**
     * Shared by getBestRowIdentifier and getVersionColumns, which return the same JDBC columns.
     */
    private static final String ROW_IDENTIFIER = "SCOPE H,COLUMN_NAME S,DATA_TYPE I,TYPE_NAME S,COLUMN_SIZE I,"
        + "BUFFER_LENGTH I,DECIMAL_DIGITS H,PSEUDO_COLUMN H";
    private static final String PRIMARY_KEYS = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,COLUMN_NAME S,KEY_SEQ H,PK_NAME S";
    /**
     * Columns 1 to 3 are the parent table's catalog, schema and name, and columns 5 to 7 are the
     * foreign table's; getCrossReference filters on exactly these positions.
     */
    private static final String FOREIGN_KEYS = "PKTABLE_CAT S,PKTABLE_SCHEM S,PKTABLE_NAME S,PKCOLUMN_NAME S,"
        + "FKTABLE_CAT S,FKTABLE_SCHEM S,FKTABLE_NAME S,FKCOLUMN_NAME S,KEY_SEQ H,UPDATE_RULE H,DELETE_RULE H,FK_NAME S,"
        + "PK_NAME S,DEFERRABILITY H";
    private static final String TYPE_INFO = "TYPE_NAME S,DATA_TYPE I,PRECISION I,LITERAL_PREFIX S,LITERAL_SUFFIX S,"
        + "CREATE_PARAMS S,NULLABLE H,CASE_SENSITIVE B,SEARCHABLE H,UNSIGNED_ATTRIBUTE B,FIXED_PREC_SCALE B,AUTO_INCREMENT B,"
        + "LOCAL_TYPE_NAME S,MINIMUM_SCALE H,MAXIMUM_SCALE H,SQL_DATA_TYPE I,SQL_DATETIME_SUB I,NUM_PREC_RADIX I";
    /**
     * NON_UNIQUE is column 4, which getIndexInfo filters on when only unique indexes are asked
     * for.
     */
    private static final String INDEX_INFO = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,NON_UNIQUE B,INDEX_QUALIFIER S,"
        + "INDEX_NAME S,TYPE H,ORDINAL_POSITION H,COLUMN_NAME S,ASC_OR_DESC S,CARDINALITY L,PAGES L,FILTER_CONDITION S";
    private static final String UDTS = "TYPE_CAT S,TYPE_SCHEM S,TYPE_NAME S,CLASS_NAME S,DATA_TYPE I,REMARKS S,BASE_TYPE H";
    private static final String SUPER_TYPES = "TYPE_CAT S,TYPE_SCHEM S,TYPE_NAME S,SUPERTYPE_CAT S,SUPERTYPE_SCHEM S,"
        + "SUPERTYPE_NAME S";
    private static final String SUPER_TABLES = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,SUPERTABLE_NAME S";
    private static final String ATTRIBUTES = "TYPE_CAT S,TYPE_SCHEM S,TYPE_NAME S,ATTR_NAME S,DATA_TYPE I,ATTR_TYPE_NAME S,"
        + "ATTR_SIZE I,DECIMAL_DIGITS I,NUM_PREC_RADIX I,NULLABLE I,REMARKS S,ATTR_DEF S,SQL_DATA_TYPE I,SQL_DATETIME_SUB I,"
        + "CHAR_OCTET_LENGTH I,ORDINAL_POSITION I,IS_NULLABLE S,SCOPE_CATALOG S,SCOPE_SCHEMA S,SCOPE_TABLE S,SOURCE_DATA_TYPE H";
    private static final String CLIENT_INFO = "NAME S,MAX_LEN I,DEFAULT_VALUE S,DESCRIPTION S";
    private static final String FUNCTIONS = "FUNCTION_CAT S,FUNCTION_SCHEM S,FUNCTION_NAME S,REMARKS S,FUNCTION_TYPE H,"
        + "SPECIFIC_NAME S";
    private static final String FUNCTION_COLUMNS = "FUNCTION_CAT S,FUNCTION_SCHEM S,FUNCTION_NAME S,COLUMN_NAME S,"
        + "COLUMN_TYPE H,DATA_TYPE I,TYPE_NAME S,PRECISION I,LENGTH I,SCALE H,RADIX H,NULLABLE H,REMARKS S,"
        + "CHAR_OCTET_LENGTH I,ORDINAL_POSITION I,IS_NULLABLE S,SPECIFIC_NAME S";
    private static final String PSEUDO_COLUMNS = "TABLE_CAT S,TABLE_SCHEM S,TABLE_NAME S,COLUMN_NAME S,DATA_TYPE I,"
        + "COLUMN_SIZE I,DECIMAL_DIGITS I,NUM_PREC_RADIX I,COLUMN_USAGE S,REMARKS S,CHAR_OCTET_LENGTH I,IS_NULLABLE S";
    /**
     * TABLE_SCHEM comes first here, so getSchemas filters the catalog on column 2 and the schema
     * on column 1.
     */
    private static final String SCHEMAS = "TABLE_SCHEM S,TABLE_CATALOG S";

    /**
     * Leaves every field null; init must be called before any method that touches the connection
     * or factory, or it fails with a NullPointerException.
     */
    public BaseDatabaseMetaData() {
    }

    public BaseDatabaseMetaData(BaseConnection connection, CloudResultFactory factory) throws SQLException {
        init(connection, factory);
    }

    /** A connection not yet open (the driver's version banner) reports errors from the base catalogue. */
    public void init(BaseConnection connection, CloudResultFactory factory) throws SQLException {
        this.connection = connection;
        this.factory = factory;
        // Errors come from the connection's own generator when it has one; the fallback below is
        // used only when that call returns null.
        this.exceptions = connection.errorFactory();
        if (exceptions == null) {
            exceptions = new TypedSqlExceptionGenerator();
            exceptions.init(new BaseMessages(), false);
        }
    }

    // ---- versions

    /** The properties file of a driver: &lt;name&gt;.properties beside com.obvivio.jdbc.&lt;name&gt;.&lt;Name&gt;Driver. */
    private static Properties driverProperties(Class<?> driverClass, String name) throws SforceException {
        // The file name is always lower case, whatever the case of the driver name.
        return new PropertiesLoader(driverClass, name.toLowerCase() + ".properties").load();
    }

    /**
     * A missing key defaults to "", which fails to parse. So a missing key, an empty value and
     * non-numeric text all give 0. Surrounding spaces are trimmed first, so " 3 " reads as 3.
     */
    private static int number(Properties p, String key) {
        try {
            return Integer.parseInt(p.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A version number (driverMajorVersion, driverMinorVersion) from the driver's properties file; 0 without one. */
    public static int getVersionNumber(String key, java.sql.Driver driver) {
        // The prefix before the last "Driver" in the class's simple name picks the file: a class
        // XyzDriver reads xyz.properties beside it.
        String simple = driver.getClass().getSimpleName();
        try {
            // With no "Driver" in the name, lastIndexOf gives -1 and substring(0, -1) throws. That
            // case, and a file that cannot be loaded, both end in 0 rather than an exception.
            return number(driverProperties(driver.getClass(), simple.substring(0, simple.lastIndexOf("Driver"))), key);
        } catch (SforceException e) {
            return 0;
        } catch (StringIndexOutOfBoundsException e) {
            return 0;
        }
    }

    private Properties driverProperties() throws SQLException {
        // Unlike getVersionNumber, this builds the class name from the connection's name: "Xyz"
        // loads com.obvivio.jdbc.xyz.XyzDriver and then xyz.properties beside it.
        String name = connection.name;
        try {
            // Both a missing driver class and a failed file load surface as SQLExceptions from the
            // connection's error generator.
            return driverProperties(Class.forName("com.obvivio.jdbc." + name.toLowerCase() + "." + name + "Driver"), name);
        } catch (ClassNotFoundException e) {
            throw exceptions.wrapException(e);
        } catch (SforceException e) {
            throw exceptions.wrapException(e);
        }
    }

    /** major.minor.build from the driver's properties file. */
    public String getDriverVersion() throws SQLException {
        // Unlike the two int getters below, this lets a missing class or file throw instead of
        // reporting zeros.
        Properties p = driverProperties();
        // The build id is copied as text, not parsed, and defaults to "0". For example, major 2,
        // minor 1 and buildid 345 give "2.1.345", while a file with only buildid gives "0.0.345".
        return number(p, "driverMajorVersion") + "." + number(p, "driverMinorVersion") + "." + p.getProperty("buildid", "0");
    }

    /**
     * A missing driver class or properties file gives 0, since this JDBC method cannot throw.
     */
    public int getDriverMajorVersion() {
        try {
            return number(driverProperties(), "driverMajorVersion");
        } catch (SQLException e) {
            return 0;
        }
    }

    public int getDriverMinorVersion() {
        try {
            return number(driverProperties(), "driverMinorVersion");
        } catch (SQLException e) {
            return 0;
        }
    }

    public String getDriverName() throws SQLException {
        // For a connection named "Xyz" this returns "Xyz JDBC Driver".
        return connection.name + " JDBC Driver";
    }

    /** The engine's name: its version text up to "(". */
    public String getDatabaseProductName() throws SQLException {
        // The back end is asked again on each call; nothing is cached here.
        String v = factory.getEngineVersion();
        int split = v.indexOf('(');
        // For "Engine (5.12)" the split is at index 7 and the trimmed result is "Engine"; text
        // without "(" is returned whole, trimmed.
        return (split < 0 ? v : v.substring(0, split)).trim();
    }

    public String getDatabaseProductVersion() throws SQLException {
        // The display form is left to the connection's implementation, which receives the raw
        // engine version text.
        return connection.impl.getServerVersion(factory.getEngineVersion());
    }

    /** The n-th number in the engine's version text after "(". */
    private int engineVersionPart(int n) throws SQLException {
        String v = factory.getEngineVersion();
        // Without "(", indexOf gives -1 and the +1 makes the substring start at 0, so the whole
        // text is scanned. Splitting on runs of non-digits can leave a leading empty entry, which
        // the length check below skips.
        String[] parts = v.substring(v.indexOf('(') + 1).split("[^0-9]+");
        // n counts down only on non-empty parts. For "(5.12 build 7)" the parts are 5, 12 and 7,
        // so n = 0 gives 5 and n = 1 gives 12.
        for (String part : parts)
            if (part.length() > 0 && n-- == 0)
                return Integer.parseInt(part);
        // Text with fewer numbers than asked for gives 0, so a version without a minor part
        // reports minor 0.
        return 0;
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return engineVersionPart(0);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return engineVersionPart(1);
    }

    /** The URL is not kept by the connection, which JDBC allows to report as null. */
    public String getURL() throws SQLException {
        return null;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    // ---- result sets

    private static ResultCache layout(String columns) {
        // Each entry must be a name, one space and a type letter. An entry without a space makes
        // nt[1] throw, and only the first character of the letter is read.
        String[] list = columns.split(",");
        ColumnMetadata[] c = new ColumnMetadata[list.length];
        for (int i = 0; i < list.length; i++) {
            String[] nt = list[i].split(" ");
            int type;
            // Any unknown letter, including S, becomes VARCHAR; "KEY_SEQ H", for example, becomes
            // a SMALLINT column named KEY_SEQ.
            switch (nt[1].charAt(0)) {
            case 'I': type = Types.INTEGER; break;
            case 'H': type = Types.SMALLINT; break;
            case 'B': type = Types.BOOLEAN; break;
            case 'L': type = Types.BIGINT; break;
            default: type = Types.VARCHAR;
            }
            c[i] = new ColumnMetadata(nt[0], type);
        }
        // A new layout is built on every call, so result sets never share column metadata objects.
        return new ResultCache(c);
    }

    /** A result over a cursor of the metadata, in a session of its own. */
    private ResultSet result(BaseResultSet cursor, String columns) throws SQLException {
        // Checked again here because getTypeInfo and getClientInfoProperties reach this method
        // without going through rows().
        connection.checkOpen();
        cursor.metadata = layout(columns);
        // A value factory the cursor already carries is kept; only a cursor without one gets the
        // connection's.
        if (cursor.valueFactory == null)
            cursor.valueFactory = connection.valueFactory;
        // Mode 0 uses the plain callable statement and any other mode the extended one; both are
        // forward-only and read-only, whatever the caller's usual statement settings.
        BaseCallable session = connection.mode == 0
            ? new BaseCallable(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)
            : new ExtendedCallable(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        return session.newResultSet(cursor);
    }

    /** Back-end rows of a kind, filtered: each filter is {column, value, wildcards} (a value of null filters nothing). */
    private ResultSet rows(int kind, String columns, String[] hints, Object... filters) throws SQLException {
        // Checked before the back end is queried, so a closed connection fails without a metadata
        // call.
        connection.checkOpen();
        // The hints are the caller's raw arguments, sent whether or not they are also filtered
        // locally below.
        BaseResultSet cursor = factory.getMetadata(kind, hints);
        RowData rowData = new RowData();
        // Filters come in triples of column number, value and flag. An argument count that is not
        // a multiple of three makes the indexing throw, and a non-Integer column number fails the
        // cast.
        for (int i = 0; i < filters.length; i += 3) {
            Object value = filters[i + 1];
            // an empty catalog is the one catalog; a lone "%" matches everything
            if ("".equals(value) && filters[i + 2] == null || "%".equals(value))
                value = null;
            // The catalog's null flag and NAME both become false, so only PATTERN values are
            // treated as patterns.
            rowData.add(((Integer) filters[i]).intValue(), value, Boolean.TRUE.equals(filters[i + 2]));
        }
        // Methods that pass no triples, such as getCatalogs, getBestRowIdentifier and
        // getVersionColumns, return the back-end rows unfiltered.
        if (rowData.size() == 0)
            return result(cursor, columns);
        // The source cursor gets the layout and value factory before it is handed to the filter;
        // result() then gives the filtered set its own copy of the same layout.
        cursor.metadata = layout(columns);
        cursor.valueFactory = connection.valueFactory;
        FilteredResultSet filtered = new FilteredResultSet();
        filtered.setSource(cursor, exceptions);
        filtered.setCursor(rowData);
        // initialize comes after both the source and the filter rows are set.
        filtered.initialize();
        return result(filtered, columns);
    }

    /**
     * Third element of a filter triple: PATTERN marks a JDBC name pattern and NAME an exact name;
     * a null flag marks the catalog triple.
     */
    private static final Boolean PATTERN = Boolean.TRUE;
    private static final Boolean NAME = Boolean.FALSE;

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException {
        // The catalog is an exact value, while the schema and procedure name are patterns.
        return rows(CloudResultFactory.PROCEDURES, PROCEDURES, new String[] { catalog, schemaPattern, procedurePattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, procedurePattern, PATTERN);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern)
            throws SQLException {
        return rows(CloudResultFactory.PROCEDURE_COLUMNS, PROCEDURE_COLUMNS,
            new String[] { catalog, schemaPattern, procedurePattern, columnPattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, procedurePattern, PATTERN, 4, columnPattern, PATTERN);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException {
        // The hint gets the type list joined with commas, so {"TABLE","VIEW"} becomes
        // "TABLE,VIEW". Filter 4 gets the array itself as its value, compared as exact names; a
        // null array filters nothing.
        return rows(CloudResultFactory.TABLES, TABLES,
            new String[] { catalog, schemaPattern, tablePattern, types == null ? null : String.join(",", types) },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, tablePattern, PATTERN, 4, types, NAME);
    }

    public ResultSet getSchemas() throws SQLException {
        // With both values null, the triples filter nothing and all schemas are returned.
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Column numbers are 2 for the catalog and 1 for the schema, matching the SCHEMAS layout
        // order.
        return rows(CloudResultFactory.SCHEMAS, SCHEMAS, new String[] { catalog, schemaPattern },
            2, catalog, null, 1, schemaPattern, PATTERN);
    }

    public ResultSet getCatalogs() throws SQLException {
        // Single-column layouts with no triples, so all back-end rows pass through.
        return rows(CloudResultFactory.CATALOGS, "TABLE_CAT S", new String[0]);
    }

    public ResultSet getTableTypes() throws SQLException {
        return rows(CloudResultFactory.TABLE_TYPES, "TABLE_TYPE S", new String[0]);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        return rows(CloudResultFactory.COLUMNS, COLUMNS, new String[] { catalog, schemaPattern, tablePattern, columnPattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, tablePattern, PATTERN, 4, columnPattern, PATTERN);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern)
            throws SQLException {
        // Schema and table are exact names here, and only the column name is a pattern.
        return rows(CloudResultFactory.COLUMN_PRIVILEGES, COLUMN_PRIVILEGES, new String[] { catalog, schema, table, columnPattern },
            1, catalog, null, 2, schema, NAME, 3, table, NAME, 4, columnPattern, PATTERN);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        return rows(CloudResultFactory.TABLE_PRIVILEGES, TABLE_PRIVILEGES, new String[] { catalog, schemaPattern, tablePattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, tablePattern, PATTERN);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        // No local filtering: scope and nullable reach the back end only as text hints, such as
        // "1" and "true".
        return rows(CloudResultFactory.BEST_ROW_IDENTIFIER, ROW_IDENTIFIER,
            new String[] { catalog, schema, table, Integer.toString(scope), Boolean.toString(nullable) });
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return rows(CloudResultFactory.VERSION_COLUMNS, ROW_IDENTIFIER, new String[] { catalog, schema, table });
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // All three identify one table exactly, so none of them is treated as a pattern.
        return rows(CloudResultFactory.PRIMARY_KEYS, PRIMARY_KEYS, new String[] { catalog, schema, table },
            1, catalog, null, 2, schema, NAME, 3, table, NAME);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // The given table is the foreign side; the parent side is all null, so its columns are not
        // filtered.
        return getCrossReference(null, null, null, catalog, schema, table);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // The given table is the parent side, and the foreign side is left unfiltered.
        return getCrossReference(catalog, schema, table, null, null, null);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // The six hints keep JDBC's argument order, while the triples skip column 4 because
        // PKCOLUMN_NAME is not filtered.
        return rows(CloudResultFactory.FOREIGN_KEYS, FOREIGN_KEYS,
            new String[] { parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable },
            1, parentCatalog, null, 2, parentSchema, NAME, 3, parentTable, NAME,
            5, foreignCatalog, null, 6, foreignSchema, NAME, 7, foreignTable, NAME);
    }

    public ResultSet getTypeInfo() throws SQLException {
        connection.checkOpen();
        // The factory's type rows are wrapped directly, with no hints or filtering.
        return result(new RowListResultSet(factory.getTypeInfo()), TYPE_INFO);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        // When unique is true, column 4 (NON_UNIQUE) must equal FALSE, so only unique indexes
        // remain. When false, the value is null and nothing is filtered. approximate is only sent
        // as a hint.
        return rows(CloudResultFactory.INDEX_INFO, INDEX_INFO,
            new String[] { catalog, schema, table, Boolean.toString(unique), Boolean.toString(approximate) },
            1, catalog, null, 2, schema, NAME, 3, table, NAME, 4, unique ? Boolean.FALSE : null, NAME);
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typePattern, int[] types) throws SQLException {
        // The types are only a hint: Arrays.toString of {2000, 2002} gives "[2000, 2002]", and
        // removing brackets and spaces leaves "2000,2002". No local filter is applied to them.
        return rows(CloudResultFactory.UDTS, UDTS, new String[] { catalog, schemaPattern, typePattern,
            types == null ? null : java.util.Arrays.toString(types).replaceAll("[\\[\\] ]", "") },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, typePattern, PATTERN);
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typePattern) throws SQLException {
        return rows(CloudResultFactory.SUPER_TYPES, SUPER_TYPES, new String[] { catalog, schemaPattern, typePattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, typePattern, PATTERN);
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tablePattern) throws SQLException {
        return rows(CloudResultFactory.SUPER_TABLES, SUPER_TABLES, new String[] { catalog, schemaPattern, tablePattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, tablePattern, PATTERN);
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typePattern, String attributePattern)
            throws SQLException {
        return rows(CloudResultFactory.ATTRIBUTES, ATTRIBUTES,
            new String[] { catalog, schemaPattern, typePattern, attributePattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, typePattern, PATTERN, 4, attributePattern, PATTERN);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionPattern) throws SQLException {
        return rows(CloudResultFactory.FUNCTIONS, FUNCTIONS, new String[] { catalog, schemaPattern, functionPattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, functionPattern, PATTERN);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionPattern, String columnPattern)
            throws SQLException {
        return rows(CloudResultFactory.FUNCTION_COLUMNS, FUNCTION_COLUMNS,
            new String[] { catalog, schemaPattern, functionPattern, columnPattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, functionPattern, PATTERN, 4, columnPattern, PATTERN);
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
            throws SQLException {
        return rows(CloudResultFactory.PSEUDO_COLUMNS, PSEUDO_COLUMNS,
            new String[] { catalog, schemaPattern, tablePattern, columnPattern },
            1, catalog, null, 2, schemaPattern, PATTERN, 3, tablePattern, PATTERN, 4, columnPattern, PATTERN);
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        connection.checkOpen();
        // Rows come from the connection's client-info result, not from the back-end factory.
        return result(new ResultSetCursor(connection.clientInfo()), CLIENT_INFO);
    }

    // ---- capabilities

    public boolean allProceduresAreCallable() throws SQLException { return true; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean usesLocalFiles() throws SQLException { return true; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    /**
     * Index 2 of the case settings is read as upper-case storage of unquoted names, and index 0
     * below as lower-case.
     */
    public boolean storesUpperCaseIdentifiers() throws SQLException { return connection.getCaseSettings()[2]; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return connection.getCaseSettings()[0]; }
    /**
     * Mixed case is reported only when neither the lower- nor the upper-case flag is set for
     * unquoted names.
     */
    public boolean storesMixedCaseIdentifiers() throws SQLException { return !connection.getCaseSettings()[0] && !connection.getCaseSettings()[2]; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    /**
     * Indexes 3 and 1 are the quoted-name counterparts of indexes 2 and 0.
     */
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return connection.getCaseSettings()[3]; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return connection.getCaseSettings()[1]; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return !connection.getCaseSettings()[1] && !connection.getCaseSettings()[3]; }
    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    public String getSQLKeywords() throws SQLException { return "CACHE"; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    /**
     * In JDBC this escapes "_" and "%" in the pattern arguments of the catalogue methods.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return true; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return true; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return true; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return true; }
    public boolean supportsOrderByUnrelated() throws SQLException { return true; }
    public boolean supportsGroupBy() throws SQLException { return true; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return true; }
    public boolean supportsNonNullableColumns() throws SQLException { return true; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return true; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return true; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return true; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return true; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return true; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return true; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return true; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return true; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return true; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return true; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return true; }
    /**
     * In JDBC, 0 from these limit methods means no limit or an unknown limit.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_READ_COMMITTED; }
    public boolean supportsTransactions() throws SQLException { return connection.impl.supportsTransactions(); }
    /**
     * With transactions only READ_COMMITTED is accepted, and without them only TRANSACTION_NONE,
     * matching the default isolation reported above.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return connection.impl.supportsTransactions() ? level == Connection.TRANSACTION_READ_COMMITTED : level == Connection.TRANSACTION_NONE; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return true; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return true; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * && binds tighter than ||: forward-only always passes, scroll-insensitive passes only when
     * the implementation is scrollable, and scroll-sensitive never does.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE && connection.impl.isScrollable(); }
    /**
     * Only read-only concurrency is accepted, and only for a result set type accepted above.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return supportsResultSetType(type) && concurrency == ResultSet.CONCUR_READ_ONLY; }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return connection.impl.supportsBatch(); }
    public boolean supportsSavepoints() throws SQLException { return true; }
    public boolean supportsNamedParameters() throws SQLException { return true; }
    public boolean supportsMultipleOpenResults() throws SQLException { return true; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return true; }
    /**
     * Both JDBC holdability values are accepted; the current one comes from the connection.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT || holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public int getResultSetHoldability() throws SQLException { return connection.getHoldability(); }
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 3; }
    /**
     * sqlStateSQL is the DatabaseMetaData constant inherited from the interface.
     */
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    public boolean locatorsUpdateCopy() throws SQLException { return true; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return true; }
    /**
     * Read from the connection's settings each time; no open check is made here.
     */
    public String getUserName() throws SQLException { return connection.settings.user; }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public Connection getConnection() throws SQLException { return connection; }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // A null from the helper means this object neither is nor wraps the requested interface.
        Object o = SforceWrapperUtil.unwrap(iface, this);
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        // The cast checks the helper's result against the requested type before it is returned.
        return iface.cast(o);
    }

    public boolean isWrapperFor(Class<?> iface) {
        // Same lookup as unwrap, answered as a boolean without throwing.
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }
}
