/*
 * Runs a keyed lookup against a Salesforce object as a series of SOQL queries and exposes all the
 * resulting rows through one forward-only cursor. startQuery must be called before next: it drops
 * duplicate keys, builds the fixed "SELECT ... FROM ... WHERE key IN (" prefix and fetches the
 * first batch. Each batch rewrites only the key list after that prefix and hands its result to a
 * QueryResultCursor, which shares a KeyColumnIndexes object with this class. next reads rows from
 * the current batch and fetches later batches only when the current one runs dry.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.RowCursor;
import com.obvivio.sforcecloud.adapter.RowErrorSource;
import com.obvivio.sforcecloud.adapter.RowSource;
import com.obvivio.sforcecloud.adapter.metadata.ColumnMapping;
import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.query.ArrayAccessorExpr;
import com.obvivio.sforcecloud.adapter.query.ColumnExpr;
import com.obvivio.sforcecloud.adapter.query.QueryNode;
import com.obvivio.sforcecloud.error.AdapterException;
import com.sforce.soap.partner.QueryResult;

import java.util.HashSet;

public class SforceRowCursor implements RowCursor, RowSource
{
    static String revision = "$Revision: #3 $";
    
    private final SforceAdapter adapter;
    private final QueryNode query;
    
    private final SforceColumn[] columns;
    private final QueryResultCursor rows;
    private boolean exhausted;
    
    private final StringBuilder soql;
    
    /**
     * Set by startQuery from the condition's inner column; fetchBatch uses it to format each key
     * value into the SOQL text.
     */
    private SforceColumn keyField;
    /**
     * Length of the SOQL prefix ending in "IN (", so each batch can truncate back to it and append
     * a fresh key list.
     */
    private int keyOffset;
    private Object[] keys;
    /**
     * Index of the next key not yet sent; it only grows, so each distinct key is queried in
     * exactly one batch.
     */
    private int keyIndex;
    private final KeyColumnIndexes batchState;
    
    /**
     * A batch's key list stops growing once the SOQL text would pass this many characters.
     */
    private final int maxQueryLength = 9999;
    
    SforceRowCursor(SforceAdapter as, QueryNode qn)
    {
        adapter = as;
        query = qn;
        soql = new StringBuilder();
        batchState = new KeyColumnIndexes();
        rows = new QueryResultCursor(as, qn, batchState);
        
        // Create our array
        int columnCount = qn.getColumnCount();
        // Filled in query column order, so getColumnInfo(n) and getValue(n) refer to the same
        // column n.
        columns = new SforceColumn[columnCount];
        for (int t = 0; t < columnCount; t++)
        {
            ColumnMapping map = qn.getColumn(t);
            columns[t] = (SforceColumn)map.getColumn();
        }
        
    }
    
    final void startQuery(Object[] keyArray)
        throws AdapterException
    {
        boolean dupe = false;
        // If we have dupes, we need to dupe check and go again
        HashSet<Object> keySet = new HashSet<Object>();
        // With keys {a, b, a} the set ends as {a, b} and replaces the array; the new order follows
        // the HashSet, not the input.
        for (int t = 0; t < keyArray.length; t++)
            if (!keySet.add(keyArray[t]))
                dupe = true;
        if (dupe)
            keys = keySet.toArray();
        else
            keys = keyArray;
        
        SforceObjectMetadata table = (SforceObjectMetadata) this.getSchemaInfo();
        
        boolean dotted = false;
        
        soql.append("SELECT ");
        boolean first = true;
        for (int t = 0; t < query.getColumnCount(); t++)
        {
            if (!first)
                soql.append(", ");
            ColumnMapping map = query.getColumn(t);
            MetaColumn field = map.getColumn();
            if (dotted)
            {
                soql.append(table.getName());
                soql.append(".");
            }
            String name = field.getName();
            soql.append(name);
            first = false;
        }
        
        soql.append(" FROM ");
        soql.append(table.getName());
        soql.append(" WHERE ");
        
        // The condition must be an ArrayAccessorExpr wrapping a ColumnExpr, otherwise these casts
        // throw ClassCastException.
        ArrayAccessorExpr arrayAccessor = (ArrayAccessorExpr) query.getCondition();
        // Key column is always a field on this table
        ColumnExpr keyColumnRef = (ColumnExpr) arrayAccessor.getInner();
        ColumnMapping keyColMap = keyColumnRef.getMetadata();
        keyField = (SforceColumn) keyColMap.getColumn();
        soql.append(keyField.getName());
        soql.append(" IN (");
        
        keyOffset = soql.length();
        // An empty key array sends no query; next then returns false straight away.
        if (keyArray.length == 0)
            exhausted = true;
        else
            fetchBatch();
    }
    
    private final void fetchBatch()
        throws AdapterException
    {
        rows.close();
        // Drops the previous batch's key list and keeps the SELECT, FROM and WHERE prefix.
        soql.setLength(keyOffset);
        boolean first = true;
        while (keyIndex < keys.length)
        {
            int prevLength = soql.length();
            if (!first)
                soql.append(",");
            keyField.appendValue(soql, this.keys[keyIndex]);
            // The first key of a batch is always kept, even when it alone passes the limit, so
            // every call makes progress. For example, a key that takes the text from 9990 to 10010
            // characters is cut off here and becomes the first key of the next batch.
            if (!first && soql.length() > maxQueryLength)
            {
                // The key that did not fit starts the next batch
                soql.setLength(prevLength);
                break;
            }
            first = false;
            ++keyIndex;
        }
        soql.append(")");
        String soqlString = soql.toString();
        // The shared batch state records the exact SOQL text of the batch being read.
        batchState.name = soqlString;
        // The value passed to queryWithRetry is true only when the SOAP options' deleted-rows
        // setting equals 1.
        boolean posting = adapter.getSoapOptions().getDeletedRows() == 1;
        QueryResult res = adapter.queryWithRetry(soqlString, posting);
        rows.setQueryResult(res);
        
    }
    
    @Override
    public int getColumnCount()
    {
        return columns.length;
    }
    
    @Override
    public int getRowCount()
    {
        return 0;
    }
    
    @Override
    public int getBatchSize()
    {
        return 0;
    }
    
    @Override
    public RowCursor getCursor(int batchNo)
        throws AdapterException
    {
        return null;
    }
    
    @Override
    public RowErrorSource getRowErrors(int batchNo)
        throws AdapterException
    {
        return null;
    }
    
    @Override
    public MetaColumn getColumnInfo(int n)
    {
        return columns[n];
    }
    
    @Override
    public EntityMetadata getSchemaInfo()
    {
        return query.getTable().getEntity();
    }
    
    @Override
    public Object getValue(int columnNo)
        throws AdapterException
    {
        return rows.getValue(columnNo);
    }
    
    @Override
    public boolean next()
        throws AdapterException
    {
        if (exhausted)
            return false;
        boolean valid = rows.next();
        if (!valid)
        {
            // advance to the next batch
            while (keyIndex < keys.length)
            {
                fetchBatch();
                valid = rows.next();
                if (valid)
                    break;
            }
            if (!valid)
                exhausted = true;
        }
        return valid;
    }
    
    @Override
    public void close()
        throws AdapterException
    {
        // Marking the cursor exhausted makes any later call to next return false without querying.
        exhausted = true;
        if (rows != null)
            rows.close();
    }
    
    @Override
    public boolean isBeforeFirst()
        throws AdapterException
    {
        return false;
    }
    
    @Override
    public long getPosition()
        throws AdapterException
    {
        return 0;
    }
}
