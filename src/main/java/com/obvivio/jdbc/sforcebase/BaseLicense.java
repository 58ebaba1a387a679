/*
 * Supplies default license values: major and minor versions of 0 and a CPU check that always
 * returns true.
 */
package com.obvivio.jdbc.sforcebase;

public class BaseLicense {
    private static String footprint = "$Revision: #1 $";
    public static final int VALUE_UNINITIALIZED = 0;
    public static final int VALUE_NOLIMIT = -1;

    public int getMajorVer() {
        return 0;
    }

    public int getMinorVer() {
        return 0;
    }

    public boolean doCPUCheck() {
        return true;
    }
}
