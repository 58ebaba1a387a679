package com.obvivio.jdbc.sforcebase;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * This class manages Savepoints for a connection.
 */
final class SavepointManager {
  private static String footprint = "$Revision: #1 $";

  private SqlExceptionGenerator errors;
  private BaseConnection connection;

  // Savepoints are kept in a linked list.
  private SavepointImpl first;
  
  // Pointer to the last saved state.
  private SavepointImpl last;
  
  int nextId = 0;

  SavepointManager(SqlExceptionGenerator errors, BaseConnection connection) {
    this.errors = errors;
    this.connection = connection;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Package protected
  /////////////////////////////////////////////////////////////////////////////
  final Savepoint setSavepoint(String name) {
    removeByName(name);
    
    SavepointImpl sp = new SavepointImpl();
    sp.errors = errors;
    sp.owner = connection;
    sp.id = nextId++;
    sp.name = name;    
    
    if (first == null) {
      first = sp;
    }

    if (last != null) {
      last.next = sp;
      sp.previous = last;
    }
    last = sp;

    return sp;
  }
  
  /**
   * Flags the savepoint as 'released' and unlinks it from the list.
   * 
   * @param savePoint The savepoint to release
   * @param cascade If true, release the whole tree to the end.
   */
  final void releaseSavepoint(Savepoint savePoint, boolean cascade){
    SavepointImpl sp = (SavepointImpl)savePoint;
    if (sp == null)
      return;
    
    if (first == sp)
      first = sp.next;
    
    if (last != null && last.id >= sp.id && (cascade || last == sp)) {
      nextId = sp.id;
      last = sp.previous;
    }

    sp.released = true;
    
    // Remove sp from the linked list. Return the next savepoint on the
    // list for cascading. 
    if (sp.previous != null) {
      sp.previous.next = sp.next;
    }
    if (sp.next != null) {
      sp.next.previous = sp.previous;
    }
    SavepointImpl next = sp.next;    
    sp.next = null;
    sp.previous = null;
    
    // Cascade to the rest of the chain.
    if (cascade) {
      releaseSavepoint(next, true);
    }
  }
  
  final void releaseAll() {
    if (first != null) {
      releaseSavepoint(first, true);
    }
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Private
  /////////////////////////////////////////////////////////////////////////////
  private final void removeByName(String name) {
    SavepointImpl sp = last;
    while (sp != null) {
      // Case-insensitive match on the savepoint name.
      if (sp.name != null && sp.name.equalsIgnoreCase(name)) {
        releaseSavepoint(sp, false);
        return;
      }
      
      sp = sp.previous;
    }
  }
     
  /////////////////////////////////////////////////////////////////////////////
  // Internal package only
  /////////////////////////////////////////////////////////////////////////////

  // Extract the name of a savepoint.
  final String getName(Savepoint save) throws SQLException {
    SavepointImpl sp = (SavepointImpl)save;
    if (sp.name == null)
      return "SPMN" + Integer.toString(sp.id);
    return sp.name;
  }
  
  // Get a Savepoint by name or null.
  final Savepoint findSavepoint(String name) {
    SavepointImpl sp = last;
    while (sp != null) {
      // Case-insensitive match on the savepoint name.
      if (sp.name != null && sp.name.equalsIgnoreCase(name)) {        
        return sp;
      }      
      sp = sp.previous;
    }
      
    return null;
  }
  
  /** 
   * Is the savepoint usable for this connection?
   * 
   * @param check If true, check for released.
   * @return True if its usable else false.
   */
  final boolean isUsable(Savepoint save, boolean check) {
    if (save instanceof SavepointImpl) {
      SavepointImpl sp = (SavepointImpl)save;
      if (sp.owner != connection)
        return false;
      else if (check && sp.released)
        return false;
      else
        return true;
    }
    
    return true;
  }
}
