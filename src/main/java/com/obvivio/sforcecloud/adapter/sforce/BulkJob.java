/*
 * Uploads rows to Salesforce through the Bulk API as one job of CSV batches, then optionally waits
 * for the job and reads back per-row results. open() sends a job-creation XML message built from
 * the cursor's entity, key column and configuration, each fetchRows call turns one RowBatch into
 * CSV text and submits it as a batch, and readInto closes or aborts the job and may poll until
 * every batch has settled. Job-info and error XML replies are parsed by readJobInfo and parseError
 * into the fields below or into an exception. The job state, batch list, result keys and close
 * timestamp are shared between these steps, so readInto must come after all fetchRows calls.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.QueryCursor;
import com.obvivio.sforcecloud.adapter.RowBatch;
import com.obvivio.sforcecloud.adapter.RowError;
import com.obvivio.sforcecloud.adapter.Statement2;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.ResultPair;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap.partner.StatusCode;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Bulk load job that uploads rows to Salesforce as CSV batches.
 */
public class BulkJob extends QueryCursor
{
    static String revision = "$Revision: #3 $";
    
    /**
     * Maximum number of rows to be uploaded in a single batch / job
     */
    static final int maxBatchRows = 10000;
    
    /**
     * XML tag constants for parsing job information
     */
    static final String ID_TAG = "id";
    /**
     * Element names used both when writing job XML and when matching child elements while reading
     * job-info and error replies; matching is exact and case-sensitive through compareTo.
     */
    static final String JOB_INFO_TAG = "jobInfo";
    static final String BATCH_INFO_TAG = "batchInfo";
    static final String OPERATION_TAG = "operation";
    static final String OBJECT_TAG = "object";
    static final String CREATED_BY_ID_TAG = "createdById";
    static final String CREATED_DATE_TAG = "createdDate";
    static final String SYSTEM_MODSTAMP_TAG = "systemModstamp";
    static final String STATE_TAG = "state";
    static final String CONCURRENCY_MODE_TAG = "concurrencyMode";
    static final String CONTENT_TYPE_TAG = "contentType";
    static final String BATCHES_QUEUED_TAG = "numberBatchesQueued";
    static final String BATCHES_IN_PROGRESS_TAG = "numberBatchesInProgress";
    static final String BATCHES_COMPLETED_TAG = "numberBatchesCompleted";
    static final String BATCHES_FAILED_TAG = "numberBatchesFailed";
    static final String BATCHES_TOTAL_TAG = "numberBatchesTotal";
    static final String RECORDS_PROCESSED_TAG = "numberRecordsProcessed";
    static final String RETRIES_TAG = "numberRetries";
    static final String API_VERSION_TAG = "apiVersion";
    static final String STATE_MESSAGE_TAG = "stateMessage";
    static final String JOB_ID_TAG = "jobId";
    static final String EXTERNAL_ID_FIELD_NAME_TAG = "externalIdFieldName";
    static final String RECORDS_FAILED_TAG = "numberRecordsFailed";
    static final String TOTAL_PROCESSING_TIME_TAG = "totalProcessingTime";
    static final String API_ACTIVE_PROCESSING_TIME_TAG = "apiActiveProcessingTime";
    static final String APEX_PROCESSING_TIME_TAG = "apexProcessingTime";
    static final String ERROR_TAG = "error";
    static final String EXCEPTION_CODE_TAG = "exceptionCode";
    static final String EXCEPTION_MESSAGE_TAG = "exceptionMessage";

    /**
     * Taken from the connection at construction; used to build the timeout, bulk and HTTP
     * exceptions and for the poll logging in readInto.
     */
    final SforceErrorMapper client;
    
