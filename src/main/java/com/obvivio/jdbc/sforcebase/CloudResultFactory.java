package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * The source of DatabaseMetaData's rows; CloudConnectionBase.newStatementFactory returns it.
 */
public abstract class CloudResultFactory {
    public static final int TABLES = 1;
    public static final int COLUMNS = 2;
    public static final int PRIMARY_KEYS = 3;
    /** Every foreign key column (getImportedKeys, getExportedKeys, getCrossReference). */
    public static final int FOREIGN_KEYS = 4;
    public static final int PROCEDURES = 5;
    public static final int PROCEDURE_COLUMNS = 6;
    public static final int SCHEMAS = 7;
    public static final int CATALOGS = 8;
    public static final int TABLE_TYPES = 9;
    public static final int INDEX_INFO = 10;
    public static final int BEST_ROW_IDENTIFIER = 11;
    public static final int VERSION_COLUMNS = 12;
    public static final int COLUMN_PRIVILEGES = 13;
    public static final int TABLE_PRIVILEGES = 14;
    public static final int FUNCTIONS = 15;
    public static final int FUNCTION_COLUMNS = 16;
    public static final int PSEUDO_COLUMNS = 17;
    public static final int UDTS = 18;
    public static final int SUPER_TYPES = 19;
    public static final int SUPER_TABLES = 20;
    public static final int ATTRIBUTES = 21;

    /**
     * Rows of one kind of metadata result, with the columns, in the order and the row order that the
     * DatabaseMetaData method of that kind defines (BaseDatabaseMetaData gives the cursor its metadata).
     * The hints are the method's String arguments, in order (null for none); the JDBC layer filters the
     * rows by them afterwards wherever the rows carry the filtered column, so they may only narrow the rows.
     * BEST_ROW_IDENTIFIER and VERSION_COLUMNS rows carry no table name: those must follow the hints.
     */
    public abstract BaseResultSet getMetadata(int kind, String[] hints) throws SQLException;

    /** The rows of getTypeInfo, ordered by DATA_TYPE. */
    public abstract RowList getTypeInfo() throws SQLException;

    /** The engine's version text, "name (version)", from which getDatabaseProductVersion is built. */
    public abstract String getEngineVersion() throws SQLException;
}
