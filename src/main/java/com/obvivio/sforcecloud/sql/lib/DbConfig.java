package com.obvivio.sforcecloud.sql.lib;

import com.obvivio.sforcecloud.adapter.ErrorBuilder;
import com.obvivio.sforcecloud.adapter.PropertyListParser;
import com.obvivio.sforcecloud.error.AdapterException;
import java.io.File;
import java.util.Properties;

/**
 * The external database of a JdbcFileStore, read from the connection option
 * persistenceInfo: "(url=jdbc:...;user=...;password=...;tempDirectory=...;
 * tempThreshold=bytes;maxRetries=n)". Only url is required; names are not
 * case sensitive.
 */
public class DbConfig {

  static final int defaultTempThreshold = 1 << 20;

  static final int defaultMaxRetries = 3;

  private final String url;
  private final Properties login = new Properties();
  private File tempDirectory;
  private int tempThreshold = defaultTempThreshold;
  private int maxRetries = defaultMaxRetries;

  public DbConfig(
    final String info,
    final ErrorBuilder errors
    ) throws AdapterException {

    Properties options = PropertyListParser.parse(info, errors);
    for (String name : options.stringPropertyNames()) {
      String value = options.getProperty(name);
      if (name.equals("user") || name.equals("password")) {
        login.setProperty(name, value);
      }
      else if (name.equals("tempdirectory")) {
        tempDirectory = new File(value);
      }
      else if (name.equals("tempthreshold")) {
        tempThreshold = parseCount(name, value, errors);
      }
      else if (name.equals("maxretries")) {
        maxRetries = parseCount(name, value, errors);
      }
      else if (!name.equals("url")) {
        throw errors.stringError(name);
      }
    }
    url = options.getProperty("url");
    if (url == null) {
      throw errors.stringArgError("url");
    }
  }

  private static int parseCount(
    final String name,
    final String value,
    final ErrorBuilder errors
    ) throws AdapterException {

    try {
      int n = Integer.parseInt(value.trim());
      if (n >= 0) {
        return n;
      }
    }
    catch (NumberFormatException ex) {
    }
    throw errors.stringArgError(name);
  }

  public String url() {
    return url;
  }

  /** user and password, as DriverManager takes them */
  public Properties loginProperties() {
    return login;
  }

  /** null: the system's temp directory */
  public File tempDirectory() {
    return tempDirectory;
  }

  /** bytes a temp buffer keeps in memory before it moves to a file */
  public int tempThreshold() {
    return tempThreshold;
  }

  public int maxRetries() {
    return maxRetries;
  }
}
