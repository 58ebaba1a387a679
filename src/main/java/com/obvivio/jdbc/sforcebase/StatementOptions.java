package com.obvivio.jdbc.sforcebase;

import java.sql.ResultSet;

/**
 * The settings of a statement that its executions follow.
 */
public class StatementOptions implements Cloneable {
    public int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
    public int concurrency = ResultSet.CONCUR_READ_ONLY;
    public int fetchSize;
    public int fetchDirection = ResultSet.FETCH_FORWARD;
    /** Most rows a result returns, 0 for all. */
    public int maxRows;
    /** Most bytes or chars a character or binary value returns, 0 for all. */
    public int maxFieldSize;
    /** Seconds an execution may take, 0 for no limit. */
    public int queryTimeout;
    public boolean escapeProcessing = true;
    public boolean poolable;
    public boolean closeOnCompletion;
    /** Generated keys wanted: null for none, an empty array for the back end's choice, or column names. */
    public String[] keyColumns;
    /** Generated keys wanted by column index, or null. */
    public int[] keyIndexes;

    public StatementOptions copy() {
        try {
            return (StatementOptions) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
