/*
 * Maps the three DebugLevel XML enumeration strings to Java constants; JAXB converts them through
 * the @XmlEnumValue names, while value() and fromValue() convert the same strings by hand.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DebugLevel")
@XmlEnum
public enum DebugLevel {

    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("DebugOnly")
    DEBUG_ONLY("DebugOnly"),
    @XmlEnumValue("Db")
    DB("Db");

    private final String value;

    DebugLevel(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants for an exact, case-sensitive match; any other string, null included,
     * throws IllegalArgumentException.
     */
    public static DebugLevel fromValue(String v) {
        for (DebugLevel c: DebugLevel.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
