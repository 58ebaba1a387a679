/*
 * Keeps the adapter's schemas in one name-keyed list, each paired with its catalog entry. The
 * constructor registers PUBLIC, builds a read-only _SYSTEM schema that is held in its own field
 * and not in the list, then adds one read-only schema for each configured data source. Lookups,
 * checks on new names and per-connection visibility filtering all read that same list.
 * clearCachesFor walks the list under the object lock to drop table keys when a schema change
 * event arrives.
 */
package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.DataSourceConfig;
import com.obvivio.sforcecloud.error.AdapterException;
import com.obvivio.sforcecloud.error.ErrorCodes;
import com.obvivio.sforcecloud.sql.lib.ItemList;
import com.obvivio.sforcecloud.sql.lib.NamedItemList;

class SchemaCatalog implements SchemaListener
{
  static String           revision          = "$Revision: #1 $";

  private Catalog         catalog;
  private NamedItemList   /* <Schema> */ schemaMap;
  Schema                  systemSchema      = null;

  SchemaCatalog(CloudAdapter adapter) throws AdapterException
  {
    catalog = adapter.getCatalog();

    schemaMap = new NamedItemList();

    createSchema("PUBLIC", null);
    // createSchema returns _SYSTEM without adding it to schemaMap, so this field is the only
    // reference to it and hasSchema("_SYSTEM") is false.
    systemSchema = createSchema("_SYSTEM", null);
    systemSchema.getSettings().setReadOnly();

    for (int i = 0, count = adapter.schemaDefinitions.size(); i < count; i++)
    {
      DataSourceConfig schema = adapter.schemaDefinitions.get(i);
      schema.getName();

      // Data source schemas get an empty owner rather than null; a data source named PUBLIC, or
      // one repeating an earlier name, makes the constructor fail with error 36.
      createSchema(schema.getName(), "").getSettings().setReadOnly();
    }
		    
  }

  /* package */final Schema createSchema(String name, String owner
    ) throws AdapterException
  {
    if (name == null)
    {
      ErrorCodes.checkState(false, ErrorCodes.getMessage(236));
    }

    CatalogSchema adapterSchema = catalog.getSchema(name);
    Schema schema = new Schema(name, owner, adapterSchema);
    if ("_SYSTEM".equals(name))
    {
      return schema;
    }

    // add reports false when the name is already taken, which is turned into error 36 carrying
    // that name.
    if (schemaMap.add(name, schema) == false)
    {
      throw ErrorCodes.errorWithName(36, name);
    }

    return schema;
  }

  final void validateSchemaName(String name) throws AdapterException
  {
    ErrorCodes.check(!Catalog.isReserved(name), 231, name);

    ErrorCodes.check(catalog.isValidSchema(name), 232, name);

    // The last check requires the name not to be registered yet, so it fails with 37 for an
    // existing schema.
    ErrorCodes.check((Schema) schemaMap.lookup(name) == null, 37, name);
  }

  final Schema getSchemaWithOwner(String schemaName, String owner
    ) throws AdapterException
  {
    if (schemaName == null)
    {
      schemaName = "";
    }

    if (owner == null)
    {
      owner = "";
    }

    // PUBLIC is refused in any letter case before the name is upper-cased.
    if (schemaName.equalsIgnoreCase("PUBLIC"))
    {
      throw ErrorCodes.errorFor(33);
    }

    // The lookup is exact, so upper-casing here lets "sales" find a schema registered as "SALES".
    schemaName = schemaName.toUpperCase();

    owner = owner.toUpperCase();

    Schema schema = getExistingSchema(schemaName);

    // The owner is written onto the shared Schema object, so every later reader of that schema
    // sees it.
    schema.setOwner(owner);

    return schema;
  }

  final NamedItemList getSchemaMap()
  {
    return schemaMap;
  }

  final boolean hasSchema(String schemaName)
  {
    return schemaMap.get(schemaName) != null;
  }

  final Schema getExistingSchema(String schemaName) throws AdapterException
  {
    Schema schema = (Schema) schemaMap.get(schemaName);
    if (schema == null)
    {
      throw ErrorCodes.errorWithName(37, schemaName);
    }

    return schema;
  }

  final ItemList collectVisibleSchemas(Connection2 connection, boolean matchPublic)
  {
    ItemList result = new ItemList();

    boolean isSysdba = connection.isAdmin();

    String userName = connection.getUserName();

    if (schemaMap == null || schemaMap.size() == 0)
    {
      return result;
    }

    for (int i = 0; i < schemaMap.size(); i++)
    {
      Schema schema = (Schema) schemaMap.getAt(i);

      if (schema != null)
      {
        String schemaName = schema.getName();

        // PUBLIC is added only when matchPublic is set, even for an admin. An admin gets every
        // other schema, while any other user gets only the schema whose name equals the user name
        // exactly.
        if ("PUBLIC".equals(schemaName))
        {
          if (matchPublic)
          {
            result.add(schema);
          }
        }
        else if (isSysdba)
        {
          result.add(schema);
        }
        else
        {
          if (userName.equals(schemaName))
          {
            result.add(schema);
          }
        }

      }
    }

    return result;
  }

  static String[] getMessageTexts(int numberOfLocales)
  {
    return Catalog.getMessageTexts(numberOfLocales);
  }

  final void releaseResource(Object resource)
  {
    catalog.release(resource);
  }

  final Schema getSystemSchema()
  {
    return systemSchema;
  }

  /**
   * Resets the table key of every schema whose key matches the one
   * carried by the given event.
   */
  public synchronized void clearCachesFor(SchemaEvents.Change event) {
    for (int i = 0; i < schemaMap.size(); i++) {
      Schema schema = (Schema) schemaMap.getAt(i);
      // Keys are compared by reference, not with equals.
      if (schema.getKey() == event.key) {
        schema.setTableKey((Catalog.ColumnKey)null);
      }
    }
  }
}
