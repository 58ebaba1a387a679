package com.obvivio.jdbcx.sforcebase;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * The JNDI ObjectFactory of the data sources: it makes the data source of a Reference's class and loads
 * the properties BaseDataSource.getReference stored; implLoadProperties loads the subclass's.
 */
public abstract class BaseDataSourceLoader implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception
    {
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        Class<?> c = Class.forName(ref.getClassName());
        if (!BaseDataSource.class.isAssignableFrom(c))
            return null;
        BaseDataSource ds = (BaseDataSource) c.getDeclaredConstructor().newInstance();
        ds.description = value(ref, "description");
        ds.serverName = value(ref, "servername");
        ds.databaseName = value(ref, "databasename");
        ds.user = value(ref, "user");
        ds.password = value(ref, "password");
        ds.spyAttributes = value(ref, "spyattributes");
        String timeout = value(ref, "logintimeout");
        if (timeout != null)
            ds.loginTimeout = Integer.parseInt(timeout);
        implLoadProperties(ref, ds);
        return ds;
    }

    private static String value(Reference ref, String name)
    {
        RefAddr addr = ref.get(name);
        return addr == null ? null : (String) addr.getContent();
    }

    /** Loads the subclass's properties from the Reference into the data source. */
    protected abstract void implLoadProperties(Reference ref, BaseDataSource ds);
}
