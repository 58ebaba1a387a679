package com.obvivio.jdbc.sforcebase;

/**
 * A PreparedStatement made from another one: it shares that statement's parsed SQL and has settings,
 * parameters and results of its own; its session opens when it first runs.
 */
public class ResultWrapper extends BaseStatement {
    public ResultWrapper() {
    }

    public ResultWrapper(BaseStatement statement, StatementOptions options) {
        init(statement, options);
    }

    public void init(BaseStatement statement, StatementOptions options) {
        initFrom(statement, options);
    }
}
