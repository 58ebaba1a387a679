/*
 * Groups column definitions under a name, setting the inherited table name and passing the array
 * to setColumns.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.metadata.TableDefinition;

class SforceNamedTypeGroup extends TableDefinition
{
    SforceNamedTypeGroup(String name, SforceColumnDefinition[] columns)
    {
        this.name = name;
        setColumns(columns);
    }
}
