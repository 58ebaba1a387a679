/*
 * Maps the SharingModel schema string to an enum with the single constant READ_WRITE, sent as
 * "ReadWrite".
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SharingModel")
@XmlEnum
public enum SharingModel {

    @XmlEnumValue("ReadWrite")
    READ_WRITE("ReadWrite");

    private final String value;

    SharingModel(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on "ReadWrite". Any other text, or null, throws
     * IllegalArgumentException with the input as message.
     */
    public static SharingModel fromValue(String v) {
        for (SharingModel c: SharingModel.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
