/*
 * Holds one result of the engine (an update count, an error, or rows with their column metadata)
 * or one request, and turns it into and out of a flat stream of ints, strings and value arrays.
 * The reading constructor and write() must agree field by field for each type. A type of ERROR,
 * UPDATECOUNT or DATA has its own layout, and every other type uses the shared request layout.
 * Rows sit in a singly linked list that add() appends to and takeRows() empties. A Producer, while
 * one is set, lets fetch() append further rows until it reports that none remain, and then close()
 * drops it.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.BatchAdapterException;
import com.obvivio.sforcecloud.sql.rowio.RowBuffer;
import com.obvivio.sforcecloud.sql.rowio.RowReader;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A result of the engine (rows with their column metadata, an update count
 * or an error) and, on the native bridge, a request. Rows of a big result
 * are produced on demand: fetch() adds more, takeRows() hands them over.
 */
public class CloudSqlException
{
    /**
     * Values 0 to 3 are result kinds and values from 4 on are request kinds; the request handler
     * matches the group 0 opcodes against these same constants.
     */
    public static final int NONE = 0;
    public static final int UPDATECOUNT = 1;
    public static final int ERROR = 2;
    public static final int DATA = 3;
    public static final int EXECDIRECT = 4;
    public static final int PREPARE = 5;
    public static final int EXECUTE = 6;
    public static final int FETCH = 7;
    public static final int FREESTMT = 8;
    public static final int COMMIT = 9;
    public static final int ROLLBACK = 10;
    public static final int AUTOCOMMIT = 11;
    public static final int FLUSH = 12;
    public static final int EXECBATCH = 13;
    public static final int TAKEERRORS = 14;
    /** The type of a request of the catalog group (1); its opcode names the call. */
    public static final int CATALOG = 15;
    public static final int CONNECT = 17;
    public static final int DISCONNECT = 18;

    /**
     * Indexed by type value, so the entry at 16, which has no constant, keeps CONNECT and
     * DISCONNECT at positions 17 and 18.
     */
    public static final String[] TYPE_NAMES = { "NONE", "UPDATECOUNT", "ERROR", "DATA", "EXECDIRECT", "PREPARE",
        "EXECUTE", "FETCH", "FREESTMT", "COMMIT", "ROLLBACK", "AUTOCOMMIT", "FLUSH", "EXECBATCH", "TAKEERRORS",
        "CATALOG", "UNKNOWN16", "CONNECT", "DISCONNECT" };

    /**
     * The column metadata of a result.
     */
    public static final class ErrorList
    {
        /**
         * Parallel arrays, one slot per column; index i of every array describes the same column.
         */
        final String[] labels;
        final String[] names;
        final String[] tables;
        final String[] schemas;
        final int[] types;
        final int[] precisions;
        final int[] scales;
        final int[] nullables;

        /**
         * All arrays get the same length, which is why getColumnCount() can read just
         * types.length.
         */
        ErrorList(int count)
        {
            labels = new String[count];
            names = new String[count];
            tables = new String[count];
            schemas = new String[count];
            types = new int[count];
            precisions = new int[count];
            scales = new int[count];
            nullables = new int[count];
        }

        final void set(int i, String label, String name, String table, String schema, int type, int precision,
            int scale, int nullable)
        {
            labels[i] = label;
            names[i] = name;
            tables[i] = table;
            schemas[i] = schema;
            types[i] = type;
            precisions[i] = precision;
            scales[i] = scale;
            nullables[i] = nullable;
        }

        public int getColumnCount()
        {
            return types.length;
        }

        public String getColumnLabel(int i)
        {
            return labels[i];
        }

        public String getColumnName(int i)
        {
            return names[i];
        }

        public String getTableName(int i)
        {
            return tables[i];
        }

        public String getSchemaName(int i)
        {
            return schemas[i];
        }

        /** java.sql.Types code. */
        public int getColumnType(int i)
        {
            return types[i];
        }

        public String getColumnTypeName(int i)
        {
            return SqlTypes.sqlTypeName(types[i]);
        }

        public int getPrecision(int i)
        {
            return precisions[i];
        }

        public int getScale(int i)
        {
            return scales[i];
        }

        /** java.sql.ResultSetMetaData.columnNoNulls, columnNullable or columnNullableUnknown. */
        public int isNullable(int i)
        {
            return nullables[i];
        }
    }

    /**
     * Produces the further rows of a result.
     */
    interface Producer
    {
        /** Adds up to max rows; false once there are no more. */
        boolean produce(CloudSqlException target, int max) throws AdapterException;

        void close();
    }