    /**
     * Bulk job attributes
     */
    private String jobId;
    /**
     * Job attributes are filled only by parseJobFields; any element absent from a reply leaves its
     * field at its previous value, so nulls and zeros mean "not yet reported".
     */
    private Date createdDate;
    private Date systemModstamp;
    private int recordsProcessed;
    private String objectName;
    private OperationType operation;
    private ContentType contentType;
    private String createdById;
    private JobState2 state;
    private ConcurrencyMode concurrencyMode;
    private int batchesQueued;
    private int batchesInProgress;
    private int batchesCompleted;
    private int batchesFailed;
    private int batchesTotal;
    private int retries;
    private String apiVersion;
    private String externalIdFieldName;
    private String recordsFailed;
    private String totalProcessingTime;
    private String apiActiveProcessingTime;
    private String apexProcessingTime;

    /**
     * One entry per fetchRows call, in submission order; readInto uses the list index as the batch
     * number in each RowError.
     */
    private final ArrayList<BatchInfo> batches = new ArrayList<BatchInfo>();
    /**
     * Key values from batch results, collected only when the cursor is read-only, and exposed by
     * getParameters.
     */
    private final ArrayList<Object> results = new ArrayList<Object>();
    
    /**
     * Zero or negative disables the timeout check.
     */
    private long timeoutMillis;
    /**
     * Set when readInto sends the close or abort message; the timeout is measured from this
     * moment, not from job creation.
     */
    private long closedAtMillis;

    /**
     * Header and footer of job info XML messages.
     */
    private static final String JOB_INFO_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                                                  "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">";
    /**
     * JOB_INFO_HEADER and this footer wrap every outgoing job message, so callers only add the
     * child elements.
     */
    private static final String JOB_INFO_FOOTER = "</jobInfo>";
    
    /**
     * Constructor.
     * @param _connection Adapter connection
     * @param _info Cursor information
     */
    BulkJob (SforceAdapter _connection, CursorInfo _info)
    {
        // info.flags is taken as a timeout in seconds; for example flags 30 gives 30000 ms, and
        // flags 0 disables checkTimeout.
        super(_connection, _info);
        client = _connection.errors;
        timeoutMillis = 1000 * _info.flags;
    }
    
    @Override
    public void open() throws AdapterException
    {
        // The cursor's fetchSize field carries the operation code here, not a row count; it is
        // decoded by OperationType.fromCode in buildJobCreateXml.
        SforceAdapter con = (SforceAdapter) connection;
        con.executeSqlString(this, buildJobCreateXml(con.config, info.fetchSize));
        // Marks the cursor finished once the job has been created; readInto clears the flag again
        // before closing the job.
        finished = true;
    }

    /**
     * Turns a job info XML stream into a job description.
     * @throws AdapterException
     */
    final void readJobInfo (InputStream in) throws AdapterException
    {
        // A fresh reader is created for each reply, so no reader state carries over between calls.
        XMLInputFactory inFactory = Statement2.newXmlInputFactory();
        XMLStreamReader reader;
        
        int event;

        /* Locate the job info element */

        try
        {
            // Every top-level start element must be jobInfo; require throws otherwise, and that
            // XMLStreamException is wrapped into an AdapterException below like any other parse
            // failure.
            reader = inFactory.createXMLStreamReader(in, "UTF-8");
            for (event = reader.next(); event != XMLStreamReader.END_DOCUMENT; event = reader.next())
            {
                if (event == XMLStreamReader.START_ELEMENT)
                {
                    reader.require(XMLStreamReader.START_ELEMENT, null, JOB_INFO_TAG);
                    // parseJobFields consumes everything up to jobInfo's end tag, so the outer
                    // loop only resumes after the whole element; a second jobInfo in the same
                    // stream would overwrite the values from the first.
                    parseJobFields(reader);
                }
            }   
            reader.close();
        }
        catch (XMLStreamException xmlEx)
        {
            throw ErrorBuilder.wrapXmlException(xmlEx);
        }
    } /* End of method: readJobInfo() */
    
