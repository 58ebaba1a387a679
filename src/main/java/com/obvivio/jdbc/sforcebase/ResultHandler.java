package com.obvivio.jdbc.sforcebase;

/**
 * A CallableStatement made from another one: it shares that statement's parsed SQL and has settings,
 * parameters and results of its own; its session opens when it first runs.
 */
public class ResultHandler extends LegacyStatement {
    public ResultHandler() {
    }

    public ResultHandler(LegacyStatement source, StatementOptions options) {
        init(source, options);
    }

    public void init(LegacyStatement source, StatementOptions options) {
        callable = true;
        initFrom(source, options);
    }
}
