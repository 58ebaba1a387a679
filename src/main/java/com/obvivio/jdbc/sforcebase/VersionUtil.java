package com.obvivio.jdbc.sforcebase;

/**
 * Packed version numbers: one byte each for major, minor, patch and build, major in the high byte.
 */
public final class VersionUtil {
    private VersionUtil() {
    }

    /** Returns {major, minor, patch, build}; a part stored as 0xFF was not given and is -1. */
    public static int[] split(int flags) {
        int[] parts = new int[4];
        for (int i = 0; i < 4; i++) {
            int part = (flags >>> (24 - 8 * i)) & 0xFF;
            parts[i] = part == 0xFF ? -1 : part;
        }
        return parts;
    }
}
