package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The commands of the request protocol (native bridge, direct serial mode
 * and the Cloud DB server). Group 0 holds the session commands, by opcode:
 * execute direct, prepare, execute, fetch, free statement, commit,
 * rollback, autocommit, flush, execute batch, take errors and disconnect;
 * group 1 the catalog calls. A request names its session; prepared
 * statements and open results are kept by statement id.
 */
final class CommandTable
{
    interface Command
    {
        CloudSqlException run(CloudSqlException request) throws AdapterException;
    }

    /** The catalog calls (group 1); the request's parameters are the call's arguments. */
    static final int SCHEMAS = 1, TABLES = 2, COLUMNS = 3, PRIMARY_KEYS = 4, FOREIGN_KEYS = 5, PROCEDURES = 6,
        PROCEDURE_COLUMNS = 7;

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

    private static void free(Object o)
    {
        if (o instanceof SqlQuery)
            ((SqlQuery) o).close();
        else
            ((CloudSqlException) o).close();
    }

    private static Connection2 session(CloudSqlException r) throws AdapterException
    {
        return Connection2.bridgedSession(r.sessionId);
    }

    static Command lookup(int group, int opcode) throws AdapterException
    {
        if (group == 1 && opcode >= SCHEMAS && opcode <= PROCEDURE_COLUMNS)
            return r -> catalog(session(r), opcode, Arrays.copyOf(r.parameters, 4));
        if (group != 0)
            throw ErrorCodes.create(73);
        switch (opcode)
        {
        case CloudSqlException.EXECDIRECT:
            return r -> reply(r.sessionId, execute(r, session(r).prepare(r.mainString)));
        case CloudSqlException.PREPARE:
            return r -> {
                // the result's columns, the parameter types as the one row, the statement's kind as the opcode
                SqlQuery q = session(r).prepare(r.mainString);
                CloudSqlException reply = CloudSqlException.data(q.getResultMetadata());
                Object[] types = new Object[q.getParameterCount()];
                for (int i = 0; i < types.length; i++)
                    types[i] = Integer.valueOf(q.getParameterType(i));
                reply.add(types);
                reply.opcode = q.kind;
                reply.statementId = keep(r.sessionId, q);
                return reply;
            };
        case CloudSqlException.EXECUTE:
            return r -> reply(r.sessionId, execute(r, (SqlQuery) handle(r)));
        case CloudSqlException.FETCH:
            return r -> {
                CloudSqlException result = (CloudSqlException) handle(r);
                result.takeRows(); // the rows it holds went out with the previous reply
                session(r).fetch(result, r.fetchSize);
                return result;
            };
        case CloudSqlException.FREESTMT:
            return r -> {
                free(handle(r));
                synchronized (handles)
                {
                    handles.remove(Long.valueOf(handleKey(r.sessionId, r.statementId)));
                }
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.COMMIT:
            return r -> {
                session(r).commitBatch(r.updateCount != 0);
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.ROLLBACK:
            return r -> {
                session(r).rollback();
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.AUTOCOMMIT:
            return r -> {
                session(r).setAutoCommit(r.updateCount != 0);
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.FLUSH:
            return r -> {
                session(r).flush();
                return CloudSqlException.updateCount(0);
            };
        case CloudSqlException.EXECBATCH:
            return r -> {
                // the parameters are the sets; the counts come back as the one row
                Object[][] sets = new Object[r.parameters.length][];
                for (int i = 0; i < sets.length; i++)
                    sets[i] = (Object[]) r.parameters[i];
                int[] counts = session(r).executeBatch((SqlQuery) handle(r), sets);
                CloudSqlException reply = CloudSqlException.data(null);
                reply.add(Arrays.stream(counts).boxed().toArray());
                return reply;
            };
        case CloudSqlException.TAKEERRORS:
            return r -> {
                CloudSqlException reply = CloudSqlException.data(null);
                AdapterException[] errors = session(r).takeErrors();
                for (int i = 0; errors != null && i < errors.length; i++)
                    reply.add(new Object[] { errors[i].getMessage(), errors[i].getSqlState(),
                        Integer.valueOf(errors[i].getErrorCode()) });
                return reply;
            };
        case CloudSqlException.DISCONNECT:
            return r -> {
                session(r);
                disconnect(r.sessionId);
                return CloudSqlException.updateCount(0);
            };
        default:
            throw ErrorCodes.create(73);
        }
    }

    /** Closes a session and frees the statements and results it kept. */
    static void disconnect(int session)
    {
        synchronized (handles)
        {
            for (Iterator<Long> i = handles.keySet().iterator(); i.hasNext();)
            {
                Long key = i.next();
                if ((int) (key.longValue() >> 32) == session)
                {
                    free(handles.get(key));
                    i.remove();
                }
            }
        }
        Connection2 c = Connection2.forgetBridged(session);
        if (c != null)
            c.close();
    }

    private static CloudSqlException catalog(Connection2 c, int call, Object[] a) throws AdapterException
    {
        String a0 = (String) a[0], a1 = (String) a[1];
        switch (call)
        {
        case SCHEMAS:
            return EngineMetadata.schemas(c);
        case TABLES:
            return EngineMetadata.tables(c, a0, a1, (String[]) a[2]);
        case COLUMNS:
            return EngineMetadata.columns(c, a0, a1, (String) a[2]);
        case PRIMARY_KEYS:
            return EngineMetadata.primaryKeys(c, a0, a1);
        case FOREIGN_KEYS:
            return EngineMetadata.foreignKeys(c, a0, a1, (String) a[2], (String) a[3]);
        case PROCEDURES:
            return EngineMetadata.procedures(c, a0, a1, null, false);
        default:
            return EngineMetadata.procedures(c, a0, a1, (String) a[2], true);
        }
    }

    /** Runs a statement for a request: parameters, max rows (updateCount) and fetch size. */
    private static CloudSqlException execute(CloudSqlException r, SqlQuery q) throws AdapterException
    {
        return CloudSqlEngine.run(session(r), q, r.parameters, r.updateCount, r.fetchSize);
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
