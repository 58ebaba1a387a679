package com.obvivio.jdbc.sforcebase;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class DriverFactory
{
  static private String footprint = "$Revision: #4 $";

  /**
   * The factory object to create driver version-specific objects
   */
  static public com.obvivio.jdbc.sforcebase.BaseClassCreator factory = null;

  /**
   * Determine which version of Java we are running in and load the appropriate
   * factory class.
   */
  static
  {
    float version = com.obvivio.sforceutil.DriverVersion.getJavaVersion();
    boolean canFinalize = true;
    final String codePart = "DDTEK.includeFinalizers";

    String value = getSystemProperty(codePart);

    if (value != null && value.equalsIgnoreCase("FALSE"))
      canFinalize = false;

    if (version < 1.6)
    {
      if (canFinalize)
        factory = new com.obvivio.jdbc.sforcebase.JdbcObjectFactory();
      else
        factory = new com.obvivio.jdbc.sforcebase.DirectObjectFactory();
    }
    else
    {
      if (canFinalize)
        factory = new com.obvivio.jdbc.sforcebase.ModernReflectiveObjectFactory();
      else
        factory = new com.obvivio.jdbc.sforcebase.ReflectiveObjectFactory();
    }
  }

  static private String getSystemProperty(final String namePart)
  {
    try
    {
      return (String) AccessController.doPrivileged(new PrivilegedAction()
      {
        public Object run()
        {
          return System.getProperty(namePart);
        }
      });
    }
    catch (Throwable ex)
    {
      return null;
    }
  }

  /**
   * Return the name portion of the driver classname. This is used to locate
   * corresponding support classes.
   * 
   * @param source
   *          the instance of the {@link BaseDriver} subclass to identify
   * @return the prefix to place before class simple names to find appropriate
   *         classes
   */
  static protected String extractDriverName(com.obvivio.jdbc.sforcebase.BaseDriver source)
  {
    String newText = source.toString();
    String result = extractNamePart(newText, "Driver");

    return result;
  }

  /**
   * Return a {@link BaseConnection} for the driver.
   * 
   * @param source
   *          the driver object
   * @return a connection instance that can be used to talk to the back end
   *         database
   */
  static protected com.obvivio.jdbc.sforcebase.BaseConnection connectionForDriver(
      com.obvivio.jdbc.sforcebase.BaseDriver source)
  {
    final String classNameStem = extractDriverName(source);

    return createConnection(classNameStem);
  }

  /**
   * Create the connection object and its associated objects
   * 
   * @param driverName
   *          the name of the driver instance.
   * @return the logical connection to the data source
   */
  static public com.obvivio.jdbc.sforcebase.BaseConnection createConnection(
      String driverName)
  {
    com.obvivio.jdbc.sforcebase.BaseConnection result = factory.getConnection();

    result.impl = com.obvivio.jdbc.sforcebase.DriverFactory.newConnectionImpl(driverName);
    result.name = driverName;

    return result;
  }

  static public com.obvivio.jdbc.sforcebase.CloudConnectionBase newConnectionImpl(String driverName)
  {
    Object obj;
    com.obvivio.jdbc.sforcebase.CloudConnectionBase result = null;

    try
    {
      String newName = "com.obvivio.jdbc." + driverName.toLowerCase() + "."
          + driverName + "ImplConnection";

      obj = Class.forName(newName).newInstance();

      result = (com.obvivio.jdbc.sforcebase.CloudConnectionBase) obj;
    }
    catch (Exception caught)
    {
    }

    return result;
  }

  /**
   * Create the URL parser associated with the driver
   * 
   * @param driverName
   *          the name of the data source that identifies the driver
   * @return either the parser instance created using reflection, a
   *         {@link BaseURLParserConnectDrivers} if the parser class could not
   *         be found, or null if it could not be instantiated
   */
  static public com.obvivio.jdbc.sforcebase.BaseURLParser loadUrlParser(
      String driverName)
  {
    com.obvivio.jdbc.sforcebase.BaseURLParser result = null;

    try
    {
      String newName = "com.obvivio.jdbc." + driverName.toLowerCase() + "."
          + driverName + "URLParser";
      Object parser = Class.forName(newName).newInstance();

      result = (com.obvivio.jdbc.sforcebase.BaseURLParser) parser;
    }
    catch (ClassNotFoundException caught)
    {
      // Fall back to the generic parser
      result = new com.obvivio.jdbc.sforcebase.BaseURLParserConnectDrivers();
    }
    catch (InstantiationException caught)
    {
    }
    catch (IllegalAccessException caught)
    {
    }

    return result;
  }

  /**
   * Extract the name part of the {@link BaseDriver} subclass name from the
   * containing text.
   * 
   * @param source
   *          is the text to parse
   * @param suffix
   *          is the last part of the name to extract
   * @return the portion of the driver name that can be attached to
   *         lowercase of the name to identify various objects required by the
   *         driver
   */
  static public String extractNamePart(String source, String suffix)
  {
    int position = 0;
    int last = 0;
    int count = 0;
    int next1, next;

    do
    {
      last = position;
      next = source.indexOf(".", last + 1);
      position = next;
    }
    while (position != -1);

    // Skip the period
    next1 = last + 1;

    next = source.indexOf(suffix, next1);

    String result = source.substring(next1, next);

    return result;
  }

  static public boolean isSunSqlPresent()
  {
    int index = "com.obvivio".indexOf("sun.sql");
    boolean result = index != -1;

    return result;
  }

  static public boolean isSunSqlAbsent()
  {
    int index = "com.obvivio".indexOf("sun.sql");
    boolean result = index == -1;

    return result;
  }
}
