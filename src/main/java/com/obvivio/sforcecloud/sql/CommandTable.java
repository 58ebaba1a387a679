package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.HashMap;

/**
 * The commands of the request protocol (native bridge and direct serial
 * mode). Group 0 holds the session commands, by request type: execute
 * direct, prepare, execute, fetch, free statement, commit, rollback,
 * autocommit, flush and disconnect. A request names its session; prepared
 * statements and open results are kept by statement id.
 */
final class CommandTable
{
    interface Command
    {
        CloudSqlException run(CloudSqlException request) throws AdapterException;
    }

    private static final HashMap<Long, Object> handles = new HashMap<Long, Object>();
    private static int nextHandle = 1;

    private static long handleKey(int session, int id)
    {
        return (long) session << 32 | id & 0xFFFFFFFFL;
    }

    private static int keep(int session, Object o)
    {
        synchronized (handles)
        {
            int id = nextHandle++;
            handles.put(Long.valueOf(handleKey(session, id)), o);
            return id;
        }
    }

    private static Object handle(CloudSqlException r) throws AdapterException
    {
        synchronized (handles)
        {
            Object o = handles.get(Long.valueOf(handleKey(r.sessionId, r.statementId)));
            ErrorCodes.check(o != null, 516);
            return o;
        }
    }

    static Command lookup(int group, int opcode) throws AdapterException
    {
        if (group != 0)
            throw ErrorCodes.create(73);
        switch (opcode)
        {
        case CloudSqlException.EXECDIRECT:
            return r -> reply(r.sessionId, execute(r, Connection2.bridgedSession(r.sessionId).prepare(r.mainString)));
        case CloudSqlException.PREPARE:
            return r -> {
                SqlQuery q = Connection2.bridgedSession(r.sessionId).prepare(r.mainString);
                CloudSqlException reply = q.isQuery() ? CloudSqlException.data(q.getResultMetadata())
                    : CloudSqlException.updateCount(q.getParameterCount());
                reply.statementId = keep(r.sessionId, q);
                return reply;
            };
        case CloudSqlException.EXECUTE:
            return r -> reply(r.sessionId, execute(r, (SqlQuery) handle(r)));
        case CloudSqlException.FETCH:
            return r -> {
                CloudSqlException result = (CloudSqlException) handle(r);
                Connection2.bridgedSession(r.sessionId).fetch(result, r.updateCount);
                return reply(r.sessionId, result);
            };
        case CloudSqlException.FREESTMT:
            return r -> {
                Object o = handle(r);
                if (o instanceof SqlQuery)
                    ((SqlQuery) o).close();
                else
                    ((CloudSqlException) o).close();
                synchronized (handles)
                {
                    handles.remove(Long.valueOf(handleKey(r.sessionId, r.statementId)));
                }
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.COMMIT:
            return r -> {
                Connection2.bridgedSession(r.sessionId).commitBatch(r.updateCount != 0);
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.ROLLBACK:
            return r -> {
                Connection2.bridgedSession(r.sessionId).rollback();
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.AUTOCOMMIT:
            return r -> {
                Connection2.bridgedSession(r.sessionId).setAutoCommit(r.updateCount != 0);
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.FLUSH:
            return r -> {
                Connection2.bridgedSession(r.sessionId).flush();
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.DISCONNECT:
            return r -> {
                Connection2.bridgedSession(r.sessionId).close();
                Connection2.forgetBridged(r.sessionId);
                return CloudSqlException.updateCount(0);
            };
        default:
            throw ErrorCodes.create(73);
        }
    }

    /** Runs a statement for a request: parameters, max rows (updateCount) and fetch size (opcode). */
    private static CloudSqlException execute(CloudSqlException r, SqlQuery q) throws AdapterException
    {
        return CloudSqlEngine.run(Connection2.bridgedSession(r.sessionId), q, r.parameters, r.updateCount, r.opcode);
    }

    /** A query result still producing rows stays open under an id the client fetches with. */
    private static CloudSqlException reply(int session, CloudSqlException result)
    {
        if (result.hasMoreRows() && result.statementId == 0)
            result.statementId = keep(session, result);
        return result;
    }

    /**
     * Direct serial mode: the statement goes to the session as a serialized
     * request and its whole result comes back serialized.
     */
    static CloudSqlException serial(Connection2 session, SqlQuery q, Object[] parameters, int maxRows, int fetchSize)
        throws AdapterException
    {
        CloudSqlException request = new CloudSqlException(CloudSqlException.EXECDIRECT);
        request.mainString = q.sql;
        request.parameters = parameters == null ? new Object[0] : parameters;
        request.updateCount = maxRows;
        request = CloudSqlEngine.roundTrip(request);
        CloudSqlException result = CloudSqlEngine.run(session, q, request.parameters, request.updateCount, 0);
        return CloudSqlEngine.roundTrip(result);
    }
}
