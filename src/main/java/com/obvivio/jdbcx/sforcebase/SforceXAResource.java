/*
 * Implements XAResource over one XaConnection and delegates branch bookkeeping to a shared
 * XATransactionState, while marking connection state around each call. Every method synchronizes
 * on the connection, so calls made through resources that share it run one at a time. The value of
 * transactionMode decides the bracketing. Any value above 0 makes start open an XA operation on
 * the connection and end close it. A value of 2 also wraps each of prepare, commit, rollback,
 * forget and recover in its own begin/end pair. Xids are checked for shape before each branch
 * operation, and recover keeps a scan flag when the state tracks recovery scans.
 */
package com.obvivio.jdbcx.sforcebase;

import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class SforceXAResource implements XAResource
{
    private static String footprint = "$Revision: #1 $";

    /**
     * Supplied by the creator; isSameRM compares this object between resources.
     */
    private XATransactionState transactionState;

    /**
     * Serves both as the lock for every method and as the target of the XA operation and
     * in-transaction calls.
     */
    protected XaConnection connection;

    /**
     * True while a recovery scan that began with TMSTARTRSCAN but without TMENDRSCAN is still
     * open; consulted only when the state tracks scans.
     */
    private boolean recoverInProgress;

    SforceXAResource(XaConnection connection, XATransactionState transactionState)
    {
        this.connection = connection;
        this.transactionState = transactionState;
        this.recoverInProgress = false;
    }

    //------------------------------------------------------------------------- start-->
    public void start(Xid xid, int flags) throws XAException
    {
        synchronized (connection)
        {
            try
            {
                // An invalid xid throws here, inside the outer try, so the catch below also
                // handles it.
                checkXid(xid);

                try
                {
                    if ((transactionState.transactionMode > 0))
                    {
                        connection.beginXAOperation();
                    }


                    connection.setInXATransaction(true);
                }
                catch (SQLException sqle)
                {
                    // The converted exception carries only the message, not an XA error code; it
                    // is then caught by the outer catch, which resets the connection.
                    throw new XAException(sqle.getMessage());
                }

                // Branch state is started only after the connection is marked, so a failure here
                // is rolled back by the catch below.
                transactionState.start(xid, flags);
            }
            catch (XAException xae)
            {
                // undo the connection state set up above
                try
                {
                    // Errors raised during this cleanup are ignored, so the caller receives the
                    // original XAException.
                    connection.setInXATransaction(false);
                    if ((transactionState.transactionMode > 0))
                    {
                        connection.endXAOperation();
                    }
                }
                catch (SQLException sqle)
                {
                }
                throw xae;
            }

        }
    }
    //------------------------------------------------------------------------- <--start

    //------------------------------------------------------------------------- end-->
    public void end(Xid xid, int flags) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);
            // If validation or the state change throws, the connection keeps its in-transaction
            // mark, because the reset below is skipped.
            transactionState.end(xid, flags);

            try
            {
                connection.setInXATransaction(false);

                if ((transactionState.transactionMode > 0))
                {
                    // Closes the operation that start opened when transactionMode is above 0.
                    connection.endXAOperation();
                }
            }
            catch (SQLException sqle)
            {
                throw new XAException(sqle.getMessage());
            }
        }
    }
    //------------------------------------------------------------------------- <--end

    //------------------------------------------------------------------------- prepare-->
    public int prepare(Xid xid) throws XAException
    {
        // Holds the vote from transactionState.prepare; the 0 only seeds the variable.
        int result = 0;

        synchronized (connection)
        {
            checkXid(xid);
            try
            {
                // Mode 2 brackets each completion call in its own XA operation on the connection,
                // unlike the start/end bracketing used for modes above 0.
                if ((transactionState.transactionMode == 2))
                {
                    connection.beginXAOperation();
                }
                result = transactionState.prepare(xid);
                if ((transactionState.transactionMode == 2))
                {
                    connection.endXAOperation();
                }
            }
            catch (SQLException sqle)
            {
                throw new XAException(sqle.getMessage());
            }
        }
        return result;
    }
    //------------------------------------------------------------------------- <--prepare

    //------------------------------------------------------------------------- commit-->
    public void commit(Xid xid, boolean onePhase) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);
            try
            {
                if ((transactionState.transactionMode == 2))
                {
                    connection.beginXAOperation();
                }
                // onePhase is passed through unchanged; the choice between one-phase and two-phase
                // completion is made by the state.
                transactionState.commit(xid, onePhase);
                if ((transactionState.transactionMode == 2))
                {
                    connection.endXAOperation();
                }
            }
            catch (SQLException sqle)
            {
                throw new XAException(sqle.getMessage());
            }
        }
    }
    //------------------------------------------------------------------------- <--commit

    //------------------------------------------------------------------------- rollback-->
    public void rollback(Xid xid) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);
            try
            {
                if ((transactionState.transactionMode == 2))
                {
                    connection.beginXAOperation();
                }
                transactionState.rollback(xid);
                if ((transactionState.transactionMode == 2))
                {
                    connection.endXAOperation();
                }
            }
            catch (SQLException sqle)
            {
                throw new XAException(sqle.getMessage());
            }
        }
    }
    //------------------------------------------------------------------------- <--rollback



    //------------------------------------------------------------------------- forget-->
    public void forget(Xid xid) throws XAException
    {
        synchronized (connection)
        {
            checkXid(xid);
            try
            {
                if ((transactionState.transactionMode == 2))
                {
                    connection.beginXAOperation();
                }

                // Forgetting a heuristically completed branch is left entirely to the state
                // object.
                transactionState.forget(xid);

                if ((transactionState.transactionMode == 2))
                {
                    connection.endXAOperation();
                }
            }
            catch (SQLException sqle)
            {
                throw new XAException(sqle.getMessage());
            }
        }
    }
    //------------------------------------------------------------------------- <--forget

    //------------------------------------------------------------------------- recover-->
    public Xid[] recover(int flag) throws XAException
    {
        Xid[] xids;

        synchronized (connection)
        {
            try
            {
                if ((transactionState.transactionMode == 2))
                {
                    connection.beginXAOperation();
                }
                // when scans are tracked, a scan must be started before it can be continued or ended
                if (transactionState.tracksRecoverScan())
                {
                    if ((flag == XAResource.TMSTARTRSCAN)
                            || (flag == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)))
                    {
                        // The flag is cleared before the state call, so a throwing recover leaves
                        // no scan open. TMSTARTRSCAN alone then sets it to true, while
                        // TMSTARTRSCAN|TMENDRSCAN leaves it false.
                        recoverInProgress = false;
                        xids = transactionState.recover(flag);
                        if ((flag & XAResource.TMENDRSCAN) != XAResource.TMENDRSCAN)
                        {
                            recoverInProgress = true;
                        }

                        if ((transactionState.transactionMode == 2))
                        {
                            connection.endXAOperation();
                        }
                        return xids;
                    }
                    else if ((flag == XAResource.TMENDRSCAN) || (flag == XAResource.TMNOFLAGS))
                    {
                        if (!recoverInProgress)
                        {
                            throw new XAException(XAException.XAER_INVAL);
                        }
                        else
                        {
                            // Continuing or ending an open scan returns an empty array; TMNOFLAGS
                            // keeps the scan open and TMENDRSCAN closes it.
                            xids = new Xid[0];
                            recoverInProgress = (flag != XAResource.TMENDRSCAN);
                            if ((transactionState.transactionMode == 2))
                            {
                                connection.endXAOperation();
                            }
                            return xids;
                        }
                    }
                }
                else
                {
                    // Without scan tracking, each of the four standard flag values is passed
                    // straight to the state's recover.
                    if ((flag == XAResource.TMSTARTRSCAN) || (flag == (XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN))
                            || (flag == XAResource.TMNOFLAGS) || (flag == XAResource.TMENDRSCAN))
                    {
                        xids = transactionState.recover(flag);

                        if ((transactionState.transactionMode == 2))
                        {
                            connection.endXAOperation();
                        }
                        return xids;
                    }
                }
                // Any other flag value ends up here: the operation is closed and the call is
                // rejected with XAER_INVAL.
                if ((transactionState.transactionMode == 2))
                {
                    connection.endXAOperation();
                }
                throw new XAException(XAException.XAER_INVAL);
            }
            catch (SQLException sqle)
            {
                throw new XAException(sqle.getMessage());
            }
        }

    }
    //------------------------------------------------------------------------- <--recover

    //------------------------------------------------------------------------- setTransactionTimeout-->

    public boolean setTransactionTimeout(int transactionTimeout) throws XAException
    {
        synchronized (connection)
        {
            // The state decides whether the timeout is accepted; the boolean result is returned
            // unchanged.
            return (transactionState.setTransactionTimeout(transactionTimeout));
        }
    }
    //------------------------------------------------------------------------- <--setTransactionTimeout

    //------------------------------------------------------------------------- get-->

    public int getTransactionTimeout() throws XAException
    {
        int timeout;
        synchronized (connection)
        {
            timeout = (transactionState.getTransactionTimeout());
        }
        return timeout;
    }
    //------------------------------------------------------------------------- <--get

    //------------------------------------------------------------------------- isSameRM-->

    public boolean isSameRM(XAResource res) throws XAException
    {
        synchronized (connection)
        {

            try
            {
                // Only another SforceXAResource can match. Any other XAResource type raises
                // ClassCastException and is reported as a different resource manager.
                return (transactionState.isSameRM(((SforceXAResource) res).transactionState));
            }
            catch (ClassCastException cce)
            {
                return false;
            }
        }
    }
    //------------------------------------------------------------------------- <--isSameRM

    private final void checkXid(Xid xid) throws XAException
    {
        // A non-null xid must have a global id and a branch qualifier each holding 1 to 64 bytes
        // (MAXGTRIDSIZE and MAXBQUALSIZE). For example, a 65-byte global id or an empty qualifier
        // gets XAER_INVAL.
        if (xid != null)
        {
            byte[] globalTID = xid.getGlobalTransactionId();
            if ((globalTID == null) || (globalTID.length == 0)
                    || (globalTID.length > Xid.MAXGTRIDSIZE))
            {
                throw new XAException(XAException.XAER_INVAL);
            }

            byte[] branchQ = xid.getBranchQualifier();
            if ((branchQ == null) || (branchQ.length == 0) || (branchQ.length > Xid.MAXBQUALSIZE))
            {
                throw new XAException(XAException.XAER_INVAL);
            }
            return;
        }
        else
        {
            throw new XAException(XAException.XAER_INVAL);
        }
    }
}
