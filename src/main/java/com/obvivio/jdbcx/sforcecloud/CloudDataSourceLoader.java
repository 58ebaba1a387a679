/*
 * Copies connection settings stored as string addresses in a JNDI Reference onto a
 * CloudDataSource, overriding the base loader's property hook. Each recognised address that is
 * present overwrites its field, parsing numbers and booleans as needed, and an absent address
 * leaves the field as it was.
 */
package com.obvivio.jdbcx.sforcecloud;

import com.obvivio.jdbcx.sforcebase.BaseDataSource;
import com.obvivio.jdbcx.sforcebase.BaseDataSourceLoader;

import javax.naming.RefAddr;
import javax.naming.Reference;

//-----------------------------------------------------------------------------
// Class Name: CloudDataSourceLoader
//
// Description:
//
// The job of this class is to set connection properties that come from a
// Reference object and store them in the CloudDataSource.
//-----------------------------------------------------------------------------

public class CloudDataSourceLoader extends BaseDataSourceLoader
{
  static String revision = "$Revision: #1 $";

  @Override
  protected void implLoadProperties (Reference ref, BaseDataSource bds)
  {
    // The cast throws ClassCastException for any other BaseDataSource, and that exception is not
    // caught below.
    CloudDataSource cds = (CloudDataSource) bds;
    // Only NullPointerException is caught, so a NumberFormatException from a bad number escapes,
    // leaving the fields set before it changed.
    try
    {
      RefAddr addr;
      if ((addr = ref.get ("stmtcalllimit")) 
          != null)
      {
        // "500" gives 500, while "abc" throws.
        cds.stmtCallLimit = Integer.parseInt ((String) addr.getContent ());
      }
      if ((addr = ref.get ("stmtcalllimitbehavior")) 
          != null)
      { 
        cds.stmtCallLimitBehavior =  (String) addr.getContent (); 
      }
      if ((addr = ref.get ("readonly")) != null)
      { 
        // Only "true", in any case, gives true; "yes" or "1" gives false.
        cds.readOnly = Boolean.parseBoolean ((String) addr.getContent ()); 
      }
      if ((addr = ref.get ("configoptions")) != null)
      { 
        // Unlike the other settings, this one goes through a setter rather than direct field
        // assignment.
        cds.setConfigOptions ((String) addr.getContent ()); 
      }
      if ((addr = ref.get ("createdb")) != null)
      { 
        cds.createDb = (String) addr.getContent (); 
      }
      if ((addr = ref.get ("fetchsize")) != null)
      { 
        cds.fetchSize = Integer.parseInt ((String) addr.getContent ()); 
      }
      if ((addr = ref.get ("refreshdirtycache")) != null)
      { 
        cds.refreshDirtyCache = Integer.parseInt ((String) addr.getContent ()); 
      }
      if ((addr = ref.get ("transactionmode")) != null)
      { 
        cds.transactionMode =  (String) addr.getContent (); 
      }
      if ((addr = ref.get ("logconfigfile")) != null)
      { 
        cds.logConfigFile =  (String) addr.getContent (); 
      }
    }
    // a NullPointerException stops loading and is ignored
    catch (NullPointerException e)
    {
    }
  }
}
