/*
 * JAXB enum of the nine canvas location options. Each constant keeps the exact XML text it
 * marshals to, and fromValue maps that text back.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CanvasLocationOptions")
@XmlEnum
public enum CanvasLocationOptions {

    @XmlEnumValue("None")
    NONE("None"),
    @XmlEnumValue("Chatter")
    CHATTER("Chatter"),
    @XmlEnumValue("UserProfile")
    USER_PROFILE("UserProfile"),
    @XmlEnumValue("Visualforce")
    VISUALFORCE("Visualforce"),
    @XmlEnumValue("Aura")
    AURA("Aura"),
    @XmlEnumValue("Publisher")
    PUBLISHER("Publisher"),
    @XmlEnumValue("ChatterFeed")
    CHATTER_FEED("ChatterFeed"),
    @XmlEnumValue("ServiceDesk")
    SERVICE_DESK("ServiceDesk"),
    /**
     * The XML text has its own casing, "OpenCTI", unlike the constant name OPEN_CTI.
     */
    @XmlEnumValue("OpenCTI")
    OPEN_CTI("OpenCTI");

    private final String value;

    CanvasLocationOptions(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches the XML text case-sensitively: "ChatterFeed" gives CHATTER_FEED, while
     * "CHATTER_FEED" or null throws IllegalArgumentException.
     */
    public static CanvasLocationOptions fromValue(String v) {
        for (CanvasLocationOptions c: CanvasLocationOptions.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
