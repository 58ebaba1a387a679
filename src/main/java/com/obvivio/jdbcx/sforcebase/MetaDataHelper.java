/*
 * Answers DatabaseMetaData calls for a logical connection by forwarding each to the physical
 * metadata in metaData, fetched through md() inside a call lambda, so the field is read again on
 * every call. Result sets pass through rows, which wraps each non-null one with connectionWrapper
 * so that it leads back to the logical connection; scalar answers come back as they are.
 * getConnection gives connectionWrapper rather than the physical connection. init must set both
 * fields before use, and release drops the wrapped metadata so later calls no longer reach it.
 */
package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.DriverFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The DatabaseMetaData of a logical connection: getConnection gives the logical connection, and the
 * result sets are wrapped for it.
 */
public class MetaDataHelper extends WrapperBase implements DatabaseMetaData
{
    /**
     * The physical connection's metadata; null after release, and what getDelegate returns.
     */
    protected DatabaseMetaData metaData;

    /**
     * Leaves both fields unset until init runs.
     */
    public MetaDataHelper()
    {
    }

    public MetaDataHelper(DatabaseMetaData metaData, ConnectionWrapper connection)
    {
        init(metaData, connection);
    }

    public void init(DatabaseMetaData metaData, ConnectionWrapper connection)
    {
        // connectionWrapper is the logical connection that getConnection returns and that rows
        // attaches to every result set.
        this.metaData = metaData;
        connectionWrapper = connection;
    }

    /** Drops the reference to the wrapped metadata. */
    public void release()
    {
        // connectionWrapper is left in place, but getConnection calls md() before returning it, so
        // the cleared field is seen there as well.
        metaData = null;
    }

    public Object getDelegate()
    {
        return metaData;
    }

    private DatabaseMetaData md() throws SQLException
    {
        // Evaluated inside each call lambda, so metaData is read at the moment of the call and a
        // release takes effect for every later call.
        return live(metaData);
    }

    private ResultSet rows(ResultSet rs) throws SQLException
    {
        // null passes straight through as null; any other result set is wrapped with
        // connectionWrapper, so the rows getTables returns come back as a row reader tied to the
        // logical connection.
        return rs == null ? null : DriverFactory.factory.createRowReader(rs, connectionWrapper);
    }

    public Connection getConnection() throws SQLException
    {
        // md() runs only for the check in live; its value is discarded.
        md();
        return connectionWrapper;
    }

