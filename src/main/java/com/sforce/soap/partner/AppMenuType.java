/*
 * Maps the AppMenuType schema strings to two enum constants. APP_SWITCHER is sent as "AppSwitcher"
 * and SALESFORCE_1 as "Salesforce1".
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AppMenuType")
@XmlEnum
public enum AppMenuType {

    @XmlEnumValue("AppSwitcher")
    APP_SWITCHER("AppSwitcher"),
    @XmlEnumValue("Salesforce1")
    SALESFORCE_1("Salesforce1");

    private final String value;

    AppMenuType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear, case-sensitive lookup. "Salesforce1" returns SALESFORCE_1, while null or any other
     * text throws IllegalArgumentException with the input.
     */
    public static AppMenuType fromValue(String v) {
        for (AppMenuType c: AppMenuType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
