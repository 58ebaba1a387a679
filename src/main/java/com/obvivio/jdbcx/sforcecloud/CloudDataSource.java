package com.obvivio.jdbcx.sforcecloud;

import com.obvivio.jdbc.sforcecloud.CloudConnection;
import com.obvivio.jdbcx.sforcebase.BaseDataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

//-----------------------------------------------------------------------------
// Class Name: CloudDataSource
//
// Description:
//
// Data source holding the cloud specific connection properties.
//-----------------------------------------------------------------------------

public abstract class CloudDataSource extends BaseDataSource
{
  static String revision = "$Revision: #2 $";

  protected int defaultStmtCallLimit = 20;
  int stmtCallLimit;
  String stmtCallLimitBehavior; 
  boolean readOnly; 
  String configOptions;
  String createDb;
  int fetchSize;
  int refreshDirtyCache; 
  String transactionMode;
  String logConfigFile;

  public CloudDataSource ()
  {
    super ();
    stmtCallLimit = defaultStmtCallLimit;
    stmtCallLimitBehavior = "ErrorAlways";
    configOptions = "";
    createDb = "NotExist";
    fetchSize = 100;
    refreshDirtyCache = 1;
    transactionMode = "NoTransactions";
    logConfigFile = "ddlogging.properties";
  }

  @Override
  protected void initializeLogging ()
  {
    String dbName;
    dbName = getActualDatabaseName ();
    String spyProp = CloudConnection.buildLogOption (logConfigFile, dbName);
    // If a log option is built and no spyAttributes have been set, then use
    // the log option as spyAttributes
    if (spyProp != null && getSpyAttributes () == null)
    {
      setSpyAttributes (spyProp);
    }
    super.initializeLogging ();
  }

  protected abstract String getActualDatabaseName ();

  //-------------------------------------------------------------------------
  // Note: unlike C++, an abstract super declaration without an implementation
  // does NOT have to be re-declared by a subclass!

  //-------------------------------------------------------------------------
  // Method Name: setStmtCallLimit
  // Method Name: getStmtCallLimit
  //
  // Description:
  //
  // The call limit per statement execution. The stmtCallLimitBehavior
  // property determines what to do when this limit is exceeded.
  //-------------------------------------------------------------------------
  public void setStmtCallLimit (int stmtCallLimit)
  {
    this.stmtCallLimit = stmtCallLimit;
  }

  public int getStmtCallLimit ()
  {
    return stmtCallLimit;
  }

  //-------------------------------------------------------------------------
  // Method Name: setFetchSize
  // Method Name: getFetchSize
  //
  // Description:
  //
  // This property determines the fetch size (default 100).
  //-------------------------------------------------------------------------
  public void setFetchSize (int fetchSize)
  {
    this.fetchSize = fetchSize;
  }

  public int getFetchSize ()
  {
    return fetchSize;
  }

  //-------------------------------------------------------------------------
  // Method Name: getRefreshDirtyCache
  // Method Name: setRefreshDirtyCache
  //
  // Description:
  //
  // This is an integer property (default 1).
  //-------------------------------------------------------------------------
  public int getRefreshDirtyCache ()
  {
    return refreshDirtyCache;
  }

  public void setRefreshDirtyCache (int refreshDirtyCache)
  {
    this.refreshDirtyCache = refreshDirtyCache;
  }

  //-------------------------------------------------------------------------
  // Method Name: setStmtCallLimitBehavior
  // Method Name: getStmtCallLimitBehavior
  //
  // Description:
  //
  // This property determines what to do when the call limit (StmtCallLimit)
  // is exceeded. "ErrorAlways" is the default.
  //-------------------------------------------------------------------------
  public void setStmtCallLimitBehavior (String stmtCallLimitBehavior)
  {
    if (stmtCallLimitBehavior == null)
    {
      this.stmtCallLimitBehavior = "ErrorAlways"; // default
    }
    else
    {
      this.stmtCallLimitBehavior = stmtCallLimitBehavior;
    }
  }

  public String getStmtCallLimitBehavior ()
  {
    return stmtCallLimitBehavior;
  }

  //-------------------------------------------------------------------------
  // Method Name: getReadOnly
  // Method Name: setReadOnly
  //
  // Description:
  //
  // If true, then we are a read-only connection.
  //-------------------------------------------------------------------------
  public boolean getReadOnly ()
  {
    return readOnly;
  }
   
  public void setReadOnly (boolean readOnly)
  {
    this.readOnly = readOnly;
  }

  //-------------------------------------------------------------------------
  // Method Name: getConfigOptions
  // Method Name: setConfigOptions
  //
  // Description:
  //
  // String of miscellaneous configuration options (default empty).
  //-------------------------------------------------------------------------
  public String getConfigOptions ()
  {
    return configOptions;
  }

