/*
 * JAXB enum for the four states of an asynchronous request. value() gives the XML text written for
 * a constant, and fromValue turns that text back into the constant.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AsyncRequestState")
@XmlEnum
public enum AsyncRequestState {

    @XmlEnumValue("Queued")
    QUEUED("Queued"),
    @XmlEnumValue("InProgress")
    IN_PROGRESS("InProgress"),
    @XmlEnumValue("Completed")
    COMPLETED("Completed"),
    @XmlEnumValue("Error")
    ERROR("Error");

    private final String value;

    AsyncRequestState(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan with exact equals: "InProgress" gives IN_PROGRESS, but "In Progress",
     * "inprogress" or null throws IllegalArgumentException.
     */
    public static AsyncRequestState fromValue(String v) {
        for (AsyncRequestState c: AsyncRequestState.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
