package com.obvivio.jdbcx.sforcebase;

import java.sql.SQLException;
import java.util.Arrays;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * The XA branch of one XA connection.  The branch is the physical connection's local transaction, so the
 * connection carries one branch at a time: prepare only checks that the branch can still commit, and commit
 * and rollback are the connection's.  A prepared branch is known only while its connection is open.
 */
class XATransactionState
{
    private static final int ACTIVE = 1;

    private static final int ENDED = 2;

    private static final int PREPARED = 3;

    /**
     * How SforceXAResource brackets the calls with XaConnection.beginXAOperation/endXAOperation: 2, every
     * call, since commit and rollback come after end and must find the branch's transaction.
     */
    int transactionMode = 2;

    private final XaConnection connection;

    private Xid xid;

    private int state;

    private boolean rollbackOnly;

    private long started;

    private int timeout;

    XATransactionState(XaConnection connection)
    {
        this.connection = connection;
    }

    /** Whether the connection carries a branch not yet committed or rolled back. */
    boolean hasBranch()
    {
        return xid != null;
    }

    /** Whether a branch is associated with the connection (started and not yet ended). */
    boolean isActive()
    {
        return state == ACTIVE && xid != null;
    }

    void start(Xid xid, int flags) throws XAException
    {
        if (flags == XAResource.TMNOFLAGS)
        {
            if (this.xid != null)
                throw new XAException(same(xid) ? XAException.XAER_DUPID : XAException.XAER_PROTO);
            this.xid = xid;
            rollbackOnly = false;
            started = System.currentTimeMillis();
        }
        else if (flags == XAResource.TMJOIN || flags == XAResource.TMRESUME)
        {
            check(xid, ENDED);
        }
        else
        {
            throw new XAException(XAException.XAER_INVAL);
        }
        state = ACTIVE;
    }

    void end(Xid xid, int flags) throws XAException
    {
        if (flags != XAResource.TMSUCCESS && flags != XAResource.TMFAIL && flags != XAResource.TMSUSPEND)
            throw new XAException(XAException.XAER_INVAL);
        if (!same(xid))
            throw new XAException(XAException.XAER_NOTA);
        if (state != ACTIVE && (state != ENDED || flags == XAResource.TMSUSPEND))
            throw new XAException(XAException.XAER_PROTO);
        if (flags == XAResource.TMFAIL)
            rollbackOnly = true;
        state = ENDED;
    }

    int prepare(Xid xid) throws XAException
    {
        check(xid, ENDED);
        checkCommittable();
        state = PREPARED;
        return XAResource.XA_OK;
    }

    void commit(Xid xid, boolean onePhase) throws XAException
    {
        check(xid, onePhase ? ENDED : PREPARED);
        if (onePhase)
            checkCommittable();
        try
        {
            connection.baseConnection.commit();
        }
        catch (SQLException e)
        {
            XAException x = error(XAException.XAER_RMERR, e);
            rollbackQuietly();
            throw x;
        }
        this.xid = null;
    }

    void rollback(Xid xid) throws XAException
    {
        if (!same(xid))
            throw new XAException(XAException.XAER_NOTA);
        if (state == ACTIVE)
            throw new XAException(XAException.XAER_PROTO);
        try
        {
            connection.baseConnection.rollback();
        }
        catch (SQLException e)
        {
            throw error(XAException.XAER_RMERR, e);
        }
        finally
        {
            this.xid = null;
        }
    }

    /** No branch is ever completed heuristically, so there is none to forget. */
    void forget(Xid xid) throws XAException
    {
        throw new XAException(same(xid) ? XAException.XAER_PROTO : XAException.XAER_NOTA);
    }

    /** recover gives the whole list on every call, so scans need no tracking. */
    boolean tracksRecoverScan()
    {
        return false;
    }

    Xid[] recover(int flag) throws XAException
    {
        return xid != null && state == PREPARED ? new Xid[] { xid } : new Xid[0];
    }

    boolean setTransactionTimeout(int seconds) throws XAException
    {
        if (seconds < 0)
            throw new XAException(XAException.XAER_INVAL);
        timeout = seconds;
        return true;
    }

    int getTransactionTimeout() throws XAException
    {
        return timeout;
    }

    /** Only the same connection is the same resource manager: a branch can't move to another connection. */
    boolean isSameRM(XATransactionState other)
    {
        return other == this;
    }

    private boolean same(Xid other)
    {
        return xid != null && other != null && xid.getFormatId() == other.getFormatId()
                && Arrays.equals(xid.getGlobalTransactionId(), other.getGlobalTransactionId())
                && Arrays.equals(xid.getBranchQualifier(), other.getBranchQualifier());
    }

    private void check(Xid xid, int expected) throws XAException
    {
        if (!same(xid))
            throw new XAException(XAException.XAER_NOTA);
        if (state != expected)
            throw new XAException(XAException.XAER_PROTO);
    }

    /** A branch marked to fail, or older than the timeout, is rolled back. */
    private void checkCommittable() throws XAException
    {
        int code = rollbackOnly ? XAException.XA_RBROLLBACK
                : timeout > 0 && System.currentTimeMillis() - started > timeout * 1000L ? XAException.XA_RBTIMEOUT : 0;
        if (code == 0)
            return;
        rollbackQuietly();
        throw new XAException(code);
    }

    private void rollbackQuietly()
    {
        xid = null;
        try
        {
            connection.baseConnection.rollback();
        }
        catch (SQLException e)
        {
            // the branch is over either way; the caller reports why
        }
    }

    private static XAException error(int code, SQLException cause)
    {
        XAException x = new XAException(code);
        x.initCause(cause);
        return x;
    }
}
