package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.ConnectionRegistry;

/**
 * The statement call limit of a session: a count of the web service calls a
 * statement (or a cache refresh) may make, and what happens when it runs
 * out (1: error, 2: return the rows fetched so far).
 */
final class CallLimits
{
    private final Connection2 session;

    CallLimits(Connection2 session)
    {
        this.session = session;
    }

    /** Starts counting calls against a limit (0: none); answers what release() restores. */
    Object acquire(int limit, int behavior)
    {
        ConnectionRegistry registry = session.registry;
        return registry == null ? null : registry.pushRowCounter(limit, behavior);
    }

    void release(Object saved)
    {
        if (saved != null && session.registry != null)
            session.registry.restoreRowCounter(saved);
    }
}
