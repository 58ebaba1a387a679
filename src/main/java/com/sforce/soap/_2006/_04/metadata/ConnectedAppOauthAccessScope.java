/*
 * JAXB enum of the eight OAuth access scopes of a connected app. value() returns the XML text of a
 * constant, and fromValue maps that text back to the constant.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ConnectedAppOauthAccessScope")
@XmlEnum
public enum ConnectedAppOauthAccessScope {

    @XmlEnumValue("Basic")
    BASIC("Basic"),
    @XmlEnumValue("Api")
    API("Api"),
    @XmlEnumValue("Web")
    WEB("Web"),
    @XmlEnumValue("Full")
    FULL("Full"),
    @XmlEnumValue("Chatter")
    CHATTER("Chatter"),
    @XmlEnumValue("CustomApplications")
    CUSTOM_APPLICATIONS("CustomApplications"),
    @XmlEnumValue("RefreshToken")
    REFRESH_TOKEN("RefreshToken"),
    @XmlEnumValue("OpenID")
    OPEN_ID("OpenID");

    private final String value;

    ConnectedAppOauthAccessScope(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Exact, case-sensitive lookup: "OpenID" gives OPEN_ID, "RefreshToken" gives REFRESH_TOKEN,
     * and "openid" or null throws IllegalArgumentException.
     */
    public static ConnectedAppOauthAccessScope fromValue(String v) {
        for (ConnectedAppOauthAccessScope c: ConnectedAppOauthAccessScope.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
