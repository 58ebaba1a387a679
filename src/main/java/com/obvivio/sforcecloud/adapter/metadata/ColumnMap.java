package com.obvivio.sforcecloud.adapter.metadata;

import java.util.HashMap;
import java.util.Set;

/**
 * Hashtable of ColumnMapping objects, with some special helper methods.
 */
public class ColumnMap
{
    static String revision = "$Revision: #1 $";
    
    private final SourceTable table;
    private final HashMap<ColumnMapping,ResultPair> entries;
    private int[] keys;

    public ColumnMap(SourceTable table)
    {
        entries = new HashMap<ColumnMapping,ResultPair>();
        this.table = table;
    }

    public void put(ColumnMapping key, ResultPair value)
    {
        keys = null;
        entries.put(key, value);
    }

    public ResultPair get(ColumnMapping key)
    {
        return entries.get(key);
    }

    public ResultPair getByIndex(int ix)
    {
        ColumnMapping key = table.getColumn(ix);
        return entries.get(key);
    }
    
    /**
     * Get the keys in this column map. The result is cached.
     * @return an array of column keys.
     */
    public int[] getKeys()
    {
        if(keys == null)
        {
            Set<ColumnMapping> set = entries.keySet();
            keys = new int[set.size()];
            int ix = 0;
            for(ColumnMapping key : set)
                keys[ix++] = key.getIndex();
        }
        return keys;
    }
    
    /**
     * @return the number of column map entries.
     */
    public int size()
    {
        return entries.size();
    }
}
