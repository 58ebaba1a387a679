/*
 * Wraps an XAConnection in a spy XA connection loaded by reflection and initialised with the
 * connection and a spy logger. The class and its init method are looked up once in the static
 * block. If the lookup fails, the fields stay null and wrapXAConnection returns null.
 */
package com.obvivio.jdbcx.sforcebase;

import java.lang.reflect.Method;

import javax.sql.XAConnection;

/**
*
* Provides support for the spy XA connection wrapper. Its classes are loaded
* dynamically by reflection.
*/
class SpyXAConnectionFactory extends BaseLog
{
	private static final String footprint = "$Revision: #1 $";

	static String spyXAConnectionClassName = "com.obvivio.jdbcspysforce.SpyXAConnection";

    static String xaConnectionClassName = "javax.sql.XAConnection";

    static String xaSpyLoggerClassName = "com.obvivio.jdbcspysforce.SpyLoggerForDataSource";

	static String spyInitName = "init";

	static Class spyXAConnectionClass = null;

	static Method spyXAConnectionInitMethod = null;

    /**
     * Creates a new wrapper on each call; any failure, including the NullPointerException when the
     * class was not found, is caught and null is returned.
     */
    static XAConnection wrapXAConnection(XAConnection xac, Object spyLogger)
    {

        XAConnection wrappedXAConnection = null;

        try
        {

            wrappedXAConnection = (XAConnection) spyXAConnectionClass.newInstance();
            Object[] initArgs = {xac, spyLogger};
            spyXAConnectionInitMethod.invoke(wrappedXAConnection, initArgs);

        }
        catch (Exception e)
        {
        }

        return wrappedXAConnection;
    }

    /**
     * Placed after the field initializers because static code runs in textual order; above them,
     * the null initializers would overwrite the lookups. Since this class extends BaseLog,
     * BaseLog's static block runs first.
     */
    static
    {
        try
        {
            spyXAConnectionClass = Class.forName(spyXAConnectionClassName);
            Class xaConnectionClass = Class.forName(xaConnectionClassName);
            Class xaLoggerClass = Class.forName(xaSpyLoggerClassName);
            Class [] paramTypes = new Class [] {xaConnectionClass,xaLoggerClass};
            spyXAConnectionInitMethod = spyXAConnectionClass.getMethod(spyInitName, paramTypes);
        }
        catch (Exception e)
        {
        }
    }

}//end class SpyXAConnectionFactory