    /**
     * The type selects which layout write() and the reading constructor use; group and opcode pick
     * a command in the request handler.
     */
    public int type;
    public int group;
    public int opcode;
    int sessionId;
    int statementId;
    String mainString;
    String subString;
    private String sqlState;
    private int errorCode;
    /**
     * Besides the count of a result, a request uses it for the maximum number of rows or as a flag
     * (nonzero means true for commit and autocommit); a DATA result read back from the stream
     * receives the more-rows flag here.
     */
    int updateCount;
    int fetchSize;
    ErrorList meta;
    /**
     * Head and tail of the row list; size counts only the rows held now, not every row the result
     * has produced.
     */
    RowEntry head;
    private RowEntry tail;
    private int size;
    /**
     * Starts as an empty array so write() always has values to write for a request.
     */
    Object[] parameters = new Object[0];
    CloudSqlException generatedKeys;
    /**
     * Non-null exactly while further rows can still be produced; hasMoreRows() reports just this.
     */
    private Producer producer;
    /** Of an error: the errors of the rows of a batch that failed, and the counts of its statement sets. */
    AdapterException[] rowErrors;
    int[] batchCounts;

    public CloudSqlException(int type)
    {
        this.type = type;
    }

    /** An error result for a failure, optionally naming the statement. */
    public CloudSqlException(Throwable error, String statement)
    {
        type = ERROR;
        // A failure with no message falls back to toString() so the error text is never null.
        mainString = error.getMessage() == null ? error.toString() : error.getMessage();
        subString = statement;
        if (error instanceof AdapterException)
        {
            sqlState = ((AdapterException) error).getSqlState();
            errorCode = ((AdapterException) error).getErrorCode();
        }
        else
            sqlState = "HY000";
        if (error instanceof BatchAdapterException)
        {
            // A batch failure also carries one error per failed row and the counts of its
            // statement sets, copied so that toException() can rebuild it.
            BatchAdapterException b = (BatchAdapterException) error;
            rowErrors = new AdapterException[b.getCount()];
            for (int i = 0; i < rowErrors.length; i++)
                rowErrors[i] = b.getError(i);
            batchCounts = b.getUpdateCounts();
        }
    }

    /** The exception an error result stands for. */
    AdapterException toException()
    {
        // Without row errors a plain exception is enough; otherwise the batch form is rebuilt with
        // the same counts.
        if (rowErrors == null)
            return new AdapterException(mainString, sqlState, errorCode);
        return new BatchAdapterException(mainString, sqlState, errorCode, rowErrors).setUpdateCounts(batchCounts);
    }

