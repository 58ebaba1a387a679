package com.obvivio.jdbc.sforcecloud;

import com.obvivio.jdbc.sforcebase.EncodingAdapter;

public class Utf8Adapter extends EncodingAdapter
{
    static String revision = "$Revision: #1 $";

    Utf8Adapter(int adapterId) {
        super(adapterId);
    }

    
    /**
     * The driver's name for this encoding.
     * 
     * @return "utf-8"
     */
    @Override
    public String getDriverName() {
        return "utf-8";
    }
}
