package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.sql.Savepoint;

// This is the class that implements the Savepoint interface.
public final class SavepointImpl implements Savepoint {

  private static String footprint = "$Revision: #1 $";
  
  SqlExceptionGenerator errors;
  Object owner; // Owner connection. Used for isUsable().
  int id;       // Sequence number of the savepoint.
  String name;  // Name of the savepoint or null.
  
  /**
   * Whether the savepoint has been released.
   */
  boolean released = false;    
  SavepointImpl previous;
  SavepointImpl next;
  
  public int getSavepointId() throws SQLException
  {
    if (name != null)
      throw errors.createException(6080);
    return id;
  }

  public String getSavepointName() throws SQLException
  {
    if (name == null)
      throw errors.createException(6081);
    return name;
  }
}