  public void setConfigOptions (String configOptions)
  {
    if (configOptions == null)
    {
      this.configOptions = "";  // default
    }
    else
    {
      this.configOptions = configOptions;
    }
  }

  //-------------------------------------------------------------------------
  // Method Name: getCreateDb
  // Method Name: setCreateDb
  //
  // Description:
  //
  // Database creation mode. "NotExist" is the default.
  //-------------------------------------------------------------------------
  public String getCreateDb ()
  {
    return createDb;
  }

  public void setCreateDb (String createDb)
  {
    if (createDb == null)
    {
      this.createDb = "NotExist";  // default
    }
    else
    {
      this.createDb = createDb;
    }
  }

  //-------------------------------------------------------------------------
  // Method Name: getTransactionMode
  // Method Name: setTransactionMode
  //
  // Description:
  // 
  // Transaction mode of the connection. "NoTransactions" is the default.
  //-------------------------------------------------------------------------
  public String getTransactionMode ()
  {
    return transactionMode;
  }

  public void setTransactionMode (String transactionMode)
  {
    if (transactionMode == null)
    {
      this.transactionMode = "NoTransactions"; 
    }
    else
    {
      this.transactionMode = transactionMode;
    }
  }

  //-------------------------------------------------------------------------
  // Method Name: getLogConfigFile
  // Method Name: setLogConfigFile
  //
  // Description:
  //
  // We can modify the default logging file to be used for setting the
  // spyAttributes property.
  //-------------------------------------------------------------------------
  public String getLogConfigFile ()
  {
    return logConfigFile;
  }

  public void setLogConfigFile (String logConfigFile)
  {
    if (logConfigFile == null)
    {
      this.logConfigFile = "ddlogging.properties"; 
    }
    else
    {
      this.logConfigFile = logConfigFile;
    }
  }

  //-------------------------------------------------------------------------
  // Method Name: implAddProperties
  //
  // Description:
  //
  // Adds the connection properties to the Reference. These are read back
  // by CloudDataSourceLoader.
  //-------------------------------------------------------------------------

  @Override
  protected void implAddProperties (Reference ref)
  {
    if (stmtCallLimit != defaultStmtCallLimit)
    {
    ref.add (new StringRefAddr ("stmtcalllimit", 
                                Integer.toString (stmtCallLimit)));
    }
    ref.add (new StringRefAddr (
    "stmtcalllimitbehavior",
    stmtCallLimitBehavior));
    ref.add (new StringRefAddr ("readonly", 
             (new Boolean (readOnly)).toString ()));
    ref.add (new StringRefAddr ("configoptions", 
                                configOptions));
    ref.add (new StringRefAddr ("createdb", 
                                createDb));
    if (fetchSize != 100)
    {
    ref.add (new StringRefAddr ("fetchsize", 
                                Integer.toString (fetchSize)));
    }
    if (refreshDirtyCache != 1)
    {
    ref.add (new StringRefAddr ("refreshdirtycache", 
                                Integer.toString (refreshDirtyCache)));
    }
    ref.add (new StringRefAddr ("transactionmode", 
                                transactionMode));
    ref.add (new StringRefAddr ("logconfigfile", 
                                logConfigFile));
  }

  // Builds a ;-delimited name=value string of the connection properties.
  @Override
  protected String implGetPropertyNameValuePairs () throws SQLException
  {
    StringBuffer sb = new StringBuffer ();
    if (stmtCallLimit != defaultStmtCallLimit)
    {
    CloudDataSource.append (sb, "stmtcalllimit",
                            Integer.toString (stmtCallLimit));
    }
    CloudDataSource.append (sb, 
                            "stmtcalllimitbehavior",
                            stmtCallLimitBehavior);
    CloudDataSource.append (sb, "readonly", 
                            Boolean.toString (readOnly));
    CloudDataSource.append (sb, "configoptions", 
                            configOptions);
    CloudDataSource.append (sb, "createdb", createDb);
    if (fetchSize != 100)
    {
    CloudDataSource.append (sb, "fetchsize", 
                            Integer.toString (fetchSize));
    }
    if (refreshDirtyCache != 1)
    {
    CloudDataSource.append (sb, "refreshdirtycache", 
                            Integer.toString (refreshDirtyCache));
    }
    CloudDataSource.append (sb, "transactionmode", 
                            transactionMode);
    CloudDataSource.append (sb, "logconfigfile", 
                            logConfigFile);
    return sb.toString ();
  }

  protected static void append (StringBuffer sb, String name, String value)
  {
    if (sb.length () > 0)
    {
      sb.append (";");
    }
    sb.append (name + "=" + value);
  }

}