    /**
     * Scalar answers such as this boolean need no wrapping, since they carry no link back to a
     * connection.
     */
    public boolean allProceduresAreCallable() throws SQLException { return call(() -> md().allProceduresAreCallable()); }
    public boolean allTablesAreSelectable() throws SQLException { return call(() -> md().allTablesAreSelectable()); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return call(() -> md().autoCommitFailureClosesAllResultSets()); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return call(() -> md().dataDefinitionCausesTransactionCommit()); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return call(() -> md().dataDefinitionIgnoredInTransactions()); }
    /**
     * a is a ResultSet type constant such as ResultSet.TYPE_SCROLL_INSENSITIVE, forwarded
     * unchanged; insertsAreDetected, updatesAreDetected and the own and others visibility checks
     * take it the same way.
     */
    public boolean deletesAreDetected(int a) throws SQLException { return call(() -> md().deletesAreDetected(a)); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return call(() -> md().doesMaxRowSizeIncludeBlobs()); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return call(() -> md().generatedKeyAlwaysReturned()); }
    /**
     * call runs before rows, so an error from the physical metadata is thrown before any wrapping
     * and rows only ever sees a result set or null.
     */
    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { return rows(call(() -> md().getAttributes(a, b, c, d))); }
    /**
     * d is the scope and e whether nullable columns may count, as in
     * DatabaseMetaData.getBestRowIdentifier; both pass through untouched.
     */
    public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException { return rows(call(() -> md().getBestRowIdentifier(a, b, c, d, e))); }
    public String getCatalogSeparator() throws SQLException { return call(() -> md().getCatalogSeparator()); }
    public String getCatalogTerm() throws SQLException { return call(() -> md().getCatalogTerm()); }
    /**
     * Even argument-free listings such as the catalogs come back wrapped, like every ResultSet
     * this class returns.
     */
    public ResultSet getCatalogs() throws SQLException { return rows(call(() -> md().getCatalogs())); }
    /**
     * The client info properties listing is wrapped like the others, although
     * ConnectionWrapper.setClientInfo writes the values on the physical connection directly.
     */
    public ResultSet getClientInfoProperties() throws SQLException { return rows(call(() -> md().getClientInfoProperties())); }
    public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException { return rows(call(() -> md().getColumnPrivileges(a, b, c, d))); }
    /**
     * a is the catalog, b the schema pattern, c the table pattern and d the column pattern;
     * patterns reach the physical metadata as given, with no escaping added here.
     */
    public ResultSet getColumns(String a, String b, String c, String d) throws SQLException { return rows(call(() -> md().getColumns(a, b, c, d))); }
    /**
     * The first three strings name the parent table with the primary key and the last three the
     * foreign table; all six are forwarded in that order.
     */
    public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException { return rows(call(() -> md().getCrossReference(a, b, c, d, e, f))); }
    /**
     * The database version numbers come through md() and call like the other scalars that may
     * throw.
     */
    public int getDatabaseMajorVersion() throws SQLException { return call(() -> md().getDatabaseMajorVersion()); }
    public int getDatabaseMinorVersion() throws SQLException { return call(() -> md().getDatabaseMinorVersion()); }
    public String getDatabaseProductName() throws SQLException { return call(() -> md().getDatabaseProductName()); }
    public String getDatabaseProductVersion() throws SQLException { return call(() -> md().getDatabaseProductVersion()); }
    public int getDefaultTransactionIsolation() throws SQLException { return call(() -> md().getDefaultTransactionIsolation()); }
    /**
     * DatabaseMetaData declares the two driver version getters without SQLException, so they read
     * metaData directly instead of through md() and call.
     */
    public int getDriverMajorVersion() { return metaData.getDriverMajorVersion(); }
    public int getDriverMinorVersion() { return metaData.getDriverMinorVersion(); }
    /**
     * getDriverName and getDriverVersion may throw, so unlike the two version numbers above they
     * go through md() and call.
     */
    public String getDriverName() throws SQLException { return call(() -> md().getDriverName()); }
    public String getDriverVersion() throws SQLException { return call(() -> md().getDriverVersion()); }
    public ResultSet getExportedKeys(String a, String b, String c) throws SQLException { return rows(call(() -> md().getExportedKeys(a, b, c))); }
    public String getExtraNameCharacters() throws SQLException { return call(() -> md().getExtraNameCharacters()); }
    /**
     * Function columns and functions use the same catalog, schema pattern and name pattern
     * arguments as the table listings, and their rows are wrapped the same way.
     */
    public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { return rows(call(() -> md().getFunctionColumns(a, b, c, d))); }
    public ResultSet getFunctions(String a, String b, String c) throws SQLException { return rows(call(() -> md().getFunctions(a, b, c))); }
    public String getIdentifierQuoteString() throws SQLException { return call(() -> md().getIdentifierQuoteString()); }
    /**
     * Imported and exported keys take catalog, schema and table name, not patterns, and return
     * wrapped rows.
     */
    public ResultSet getImportedKeys(String a, String b, String c) throws SQLException { return rows(call(() -> md().getImportedKeys(a, b, c))); }
    /**
     * d limits the rows to unique indexes and e allows approximate statistics, as in
     * DatabaseMetaData.getIndexInfo.
     */
    public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException { return rows(call(() -> md().getIndexInfo(a, b, c, d, e))); }
    /**
     * The JDBC version numbers are those the physical metadata reports; the wrapper adds no
     * version of its own.
     */
    public int getJDBCMajorVersion() throws SQLException { return call(() -> md().getJDBCMajorVersion()); }
    public int getJDBCMinorVersion() throws SQLException { return call(() -> md().getJDBCMinorVersion()); }
    public int getMaxBinaryLiteralLength() throws SQLException { return call(() -> md().getMaxBinaryLiteralLength()); }
    public int getMaxCatalogNameLength() throws SQLException { return call(() -> md().getMaxCatalogNameLength()); }
    public int getMaxCharLiteralLength() throws SQLException { return call(() -> md().getMaxCharLiteralLength()); }
    public int getMaxColumnNameLength() throws SQLException { return call(() -> md().getMaxColumnNameLength()); }
    public int getMaxColumnsInGroupBy() throws SQLException { return call(() -> md().getMaxColumnsInGroupBy()); }
    public int getMaxColumnsInIndex() throws SQLException { return call(() -> md().getMaxColumnsInIndex()); }
    public int getMaxColumnsInOrderBy() throws SQLException { return call(() -> md().getMaxColumnsInOrderBy()); }
    public int getMaxColumnsInSelect() throws SQLException { return call(() -> md().getMaxColumnsInSelect()); }
    public int getMaxColumnsInTable() throws SQLException { return call(() -> md().getMaxColumnsInTable()); }
    /**
     * Under JDBC a limit of 0 means no limit or unknown; each limit here is passed on unchanged,
     * not interpreted.
     */
    public int getMaxConnections() throws SQLException { return call(() -> md().getMaxConnections()); }
    public int getMaxCursorNameLength() throws SQLException { return call(() -> md().getMaxCursorNameLength()); }
    public int getMaxIndexLength() throws SQLException { return call(() -> md().getMaxIndexLength()); }
    public int getMaxProcedureNameLength() throws SQLException { return call(() -> md().getMaxProcedureNameLength()); }
    public int getMaxRowSize() throws SQLException { return call(() -> md().getMaxRowSize()); }
    public int getMaxSchemaNameLength() throws SQLException { return call(() -> md().getMaxSchemaNameLength()); }
    public int getMaxStatementLength() throws SQLException { return call(() -> md().getMaxStatementLength()); }
    public int getMaxStatements() throws SQLException { return call(() -> md().getMaxStatements()); }
    public int getMaxTableNameLength() throws SQLException { return call(() -> md().getMaxTableNameLength()); }
    public int getMaxTablesInSelect() throws SQLException { return call(() -> md().getMaxTablesInSelect()); }
    public int getMaxUserNameLength() throws SQLException { return call(() -> md().getMaxUserNameLength()); }
    /**
     * The function lists are comma-separated name strings from the physical metadata, returned as
     * they are.
     */
    public String getNumericFunctions() throws SQLException { return call(() -> md().getNumericFunctions()); }
    /**
     * Primary key rows are wrapped like every other listing, so their getStatement, if the row
     * reader offers it, stays on the logical side.
     */
    public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException { return rows(call(() -> md().getPrimaryKeys(a, b, c))); }
    public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException { return rows(call(() -> md().getProcedureColumns(a, b, c, d))); }
    public String getProcedureTerm() throws SQLException { return call(() -> md().getProcedureTerm()); }
    public ResultSet getProcedures(String a, String b, String c) throws SQLException { return rows(call(() -> md().getProcedures(a, b, c))); }
    /**
     * Pseudo columns take the same four arguments as getColumns and return wrapped rows.
     */
    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { return rows(call(() -> md().getPseudoColumns(a, b, c, d))); }
    /**
     * The holdability is a ResultSet constant such as HOLD_CURSORS_OVER_COMMIT, returned without
     * mapping.
     */
    public int getResultSetHoldability() throws SQLException { return call(() -> md().getResultSetHoldability()); }
    /**
     * RowIdLifetime is an enum and is returned as is.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { return call(() -> md().getRowIdLifetime()); }
    public String getSQLKeywords() throws SQLException { return call(() -> md().getSQLKeywords()); }
    /**
     * The int is one of the DatabaseMetaData sqlState constants, returned without mapping.
     */
    public int getSQLStateType() throws SQLException { return call(() -> md().getSQLStateType()); }
    public String getSchemaTerm() throws SQLException { return call(() -> md().getSchemaTerm()); }
    /**
     * Both getSchemas overloads wrap their rows; the second takes a catalog and a schema pattern.
     */
    public ResultSet getSchemas() throws SQLException { return rows(call(() -> md().getSchemas())); }
    public ResultSet getSchemas(String a, String b) throws SQLException { return rows(call(() -> md().getSchemas(a, b))); }
    /**
     * The escape string is the one to put before _ or % in the pattern arguments of the listing
     * calls in this class.
     */
    public String getSearchStringEscape() throws SQLException { return call(() -> md().getSearchStringEscape()); }
    public String getStringFunctions() throws SQLException { return call(() -> md().getStringFunctions()); }
    /**
     * Super tables and super types take catalog, schema pattern and name pattern, and their rows
     * are wrapped.
     */
    public ResultSet getSuperTables(String a, String b, String c) throws SQLException { return rows(call(() -> md().getSuperTables(a, b, c))); }
    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { return rows(call(() -> md().getSuperTypes(a, b, c))); }
    public String getSystemFunctions() throws SQLException { return call(() -> md().getSystemFunctions()); }
    public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException { return rows(call(() -> md().getTablePrivileges(a, b, c))); }
    public ResultSet getTableTypes() throws SQLException { return rows(call(() -> md().getTableTypes())); }
    /**
     * d is the array of table types; null is forwarded as null, which in JDBC asks for every type.
     */
    public ResultSet getTables(String a, String b, String c, String[] d) throws SQLException { return rows(call(() -> md().getTables(a, b, c, d))); }
    public String getTimeDateFunctions() throws SQLException { return call(() -> md().getTimeDateFunctions()); }
    /**
     * Type info rows are wrapped like the other listings.
     */
    public ResultSet getTypeInfo() throws SQLException { return rows(call(() -> md().getTypeInfo())); }
    /**
     * d lists java.sql.Types codes for the user-defined types wanted, passed on as the same array.
     */
    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { return rows(call(() -> md().getUDTs(a, b, c, d))); }
    /**
     * getURL and getUserName answer for the physical connection, since the logical handle has no
     * URL or user of its own here.
     */
    public String getURL() throws SQLException { return call(() -> md().getURL()); }
    public String getUserName() throws SQLException { return call(() -> md().getUserName()); }
    /**
     * Version columns take catalog, schema and table name and return wrapped rows.
     */
    public ResultSet getVersionColumns(String a, String b, String c) throws SQLException { return rows(call(() -> md().getVersionColumns(a, b, c))); }
    public boolean insertsAreDetected(int a) throws SQLException { return call(() -> md().insertsAreDetected(a)); }
    public boolean isCatalogAtStart() throws SQLException { return call(() -> md().isCatalogAtStart()); }
    public boolean isReadOnly() throws SQLException { return call(() -> md().isReadOnly()); }
    public boolean locatorsUpdateCopy() throws SQLException { return call(() -> md().locatorsUpdateCopy()); }
    /**
     * The null-handling flags describe how the physical back end sorts and combines nulls.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException { return call(() -> md().nullPlusNonNullIsNull()); }
    public boolean nullsAreSortedAtEnd() throws SQLException { return call(() -> md().nullsAreSortedAtEnd()); }
    public boolean nullsAreSortedAtStart() throws SQLException { return call(() -> md().nullsAreSortedAtStart()); }
    public boolean nullsAreSortedHigh() throws SQLException { return call(() -> md().nullsAreSortedHigh()); }
    public boolean nullsAreSortedLow() throws SQLException { return call(() -> md().nullsAreSortedLow()); }
    /**
     * a is a ResultSet type constant; the answers say whether changes made by others or by the
     * result set itself are visible for that type.
     */
    public boolean othersDeletesAreVisible(int a) throws SQLException { return call(() -> md().othersDeletesAreVisible(a)); }
    public boolean othersInsertsAreVisible(int a) throws SQLException { return call(() -> md().othersInsertsAreVisible(a)); }
    public boolean othersUpdatesAreVisible(int a) throws SQLException { return call(() -> md().othersUpdatesAreVisible(a)); }
    public boolean ownDeletesAreVisible(int a) throws SQLException { return call(() -> md().ownDeletesAreVisible(a)); }
    public boolean ownInsertsAreVisible(int a) throws SQLException { return call(() -> md().ownInsertsAreVisible(a)); }
    public boolean ownUpdatesAreVisible(int a) throws SQLException { return call(() -> md().ownUpdatesAreVisible(a)); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return call(() -> md().storesLowerCaseIdentifiers()); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return call(() -> md().storesLowerCaseQuotedIdentifiers()); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return call(() -> md().storesMixedCaseIdentifiers()); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return call(() -> md().storesMixedCaseQuotedIdentifiers()); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return call(() -> md().storesUpperCaseIdentifiers()); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return call(() -> md().storesUpperCaseQuotedIdentifiers()); }
    /**
     * The grammar and ANSI92 levels are those the physical metadata claims, passed on unchanged.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return call(() -> md().supportsANSI92EntryLevelSQL()); }
    public boolean supportsANSI92FullSQL() throws SQLException { return call(() -> md().supportsANSI92FullSQL()); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return call(() -> md().supportsANSI92IntermediateSQL()); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return call(() -> md().supportsAlterTableWithAddColumn()); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return call(() -> md().supportsAlterTableWithDropColumn()); }
    public boolean supportsBatchUpdates() throws SQLException { return call(() -> md().supportsBatchUpdates()); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return call(() -> md().supportsCatalogsInDataManipulation()); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return call(() -> md().supportsCatalogsInIndexDefinitions()); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return call(() -> md().supportsCatalogsInPrivilegeDefinitions()); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return call(() -> md().supportsCatalogsInProcedureCalls()); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return call(() -> md().supportsCatalogsInTableDefinitions()); }
    public boolean supportsColumnAliasing() throws SQLException { return call(() -> md().supportsColumnAliasing()); }
    public boolean supportsConvert() throws SQLException { return call(() -> md().supportsConvert()); }
    /**
     * a and b are java.sql.Types codes for the from and to types; the argument-free
     * supportsConvert above asks about CONVERT in general.
     */
    public boolean supportsConvert(int a, int b) throws SQLException { return call(() -> md().supportsConvert(a, b)); }
    public boolean supportsCoreSQLGrammar() throws SQLException { return call(() -> md().supportsCoreSQLGrammar()); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return call(() -> md().supportsCorrelatedSubqueries()); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return call(() -> md().supportsDataDefinitionAndDataManipulationTransactions()); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return call(() -> md().supportsDataManipulationTransactionsOnly()); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return call(() -> md().supportsDifferentTableCorrelationNames()); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return call(() -> md().supportsExpressionsInOrderBy()); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return call(() -> md().supportsExtendedSQLGrammar()); }
    public boolean supportsFullOuterJoins() throws SQLException { return call(() -> md().supportsFullOuterJoins()); }
    public boolean supportsGetGeneratedKeys() throws SQLException { return call(() -> md().supportsGetGeneratedKeys()); }
    public boolean supportsGroupBy() throws SQLException { return call(() -> md().supportsGroupBy()); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return call(() -> md().supportsGroupByBeyondSelect()); }
    public boolean supportsGroupByUnrelated() throws SQLException { return call(() -> md().supportsGroupByUnrelated()); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return call(() -> md().supportsIntegrityEnhancementFacility()); }
    public boolean supportsLikeEscapeClause() throws SQLException { return call(() -> md().supportsLikeEscapeClause()); }
    public boolean supportsLimitedOuterJoins() throws SQLException { return call(() -> md().supportsLimitedOuterJoins()); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return call(() -> md().supportsMinimumSQLGrammar()); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return call(() -> md().supportsMixedCaseIdentifiers()); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return call(() -> md().supportsMixedCaseQuotedIdentifiers()); }
    /**
     * Multiple open results and result sets are answered for the physical statements, which the
     * statement wrappers sit on.
     */
    public boolean supportsMultipleOpenResults() throws SQLException { return call(() -> md().supportsMultipleOpenResults()); }
    public boolean supportsMultipleResultSets() throws SQLException { return call(() -> md().supportsMultipleResultSets()); }
    public boolean supportsMultipleTransactions() throws SQLException { return call(() -> md().supportsMultipleTransactions()); }
    public boolean supportsNamedParameters() throws SQLException { return call(() -> md().supportsNamedParameters()); }
    public boolean supportsNonNullableColumns() throws SQLException { return call(() -> md().supportsNonNullableColumns()); }
    /**
     * Whether cursors and statements stay open across commit or rollback is the physical answer;
     * ConnectionHelper.closeLogical still closes all of a handle's statements when it is closed.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return call(() -> md().supportsOpenCursorsAcrossCommit()); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return call(() -> md().supportsOpenCursorsAcrossRollback()); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return call(() -> md().supportsOpenStatementsAcrossCommit()); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return call(() -> md().supportsOpenStatementsAcrossRollback()); }
    public boolean supportsOrderByUnrelated() throws SQLException { return call(() -> md().supportsOrderByUnrelated()); }
    public boolean supportsOuterJoins() throws SQLException { return call(() -> md().supportsOuterJoins()); }
    public boolean supportsPositionedDelete() throws SQLException { return call(() -> md().supportsPositionedDelete()); }
    public boolean supportsPositionedUpdate() throws SQLException { return call(() -> md().supportsPositionedUpdate()); }
    /**
     * a is the result set type and b the concurrency, both ResultSet constants.
     */
    public boolean supportsResultSetConcurrency(int a, int b) throws SQLException { return call(() -> md().supportsResultSetConcurrency(a, b)); }
    public boolean supportsResultSetHoldability(int a) throws SQLException { return call(() -> md().supportsResultSetHoldability(a)); }
    public boolean supportsResultSetType(int a) throws SQLException { return call(() -> md().supportsResultSetType(a)); }
    /**
     * The support flags describe the physical back end; ConnectionWrapper adds its own limits on
     * top, such as refusing setSavepoint while an XA branch is associated.
     */
    public boolean supportsSavepoints() throws SQLException { return call(() -> md().supportsSavepoints()); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return call(() -> md().supportsSchemasInDataManipulation()); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return call(() -> md().supportsSchemasInIndexDefinitions()); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return call(() -> md().supportsSchemasInPrivilegeDefinitions()); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return call(() -> md().supportsSchemasInProcedureCalls()); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return call(() -> md().supportsSchemasInTableDefinitions()); }
    public boolean supportsSelectForUpdate() throws SQLException { return call(() -> md().supportsSelectForUpdate()); }
    public boolean supportsStatementPooling() throws SQLException { return call(() -> md().supportsStatementPooling()); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return call(() -> md().supportsStoredFunctionsUsingCallSyntax()); }
    public boolean supportsStoredProcedures() throws SQLException { return call(() -> md().supportsStoredProcedures()); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return call(() -> md().supportsSubqueriesInComparisons()); }
    public boolean supportsSubqueriesInExists() throws SQLException { return call(() -> md().supportsSubqueriesInExists()); }
    public boolean supportsSubqueriesInIns() throws SQLException { return call(() -> md().supportsSubqueriesInIns()); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return call(() -> md().supportsSubqueriesInQuantifieds()); }
    public boolean supportsTableCorrelationNames() throws SQLException { return call(() -> md().supportsTableCorrelationNames()); }
    /**
     * a is one of the Connection.TRANSACTION_ constants, forwarded unchanged.
     */
    public boolean supportsTransactionIsolationLevel(int a) throws SQLException { return call(() -> md().supportsTransactionIsolationLevel(a)); }
    /**
     * The answer speaks for the physical connection; during an XA branch ConnectionWrapper still
     * refuses commit and rollback.
     */
    public boolean supportsTransactions() throws SQLException { return call(() -> md().supportsTransactions()); }
    public boolean supportsUnion() throws SQLException { return call(() -> md().supportsUnion()); }
    public boolean supportsUnionAll() throws SQLException { return call(() -> md().supportsUnionAll()); }
    public boolean updatesAreDetected(int a) throws SQLException { return call(() -> md().updatesAreDetected(a)); }
    public boolean usesLocalFilePerTable() throws SQLException { return call(() -> md().usesLocalFilePerTable()); }
    /**
     * Like every delegate here, it reads metaData again through md(), so a call after release does
     * not reach the dropped metadata.
     */
    public boolean usesLocalFiles() throws SQLException { return call(() -> md().usesLocalFiles()); }
}