    /**
     * Sets up the job info structure from a job info XML stream.
     * @param reader Stream reader
     */
    private final void parseJobFields (XMLStreamReader reader) throws XMLStreamException
    {
        /* Locate all the elements we want */

        DateFormat dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // A new parser per call keeps SimpleDateFormat, which holds mutable state, from being
        // shared between calls.
        Date date;
        
        int event;
        // Each child is consumed whole by getElementText, which reads through its own end tag, so
        // the first END_ELEMENT this loop sees is the closing jobInfo tag; a child with nested
        // elements would make getElementText throw.
        for (event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
        {
            if (event == XMLStreamReader.START_ELEMENT)
            {
                String tag = reader.getLocalName();
                if (tag.compareTo(ID_TAG) == 0)
                {
                    jobId = reader.getElementText();
                }
                else if (tag.compareTo(OPERATION_TAG) == 0)
                {
                    operation = OperationType.fromString(reader.getElementText());
                }
                else if (tag.compareTo(OBJECT_TAG) == 0)
                {
                    objectName = reader.getElementText();
                }
                else if (tag.compareTo(CREATED_BY_ID_TAG) == 0)
                {
                    createdById = reader.getElementText();
                }
                else if (tag.compareTo(CREATED_DATE_TAG) == 0)
                {
                    // An unparseable date is ignored and leaves createdDate unchanged rather than
                    // failing the whole reply.
                    try
                    {
                        date = dateParser.parse(reader.getElementText());
                        createdDate = date;
                    }
                    catch (ParseException e) { }                
                }
                else if (tag.compareTo(SYSTEM_MODSTAMP_TAG) == 0)
                {
                    try
                    {
                        date = dateParser.parse(reader.getElementText());
                        systemModstamp = date;
                    }
                    catch (ParseException e) { }
                }
                else if (tag.compareTo(STATE_TAG) == 0)
                {
                    state = JobState2.fromString(reader.getElementText());
                }
                else if (tag.compareTo(CONCURRENCY_MODE_TAG) == 0)
                {
                    concurrencyMode = ConcurrencyMode.fromLabel(reader.getElementText());
                }
                else if (tag.compareTo(CONTENT_TYPE_TAG) == 0)
                {
                    contentType = ContentType.fromLabel(reader.getElementText());
                }
                else if (tag.compareTo(BATCHES_QUEUED_TAG) == 0)
                {
                    // Counter elements are parsed with Integer.parseInt, so non-numeric text
                    // raises an unchecked NumberFormatException that the XML wrapper in
                    // readJobInfo does not catch.
                    batchesQueued = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(BATCHES_COMPLETED_TAG) == 0)
                {
                    batchesCompleted = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(BATCHES_FAILED_TAG) == 0)
                {
                    batchesFailed = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(BATCHES_IN_PROGRESS_TAG) == 0)
                {
                    batchesInProgress = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(BATCHES_TOTAL_TAG) == 0)
                {
                    batchesTotal = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(RECORDS_PROCESSED_TAG) == 0)
                {
                    recordsProcessed = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(RETRIES_TAG) == 0)
                {
                    retries = Integer.parseInt(reader.getElementText());
                }
                else if (tag.compareTo(API_VERSION_TAG) == 0)
                {
                    apiVersion = reader.getElementText();
                }
                else if (tag.compareTo(EXTERNAL_ID_FIELD_NAME_TAG) == 0)
                {
                    externalIdFieldName = reader.getElementText();
                }
                else if (tag.compareTo(RECORDS_FAILED_TAG) == 0)
                {
                    // The failure count and processing times are kept as raw text, unlike the
                    // other counters.
                    recordsFailed = reader.getElementText();
                }
                else if (tag.compareTo(TOTAL_PROCESSING_TIME_TAG) == 0)
                {
                    totalProcessingTime = reader.getElementText();
                }
                else if (tag.compareTo(API_ACTIVE_PROCESSING_TIME_TAG) == 0)
                {
                    apiActiveProcessingTime = reader.getElementText();
                }
                else if (tag.compareTo(APEX_PROCESSING_TIME_TAG) == 0)
                {
                    apexProcessingTime = reader.getElementText();
                }
                else
                {
                    // Unrecognised elements are still read through so the loop stays positioned
                    // after their end tag.
                    reader.getElementText();
                }
            }
        }
    } /* End of method: parseJobFields() */
    
    final String getObjectName()
    {
        return objectName;
    }
    
    final OperationType getOperation()
    {
        return operation;
    }
    
    final ContentType getContentType()
    {
        return contentType;
    }
    
    final String getCreatedById()
    {
        return createdById;
    }
    
    final JobState2 getState()
    {
        return state;
    }
    
    final ConcurrencyMode getConcurrencyMode()
    {
        return concurrencyMode;
    }
    
    final int getBatchesQueued()
    {
        return batchesQueued;
    }
    
    final int getBatchesInProgress()
    {
        return batchesInProgress;
    }
    
    final int getBatchesCompleted()
    {
        return batchesCompleted;
    }
    
    final int getBatchesFailed()
    {
        return batchesFailed;
    }
    
    final int getBatchesTotal()
    {
        return batchesTotal;
    }
    
    final int getRetries()
    {
        return retries;
    }
    
    final String getApiVersion()
    {
        return apiVersion;
    }
    
    final Date getCreatedDate()
    {
        return createdDate;
    }
    
    final Date getSystemModstamp()
    {
        return systemModstamp;
    }
    
    final int getRecordsProcessed()
    {
        return recordsProcessed;
    }

    /**
     * This method builds an XML expression that describes a bulk load job,
     * with the object obtained from the cursor information, the operation from
     * the given code and the concurrency mode from adapter configuration options.
     * @return XML message describing the job
     */
    final String buildJobCreateXml (ConnectionConfig config, int operationCode)
    {
        // The object name comes from the cursor's entity metadata; an external ID field is added
        // only when the cursor has a key column, which the job needs for key-based operations.
        OperationType opType = OperationType.fromCode(operationCode);
        String table = ((SforceObjectMetadata) info.columns.getEntity()).getName();
        String externalIdName = null;
        if (info.keyColumn != null)
        {
            externalIdName = info.keyColumn.getColumn().getName();
        }
        return buildJobInfoXml (table, opType, ContentType.CSV, config.getBulkLoadConcurrencyMode(), externalIdName);
    }
    
    /**
     * Builds XML text defining job attributes.
     * @param table Object or table whose rows will be changed
     * @param opType Operation to specify
     * @param contentType Content type, e.g. "CSV"
     * @param concurrencyMode "Serial" or "Parallel"
     * @param externalIdName External ID field name (if any)
     * @return XML text
     */
    static String buildJobInfoXml (String table, OperationType opType, ContentType contentType, ConcurrencyMode concurrencyMode, String externalIdName)
    {
        // Children are written in a fixed order: operation, object, optional externalIdFieldName,
        // concurrencyMode, contentType. Each value is inserted with its toString text as is; for
        // example table Account with no external ID gives the header, the operation and object
        // elements, then the two mode elements and the footer.
        String jobXml = JOB_INFO_HEADER;
        jobXml += "<" + OPERATION_TAG + ">" + opType + "</" + OPERATION_TAG + ">";
        jobXml += "<" + OBJECT_TAG + ">" + table + "</" + OBJECT_TAG + ">";
        if (externalIdName != null)
        {
            jobXml += "<" + EXTERNAL_ID_FIELD_NAME_TAG + ">" + externalIdName + "</" + EXTERNAL_ID_FIELD_NAME_TAG + ">";
        }
        jobXml += "<" + CONCURRENCY_MODE_TAG + ">" + concurrencyMode + "</" + CONCURRENCY_MODE_TAG + ">";
        jobXml += "<" + CONTENT_TYPE_TAG + ">" + contentType + "</" + CONTENT_TYPE_TAG + ">";
        jobXml += JOB_INFO_FOOTER;
        return jobXml;
    }
    
    /**
     * Produces a job message holding only a state element; readInto uses it to move the job to
     * CLOSED or ABORTED.
     */
    final String buildStateXml (JobState2 state)
    {
        String jobXml = JOB_INFO_HEADER;
        jobXml += "<" + STATE_TAG + ">" + state + "</" + STATE_TAG + ">";
        jobXml += JOB_INFO_FOOTER;
        return jobXml;
    }
    
    /**
     * Builds one CSV document per call: a header row of column names followed by one line per row
     * in the batch, then submits it as a new batch of this job. A batch with no rows still sends a
     * header-only document.
     */
    @Override
    public void fetchRows (RowBatch batch) throws AdapterException
    {
        /* Generate the column names for the header row */
        
        int i, colCount = info.columnMetadata.length;
        // Filled while writing the header so each data column is formatted by the same field that
        // named it; the slot at skipPos stays null and is never read because the data loop skips
        // the same position.
        SforceColumn fields[] = new SforceColumn[colCount];
        /* Column position left out of the upload; none at present */
        int skipPos = -1;
        // When the batch kind is 1, its first column-kind entry is the position left out of both
        // header and data rows; otherwise skipPos stays -1 and no position is skipped.
        if (batch.kind == 1)
        {
            skipPos = batch.columnKinds[0];
        }

        boolean first = true;
        StringBuilder row = new StringBuilder();
        BulkDataBuffer data = new BulkDataBuffer(client);
        try
        {
            for (i = 0; i < colCount; ++i)
            {
                if (i != skipPos)
                {
                    // The first flag puts commas only between written columns, so skipping
                    // position 0 does not leave a leading comma.
                    if (!first)
                    {
                        row.append(",");
                    }
                    
                    /* A column name has to be prefixed by its object name if its table (object)
                     * is different from the main one (the one being loaded).
                     * */
                    
                    ColumnMapping column = info.columnMetadata[i];
                    // A column found in keyType is written through its parent relationship, e.g.
                    // relationship Owner and field Email give the header Owner.Email; columns not
                    // found there use their own field name.
                    ResultPair parent = info.keyType == null ? null : info.keyType.get(column);
                    if (parent == null)
                    {
                        SforceColumn field = (SforceColumn) column.getColumn();
                        row.append(field.getName());
                        fields[i] = field;
                    }
                    else
                    {
                        SforceParentRelationship tableName = (SforceParentRelationship) parent.getTable().getChildToParent();
                        SforceColumn field = (SforceColumn) parent.getColumn().getColumn();
                        row.append(tableName.getSforceName());
                        row.append(".");
                        row.append(field.getName());
                        fields[i] = field;
                    }
                    first = false;
                }
            }
            // The header row is pushed into the buffer and the builder reset, so each row is
            // appended separately instead of one growing string.
            row.append("\n");
            data.append(row);
            row.setLength(0);
            
            /* Generate the data rows */
            
            for (int r = 0, rowcnt = batch.rows.length; r < rowcnt; ++r)
            {
                first = true;
                
                // Row values are indexed by the same column positions as columnMetadata, so each
                // row array must be at least colCount long.
                Object rowValues[] = (Object[]) batch.rows[r];
                for (i = 0; i < colCount; ++i)
                {
                    if (i != skipPos)
                    {
                        if (!first)
                        {
                            row.append(",");
                        }
                        SforceColumn field = fields[i];
                        Object value = rowValues[i];
                        // Each value is formatted by its column's field, which writes the CSV text
                        // for that value into the row builder.
                        field.appendFormatted((SforceAdapter) connection, row, value);
                        first = false;
                    }
                }
                row.append("\n");
                data.append(row);
                row.setLength(0);
            }
            
            // The buffer is finished before submission so the batch is created from complete
            // content.
            data.finish();
            
            /* Push the new batch to the Salesforce server */
            
            BatchInfo newBatch = ((SforceAdapter) connection).createQueryPlan(this, data);
            // The returned batch is recorded so readInto can later poll it and read its results.
            batches.add(newBatch);
        }
        finally
        {
            // The buffer is closed whether or not the submission succeeded.
            data.close();
        }
    } /* End of method: fetchRows() */

    /**
     * Throws an exception if the time out specified for the cursor has expired.
     * @throws AdapterException
     */
    private final void checkTimeout() throws AdapterException
    {
        // Elapsed time is counted from closedAtMillis, so this is meaningful only after readInto
        // has closed the job; with timeoutMillis 5000 it throws once more than 5 seconds have
        // passed since then.
        if (timeoutMillis > 0L && System.currentTimeMillis() - closedAtMillis > timeoutMillis)
        {
            throw client.timeoutError();
        }
    } /* End of method: checkTimeout() */

    /**
     * Closes the job (or aborts it when rowCount is 2), then, unless waiting is skipped, polls
     * until the job leaves OPEN and every batch has settled, collecting failed rows into errs.
     * Returns the number of result rows read across all batches, or 0 when no waiting takes place.
     */
    @Override
    public int readInto (int rowCount, ArrayList<RowError> errs) throws AdapterException
    {
        finished = false;
        int rowsRead = 0;

        /* Close the job */
        
        final JobState2 action = rowCount == 2 ? JobState2.ABORTED : JobState2.CLOSED;
        SforceAdapter con = (SforceAdapter) connection;
        // Only CLOSED or ABORTED is ever sent; closedAtMillis is taken right after this call and
        // starts the timeout clock.
        con.executeSqlString(this, buildStateXml(action));
        closedAtMillis = System.currentTimeMillis();
        
        /* Now check for completion and for errors */
        
        int sleepMillis = 1000 * con.config.getBulkLoadPollInterval();
        // Poll interval is configured in seconds; for example 5 gives a 5000 ms sleep between
        // polls.
        boolean wait = true;
        if (action == JobState2.ABORTED)
        {
            // An aborted job is not waited on, and neither is a job when maxRows is set and the
            // bulk-load async option equals 1; in both cases no result rows are read.
            wait = false;
        }
        else if (info.maxRows != -1 && con.config.getBulkLoadAsync() == 1)
        {
            wait = false;
        }
        
        if (wait)
        {
            // In this class only parseJobFields assigns state, so the loop ends only when a
            // job-info reply is parsed during the poll call; each pass checks the timeout first.
            while (state == JobState2.OPEN)
            {
                /* Poll the job info until the job leaves the open state */

                checkTimeout();
                client.logger.finer("Waiting for bulk job to complete: " + jobId);
                try
                {
                    // An interrupt only cuts the sleep short; polling continues.
                    Thread.sleep(sleepMillis);
                }
                catch (InterruptedException ie)
                {
                }
                con.executeSqlString(this, null);
            }

            /* Wait for each batch to finish successfully or with failure */
            
            for (int btchno = 0; btchno < batches.size(); ++btchno)
            {
                // Batches are settled one at a time in submission order; each is refreshed before
                // its state is read and again after every sleep.
                BatchInfo batch = (BatchInfo) batches.get(btchno);
                
                con.executeUpdate(batch);
                JobState state = batch.getState();
                while (state == JobState.QUEUED || state == JobState.INPROGRESS)
                {
                    checkTimeout();
                    try
                    {
                        Thread.sleep(sleepMillis);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    con.executeUpdate(batch);
                    state = batch.getState();
                }
                
                if (state == JobState.FAILED)
                {
                    // A failed batch stops processing at once, so later batches are not checked
                    // and errors already added stay in errs.
                    throw client.bulkError(batch.getStateMessage());
                }
                else if (state == JobState.COMPLETED && (info.readOnly || batch.getNumberRecordsFailed() != 0))
                {
                    /* Read the batch results to collect the failed rows */
                    
                    ArrayRowSet rows = con.executeQueryPlan(batch);
                    // Result rows are read only for completed batches that either have failures or
                    // belong to a read-only cursor; column 1 holds the success flag as text and
                    // column 3 the error message.
                    while (rows.next())
                    {
                        if (((String) rows.getValue(1)).compareTo("false") == 0)
                        {
                            /* Failed row -- get the error info */
                            
                            RowError err = new RowError(btchno, rowsRead);
                            // The RowError's row index is rowsRead, a running count across all
                            // batches, not a position within this batch.
                            err.setErrorNo(10005);
                            String errorMessage = (String) rows.getValue(3);
                            if (errorMessage != null)
                            {
                                err.setMessage(errorMessage);
                                // The status code is the message text before the first colon, e.g.
                                // REQUIRED_FIELD_MISSING: Name gives REQUIRED_FIELD_MISSING, which
                                // is mapped to an SQL state.
                                err.setSqlState(SforceErrorMapper.sqlStateOf(StatusCode.fromValue(errorMessage.substring(0, errorMessage.indexOf(':')))));
                            }
                            errs.add(err);
                        }
                        if (info.readOnly)
                        {
                            // For read-only cursors the column 0 key of every result row is kept,
                            // successful or not.
                            Object key = rows.getValue(0);
                            results.add(key);
                        }
                        ++rowsRead;
                    }
                }
            }
        }
        
        return rowsRead;
    } /* End of method: readInto() */

    @Override
    public int rowCount()
    {
        // Always reports the fixed batch limit of 10000 rather than a count of rows read.
        return maxBatchRows;
    }
    
    @Override
    public Object[] getParameters()
    {
        // Wraps each collected key in its own one-element array, so keys k1 and k2 become [[k1],
        // [k2]]; empty when nothing was collected.
        int m = results.size();
        Object[] rows = new Object[m];
        for (int i = 0; i < m; ++i)
        {
            rows[i] = new Object[] { results.get(i) };
        }
        return rows;
    }
    
    @Override
    public String getCursorName()
    {
        // Null until a job-info reply has supplied the job id.
        return jobId;
    }

    /**
     * Prefers the error described in the response body; a missing body, a parse failure or a body
     * with no error element falls back to an error built from the HTTP status alone.
     */
    final AdapterException parseError (int httpStatus, InputStream errors)
    {
        AdapterException err = null;
        if (errors != null)
        {
            try
            {
                err = parseErrorStream(errors);
            }
            catch (AdapterException ae)
            {
            }
        }
        if (err == null)
        {
            err = client.httpRequestError(httpStatus);
        }
        return err;
    }
    
    /**
     * Turns a job error XML stream into a job error exception.
     * @throws AdapterException
     */
    private final AdapterException parseErrorStream (InputStream in) throws AdapterException
    {
        // Same walk as readJobInfo, but every top-level start element must be error; if several
        // appear, the last one parsed is returned, and null if none appear.
        XMLInputFactory inFactory = Statement2.newXmlInputFactory();
        XMLStreamReader reader;
        AdapterException err = null;
        
        int event;

        /* Locate the error element */

        try
        {
            reader = inFactory.createXMLStreamReader(in, "UTF-8");
            for (event = reader.next(); event != XMLStreamReader.END_DOCUMENT; event = reader.next())
            {
                if (event == XMLStreamReader.START_ELEMENT)
                {
                    reader.require(XMLStreamReader.START_ELEMENT, null, ERROR_TAG);
                    err = parseErrorFields(reader);
                }
            }   
            reader.close();
        }
        catch (XMLStreamException xmlEx)
        {
            throw ErrorBuilder.wrapXmlException(xmlEx);
        }
        return err;
    } /* End of method: parseErrorStream() */

    private final AdapterException parseErrorFields (XMLStreamReader reader) throws XMLStreamException
    {
        AdapterException err = null;
        String exceptionCode = "";
        // Both values start empty, so a reply missing either element still yields an exception
        // with empty text in that part.
        String exceptionMessage = "";
        
        int event;
        for (event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next())
        {
            if (event == XMLStreamReader.START_ELEMENT)
            {
                String tag = reader.getLocalName();
                if (tag.compareTo(EXCEPTION_CODE_TAG) == 0)
                {
                    exceptionCode = reader.getElementText();
                }
                else if (tag.compareTo(EXCEPTION_MESSAGE_TAG) == 0)
                {
                    exceptionMessage = reader.getElementText();
                }
                else
                {
                    reader.getElementText();
                }
            }
        }
        
        /* Aggregate the error text */

        err = client.bulkRequestError(exceptionCode, exceptionMessage);
        // Code and message are combined into one bulk request exception by the error mapper.
        return err;
    }

}
