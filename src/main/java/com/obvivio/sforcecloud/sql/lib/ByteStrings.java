package com.obvivio.sforcecloud.sql.lib;

/**
 * Text forms of byte data.
 */
public final class ByteStrings {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteStrings() {
    }

    /** Two hex digits per byte, the form of a binary value in SQL text. */
    public static String toDisplayString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 15];
            out[2 * i + 1] = HEX[bytes[i] & 15];
        }
        return new String(out);
    }
}
