/*
 * Maps the EncryptedFieldMaskType schema string to an enum with the single constant ALL, written
 * as "all" in XML.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EncryptedFieldMaskType")
@XmlEnum
public enum EncryptedFieldMaskType {

    @XmlEnumValue("all")
    ALL("all");

    private final String value;

    EncryptedFieldMaskType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Returns the constant whose XML text equals v exactly. Otherwise it throws
     * IllegalArgumentException with v as message, which is null for null input.
     */
    public static EncryptedFieldMaskType fromValue(String v) {
        for (EncryptedFieldMaskType c: EncryptedFieldMaskType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
