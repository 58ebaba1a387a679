package com.obvivio.jdbc.sforcebase;

import java.nio.charset.Charset;

/**
 * A character encoding known to the driver under an adapter id.
 */
public class EncodingAdapter {
    protected final int adapterId;

    public EncodingAdapter(int adapterId) {
        this.adapterId = adapterId;
    }

    /** The driver's name for this encoding; the Java runtime's default unless a subclass names one. */
    public String getDriverName() {
        return Charset.defaultCharset().name();
    }
}
