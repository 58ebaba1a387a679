/*
 * Maps the EncryptedFieldMaskChar schema string to an enum whose single constant carries the XML
 * text "asterisk".
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EncryptedFieldMaskChar")
@XmlEnum
public enum EncryptedFieldMaskChar {

    @XmlEnumValue("asterisk")
    ASTERISK("asterisk");

    private final String value;

    EncryptedFieldMaskChar(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear case-sensitive match on the XML text. For example, "Asterisk" or null finds nothing
     * and throws IllegalArgumentException holding the input.
     */
    public static EncryptedFieldMaskChar fromValue(String v) {
        for (EncryptedFieldMaskChar c: EncryptedFieldMaskChar.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
