/*
 * Names the two concurrency modes, each carrying the label that toString returns; PARALLEL is the
 * default.
 */
package com.obvivio.sforcecloud.adapter.sforce;

public enum ConcurrencyMode
{
    PARALLEL ("Parallel"), SERIAL ("Serial");
    
    private final String label;
    
    private ConcurrencyMode(String label)
    {
        this.label = label;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
    static ConcurrencyMode getDefault()
    {
        return ConcurrencyMode.PARALLEL;
    }
    
    public static ConcurrencyMode fromLabel(String s)
    {
        ConcurrencyMode ret = null;
        // Exact, case-sensitive match; any other label yields null, and a null argument throws
        // NullPointerException.
        if (s.equals(PARALLEL.toString()))
            ret = PARALLEL;
        else if (s.equals(SERIAL.toString()))
            ret = SERIAL;
        return ret;
    }
}
