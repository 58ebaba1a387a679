/*
 * Adapts relational statements to the platform's SOAP partner and metadata calls and to HTTP GET
 * and POST requests for reports and bulk jobs, all over the one session held in the connection
 * field. Reads are rendered to SOQL by buildSelect and run through query or queryAll, or turned
 * into id lookups when the filter is an IN list. Writes from executeBatch are split into 200-row
 * chunks of SObjects for create, update, delete and upsert, or handed to the bulk path when the
 * batch is large enough. Most remote calls go through a wrapper that counts attempts in
 * requestCount and logs in again once after a first-attempt 08S01 failure; many of the wrappers
 * also repeat timeouts up to the configured retry count. applySchema must run before any remote
 * call and flush drops the session; metadata changes are submitted asynchronously and polled with
 * a doubling pause, and optional built-in test procedures are listed and run next to the reports.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.Connection2;
import com.obvivio.sforcecloud.adapter.ConnectionProperties;
import com.obvivio.sforcecloud.adapter.ConnectionRegistry;
import com.obvivio.sforcecloud.adapter.StatementBase;
import com.obvivio.sforcecloud.adapter.ProviderOptions;
import com.obvivio.sforcecloud.adapter.QueryCursor;
import com.obvivio.sforcecloud.adapter.RowBatch;
import com.obvivio.sforcecloud.adapter.RowCounter;
import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.RowError;
import com.obvivio.sforcecloud.adapter.RowSet;
import com.obvivio.sforcecloud.adapter.NamedMetadataContainer;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnDefinition;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.adapter.metadata.DatabaseMap;
import com.obvivio.sforcecloud.adapter.metadata.SourceMetadata;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.metadata.MetaSchema;
import com.obvivio.sforcecloud.adapter.metadata.ResultPair;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.adapter.metadata.TableDefinition;
import com.obvivio.sforcecloud.adapter.query.ArrayAccessorExpr;
import com.obvivio.sforcecloud.adapter.query.ColumnExpr;
import com.obvivio.sforcecloud.adapter.query.ColumnQuery;
import com.obvivio.sforcecloud.adapter.query.QueryExpr;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.adapter.query.WrapperExpr;
import com.obvivio.sforcecloud.adapter.schematool.MappedSchema;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.CacheDefinition;
import com.sforce.soap._2006._04.metadata.AsyncRequestState;
import com.sforce.soap._2006._04.metadata.AsyncResult;
import com.sforce.soap._2006._04.metadata.Metadata;
import com.sforce.soap._2006._04.metadata.UpdateMetadata;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DeletedRecord;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.GetDeletedResult;
import com.sforce.soap.partner.GetServerTimestampResult;
import com.sforce.soap.partner.GetUpdatedResult;
import com.sforce.soap.partner.LeadConvert;
import com.sforce.soap.partner.LeadConvertResult;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.sobject.SObject;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SforceAdapter extends Statement2
{
    private static String REVISION = "$Revision: #4 $";
    /**
     * Owning connection object: it supplies the error mapper at construction, hands out the
     * session in applySchema and is what getConnection returns.
     */
    private final SforceAdapter2 context2;
    final ConnectionConfig       config;
    /**
     * Session used by every remote call; null until applySchema and again after flush. Some
     * methods check it and throw the closed error, while the rest dereference it directly and so
     * need applySchema to have run first.
     */
    private SforceConnection     connection;
    /**
     * Counts remote attempts, including the applySchema connect and each failover login;
     * getMaxRows reads it and setMaxRows overwrites it, so the two share one counter.
     */
    private int                  requestCount;
    /**
     * Shared with context2, so every adapter of that connection maps platform errors and retry
     * notices the same way.
     */
    final SforceErrorMapper      errors;
    /**
     * Built lazily by getDateFormat from the session locale and then reused.
     */
    private DateFormat           dateFormat;
    /**
     * Built lazily by getDocumentBuilder and reused for the XML elements of every write chunk.
     */
    private DocumentBuilder      documentBuilder;
    
    /**
     * Rows per create, update, delete or upsert call in executeBatch, and the divisor
     * reportBatchCount uses to estimate the call count.
     */
    final static int             BATCH_SIZE = 200;
    /**
     * Upper bound on generated SOQL characters; executeQuery throws above it and supportsQuery
     * answers false.
     */
    final static int             MAX_SOQL_LENGTH = 10000;
    
    /**
     * Results of classifyQuery: MODE_DEFAULT runs generated SOQL, MODE_SAVE hands the IN-list ids
     * to a ResultCursor, MODE_DELETE hands them to an SforceRowCursor.
     */
    private final static int     MODE_DEFAULT = 0;
    private final static int     MODE_SAVE = 1;
    private final static int     MODE_DELETE = 2;
    
    /**
     * First pause before polling async metadata status; the wait methods double it after every
     * round that finds a request still pending.
     */
    private final static long    POLL_INTERVAL_MS = 4000;
    
    /**
     * Names of the built-in procedures that listObjects publishes when test procedures are enabled
     * and that executeTestProcedure matches by string.
     */
    private final static String  TEST_METADATA_PROCEDURE = "TESTMETADATAAPI";
    private final static String  DROP_TABLE_PROCEDURE = "DROPTABLE";
    private final static String  GET_ROW_COUNT_PROCEDURE = "GETROWCOUNT";
    private final static String  GET_TABLE_NATIVE_DDL_PROCEDURE = "GETTABLENATIVEDDL";
    private final static String  GET_TABLE_ANSI_DDL_PROCEDURE = "GETTABLEANSIDDL";
    private final static String  GET_ALL_TABLE_ANSI_DDL_PROCEDURE = "GETALLTABLEANSIDDL";
    private final static String  DESCRIBE_OBJECT_PROCEDURE = "DESCRIBEOBJECT";
    private final static String  CONVERT_LEAD_PROCEDURE = "CONVERTLEAD";
    private final static String  GET_UPDATED_ROWS_PROCEDURE = "GETUPDATEDROWS";
    private final static String  GET_DELETED_PROCEDURE = "GETDELETED";
    private final static String  SLEEP_PROCEDURE = "SLEEP";
    
    /**
     * Must equal the number of procedure entries listObjects appends, because its result array is
     * sized as reports plus this count and filled slot by slot; the eleven names above give 11.
     */
    private final static int     TEST_PROCEDURE_COUNT = 11;

    /**
     * Only stores its collaborators; no session exists until applySchema is called.
     */
    SforceAdapter(SforceAdapter2 context2,
                  ConnectionRegistry registry,
                  ConnectionConfig   config,
                  DataSourceConfig   table)
    {
        super(registry, table);
        this.context2 = context2;
        this.config = config;
        errors      = context2.errorMapper;
    }
    
    @Override
    public void applySchema(ProviderOptions options)
    throws AdapterException
    {
        // A second connect without an intervening flush is refused with the bad-state error, so
        // one adapter holds at most one session.
        if (connection != null)
            throw errors.badStateError();

        if (logger.isLoggable(Level.FINE))
            logger.fine("CONNECT: " + config.getUrlPrefix());

        // The connect itself counts as a request before the session is obtained from context2 with
        // the current row counter.
        requestCount++;
        connection = context2.getSession(logger, config, getContextState());
    }
    
    @Override
    public void flush()
    {
        // Only drops the reference, so applySchema can run again; methods that check the field
        // then report the closed error.
        connection = null;
    }

    /**
     * Chooses how executeQuery runs a node. Only a plain single-table node qualifies for an id
     * lookup: no as-of date, not lateral, no subqueries, no parent relationship fields, and a
     * condition of kind 30. For such an IN list a primary-key column on a retrievable entity gives
     * MODE_SAVE and anything else gives MODE_DELETE; every other shape gives MODE_DEFAULT.
     */
    private final int classifyQuery(QueryNode node, long asOfDate, boolean lateral)
    {
        if (asOfDate != 0 || lateral)
            return MODE_DEFAULT;
        
        // Both kinds of child force SOQL: nested subqueries counted by getChildCount and parent
        // relationship queries counted by childCount.
        if (node.getChildCount() != 0 || node.childCount() != 0)
            return MODE_DEFAULT;
        
        QueryExpr condition = node.getCondition();
        if (condition == null)
            return MODE_DEFAULT;
        
        switch (condition.getKind())
        {
        case 30: // IN list condition
            // Kind 30 is what makes these casts hold: the condition is an ArrayAccessorExpr and
            // its inner expression is a column reference carrying mapping metadata.
            ArrayAccessorExpr inList = (ArrayAccessorExpr)condition;
            ColumnExpr column = (ColumnExpr)inList.getInner();
            ColumnMapping metadata = column.getMetadata();
            if (metadata.isPrimaryKey() && ((SforceObjectMetadata)node.getTable().getEntity()).isRetrievable())
                return MODE_SAVE;
            else
                return MODE_DELETE;
        }        
        return MODE_DEFAULT;
    }
    
    @Override
    public RowCursor executeQuery(QueryNode source, 
                                  long asOfDate, 
                                  boolean lateral)
    throws AdapterException
    {
        // Checked first so an unconnected adapter fails with the closed error before any
        // classification or SOQL building.
        if (connection == null)
            throw errors.closedError();
        
        int mode = classifyQuery(source, asOfDate, lateral);
        switch (mode)
        {
        case MODE_SAVE:
        case MODE_DELETE:
        {
            ArrayAccessorExpr inList = (ArrayAccessorExpr)source.getCondition();
            ColumnExpr column = (ColumnExpr)inList.getInner();
            ColumnMapping metadata = column.getMetadata();
            // The IN-list values, converted to the key column's SQL type, become the ids handed to
            // the cursor; MODE_SAVE and MODE_DELETE read them identically and differ only in the
            // cursor type.
            Object[]      ids = inList.getValues(this, metadata.getSqlType());
            
            if (mode == MODE_SAVE)
            {
                // Key lookup on a retrievable entity: the cursor is given the ids directly and no
                // SOQL is built or length-checked.
                ResultCursor cursor = new ResultCursor(this, source);
                cursor.setRows(ids);
                return cursor;
            }
            else
            {
                // Non-key column or non-retrievable entity: the row cursor starts its own query
                // from the id values instead.
                SforceRowCursor cursor = new SforceRowCursor(this, source);
                cursor.startQuery(ids);
                return cursor;
            }
        }
        default:
            break;
        }
        
        // Default path: the node is rendered to SOQL and the returned KeyColumnIndexes also
        // carries where IsDeleted and LastModifiedDate sit in the select list.
        KeyColumnIndexes select = buildSelect(source, asOfDate, lateral, false);
        // The length check runs before anything is sent; the full statement text is logged only at
        // FINER.
        if (select.name.length() > MAX_SOQL_LENGTH)
        {
            logger.finer("SOQL TOO LONG. LENGTH: " +
                                                select.name.length() +
                                                " SOQL: " +
                                                select.name);
            throw errors.soqlTooLongError(MAX_SOQL_LENGTH);
        }

        // queryAll, which also returns deleted records, is used when the node is sorted or the
        // table options set deleted rows to 1; buildSelect adds IsDeleted to the select list of
        // sorted nodes.
        boolean isQueryAll =
            source.sorted || getSoapOptions().getDeletedRows() == 1;
        QueryResult result = queryWithRetry(select.name, isQueryAll);

        // The cursor is built with the select info, which carries the field positions, and is
        // given the first result page before being returned.
        QueryResultCursor cursor = new QueryResultCursor(this, source, select);
        cursor.setQueryResult(result);
        return cursor;
    }

    /**
     * Test whether the adapter can process the specified query
     */
    @Override
    public boolean supportsQuery(QueryNode source) 
    throws AdapterException
    {
        // Renders the node the way executeQuery does without an as-of date or lateral flag; only
        // the length limit decides, so any node that buildSelect can render in at most 10000
        // characters is accepted.
        KeyColumnIndexes select = buildSelect(source, 0, false, false);
        if (select.name.length() > MAX_SOQL_LENGTH)
            return false;

        return true;
    }

    /**
     * Render sql statement
     */
    @Override
    public String toSql(QueryNode source) 
    throws AdapterException
    {
        // Same rendering as supportsQuery, returned without the length check, so the text can
        // exceed MAX_SOQL_LENGTH.
        KeyColumnIndexes select = buildSelect(source, 0, false, false);
        return select.name;
    }

    @Override
    public String getSchemaName()
    {
        // Needs an open session; returns the endpoint base of the current connection rather than a
        // schema of the table.
        return connection.getEndpointBase();
    }

    @Override
    public String getTableName()
    {
        // Returns a static field of SforceAdapter2 shared by all adapters, not a value held by
        // this statement.
        return SforceAdapter2.lastPathName;
    }

    /**
     * Dispatch operations to manage inserts, updates, and deletes
     */
    @Override
    public int executeBatch(RowBatch batch)
        throws AdapterException
    {
        // The bulk path is taken only when bulk load is enabled, the batch has more rows than the
        // threshold, it has fewer than 5000 columns and none of them is LONGVARBINARY; any other
        // batch goes through the 200-row loop below. Example: threshold 1000 and 1500 rows with no
        // binary column go to executeBatchRows.
        int bulkThreshold = config.getBulkLoadThreshold();
        boolean canUseBulk = config.isEnableBulkLoad();
        int requestSize = batch.rows.length;
        if (canUseBulk && requestSize > bulkThreshold)
        {
            // binary columns are not sent through the bulk path
            boolean checkWpLimits = true;
            ColumnMapping[] columns = batch.columns;
            if (columns.length < 5000)
            {
                for (int i=0;i<columns.length;i++)
                {
                    // Each column mapping of a write batch is expected to wrap an SforceColumn;
                    // the SQL type is read from it.
                    if (((SforceColumn)columns[i].getColumn()).getSqlType() == Types.LONGVARBINARY)
                    {
                        checkWpLimits = false;
                        break;
                    }
                }
                if (checkWpLimits)
                    return executeBatchRows(batch);
            }
        }
        
        // The expected number of 200-row calls is reported to the row counter before any of them
        // is sent.
        reportBatchCount(requestSize);
        
        // Chunk loop: 450 rows run as calls of 200, 200 and 50 at offsets 0, 200 and 400, and
        // nrows sums the successes each call reports. As a do-while, an empty batch still runs the
        // body once with a chunk size of zero.
        int offset = 0;
        int nrows = 0;
        do
        {
            int batchSize = Math.min(requestSize, BATCH_SIZE);
            if (logger.isLoggable(Level.FINEST))
                logBatchRows(batch, offset, batchSize);
            
            switch (batch.kind)
            {
            case 1: // create
            case 3: // update
                nrows += saveBatch(batch, offset, batchSize);
                break;
            case 2: // delete
                nrows += deleteBatch(batch, offset, batchSize);
                break;
            case 4: // upsert
                nrows += upsertBatch(batch, offset, batchSize);
                break;
            default:
                ErrorCodes.check(false, "no expecting operation type");
                break;
            }
            offset += batchSize;
            requestSize -= batchSize;
        } while (requestSize > 0);
        
        return nrows;
    }

    /**
     * Execute a scan operation using the adapter's internal client
     */
    @Override
    public RowCursor executeScan(SourceTable source, QueryExpr condition, long since)
    throws AdapterException
    {
        // Builds a change scan over the entity: only the id and LastModifiedDate are selected and
        // queryAll is used, so deleted records come back too. A record qualifies when it was
        // modified after since and is either deleted or matches the condition.
        StringBuilder       b = new StringBuilder();
        SforceObjectMetadata    entity = (SforceObjectMetadata)source.getEntity();

        // build the query
        b.append("SELECT ID, LastModifiedDate FROM ");
        b.append(entity.getName());
        b.append(" WHERE ");
        if (condition != null)
        {
            SforceQueryWriter writer = new SforceQueryWriter(this);
            QueryExpr wrapped;
            // Kind 20 marks a condition already held in a WrapperExpr, whose inner expression is
            // taken out; any other condition is wrapped before it is rendered.
            if (condition.getKind() == 20) // already wrapped
                wrapped = ((WrapperExpr)condition).getInner();
            else
                wrapped = new WrapperExpr(condition);

            // The text becomes SELECT ID, LastModifiedDate FROM T WHERE (IsDeleted = true OR
            // (cond)) AND LastModifiedDate > t, so deleted records are returned even when they no
            // longer match cond.
            b.append("(IsDeleted = true OR (");
            b.append(writer.toSql(wrapped));
            b.append(")) AND LastModifiedDate > ");
        }
        else
            b.append("IsDeleted = true AND LastModifiedDate > ");
        // since is in epoch milliseconds and TimestampHandler turns it into the literal placed
        // after the comparison.
        b.append(TimestampHandler.formatMillis(since));

        // finalize the query
        String soql = b.toString();

        // construct and execute the cursor
        SforceColumn[] columns = new SforceColumn[2];
        // The two cursor columns must follow the order of the two selected fields; column 0 of the
        // entity is taken as the id field.
        columns[0] = (SforceColumn)entity.getColumn(0);         // select the id field
        columns[1] = (SforceColumn)entity.getColumnByName("LastModifiedDate");
        QueryResult result = queryWithRetry(soql, true);
        QueryResultCursor cursor = new QueryResultCursor(this, entity, columns);
        cursor.setQueryResult(result);
        return cursor;
    }
        
    @Override
    public long getRowsAffected()
        throws AdapterException
    {
        // Returns the server's current time in epoch milliseconds, fetched through the retrying
        // getServerTimestamp call.
        return getServerTimestamp().getTimestamp().toGregorianCalendar().getTimeInMillis();
    }

    final Logger getLogger()
    {
        return logger;
    }
    
    /**
     * Adds the fields of one parent relationship and, recursively, of its nested relationships,
     * each prefixed by the dotted relationship path. Example: an empty path, relationship Owner
     * with column Name and nested relationship Manager with column Email append ", Owner.Name,
     * Owner.Manager.Email".
     */
    private final void appendSelectFields(ColumnQuery query, 
                                          StringBuilder text, 
                                          String sandbox)
    {
        SforceParentRelationship mapper = (SforceParentRelationship)query.getMetadata().getChildToParent();
        // The path grows by one relationship name per level; only the local variable changes, so
        // sibling relationships at the caller start from the caller's path.
        if (sandbox.length() > 0)
            sandbox = sandbox + '.' + mapper.getSforceName();
        else
            sandbox = mapper.getSforceName();

        for (int i = 0; i < query.columnCount(); i++)
        {
            MetaColumn column = query.getColumn(i).getColumn();
            text.append(", ");
            text.append(sandbox);
            text.append('.');
            text.append(column.getName());
        }
        
        for (int i = 0; i < query.childCount(); i++)
            appendSelectFields(query.getChild(i), text, sandbox);
        
    }
        
    /**
     * Applies the MODE_SAVE tests of classifyQuery and returns the converted IN-list ids, or null
     * when the node has children, the entity is not retrievable, there is no condition, the
     * condition is not kind 30 or its column is not a primary key.
     */
    private final Object[] fetchCachedRow(QueryNode source)
        throws AdapterException
    {
        if (source.getChildCount() != 0 || source.childCount() != 0)
            return null;

        SforceObjectMetadata entity = (SforceObjectMetadata)source.getTable().getEntity();
        if (!entity.isRetrievable())
            return null;
        
        QueryExpr condition = source.getCondition();
        if (condition == null)
            return null;
        
        switch (condition.getKind())
        {
        case 30: // IN list condition
            ArrayAccessorExpr inList = (ArrayAccessorExpr)condition;
            ColumnExpr        column = (ColumnExpr)inList.getInner();
            ColumnMapping     metadata = column.getMetadata();
            if (!metadata.isPrimaryKey())
                return null;
            else
                return inList.getValues(this, metadata.getSqlType());
        }
        
        return null;
    }
    
    /**
     * Renders a query node as SOQL and records where IsDeleted and LastModifiedDate sit in the
     * select list. The order is select columns, any added system fields, parent relationship
     * fields, child subqueries in parentheses, FROM, an optional WHERE and an optional ORDER BY.
     * Subqueries are rendered recursively with no as-of date and not lateral, so only the top node
     * gets the date bound.
     */
    private final KeyColumnIndexes buildSelect(QueryNode source, 
                                              long asOfDate, 
                                              boolean lateral,
                                              boolean withSandbox)
        throws AdapterException
    {
        KeyColumnIndexes  statement;
        QueryExpr        condition;
        int              field = 0;
        boolean          empty;
        boolean          useQueryAll;

        useQueryAll = source.sorted ||
                      getSoapOptions().getDeletedRows() == 1;
        
        // startIndex and endIndex are compared with -1 below to tell whether the caller already
        // selected the system fields.
        statement = new KeyColumnIndexes();
        
        SforceObjectMetadata table = (SforceObjectMetadata)source.getTable().getEntity();
        
        StringBuilder       b = new StringBuilder();
        SforceQueryWriter   writer = new SforceQueryWriter(this);
        
        // append the select list
        b.append("SELECT ");
        empty = true;
        for (int i = 0; i < source.columnCount(); i++)
        {
            if (!empty)
                b.append(", ");
            MetaColumn column = source.getColumn(i).getColumn();
            
            // withSandbox qualifies every column with the object name, as in T.Name, and is passed
            // on to relationship fields and subqueries.
            if (withSandbox)
            {
                b.append(table.getName());
                b.append(".");
            }
            String colName = column.getName();
            b.append(colName);
            empty = false;
            // field counts select-list positions from zero, so a match records the position of
            // that field in each returned record.
            if (colName.equals("IsDeleted"))
                statement.startIndex = field;
            else if (colName.equals("LastModifiedDate"))
                statement.endIndex = field;

            field++;
        }
        
        // A sorted node needs IsDeleted and a grouped node needs LastModifiedDate; each is
        // appended only when not already selected. Example: columns Id and Name on a sorted node
        // give "SELECT Id, Name, IsDeleted" with startIndex 2.
        if (source.sorted  && statement.startIndex == -1)
        {
            b.append(", IsDeleted");
            statement.startIndex = field++;
        }

        if (source.grouped  && statement.endIndex == -1)
        {
            b.append(", LastModifiedDate");
            statement.endIndex = field++;
        }
        
        // Relationship fields come after the appended system fields, so the recorded indexes stay
        // valid whatever is added here.
        for (int i = 0; i < source.childCount(); i++)
            appendSelectFields(source.getChild(i), b, withSandbox ? table.getName() : "");
        
        for (int i = 0; i < source.getChildCount(); i++)
        {
            KeyColumnIndexes sub;
            b.append(", ");
            // Each child node becomes a nested SELECT inside parentheses; its own index info is
            // dropped and only its text is used.
            sub = buildSelect(source.getChild2(i), 0, false, withSandbox);
            b.append("(");
            b.append(sub.name);
            b.append(")");
        }

        // append the source table
        b.append(" FROM ");

        // A node with relationship metadata is a child subquery and selects from the relationship
        // name instead of the object name.
        if (source.hasMetadata())
            b.append(source.getMetadata().getParentToChild().getName());
        else
            b.append(table.getName());
        // append an optional pushed condition
        condition = source.getCondition();

        boolean hasWhere = false;
        // An as-of date adds a LastModifiedDate lower bound; a pushed condition then joins it with
        // AND in parentheses, or starts the WHERE itself. Example: a date t and condition c give "
        // WHERE LastModifiedDate >= t AND (c)".
        if (asOfDate != 0)
        {
            b.append(" WHERE LastModifiedDate >= ");
            b.append(TimestampHandler.formatMillis(asOfDate));
            hasWhere = true;
        }

        // A lateral node never renders its condition here, though an as-of date is still applied.
        if (!lateral && condition != null)
        {
            if (hasWhere)
                b.append(" AND (");
            else
                b.append(" WHERE ");
            
            writer.reset();
            b.append(writer.toSql(condition));
            if (hasWhere)
                b.append(")");
        }
        
        // The ordering column comes from the node's reference; a qualified reference sorts
        // descending and any other ascending.
        if (source.getRef() != null)
        {
            b.append(" ORDER BY ");
            b.append(source.getRef().getMetadata().getColumn().getName());
            if (source.getRef().isQualified())
                b.append(" DESC");
            else
                b.append(" ASC");
        }
        statement.name = b.toString();
        return statement;
    }
        
    /**
     * Describes every object that the global describe lists as queryable. The impossible set is
     * both input and output: names already in it are skipped and unqueryable names are added to
     * it, so a caller that reuses the set skips them next time. The rest are described in chunks
     * of getMaxDescribeObjects, so 250 names with a limit of 100 go as 100, 100 and 50.
     */
    final List<DescribeSObjectResult> describeQueryableObjects(HashSet<String> impossible) 
    throws AdapterException
    {
        if (connection == null)
            throw errors.closedError();
        
        DescribeGlobalResult result = describeGlobal();
        List<DescribeGlobalSObjectResult> objects = result.getSobjects();
        
        ArrayList<String> allowed = new ArrayList<String>();
        for (int i=0;i<objects.size(); i++)
        {
            DescribeGlobalSObjectResult object = objects.get(i);
            String objectName = object.getName();
            if (impossible.contains(objectName))
                logger.finer("Object in always eliminate list: " + objectName);
            else if (!object.isQueryable())
            {
                impossible.add(objectName);
                logger.finer("Eliminated unqueryable object: " + objectName);
            }
            else
                allowed.add(objectName);
        }
        
        int size = allowed.size();
        int offset = 0;
        ArrayList<DescribeSObjectResult> all = new ArrayList<DescribeSObjectResult>(allowed.size());
        // With no allowed names the loop still runs once with size zero; describeBatch then passes
        // the empty list and describeObjects answers without a call.
        do
        {
            int batchSize = Math.min(size, config.getMaxDescribeObjects());
            describeBatch(allowed, offset, batchSize, all, impossible);
            
            offset += batchSize;
            size -= batchSize;
        } while (size > 0);
        return all;
    }
    
    private final void describeBatch(List<String> objects,
                                     int offset,
                                     int size,
                                     ArrayList<DescribeSObjectResult> all,
                                     HashSet<String> impossible)
        throws AdapterException
    {
        // A sublist view is used when this is not the first chunk or when the whole list is larger
        // than one chunk; a list that fits in one chunk is sent as it is.
        List<String> subset = null;
        
        if (offset != 0 || objects.size() > config.getMaxDescribeObjects())
            subset = objects.subList(offset, offset + size);
        else
            subset = objects;
            
        List<DescribeSObjectResult> describes = describeObjects(subset);
        
        for (int i=0;i<describes.size();i++)
            all.add(describes.get(i));
    }
    
    /**
     * Converts size rows from offset into SObjects of the batch's entity type, sharing one XML
     * Document for all their field elements. The column at columnKinds[0] is never sent as a
     * field, null values are listed in fieldsToNull so the server clears those fields, and other
     * values become elements through the column's toElement.
     */
    private final List<SObject> buildSObjects(RowBatch batch, int offset, int size)
        throws AdapterException
    {
        ArrayList<SObject>      objects = new ArrayList<SObject>(size);
        
        Document subDocument = getDocumentBuilder().newDocument();
        int ncols = batch.columns.length;
        for (int i = 0; i < size; i++)
        {
            Object[]    row = batch.rows[offset + i];
            SObject     object = new SObject();
            
            object.setType(batch.metadata.getEntity().getName());
            
            List any = object.getAny();
            List<String> fieldsToNull = object.getFieldsToNull();
            for (int j = 0; j < ncols; j++)
            {
                // columnKinds[0] indexes the id column; for updates its value goes through setId
                // below instead of being sent as a field.
                if (j == batch.columnKinds[0])
                    continue;
                
                ColumnMapping column = batch.columns[j];
                SforceColumn       type = (SforceColumn)column.getColumn();
                Object  value = row[j];
                if (value == null)
                    fieldsToNull.add(type.getName());
                else
                {
                    ResultPair pair;
                    if (batch.sourceType == null)
                        pair = null;
                    else
                        pair = batch.sourceType.get(column);

                    // Without a ResultPair the value is a plain field. With one, it is sent as a
                    // nested parent element: named after the relationship, holding a type element
                    // with the parent object's name and the value under the pair's column.
                    if (pair == null)
                        any.add(type.toElement(this, value, subDocument));
                    else
                    {
                        SforceParentRelationship mapper = 
                            (SforceParentRelationship)pair.getTable().getChildToParent();
                                            
                        Element el = subDocument.createElement(mapper.getSforceName());
                        // Only the type child is created with the partner sobject namespace; the
                        // outer relationship element has none.
                        Element type2 = subDocument.createElementNS("urn:sobject.partner.soap.sforce.com", "type");
                        type2.appendChild(subDocument.createTextNode(mapper.getParentEntity().getName()));
                        el.appendChild(type2);
                        el.appendChild(((SforceColumn)pair.getColumn().getColumn()).toElement(this, value, subDocument));
                        any.add(el);
                    }
                }
            }
            // Kind 3 is update, which needs the record id; creates and upserts leave it unset.
            if (batch.kind == 3)
                object.setId((String)row[batch.columnKinds[0]]);
            objects.add(object);
        }
        return objects;
    }
    
    /**
     * Upserts one chunk matched on the batch's key column, whose name is sent as the external id
     * field. Each success counts toward the result and has the returned id written into the row's
     * id column when the batch has one; failures become RowErrors added to the batch.
     */
    private final int upsertBatch(RowBatch batch, int offset, int size)
        throws AdapterException
    {
        List<SObject> objects = buildSObjects(batch, offset, size);
        String externalId = batch.keyColumn.getColumn().getName();

        List<UpsertResult> results = upsertObjects(externalId, objects);

        // process the results
        int success = 0;
        // An index of -1 means the batch carries no id column, and no returned id is copied back.
        int idIndex = batch.columnKinds[0];
        for (int i=0;i<results.size(); i++)
        {
            UpsertResult result = results.get(i);
            if (result.isSuccess())
            {
                success++;
                if (idIndex != -1)
                    batch.rows[offset + i][idIndex] = result.getId();
            }
            else
            {
                List<com.sforce.soap.partner.Error> errorList = result.getErrors(); 
                // Only the first error of a failed row is mapped; a null first error skips the row
                // without counting or reporting it.
                com.sforce.soap.partner.Error error = errorList.get(0);
                if (error == null)
                    continue;
                
                // Rows are numbered across the whole batch as i+offset, so with offset 200 the
                // fourth result is reported as row 203.
                RowError rowError = errors.changeError(batch.getBatchIndex(), i+offset, error);
                batch.addResult(rowError);
                // Error text is logged only at CONFIG or finer, and the failing row's values only
                // at FINER.
                if (logger.isLoggable(Level.CONFIG))
                {
                    if (logger.isLoggable(Level.FINER))
                        logRowFailure(batch, i, rowError);
                    
                    logErrors(result.getErrors());
                }
            }
        }
        return success;        
    }
    
    /**
     * Sends one chunk as a create or an update by batch kind and counts the successes. Only
     * creates copy the returned id back into the row, since an update already sent the row's id.
     */
    private final int saveBatch(RowBatch batch, int offset, int size)
        throws AdapterException
    {
        List<SObject> objects = buildSObjects(batch, offset, size);
        boolean needsUpdate = batch.kind == 3;

        // update the server
        int success = 0;
        List<SaveResult> results = saveObjects(objects, needsUpdate);

        // process the results
        int idIndex = batch.columnKinds[0];
        // For updates idIndex is forced to -1 so the id already in the row is left untouched.
        if (needsUpdate)
            idIndex = -1;
        for (int i=0;i<results.size(); i++)
        {
            SaveResult result = results.get(i);
            if (result.isSuccess())
            {
                success++;
                if (idIndex != -1)
                    batch.rows[offset + i][idIndex] = result.getId();
            }
            else
            {
                List<com.sforce.soap.partner.Error> errorList = result.getErrors(); 
                com.sforce.soap.partner.Error error = errorList.get(0);
                if (error == null)
                    continue;
                
                RowError rowError = errors.changeError(batch.getBatchIndex(), i+offset, error);
                batch.addResult(rowError);
                if (logger.isLoggable(Level.CONFIG))
                {
                    if (logger.isLoggable(Level.FINER))
                        logRowFailure(batch, i, rowError);
                    
                    logErrors(result.getErrors());
                }
            }
        }
        return success;        
    }
    
    /**
     * Deletes one chunk by id, taking the id from column 0 of each row and keeping row order so
     * result i maps to row offset + i.
     */
    private final int deleteBatch(RowBatch batch, int offset, int size)
        throws AdapterException
    {
        ArrayList<String> idSet = new ArrayList<String>(size);
        for (int i = 0; i < size; i++)
            idSet.add((String)batch.rows[offset + i][0]);
        
        List<DeleteResult> results = deleteObjects(idSet);
        
        // process the results
        int success = 0;
        for (int i=0;i<results.size(); i++)
        {
            DeleteResult result = results.get(i);
            if (result.isSuccess())
                success++;
            else
            {
                List<com.sforce.soap.partner.Error> errorList = result.getErrors(); 
                com.sforce.soap.partner.Error error = errorList.get(0);

                if (error == null)
                    continue;
                
                // A record already deleted on the server counts as a success, so deleting it again
                // adds no row error.
                if (error.getStatusCode().equals(StatusCode.ENTITY_IS_DELETED))
                {
                    success++;
                    continue;
                }
                
                RowError rowError = errors.changeError(batch.getBatchIndex(), i+offset, error);
                batch.addResult(rowError);
                if (logger.isLoggable(Level.CONFIG))
                {
                    if (logger.isLoggable(Level.FINER))
                        logRowFailure(batch, i, rowError);
                    
                    logErrors(result.getErrors());
                }
            }
        }
        return success;        
    }
    
    /**
     * Estimates the calls of a write as the ceiling of rows over BATCH_SIZE: 450 rows give 2 plus
     * 1 for the remainder, so checkRows(3).
     */
    private final void reportBatchCount(int rows)
        throws AdapterException
    {
        int batchSize = rows / BATCH_SIZE;
        if (rows % BATCH_SIZE > 0)
            batchSize++;
        
        getContextState().checkRows(batchSize);
    }
    
    /**
     * Estimates a read as one call plus the ceiling of rows over getFetchSize2, then multiplies by
     * four through the shift. Example: 25 rows with fetch size 10 give 1 + 2 + 1 = 4 and
     * checkRows(16); zero rows give checkRows(4).
     */
    final void reportRowCount(int rows)
        throws AdapterException
    {
        int batchSize = 1;
        if (rows > 0)
        {
            int fetchSize = getFetchSize2();
            batchSize += rows / fetchSize;
            if (rows % fetchSize > 0)
                batchSize++;
        }
        
        getContextState().checkRows(batchSize << 2);
    }

    final int getFetchSize2()
    {
        if (config.getBulkLoadBatchSize() == 1)
            return 1;
        return 10;
    }
    
    /**
     * Write schema to an xml stream.
     */
    @Override
    public void writeTo(MetaSchema schema, 
                        ArrayList<MappedSchema> objectMaps, 
                        ProviderOptions options,
                        OutputStream output)
        throws AdapterException
    {
        // The options must be BulkLoadOptions or the cast throws; the writer's flavor comes from
        // the configured data store id before the map is written.
        BulkLoadOptions soapOptions = (BulkLoadOptions)options;
        SforceMetaMapWriter writer = new SforceMetaMapWriter(soapOptions, errors);

        writer.setFlavor(config.getD2cDataStoreId());
        writer.writeMap(schema, output);
    }
    
    /**
     * Logs one CONFIG line per error as status:<code>|<message>, followed by |<field> for each
     * listed field; the builder is cleared between errors and a null list logs nothing.
     */
    private final void logErrors(List<com.sforce.soap.partner.Error> errorList)
    {
        if (errorList == null)
            return;
        
        StringBuilder builder = new StringBuilder();
        for (int i=0;i<errorList.size();i++)
        {
            com.sforce.soap.partner.Error error = errorList.get(i);
            builder.append("status:"); builder.append(error.getStatusCode()); builder.append("|");
            builder.append(error.getMessage());
            List<String> fields = error.getFields();
            if (fields != null)
            {
                for (int j=0; j<fields.size(); j++)
                {
                    builder.append("|");
                    builder.append(fields.get(j));
                }
            }
            logger.config(builder.toString());
            builder.setLength(0);
        }
    }
    
    @Override
    public Connection2 getConnection()
    {
        return context2;
    }
    
    @Override
    public ConnectionProperties getProperties()
    {
        return config;
    }

    /**
     * The table's adapter descriptor must be BulkLoadOptions; its deleted-rows setting of 1
     * switches queries to queryAll and changes getEffectiveValue.
     */
    final BulkLoadOptions getSoapOptions()
    {
        return (BulkLoadOptions)getTable().getAdapterDescriptor();
    }
    
    @Override
    public int getFetchSize()
    {
        // Returns the session's call count, so it needs an open session.
        return connection.getCallCount();
    }
        
    @Override
    public int getMaxRows()
    {
        // Exposes requestCount, which every remote attempt increments.
        return requestCount;
    }
    
    @Override
    public void setMaxRows(int maxRows)
    {
        requestCount = maxRows;
    }
    
    /**
     * Fetches records by id with the standard retry. A failure in state 08S01 on the first attempt
     * leads to one fresh login and another attempt, a HYT00 timeout is retried while retryCount is
     * below getWsRetryCount, and anything else is thrown. A success after one or more retries is
     * reported through reportError with the number of retries.
     */
    final List<SObject> retrieveSObjects(String objectType, String fieldList, List<String> ids)
    throws AdapterException
    {
        List<SObject> result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.retrieve(config, counter, objectType, fieldList, ids);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        // A failed failover login rethrows the original call's exception, so the
                        // login error itself is not surfaced.
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                // The failover also counts as a retry, so a second 08S01 is thrown while later
                // timeouts can still retry. With getWsRetryCount 3 and only timeouts, attempts at
                // retryCount 0, 1 and 2 are retried and the fourth attempt's timeout is thrown.
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Converts leads with at most two attempts: the only retry is one fresh login after a
     * first-attempt 08S01 failure, and timeouts and every other failure are thrown.
     */
    final List<LeadConvertResult> convertLeads(List<LeadConvert> converts)
        throws AdapterException
    {
        List<LeadConvertResult> result = null;
        int retryCount = 0;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try
            {
                result = connection.convertLead(config, counter, converts);
                // retryCount is bumped here and again in the loop test, so a first success ends
                // the loop (0 to 1 to 2); after a failover it stays 0, the test makes it 1, and
                // exactly one more attempt runs.
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Counts records with a count() query, whose result size carries the total; deleted records
     * are included when the table options ask for deleted rows.
     */
    final int countRows(SforceObjectMetadata table)
        throws AdapterException
    {
        String soql = "select count() from " + table.getName();
        
        QueryResult result = queryWithRetry(soql, getSoapOptions().getDeletedRows() == 1);
        return result.getSize();
    }
    
    /**
     * Runs SOQL through queryAll when extent is true, so deleted records are included, or through
     * query otherwise, with the standard retry; only the first page is returned and queryMore
     * fetches later pages by locator.
     */
    final QueryResult queryWithRetry(String soql, boolean extent)
        throws AdapterException
    {
        QueryResult result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                if (extent)
                    result = connection.queryAll(config, counter, soql);
                else
                    result = connection.query(config, counter, soql);

                // A success after one or more retries is reported once, with the number of retries
                // taken.
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        // The session is renewed in place and the loop repeats the same SOQL with
                        // the same counter.
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Creates or updates by needsUpdate, with the two-attempt failover retry; an empty list
     * returns an empty result without a call, which is what an empty saveBatch chunk receives.
     */
    final List<SaveResult> saveObjects(List<SObject> objects, boolean needsUpdate)
        throws AdapterException
    {
        if (objects.size() == 0)
            return new ArrayList<SaveResult>();
        
        List<SaveResult> result = null;
        int retryCount = 0;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try
            {
                if (needsUpdate)
                    result = connection.update(config, counter, objects);
                else
                    result = connection.create(config, counter, objects);
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Upserts on the named external id field with the two-attempt failover retry; the list is sent
     * even when it is empty.
     */
    final List<UpsertResult> upsertObjects(String externalId, List<SObject> objects)
        throws AdapterException
    {
        List<UpsertResult> result = null;
        int retryCount = 0;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try
            {
                result = connection.upsert(config, counter, externalId, objects);
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Deletes by id with the two-attempt failover retry; an empty id list returns an empty result
     * without a call.
     */
    final List<DeleteResult> deleteObjects(List<String> idSet)
        throws AdapterException
    {
        if (idSet.size() == 0)
            return new ArrayList<DeleteResult>();
        
        List<DeleteResult> result = null;
        int retryCount = 0;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try
            {
                result = connection.delete(config, counter, idSet);
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Describes the named objects with the standard retry; an empty list returns an empty result
     * without a call.
     */
    private final List<DescribeSObjectResult> describeObjects(List<String> objects)
        throws AdapterException
    {
        if (objects.size() == 0)
            return new ArrayList<DescribeSObjectResult>();
        
        List<DescribeSObjectResult> result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.describeSObjects(config, counter, objects);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Fetches the global object list with the standard retry; describeQueryableObjects filters it
     * by queryability.
     */
    private final DescribeGlobalResult describeGlobal()
        throws AdapterException
    {
        DescribeGlobalResult result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.describeGlobal(config, counter);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Fetches the server time with the standard retry; getRowsAffected converts it to
     * milliseconds.
     */
    private final GetServerTimestampResult getServerTimestamp()
        throws AdapterException
    {
        GetServerTimestampResult result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.getServerTimestamp(config, counter);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Asks for the ids of objectType records updated between the two calendars, with the standard
     * retry.
     */
    private final GetUpdatedResult getUpdatedIds(String objectType, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate)
        throws AdapterException
    {
        GetUpdatedResult result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.getUpdated(objectType, startDate, endDate, config, counter);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Asks for the objectType records deleted between the two calendars, with the standard retry.
     */
    private final GetDeletedResult getDeletedRecords(String objectType, XMLGregorianCalendar startDate, XMLGregorianCalendar endDate)
        throws AdapterException
    {
        GetDeletedResult result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.getDeleted(objectType, startDate, endDate, config, counter);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, counter);
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Fetches the next page for a query locator. Only timeouts are retried, up to getWsRetryCount;
     * there is no failover login here, so an 08S01 failure is thrown at once.
     */
    final QueryResult queryMore(String queryLocator)
        throws AdapterException
    {
        QueryResult result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        do
        {
            requestCount++;
            try 
            {
                result = connection.queryMore(config, counter, queryLocator);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("HYT00") ||
                    retryCount >= config.getWsRetryCount())
                    throw e;

                logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Submits the creates, then polls all async ids until each reports done. The pause starts at
     * 4000 ms and doubles on each round with a pending request; a pause above config.timeoutMillis
     * throws the timeout error, so with 30000 the waits are 4, 8 and 16 seconds and the next
     * doubling to 32000 throws. Once all are done, the first result in ERROR state is thrown with
     * its status code and message.
     */
    final void waitForMetadataCreate(List objects)
        throws AdapterException
    {
        long sleepTime = POLL_INTERVAL_MS;
        List<AsyncResult> results = createMetadata(objects);
        int numResults = results.size();
        ArrayList<String> asyncIds = new ArrayList<String>(numResults);
        for (int i=0;i<numResults;i++)
            asyncIds.add(results.get(i).getId());
        
        boolean done = false;
        // Each round starts with a pause; an interrupt only shortens that pause and polling goes
        // on.
        do
        {
            // pause before polling the request status
            try { Thread.sleep(sleepTime); } catch (InterruptedException ignored) {} 
            results = checkAsyncStatus(asyncIds);
            done = true;
            for (int i=0;i<results.size();i++)
            {
                AsyncResult result = results.get(i);
                if (!result.isDone())
                {
                    done = false;
                    sleepTime = sleepTime * 2;
                    if (sleepTime > config.timeoutMillis)
                        throw errors.timeoutError();
                    
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Waiting for metadata create.  Wait milliseconds is: " + sleepTime);
                    // One pending request is enough to pause again, so the rest of the list is not
                    // inspected this round.
                    break;
                }
            }
        } while (!done);
        
        for (int i=0;i<results.size();i++)
        {
            AsyncResult result = results.get(i);
            if (result.getState() == AsyncRequestState.ERROR)
                throw errors.metadataRequestError(result.getStatusCode(), result.getMessage());
        }
    }
    
    /**
     * Same submit-and-poll sequence for deletes; the pause doubles after each round with a pending
     * request and is logged before it is doubled.
     */
    final void waitForMetadataDelete(List objects)
        throws AdapterException
    {
        long sleepTime = POLL_INTERVAL_MS;
        List<AsyncResult> results = deleteMetadata(objects);
        int numResults = results.size();
        ArrayList<String> asyncIds = new ArrayList<String>(numResults);
        for (int i=0;i<numResults;i++)
            asyncIds.add(results.get(i).getId());
        
        boolean done = false;
        do
        {
            // pause before polling the request status
            try { Thread.sleep(sleepTime); } catch (InterruptedException ignored) {} 
            results = checkAsyncStatus(asyncIds);
            done = true;
            for (int i=0;i<results.size();i++)
            {
                AsyncResult result = results.get(i);
                if (!result.isDone())
                {
                    done = false;
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Waiting for metadata delete.  Wait milliseconds is: " + sleepTime);
                    sleepTime = sleepTime * 2;
                    break;
                }
            }
        } while (!done);
        
        for (int i=0;i<results.size();i++)
        {
            AsyncResult result = results.get(i);
            if (result.getState() == AsyncRequestState.ERROR)
                throw errors.metadataRequestError(result.getStatusCode(), result.getMessage());
        }
    }
    
    /**
     * Same submit-and-poll sequence for updates, with the same doubling pause and the same timeout
     * against config.timeoutMillis.
     */
    final void waitForMetadataUpdate(List<UpdateMetadata> objects)
        throws AdapterException
    {
        long sleepTime = POLL_INTERVAL_MS;
        List<AsyncResult> results = updateMetadata(objects);
        int numResults = results.size();
        ArrayList<String> asyncIds = new ArrayList<String>(numResults);
        for (int i=0;i<numResults;i++)
            asyncIds.add(results.get(i).getId());
        
        boolean done = false;
        do
        {
            // pause before polling the request status
            try { Thread.sleep(sleepTime); } catch (InterruptedException ignored) {} 
            results = checkAsyncStatus(asyncIds);
            done = true;
            for (int i=0;i<results.size();i++)
            {
                AsyncResult result = results.get(i);
                if (!result.isDone())
                {
                    done = false;
                    sleepTime = sleepTime * 2;
                    if (sleepTime > config.timeoutMillis)
                        throw errors.timeoutError();
                    
                    if (logger.isLoggable(Level.FINER))
                        logger.finer("Waiting for metadata update.  Wait milliseconds is: " + sleepTime);
                    break;
                }
            }
        } while (!done);
        
        for (int i=0;i<results.size();i++)
        {
            AsyncResult result = results.get(i);
            if (result.getState() == AsyncRequestState.ERROR)
                throw errors.metadataRequestError(result.getStatusCode(), result.getMessage());
        }
    }
    
    /**
     * Submits metadata creates through the metadata client of the session, with the two-attempt
     * failover retry.
     */
    private final List<AsyncResult> createMetadata(List<Metadata> objects)
        throws AdapterException
    {
        List<AsyncResult> result = null;
        RowCounter counter = getContextState();
        // The client is fetched once, before the loop, and reused for the attempt that follows a
        // failover login.
        MetadataClient client = connection.getSession(config, counter);
        int retryCount = 0;
        do
        {
            requestCount++;
            try
            {
                result = client.createMetadata(config, counter, objects);
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Submits metadata deletes with the same client handling and two-attempt failover retry as
     * createMetadata.
     */
    private final List<AsyncResult> deleteMetadata(List<Metadata> objects)
        throws AdapterException
    {
        List<AsyncResult> result = null;
        RowCounter counter = getContextState();
        MetadataClient client = connection.getSession(config, counter);
        int retryCount = 0;
        do
        {
            requestCount++;
            try
            {
                result = client.deleteMetadata(config, counter, objects);
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Submits metadata updates with the same client handling and two-attempt failover retry as
     * createMetadata.
     */
    private final List<AsyncResult> updateMetadata(List<UpdateMetadata> objects)
        throws AdapterException
    {
        List<AsyncResult> result = null;
        RowCounter counter = getContextState();
        MetadataClient client = connection.getSession(config, counter);
        int retryCount = 0;
        do
        {
            requestCount++;
            try
            {
                result = client.updateMetadata(config, counter, objects);
                retryCount++;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("08S01") ||
                    retryCount != 0)
                    throw e;
                
                try
                {
                    logger.config("Attempting failover login");
                    requestCount++;
                    connection.login(config, counter);
                    reportError(errors.failoverError());
                }
                catch (AdapterException e2)
                {
                    throw e;
                }
            }
        } while (++retryCount < 2);
        return result;
    }
    
    /**
     * Reads the status of the given async ids; only timeouts are retried, up to getWsRetryCount,
     * and any other failure is thrown.
     */
    private final List<AsyncResult> checkAsyncStatus(List<String> ids)
        throws AdapterException
    {
        List<AsyncResult> result = null;
        int retryCount = 0;
        boolean success = false;
        RowCounter counter = getContextState();
        MetadataClient client = connection.getSession(config, counter);
        do
        {
            requestCount++;
            try 
            {
                result = client.checkMetadataStatus(config, counter, ids);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                if (!e.getSqlState().equals("HYT00") ||
                        retryCount >= config.getWsRetryCount())
                        throw e;

                logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Lists the reports with the standard retry and, when test procedures are enabled (value 1),
     * appends the eleven built-in procedures after them.
     */
    @Override
    public TableDefinition[] listObjects()
    throws AdapterException
    {
        if (connection == null)
            throw errors.closedError();
        
        // The request collects the report list into its reports field while executeGet runs.
        GetReportListRequest request = new GetReportListRequest(errors);
        ArrayList<?> all = null;
        int retryCount = 0;
        boolean success = false;
        do
        {
            try 
            {
                connection.executeGet(request, config);
                all = request.reports;
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));

                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        
        int testProcedureCount = 0;
        if (config.getEnableTestProcs() == 1)
            testProcedureCount = TEST_PROCEDURE_COUNT;
        
        int reportCount = all.size();
        int nProcs = reportCount + testProcedureCount;
        
        TableDefinition[] allreports = new TableDefinition[nProcs];
        // The array is longer than the list, so toArray copies the reports into the leading slots;
        // reportCount then serves as the next free slot for the procedures.
        all.toArray(allreports);
        
        // add the test procs
        if (testProcedureCount > 0)
        {
            SforceColumnDefinition[] parameters = null;
            SforceColumnDefinition parameter = null;
            
            parameter = new SforceColumnDefinition("TESTNUM", Types.INTEGER);
            parameters = new SforceColumnDefinition[] { parameter };
            allreports[reportCount++] = new SforceNamedTypeGroup(TEST_METADATA_PROCEDURE, parameters);
                        
            parameter = new SforceColumnDefinition("TABLENAME", Types.VARCHAR);
            parameters = new SforceColumnDefinition[] { parameter };
            allreports[reportCount++] = new SforceNamedTypeGroup(DROP_TABLE_PROCEDURE, parameters);

            parameter = new SforceColumnDefinition("TABLENAME", Types.VARCHAR);
            parameters = new SforceColumnDefinition[] { parameter };
            allreports[reportCount++] = new SforceNamedTypeGroup(GET_ROW_COUNT_PROCEDURE, parameters);
            
            parameter = new SforceColumnDefinition("TABLENAME", Types.VARCHAR);
            parameters = new SforceColumnDefinition[] { parameter };
            allreports[reportCount++] = new SforceNamedTypeGroup(GET_TABLE_NATIVE_DDL_PROCEDURE, parameters);
            
            parameter = new SforceColumnDefinition("TABLENAME", Types.VARCHAR);
            parameters = new SforceColumnDefinition[] { parameter };
            allreports[reportCount++] = new SforceNamedTypeGroup(GET_TABLE_ANSI_DDL_PROCEDURE, parameters);

            allreports[reportCount++] = new SforceNamedTypeGroup(GET_ALL_TABLE_ANSI_DDL_PROCEDURE, new SforceColumnDefinition[0]);

            parameter = new SforceColumnDefinition("OBJECTNAME", Types.VARCHAR);
            parameters = new SforceColumnDefinition[] { parameter };
            allreports[reportCount++] = new SforceNamedTypeGroup(DESCRIBE_OBJECT_PROCEDURE, parameters);

            // CONVERTLEAD takes nine parameters whose names executeTestProcedure matches to the
            // LeadConvert setters.
            parameters = new SforceColumnDefinition[9];
            parameters[0] = new SforceColumnDefinition("ACCOUNTID", Types.VARCHAR);
            parameters[1] = new SforceColumnDefinition("CONTACTID", Types.VARCHAR);
            parameters[2] = new SforceColumnDefinition("CONVERTEDSTATUS", Types.VARCHAR);
            parameters[3] = new SforceColumnDefinition("DONOTCREATEOPPORTUNITY", Types.BOOLEAN);
            parameters[4] = new SforceColumnDefinition("LEADID", Types.VARCHAR);
            parameters[5] = new SforceColumnDefinition("OPPORTUNITYNAME", Types.VARCHAR);
            parameters[6] = new SforceColumnDefinition("OVERWRITELEADSOURCE", Types.BOOLEAN);
            parameters[7] = new SforceColumnDefinition("OWNERID", Types.VARCHAR);
            parameters[8] = new SforceColumnDefinition("SENDNOTIFICATIONEMAIL", Types.BOOLEAN);
            allreports[reportCount++] = new SforceNamedTypeGroup(CONVERT_LEAD_PROCEDURE, parameters);
            
            // GETUPDATED and GETDELETED procedures
            parameters = new SforceColumnDefinition[3];
            // GETUPDATEDROWS and GETDELETED share this one parameter array: table name, start
            // timestamp and end timestamp.
            parameters[0] = new SforceColumnDefinition("TABLENAME", Types.VARCHAR);
            parameters[1] = new SforceColumnDefinition("STARTDATE", Types.TIMESTAMP);
            parameters[2] = new SforceColumnDefinition("ENDDATE", Types.TIMESTAMP);
            allreports[reportCount++] = new SforceNamedTypeGroup(GET_UPDATED_ROWS_PROCEDURE, parameters);
            allreports[reportCount++] = new SforceNamedTypeGroup(GET_DELETED_PROCEDURE, parameters);
            
            // SLEEP procedure
            parameter = new SforceColumnDefinition("SECONDS", Types.INTEGER);
            allreports[reportCount++] = new SforceNamedTypeGroup(SLEEP_PROCEDURE, new SforceColumnDefinition[] {parameter});
        }
        
        return allreports;
    }
    
    @Override
    public RowSet fetchRows(TableDefinition table, ColumnDefinition[] pushed, Object[] values)
    throws AdapterException
    {
        // Built-in procedures are served locally only when enabled; otherwise the definition must
        // be an SforceReport or the cast throws.
        if (config.getEnableTestProcs() == 1 && table instanceof SforceNamedTypeGroup)
            return executeTestProcedure((SforceNamedTypeGroup)table, pushed, values);
        
        SforceReport report = (SforceReport)table;

        // Pushed parameter values, or a report that declares parameters, take the POST path; any
        // other report is fetched with a GET.
        boolean isSearch = pushed != null && pushed.length > 0;
        boolean details = isSearch || report.needsParameters();
        if (details)
        {
            // For a non-public report dropObject first reads its parameter info and, when it
            // declares parameters, posts them before the run.
            if (!report.isPublicReport())
                dropObject(report);
                
            return runMetadataQuery(report, pushed, values);
        }
        return runDescribeQuery(report);
    }
    
    /**
     * Converts a Timestamp to an XML calendar set to UTC for the same instant in milliseconds. A
     * new DatatypeFactory is made on each call, and a configuration failure becomes an unchecked
     * RuntimeException.
     */
    private final XMLGregorianCalendar toXmlCalendar(Timestamp time)
    {
        DatatypeFactory dataTypeFactory;
        try
        {
            dataTypeFactory = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(TimeZone.getTimeZone("UTC"));
        gc.setTimeInMillis(time.getTime());
        return dataTypeFactory.newXMLGregorianCalendar(gc);
    }
    
    /**
     * Gets the ids updated in the range and hands them to a ResultCursor built over every column
     * of the table, the same way executeQuery treats a key IN list.
     */
    private final RowSet getUpdatedRows(SourceTable table, 
                                        Timestamp startDate, 
                                        Timestamp endDate)
    throws AdapterException
    {
        XMLGregorianCalendar startDate2 = toXmlCalendar(startDate);
        XMLGregorianCalendar endDate2 = toXmlCalendar(endDate);
        GetUpdatedResult combo = getUpdatedIds(table.getEntityName(), startDate2, endDate2);
        int nCols = table.getColumnCount();
        SforceColumn[] columns = new SforceColumn[nCols];
        ColumnMapping[] maps = new ColumnMapping[nCols];
        for (int i=0;i<nCols;i++)
        {
            ColumnMapping map = table.getColumn(i);
            maps[i] = map;
            columns[i] = (SforceColumn)map.getColumn();
        }
        ResultCursor rs = new ResultCursor(this, (SforceObjectMetadata)table.getEntity(), columns, maps);
        List<String> ids2 = combo.getIds();
        String[] ids = new String[ids2.size()];
        ids2.toArray(ids);
        rs.setRows(ids);
        return rs;
    }
    
    /**
     * Returns one ROWID and DELETEDATE row per deleted record, the date written as XML calendar
     * text, so every value is a string.
     */
    private final RowSet getDeletedRows(SourceTable table, 
                                        Timestamp startDate, 
                                        Timestamp endDate)
    throws AdapterException
    {
        XMLGregorianCalendar startDate2 = toXmlCalendar(startDate);
        XMLGregorianCalendar endDate2 = toXmlCalendar(endDate);
        GetDeletedResult combo = getDeletedRecords(table.getEntityName(), startDate2, endDate2);
        ArrayRowSet rs = new ArrayRowSet(new String[] { "ROWID", "DELETEDATE" }, errors);
        List<DeletedRecord> deleted2 = combo.getDeletedRecords();
        for (int i=0;i<deleted2.size();i++)
        {
            DeletedRecord record = deleted2.get(i);
            String[] row = new String[2];
            row[0] = record.getId();
            row[1] = record.getDeletedDate().toXMLFormat();
            rs.addRow(row);
        }
        return rs;
    }

    private final RowSet executeTestProcedure(SforceNamedTypeGroup procedure, 
                                              ColumnDefinition[] pushed, 
                                              Object[] values) 
    throws AdapterException
    {
        // Runs a built-in procedure by name. Procedures that build their own row set return it
        // directly; all others return one STATUS row with returnValue, which stays "ok" for
        // procedures that do no work.
        String returnValue = "ok";
        String name = procedure.getName();
        
        // TESTMETADATAAPI and DROPTABLE perform no action and report ok.
        if (name.equals(TEST_METADATA_PROCEDURE) || name.equals(DROP_TABLE_PROCEDURE))
        {
        }
        else if (name.equals(GET_ROW_COUNT_PROCEDURE))
        {
            String objectName = (String)values[0];
            // The name is looked up in the adapter's database map; an unknown name raises the
            // ErrorCodes message with code 22.
            SourceTable table = getTable().getAdapter().getTable(objectName);
            if (table == null)
                throw ErrorCodes.message(22);
            int nrows = countRows((SforceObjectMetadata)table.getEntity());
            returnValue = Integer.toString(nrows);
        }
        else if (name.equals(GET_TABLE_NATIVE_DDL_PROCEDURE))
        {
            String objectName = (String)values[0];
            SourceTable table = getTable().getAdapter().getTable(objectName);
            if (table == null)
                throw ErrorCodes.message(22);
            returnValue = SObjectTable.buildCreateNativeTable(table);
        }
        else if (name.equals(GET_TABLE_ANSI_DDL_PROCEDURE))
        {
            String objectName = (String)values[0];
            SourceTable table = getTable().getAdapter().getTable(objectName);
            if (table == null)
                throw ErrorCodes.message(22);
            returnValue = SObjectTable.buildCreateTable(table);
        }
        else if (name.equals(GET_ALL_TABLE_ANSI_DDL_PROCEDURE))
        {
            // Returns one TABLE_DEFINITION row per custom object table; standard objects are
            // skipped.
            ArrayRowSet rows = new ArrayRowSet(new String[] { "TABLE_DEFINITION" }, this.errors);
            DatabaseMap map = getTable().getAdapter();
            int nTables = map.getTableCount();
            for (int i=0;i<nTables;i++)
            {
                SourceTable table = map.getTable(i);
                if (((SforceObjectMetadata)table.getEntity()).isCustom())
                {
                    returnValue = SObjectTable.buildCreateTable(table);
                    rows.addRow(new String[] { returnValue });
                }
            }
            rows.computeColumnWidths();
            return rows;
        }
        else if (name.equals(DESCRIBE_OBJECT_PROCEDURE))
        {
            String objectName = (String)values[0];
            ArrayList<String> names = new ArrayList<String>();
            names.add(objectName);
            List<DescribeSObjectResult> describes = describeObjects(names);
            returnValue = Integer.toString(describes.size());
        }
        else if (name.equals(CONVERT_LEAD_PROCEDURE))
        {
            LeadConvert convert = new LeadConvert();
            // Parameters are matched by name, not position; unknown names are ignored and a null
            // boolean defaults to false.
            for (int i = 0; i < pushed.length; i++)
            {
                Object parameterValue = values[i];
                String parameterName = pushed[i].getName();
                if (parameterName.equals("ACCOUNTID"))
                    convert.setAccountId((String)parameterValue);
                else if (parameterName.equals("CONTACTID"))
                    convert.setContactId((String)parameterValue);
                else if (parameterName.equals("CONVERTEDSTATUS"))
                    convert.setConvertedStatus((String)parameterValue);
                else if (parameterName.equals("DONOTCREATEOPPORTUNITY"))
                    convert.setDoNotCreateOpportunity(toBoolean(parameterValue, false));
                else if (parameterName.equals("LEADID"))
                    convert.setLeadId((String)parameterValue);
                else if (parameterName.equals("OPPORTUNITYNAME"))
                    convert.setOpportunityName((String)parameterValue);
                else if (parameterName.equals("OVERWRITELEADSOURCE"))
                    convert.setOverwriteLeadSource(toBoolean(parameterValue, false));
                else if (parameterName.equals("OWNERID"))
                    convert.setOwnerId((String)parameterValue);
                else if (parameterName.equals("SENDNOTIFICATIONEMAIL"))
                    convert.setSendNotificationEmail(toBoolean(parameterValue, false));
            }
            ArrayList<LeadConvert> converts = new ArrayList<LeadConvert>(1);
            converts.add(convert);
            List<LeadConvertResult> results = convertLeads(converts);
            
            ArrayRowSet rs = new ArrayRowSet(new String[] { 
                    "ACCOUNTID", "CONTACTID", "LEADID", "OPPORTUNITYID", "SUCCESS" }, this.errors);
            
            LeadConvertResult result = results.get(0);
            // This local list shadows the errors field, which is why the mapper is reached as
            // this.errors here and below.
            List<com.sforce.soap.partner.Error> errors = result.getErrors();
            if (errors != null && errors.size() > 0)
            {
                // The first error is mapped with batch and row index 0 and thrown as an
                // AdapterException carrying its message, state and code.
                RowError re = this.errors.changeError(0, 0, errors.get(0));
                throw new AdapterException(re.getMessage(), re.getSqlState(), re.getErrorNo());   
            }
            String[] row = new String[5];
            row[0] = result.getAccountId();
            row[1] = result.getContactId();
            row[2] = result.getLeadId();
            row[3] = result.getOpportunityId();
            row[4] = result.isSuccess() ? "TRUE" : "FALSE";
            rs.addRow(row);    
            return rs;
        }
        else if (name.equals(GET_UPDATED_ROWS_PROCEDURE) || name.equals(GET_DELETED_PROCEDURE))
        {
            String tableName = null;
            Timestamp startDate = null;
            Timestamp endDate = null;
            // Parameters are matched by name; any unknown name is ignored.
            for (int i = 0; i < pushed.length; i++)
            {
                Object parameterValue = values[i];
                String parameterName = pushed[i].getName();
                if (parameterName.equals("TABLENAME"))
                    tableName = (String)parameterValue;
                else if (parameterName.equals("STARTDATE"))
                    startDate = (Timestamp)parameterValue;
                else if (parameterName.equals("ENDDATE"))
                    endDate = (Timestamp)parameterValue;
            }
            SourceTable table = getTable().getAdapter().getTable(tableName);
            if (table == null)
                throw ErrorCodes.formatMessage(22, tableName);
            // A start date is required, while a missing end date is replaced by the current time.
            if (startDate == null)
                throw ErrorCodes.message(200);
            if (endDate == null)
            {
                Long time = System.currentTimeMillis();
                endDate = new Timestamp(time);
            }
            if (name.equals(GET_UPDATED_ROWS_PROCEDURE))
                return getUpdatedRows(table, startDate, endDate);
            else
                return getDeletedRows(table, startDate, endDate);
        }
        else if (name.equals(SLEEP_PROCEDURE))
        {
            // SECONDS is read from values[0] as an Integer and converted to milliseconds.
            Integer timeout = (Integer)values[0];
            long originalWait = timeout.intValue() * 1000;
            long wait = originalWait;
            long started = System.currentTimeMillis();
            while (true)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException ignored)
                {
                    // keep sleeping for the remaining time
                    wait = originalWait + started - System.currentTimeMillis();
                    // After an interrupt the remaining time is recomputed from the start: a
                    // 10-second sleep interrupted at 3 seconds sleeps about 7000 ms more, and once
                    // the time has run out the loop ends.
                    if (wait >= 0)
                        continue;
                }
                break;
            }
            // The status row echoes the requested seconds.
            returnValue = timeout.toString();
        }
        else
            returnValue = "procedure not found";
        
        ArrayRowSet rs = new ArrayRowSet(new String[] { "STATUS" }, this.errors);
        String[] row = new String[1];
        row[0] = returnValue;
        rs.addRow(row);
        rs.computeColumnWidths();
        return rs;
    }
    
    /**
     * Null gives the default; any other value must be a Boolean or the cast throws.
     */
    private static boolean toBoolean(Object x, boolean def)
    {
        if (x == null)
            return def;
        else
            return ((Boolean)x).booleanValue();
    }
    
    /**
     * Runs a report with pushed parameter values through a POST with the standard retry; the
     * request holds the parsed row set in its result field afterwards.
     */
    private final ArrayRowSet runMetadataQuery(SforceReport report, 
                                               ColumnDefinition[] columns,
                                               Object[] parameters)
        throws AdapterException
    {
        int retryCount = 0;
        boolean success = false;
        ReportPostRequest query = new ReportPostRequest(report, columns, parameters, this);
        ArrayRowSet result = null;
        do
        {
            try
            {
                connection.executePost(query, config);
                result = query.result;
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    /**
     * Fetches a report's results through a GET with the standard retry and returns the row set the
     * request parsed.
     */
    private final ArrayRowSet runDescribeQuery(SforceReport report)
    throws AdapterException
    {
        GetReportRequest request = new GetReportRequest(report, this.errors);
        ArrayRowSet result = null;
        int retryCount = 0;
        boolean success = false;
        do
        {
            try
            {
                connection.executeGet(request, config);
                result = request.results;
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));
                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
        return result;
    }
    
    @Override
    public int getOptionValue(int code)
    {
        // Code 2 is capped at 200 and every other code at 10000; a configured fetch size of 0, or
        // one at or above the cap, yields the cap. Example: code 2 with wsFetchSize 500 gives 200,
        // and with 50 gives 50.
        int maxValue = code == 2 ? 200 : 10000;
        int wsFetchSize = config.getWsFetchSize();
        
        if (wsFetchSize == 0 || wsFetchSize >= maxValue)
            return maxValue;
        
        return wsFetchSize;
    }
    
    @Override
    public QueryCursor prepare(QueryCursor.CursorInfo info)
        throws AdapterException
    {
        // A cursor expecting more than one row gets a RecordCountJob; one expecting at most one
        // row gets a BulkJob.
        if (info.maxRows > 1)
            return new RecordCountJob(this, info);
        else
            return new BulkJob(this, info);        
    }
    
    /**
     * Posts a bulk batch for the job with the query buffer and returns the batch info the request
     * parsed; there is no retry here, so any failure is thrown.
     */
    final BatchInfo createQueryPlan(BulkJob process, BulkDataBuffer query)
        throws AdapterException
    {
        BulkBatchCreateRequest req = new BulkBatchCreateRequest(process, query, this.errors);
        connection.executePost(req, config);
        return req.batch;
    }
    
    /**
     * Posts sqlString to the bulk job or, when sqlString is null, re-reads the job state with a
     * GET; both use the standard retry.
     */
    final void executeSqlString(BulkJob job, String sqlString)
    throws AdapterException
    {
        boolean success = false;
        int retryCount = 0;
        BulkJobRequest request = new BulkJobRequest(job, sqlString, this.errors);
        do
        {
            try 
            {
                if (sqlString == null) // re-read the job state
                    connection.executeGet(request, config);
                else
                    connection.executePost(request, config);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));

                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);        
    }
    
    /**
     * Reads the status of a bulk batch through a GET with the standard retry; the request object
     * receives the result.
     */
    final void executeUpdate(BatchInfo job)
    throws AdapterException
    {
        boolean success = false;
        int retryCount = 0;
        BulkBatchStatusRequest request = new BulkBatchStatusRequest(job, this.errors);
        do
        {
            try
            {
                connection.executeGet(request, config);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));

                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);
    }
    
    /**
     * Fetches a bulk batch's results as a row set through a GET with the standard retry.
     */
    final ArrayRowSet executeQueryPlan(BatchInfo batch)
    throws AdapterException
    {
        boolean success = false;
        int retryCount = 0;
        ArrayRowSet result = null;
        BulkBatchResultRequest request = new BulkBatchResultRequest(batch, this.errors);
        do
        {
            try 
            {
                connection.executeGet(request, config);
                result = request.results;
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));

                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);  
        return result;
    }
    
    @Override
    public int getQueryTimeout()
    {
        // Returns the session's HTTP call count, so it needs an open session.
        return connection.getHttpCallCount();
    }
    
    /**
     * Reads the report's parameter info through a GET with the standard retry and then, when the
     * report declares parameters, posts them through applyMetadataDetails; fetchRows calls it
     * before running a non-public report with details.
     */
    @Override
    public void dropObject(TableDefinition table)
    throws AdapterException
    {
        boolean success = false;
        int retryCount = 0;
        SforceReport  report = (SforceReport)table;
        GetParameterInfoRequest req = new GetParameterInfoRequest(report, this.errors);
        do
        {
            try
            {
                connection.executeGet(req, config);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));

                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);        

        if (report.needsParameters())
            applyMetadataDetails(table);
    }
    
    /**
     * Posts the report's parameter request with the standard retry; the request object keeps the
     * result and nothing is returned.
     */
    private final void applyMetadataDetails(TableDefinition table)
    throws AdapterException
    {
        boolean success = false;
        int retryCount = 0;
        SforceReport  report = (SforceReport)table;
        ReportParameterRequest request = new ReportParameterRequest(report, this.errors);
        do
        {
            try
            {
                connection.executePost(request, config);
                if (retryCount > 0)
                    reportError(errors.retryError(retryCount));

                success = true;
            }
            catch (AdapterException e)
            {
                String state = e.getSqlState();
                if (state.equals("08S01") && retryCount == 0)
                {
                    try
                    {
                        logger.config("Attempting failover login");
                        requestCount++;
                        connection.login(config, getContextState());
                        reportError(errors.failoverError());
                    }
                    catch (AdapterException e2)
                    {
                        throw e;
                    }
                }
                else if (state.equals("HYT00") && 
                         retryCount < config.getWsRetryCount())
                {
                    logger.config("Detected timeout. Retrying operation.  Retry count: " + retryCount);
                }
                else
                    throw e;
                    
                retryCount++;
            }
        } while (!success);        

    }
    
    final DateFormat getDateFormat()
    {
        // Built once, in the short date style of the session's locale, so the first call needs an
        // open session.
        if (dateFormat == null)
            dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, connection.getLocale());
        return dateFormat;
    }

    /**
     * Create a custom object
     */
    @Override
    public HashMap<String, Integer> getOrdinals(NamedMetadataContainer container)
        throws AdapterException
    {
        // The container must be an SObjectTable; the helper builds the custom object and returns
        // its result map.
        SchemaChangeHelper helper = new SchemaChangeHelper(this);
        return helper.createCustomObject((SObjectTable)container);
    }

    /**
     * Update a custom field of an existing object
     */
    @Override
    public HashMap<String, Integer> getIndexesFor(SourceTable table,
                                                  StatementBase descriptor,
                                                  int purposeFlags)
        throws AdapterException
    {
        // The descriptor must be an SforceFieldDefinition; purposeFlags pass to the helper
        // unchanged.
        SchemaChangeHelper helper = new SchemaChangeHelper(this);
        return helper.updateField(table,
                            (SforceFieldDefinition)descriptor,
                            purposeFlags);
    }

    /**
     * Create a custom field for an existing object
     */
    @Override
    public HashMap<String, Integer> getKeys(ColumnMapping column)
        throws AdapterException
    {
        SchemaChangeHelper helper = new SchemaChangeHelper(this);
        // The helper creates the field described by the column mapping and returns its result map.
        return helper.createField(column);
    }

    /**
     * Collect the dependent object types for this table
     */
    @Override
    public HashMap<String, Integer> getIndexes(SourceTable table, boolean rollback)
        throws AdapterException
    {
        SforceObjectMetadata objectMetadata = (SforceObjectMetadata)table.getEntity();
        SchemaChangeHelper helper = new SchemaChangeHelper(this);
        
        // The map is seeded with the related object types from the schema listener before the
        // helper adds this object's dependents, so the result holds both.
        HashMap<String, Integer> potentials = new HashMap<String, Integer>();
        SforceMetaSchema listener = (SforceMetaSchema)getTable().getAdapter().getSource();
        listener.addRelatedObjectTypes(potentials);
        helper.collectDependentObjects(objectMetadata, rollback, potentials);
        return potentials;
    }

    /**
     * Create a lookup field
     */
    @Override
    public HashMap<String, Integer> getForeignKeys(SourceTable table, 
                                                   ColumnMapping keyColumn, 
                                                   SourceMetadata fkey)
        throws AdapterException
    {
        SchemaChangeHelper helper = new SchemaChangeHelper(this);
        // The helper creates the lookup field from the key column and the foreign key metadata.
        return helper.createLookupField(table, keyColumn, fkey);
    }

    final DocumentBuilder getDocumentBuilder()
    throws AdapterException
    {
        // One builder per adapter, created on first use; buildSObjects takes a new Document from
        // it for each chunk.
        if (documentBuilder == null)
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                documentBuilder = factory.newDocumentBuilder();
            }
            catch (ParserConfigurationException e)
            {
                throw errors.parserConfigError(e);
            }
        }
        return documentBuilder;
    }

    final void registerSchemaListener(SforceMetaSchema listener)
    {
        // Needs an open session; the listener is passed to the connection's handleEvent.
        connection.handleEvent(listener);
    }
    
    @Override
    public int getEffectiveValue(int code, CacheDefinition cache)
    {
        // Returns 4 when deleted rows are requested or the entity cannot be queried, and defers to
        // the base class otherwise.
        if (getSoapOptions().getDeletedRows() == 1 ||
            !cache.getTable().getEntity().isCanQuery())
            return 4;
        return super.getEffectiveValue(code, cache);
    }
}