    /** Reads a request or result written by write(). */
    public CloudSqlException(RowReader in) throws IOException
    {
        type = in.readInt();
        group = in.readInt();
        opcode = in.readInt();
        switch (type)
        {
        case ERROR:
        {
            mainString = in.readString();
            sqlState = in.readString();
            errorCode = in.readInt();
            statementId = in.readInt();
            // A stream that ends here leaves rowErrors and batchCounts null.
            if (!in.hasMore()) // the driver proxy's abort reply ends here
                break;
            int n = in.readInt();
            // A count of -1, which write() emits for null, restores null; the loop then does not
            // run.
            rowErrors = n < 0 ? null : new AdapterException[n];
            for (int i = 0; i < n; i++)
                rowErrors[i] = new AdapterException(in.readString(), in.readString(), in.readInt());
            n = in.readInt();
            batchCounts = n < 0 ? null : new int[n];
            for (int i = 0; i < n; i++)
                batchCounts[i] = in.readInt();
            break;
        }
        case UPDATECOUNT:
            updateCount = in.readInt();
            statementId = in.readInt();
            sessionId = in.readInt();
            // A nonzero flag means a nested result follows, read by a recursive call in the same
            // layout.
            if (in.readInt() != 0)
                generatedKeys = new CloudSqlException(in);
            break;
        case DATA:
        {
            statementId = in.readInt();
            int n = in.readInt();
            meta = new ErrorList(n);
            for (int i = 0; i < n; i++)
                meta.set(i, in.readString(), in.readString(), in.readString(), in.readString(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt());
            int rows = in.readInt();
            // Each row is read as one value array and appended in order, so size ends equal to the
            // written row count.
            for (int i = 0; i < rows; i++)
                add(in.readValues(null));
            // This slot holds the more-rows flag written last by write(), so it is 1 when the
            // sending side still had a producer.
            updateCount = in.readInt();
            break;
        }
        default:
            // a request: the string at offset 20 (a connect request's connection data) is not logged
            sessionId = in.readInt();
            mainString = in.readString();
            statementId = in.readInt();
            subString = in.readString();
            updateCount = in.readInt();
            fetchSize = in.readInt();
            parameters = in.readValues(null);
            break;
        }
    }

    public void write(RowBuffer out) throws AdapterException
    {
        // These three header ints come first for every type; the reading constructor reads them
        // before it chooses a layout.
        out.writeInt(type);
        out.writeInt(group);
        out.writeInt(opcode);
        switch (type)
        {
        case ERROR:
            out.writeString(mainString);
            out.writeString(sqlState);
            out.writeInt(errorCode);
            out.writeInt(statementId);
            // Writes -1 rather than 0 for a missing array, so the reader can tell null from empty.
            out.writeInt(rowErrors == null ? -1 : rowErrors.length);
            for (int i = 0; rowErrors != null && i < rowErrors.length; i++)
            {
                out.writeString(rowErrors[i].getMessage());
                out.writeString(rowErrors[i].getSqlState());
                out.writeInt(rowErrors[i].getErrorCode());
            }
            out.writeInt(batchCounts == null ? -1 : batchCounts.length);
            for (int i = 0; batchCounts != null && i < batchCounts.length; i++)
                out.writeInt(batchCounts[i]);
            break;
        case UPDATECOUNT:
            out.writeInt(updateCount);
            out.writeInt(statementId);
            out.writeInt(sessionId);
            out.writeInt(generatedKeys != null ? 1 : 0);
            if (generatedKeys != null)
                generatedKeys.write(out);
            break;
        case DATA:
        {
            out.writeInt(statementId);
            // Missing metadata is written as zero columns, as for replies built with data(null).
            int n = meta == null ? 0 : meta.getColumnCount();
            out.writeInt(n);
            for (int i = 0; i < n; i++)
            {
                out.writeString(meta.labels[i]);
                out.writeString(meta.names[i]);
                out.writeString(meta.tables[i]);
                out.writeString(meta.schemas[i]);
                out.writeInt(meta.types[i]);
                out.writeInt(meta.precisions[i]);
                out.writeInt(meta.scales[i]);
                out.writeInt(meta.nullables[i]);
            }
            // The row count goes first, then the rows held now; rows not yet produced are not
            // sent.
            out.writeInt(size);
            for (RowEntry e = head; e != null; e = e.next)
                out.writeValues(e.values);
            // Only a flag is sent for the producer, which itself stays on this side.
            out.writeInt(producer != null ? 1 : 0);
            break;
        }
        default:
            out.writeInt(sessionId);
            out.writeString(mainString);
            out.writeInt(statementId);
            out.writeString(subString);
            out.writeInt(updateCount);
            out.writeInt(fetchSize);
            out.writeValues(parameters);
            break;
        }
    }

    // ---- rows

    public void add(Object[] row)
    {
        // Appending at the tail keeps the rows in arrival order at constant cost; an empty list
        // also takes the new entry as its head.
        RowEntry e = new RowEntry(row);
        if (tail == null)
            head = e;
        else
            tail.next = e;
        tail = e;
        size++;
    }

    /** Rows held now. */
    public int size()
    {
        return size;
    }

    /** Hands over the rows held now and forgets them. */
    public Object[][] takeRows()
    {
        // The array is sized from size, which must match the list length; with no rows it is
        // empty.
        Object[][] rows = new Object[size][];
        int i = 0;
        for (RowEntry e = head; e != null; e = e.next)
            rows[i++] = e.values;
        // Clearing the list makes the next fetch() start from zero, so a caller sees each row
        // once.
        head = tail = null;
        size = 0;
        return rows;
    }

    public boolean hasMoreRows()
    {
        return producer != null;
    }

    /** Adds up to max more rows; answers how many. */
    public int fetch(int max) throws AdapterException
    {
        int before = size;
        // A max of zero or less means no limit. When the producer reports that nothing is left,
        // close() drops it, so hasMoreRows() turns false. With 0 rows held and 50 produced, this
        // returns 50.
        if (producer != null && !producer.produce(this, max <= 0 ? Integer.MAX_VALUE : max))
            close();
        return size - before;
    }

    /** Releases what the result still holds of its statement. */
    public void close()
    {
        // The check makes repeated calls harmless: the producer is closed once and then set to
        // null.
        if (producer != null)
        {
            producer.close();
            producer = null;
        }
    }

    /**
     * Setting a producer marks the result as having more rows until fetch() exhausts it or close()
     * is called.
     */
    final void setProducer(Producer producer)
    {
        this.producer = producer;
    }

    // ---- result kinds

    public boolean isError()
    {
        return type == ERROR;
    }

    public boolean isData()
    {
        return type == DATA;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    public ErrorList getMetaData()
    {
        return meta;
    }

    /** The generated keys of an INSERT (a DATA result), or null. */
    public CloudSqlException getGeneratedKeys()
    {
        return generatedKeys;
    }

    public String getErrorText()
    {
        return mainString;
    }

    public String getSqlState()
    {
        return sqlState;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * A plain result that carries only a count, as the session commands reply.
     */
    static CloudSqlException updateCount(int count)
    {
        CloudSqlException r = new CloudSqlException(UPDATECOUNT);
        r.updateCount = count;
        return r;
    }

    /**
     * An empty DATA result; callers add rows afterwards. A null meta is written as zero columns.
     */
    static CloudSqlException data(ErrorList meta)
    {
        CloudSqlException r = new CloudSqlException(DATA);
        r.meta = meta;
        return r;
    }

    static ErrorList metaOf(ArrayList<SqlColumn> columns, String table, String schema)
    {
        ErrorList m = new ErrorList(columns.size());
        for (int i = 0; i < columns.size(); i++)
        {
            SqlColumn c = columns.get(i);
            // Label and name both take the column name, and every column shares the given table
            // and schema. A nullable column maps to 1, any other to 0.
            m.set(i, c.getName(), c.getName(), table, schema, c.type, c.size, c.scale, c.nullable ? 1 : 0);
        }
        return m;
    }
}
