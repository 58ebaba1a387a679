package com.obvivio.jdbc.sforcebase;

import java.sql.SQLWarning;

/**
 * Chain of SQL warnings kept by a connection, statement or result set.
 */
public class WarningList {
    private SqlExceptionGenerator messages;
    private SQLWarning first;

    public WarningList(SqlExceptionGenerator messages) {
        this.messages = messages;
    }

    /** Appends the warning for a catalogue message. */
    public void addWarning(int code, String[] args, String sqlState, int vendorCode) {
        add(new SQLWarning(messages.getMessages().getMessage(code, args, false), sqlState, vendorCode));
    }

    private void add(SQLWarning warning) {
        if (first == null)
            first = warning;
        else
            first.setNextWarning(warning);
    }

    public SQLWarning getWarnings() {
        return first;
    }

    public void clear() {
        first = null;
    }
}
