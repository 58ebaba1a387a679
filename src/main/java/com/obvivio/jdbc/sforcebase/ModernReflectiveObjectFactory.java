/*
 * Extends ReflectiveObjectFactory and replaces four of its methods with versions that load their
 * class through names held in this class's own static fields. These fields are package-visible and
 * not final, so code in this package can point them at another class before a call. Each override
 * creates the object through its no-argument constructor, calls init inside the same try, and
 * returns null when the class cannot be loaded, instantiated or cast.
 */
package com.obvivio.jdbc.sforcebase;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class ModernReflectiveObjectFactory extends com.obvivio.jdbc.sforcebase.ReflectiveObjectFactory
{
  static private String footprint = "$Revision: #1 $";

  static String statementClassName = "com.obvivio.jdbcx.sforcebase.StatementFactory";

  static String resultClassName2 = "com.obvivio.jdbcx.sforcebase.ResultSetProxy";

  static String metaDataClassName2 = "com.obvivio.jdbcx.sforcebase.MetaDataHelper";

  @Override
  public com.obvivio.jdbcx.sforcebase.MetaDataHelper createDatabaseInfo(
      DatabaseMetaData source, com.obvivio.jdbcx.sforcebase.ConnectionWrapper instance)
  {
    com.obvivio.jdbcx.sforcebase.MetaDataHelper result = null;

    try
    {
      // Because init sits inside the try, its exceptions are caught as well, and the instance
      // created before init failed is what gets returned.
      result = (com.obvivio.jdbcx.sforcebase.MetaDataHelper) (Class.forName(metaDataClassName2))
          .newInstance();
      result.init(source, instance);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  @Override
  public com.obvivio.jdbcx.sforcebase.ResultSetProxy createRowMapper(com.obvivio.jdbcx.sforcebase.StatementFactory factory,
      ResultSet result, com.obvivio.jdbcx.sforcebase.ConnectionWrapper context)
      throws SQLException
  {
    com.obvivio.jdbcx.sforcebase.ResultSetProxy wrapper = null;

    try
    {
      // createRowMapper and createRowReader share resultClassName2 and differ only in which init
      // overload they call, with or without the StatementFactory.
      wrapper = (com.obvivio.jdbcx.sforcebase.ResultSetProxy) (Class.forName(resultClassName2))
          .newInstance();
      wrapper.init(factory, result, context);
    }
    catch (Exception caught)
    {
    }

    return wrapper;
  }

  @Override
  public com.obvivio.jdbcx.sforcebase.ResultSetProxy createRowReader(
      ResultSet instance, com.obvivio.jdbcx.sforcebase.ConnectionWrapper parent) throws SQLException
  {
    com.obvivio.jdbcx.sforcebase.ResultSetProxy result = null;

    try
    {
      result = (com.obvivio.jdbcx.sforcebase.ResultSetProxy) (Class.forName(resultClassName2))
          .newInstance();
      result.init(instance, parent);
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  @Override
  public com.obvivio.jdbcx.sforcebase.StatementFactory createStatementWrapper(
      com.obvivio.jdbcx.sforcebase.ConnectionWrapper parent, Statement result)
  {
    com.obvivio.jdbcx.sforcebase.StatementFactory wrapper = null;

    try
    {
      wrapper = (com.obvivio.jdbcx.sforcebase.StatementFactory) (Class.forName(statementClassName))
          .newInstance();
      wrapper.init(parent, result);
    }
    catch (Exception caught)
    {
    }

    return wrapper;
  }
}
