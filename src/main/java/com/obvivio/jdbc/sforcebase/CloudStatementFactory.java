package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;

/**
 * Creates the back ends of callable statements (CALL and {call}); CloudConnectionBase.newCallableFactory returns it.
 */
public abstract class CloudStatementFactory {
    /** The back end of a CallableStatement whose results have a java.sql.ResultSet type and concurrency. */
    public abstract BaseStatementImpl newCallable(int resultSetType, int concurrency) throws SQLException;
}
