/*
 * Maps the recurrence-type strings of the schema to three enum constants. Each constant's XML text
 * is lower camel case, for example RECURS_CHAINED is written as "recursChained". value() returns
 * that text, and fromValue reverses it.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MilestoneTypeRecurrenceType")
@XmlEnum
public enum MilestoneTypeRecurrenceType {

    @XmlEnumValue("none")
    NONE("none"),
    @XmlEnumValue("recursIndependently")
    RECURS_INDEPENDENTLY("recursIndependently"),
    @XmlEnumValue("recursChained")
    RECURS_CHAINED("recursChained");

    private final String value;

    MilestoneTypeRecurrenceType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * For example, "recursIndependently" returns RECURS_INDEPENDENTLY. "RecursIndependently" or
     * null does not match under case-sensitive equals and throws IllegalArgumentException with the
     * input.
     */
    public static MilestoneTypeRecurrenceType fromValue(String v) {
        for (MilestoneTypeRecurrenceType c: MilestoneTypeRecurrenceType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
