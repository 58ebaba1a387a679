/*
 * JAXB enum binding the schema type AccessMethod to two constants, each carrying the exact XML
 * text it is written as.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AccessMethod")
@XmlEnum
public enum AccessMethod {

    @XmlEnumValue("Get")
    GET("Get"),
    @XmlEnumValue("Post")
    POST("Post");

    private final String value;

    AccessMethod(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive match on that text: "Get" gives GET, while "get" or null throws
     * IllegalArgumentException.
     */
    public static AccessMethod fromValue(String v) {
        for (AccessMethod c: AccessMethod.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
