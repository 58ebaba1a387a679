/*
 * Keeps connections both in registration order and by name, holds the current RowCounter that the
 * row-limit calls act on, and forwards reported errors to an optional listener. pushRowCounter
 * swaps in a fresh counter and returns the old one, which must later be passed to
 * restoreRowCounter to bring it back.
 */
package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.sql.Connection2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * A registry of connections by name, together with the current row counter
 * and the listener that receives reported errors.
 *
 */

public class ConnectionRegistry
{
    static String revision = "$Revision: #3 $";
    private ArrayList<Statement2> connections = new ArrayList<Statement2>();
    private HashMap<String, Statement2> connectionsByName = new HashMap<String, Statement2>();
    private final Logger logger;
    private RowCounter rowCounter = new RowCounter();
    private Connection2 errorListener;

    public ConnectionRegistry(String name)
    {
        logger = Logger.getLogger("datadirect.cloud.adapter." + name);
    }

    /**
     * Adds to both structures; a duplicate name stays twice in the list, while the map keeps only
     * the later connection.
     */
    public void register(Statement2 connection, String name)
    {
        connections.add(connection);
        connectionsByName.put(name, connection);
    }

    public Statement2 getConnection(String name)
    {
        return connectionsByName.get(name);
    }
    
    /**
     * Looks up by the table's adapter name and returns null when nothing is registered under it.
     */
    public Statement2 getConnectionFor(SourceTable table)
    {
        String name = table.getAdapter().getName();
        return connectionsByName.get(name);
    }
    
    public int getConnectionCount()
    {
        return connections.size();
    }

    public Logger getLogger()
    {
        return logger;
    }

    public Statement2 getConnectionAt(int index)
    {
        return connections.get(index);
    }

    public void setErrorListener(Connection2 errorListener)
    {
        this.errorListener = errorListener;
    }

    public Connection2 getErrorListener()
    {
        return errorListener;
    }

    /**
     * Example: pushRowCounter(100, 5) makes a counter with limit 100 and count 0; restoring the
     * returned object resumes the earlier count.
     */
    public Object pushRowCounter(int maxRows, int fetchSize)
    {
        RowCounter oldCounter = rowCounter;
        rowCounter = new RowCounter();
        rowCounter.setMaxRows(maxRows);
        rowCounter.setFetchSize(fetchSize);
        return oldCounter;
    }

    public void restoreRowCounter(Object saved)
    {
        // The cast throws ClassCastException for anything not returned by pushRowCounter.
        this.rowCounter = (RowCounter) (saved);
    }

    public RowCounter getRowCounter()
    {
        return rowCounter;
    }

    /**
     * This also resets the row count to 0, because RowCounter.setMaxRows does.
     */
    public void setMaxRows(int maxRows)
    {
        rowCounter.setMaxRows(maxRows);
    }

    public void setFetchSize(int fetchSize)
    {
        rowCounter.setFetchSize(fetchSize);
    }

    public void setRowCount(int rowCount)
    {
        rowCounter.setRowCount(rowCount);
    }

    public int getRowCount()
    {
        return rowCounter.getRowCount();
    }

    public void reportError(AdapterException e)
    {
        // With no listener set, the error is dropped.
        if (errorListener != null)
        {
            errorListener.handleError(e);
        }
    }
}
