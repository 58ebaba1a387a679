package com.obvivio.jdbcx.sforcebase;

import com.obvivio.jdbc.sforcebase.SforceWrapperUtil;

import java.sql.SQLException;

/**
 * Base of the objects a logical connection hands out (the connection itself, statements, result sets,
 * metadata): each call goes to the wrapped object.  A wrapper that has been released, or whose logical
 * connection is closed, reports itself closed; SQL errors go to the logical connection before they are
 * rethrown, so that the pooled connection can tell its listeners.
 */
abstract class WrapperBase implements BaseDependent
{
    interface Call<T>
    {
        T call() throws SQLException;
    }

    interface Run
    {
        void run() throws SQLException;
    }

    /** The logical connection the object belongs to. */
    ConnectionWrapper connectionWrapper;

    /** The delegate, unless it has been released or the logical connection is closed. */
    final <T> T live(T delegate) throws SQLException
    {
        if (delegate == null || connectionWrapper.helper == null)
            throw closedError();
        return delegate;
    }

    final <T> T call(Call<T> c) throws SQLException
    {
        try
        {
            return c.call();
        }
        catch (SQLException e)
        {
            connectionWrapper.notifyError(e);
            throw e;
        }
    }

    final void run(Run r) throws SQLException
    {
        call(() -> { r.run(); return null; });
    }

    SQLException closedError()
    {
        return connectionWrapper.exceptions.createException(6009);
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return SforceWrapperUtil.isWrapperFor(iface, this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        Object o = SforceWrapperUtil.unwrap(iface, this);
        if (o == null)
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName());
        return iface.cast(o);
    }
}
