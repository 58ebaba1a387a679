package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.BaseConnection;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * The XAConnection over a physical BaseConnection.  Its XA branch is the connection's local transaction:
 * while a branch is open auto-commit is off, and XA commit and rollback are the connection's.
 */
public class XaConnection extends ConnectionHelper implements XAConnection
{
    XATransactionState transactionState;

    private SforceXAResource resource;

    /** True from the first XA operation until no branch is open any more. */
    private boolean xaOperation;

    /** The auto-commit mode the connection had before the first XA operation. */
    private boolean savedAutoCommit;

    public XaConnection()
    {
    }

    public XaConnection(XaSource source, BaseConnection connection) throws SQLException
    {
        init(source, connection);
    }

    public void init(XaSource source, BaseConnection connection) throws SQLException
    {
        init(connection);
        transactionState = new XATransactionState(this);
        resource = new SforceXAResource(this, transactionState);
    }

    public XAResource getXAResource() throws SQLException
    {
        if (baseConnection.isClosed())
            throw baseConnection.errorFactory().createException(6009, "08003");
        return resource;
    }

    /** Turns auto-commit off for the XA work, remembering the mode to restore. */
    void beginXAOperation() throws SQLException
    {
        if (xaOperation)
            return;
        savedAutoCommit = baseConnection.getAutoCommit();
        if (savedAutoCommit)
            baseConnection.setAutoCommit(false);
        xaOperation = true;
    }

    /** Restores auto-commit once no branch is open any more. */
    void endXAOperation() throws SQLException
    {
        if (!xaOperation || transactionState.hasBranch())
            return;
        xaOperation = false;
        if (savedAutoCommit)
            baseConnection.setAutoCommit(true);
    }

    /** An associated branch stays associated when SforceXAResource undoes a refused start. */
    void setInXATransaction(boolean inXATransaction)
    {
        this.inXATransaction = inXATransaction || transactionState.isActive();
    }

    /** An open branch stays on the connection when a logical connection closes. */
    @Override
    void resetTransaction() throws SQLException
    {
        if (!xaOperation)
            super.resetTransaction();
    }
}
