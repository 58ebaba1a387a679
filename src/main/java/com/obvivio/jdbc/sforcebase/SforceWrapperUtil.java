package com.obvivio.jdbc.sforcebase;

/**
 * java.sql.Wrapper support: the driver's objects wrap nothing but themselves.
 */
public final class SforceWrapperUtil {
    private SforceWrapperUtil() {
    }

    public static boolean isWrapperFor(Class<?> iface, Object target) {
        return iface != null && iface.isInstance(target);
    }

    /** Returns target as iface, or null when it is not one. */
    public static Object unwrap(Class<?> iface, Object target) {
        return isWrapperFor(iface, target) ? target : null;
    }
}
