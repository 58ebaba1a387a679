/*
 * Maps the DeploymentStatus schema string to a one-constant enum. value() gives the XML text, and
 * fromValue turns text back into the constant.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DeploymentStatus")
@XmlEnum
public enum DeploymentStatus {

    @XmlEnumValue("Deployed")
    DEPLOYED("Deployed");

    private final String value;

    DeploymentStatus(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans the constants and compares with case-sensitive equals. Any other text, including null,
     * throws IllegalArgumentException with the input as message.
     */
    public static DeploymentStatus fromValue(String v) {
        for (DeploymentStatus c: DeploymentStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
