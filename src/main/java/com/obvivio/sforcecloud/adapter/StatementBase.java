package com.obvivio.sforcecloud.adapter;

import com.obvivio.sforcecloud.adapter.metadata.SourceMetadata;
import com.obvivio.sforcecloud.sql.SqlRecord;
import com.obvivio.sforcecloud.error.AdapterException;

/**
 * The abstract class defining the functionality of a statement.
 *
 *
 */
public abstract class StatementBase
{
    static String revision = "$Revision: #1 $";

    /**
     * Gets the name of the cursor used to process the statement.
     *
     * @return the name of the cursor
     */

    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the cursor used to process the statement.
     *
     * @param cursorName
     *            the name of the cursor
     */

    public void setName(String cursorName)
    {
        this.name = cursorName;
    }

    /**
     * Initializes a statement from polymorphic input objects.
     *
     * @param connection
     *            the cloud connection object
     * @param metadata
     *            the metadata object
     * @param sql
     *            the text (can be ignored)
     * @param query
     *            the pre-parsed query (can be ignored)
     *
     * @throws AdapterException
     *             if an error occurs
     */

    public abstract void init(Statement2 connection, SourceMetadata metadata,
            String sql, SqlRecord query) throws AdapterException;

    /**
     * Issues the SQL statement against the source.
     * 
     * @throws AdapterException 
     *         If an error occurs.
     */
    
    public abstract void execute() throws AdapterException;

    /**
     * Returns true if there are more rows to return.
     *  
     * @return <c>true</c> if there are additional rows or false if the
     *         cursor is exhausted.
     */
    
    public abstract boolean hasNext();

    /**
     * Closes the statement.
     *
     * @throws AdapterException
     *             if an error occurs
     */

    public abstract void finish() throws AdapterException;

    /**
     * Binds a source descriptor.
     *
     * @param descriptor
     *            the input descriptor with column maps
     *
     * @throws AdapterException
     *             if an error occurs
     */

    public abstract void bindDescriptor(SourceMetadata descriptor)
            throws AdapterException;

    /**
     * Re-defines the cloud connection.
     *
     * @param connection
     *            the cloud connection
     *
     * @throws AdapterException
     *             if an error occurs
     */

    public abstract void connect(Statement2 connection)
            throws AdapterException;

    public abstract SourceMetadata getDescriptor();

    private String name;
}
