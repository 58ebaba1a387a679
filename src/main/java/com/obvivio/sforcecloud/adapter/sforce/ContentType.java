/*
 * Names the two content types, each carrying the label toString returns; CSV is the default.
 */
package com.obvivio.sforcecloud.adapter.sforce;

public enum ContentType
{
    CSV ("CSV"), XML ("XML");
    
    private final String label;
    
    private ContentType(String label)
    {
        this.label = label;
    }
    
    @Override
    public String toString()
    {
        return label;
    }
    
    static ContentType getDefault()
    {
        return ContentType.CSV;
    }
    
    public static ContentType fromLabel(String s)
    {
        ContentType ret = null;
        // Case-sensitive match; unknown labels give null, and a null argument throws
        // NullPointerException.
        if (s.equals(CSV.toString()))
            ret = CSV;
        else if (s.equals(XML.toString()))
            ret = XML;
        return ret;
    }
}
