/*
 * Lists the exception codes a fault may carry. Each constant is bound by @XmlEnumValue to an XML
 * string, so JAXB maps the text of an exceptionCode element to a constant and back. value()
 * returns the stored string, and fromValue goes the other way by scanning values(). Text outside
 * the list has no constant, and fromValue throws IllegalArgumentException for it.
 */
package com.sforce.soap.partner.fault;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ExceptionCode")
@XmlEnum
public enum ExceptionCode {

    @XmlEnumValue("API_CURRENTLY_DISABLED")
    API_CURRENTLY_DISABLED("API_CURRENTLY_DISABLED"),
    @XmlEnumValue("API_DISABLED_FOR_ORG")
    API_DISABLED_FOR_ORG("API_DISABLED_FOR_ORG"),
    @XmlEnumValue("EXCEEDED_ID_LIMIT")
    EXCEEDED_ID_LIMIT("EXCEEDED_ID_LIMIT"),
    @XmlEnumValue("EXCEEDED_MAX_SIZE_REQUEST")
    EXCEEDED_MAX_SIZE_REQUEST("EXCEEDED_MAX_SIZE_REQUEST"),
    @XmlEnumValue("INSUFFICIENT_ACCESS")
    INSUFFICIENT_ACCESS("INSUFFICIENT_ACCESS"),
    @XmlEnumValue("INVALID_FIELD")
    INVALID_FIELD("INVALID_FIELD"),
    @XmlEnumValue("INVALID_ID_FIELD")
    INVALID_ID_FIELD("INVALID_ID_FIELD"),
    @XmlEnumValue("INVALID_LOGIN")
    INVALID_LOGIN("INVALID_LOGIN"),
    @XmlEnumValue("INVALID_OPERATION")
    INVALID_OPERATION("INVALID_OPERATION"),
    @XmlEnumValue("INVALID_OPERATION_WITH_EXPIRED_PASSWORD")
    INVALID_OPERATION_WITH_EXPIRED_PASSWORD("INVALID_OPERATION_WITH_EXPIRED_PASSWORD"),
    @XmlEnumValue("INVALID_QUERY_FILTER_OPERATOR")
    INVALID_QUERY_FILTER_OPERATOR("INVALID_QUERY_FILTER_OPERATOR"),
    @XmlEnumValue("INVALID_QUERY_LOCATOR")
    INVALID_QUERY_LOCATOR("INVALID_QUERY_LOCATOR"),
    @XmlEnumValue("INVALID_REPLICATION_DATE")
    INVALID_REPLICATION_DATE("INVALID_REPLICATION_DATE"),
    @XmlEnumValue("INVALID_SESSION_ID")
    INVALID_SESSION_ID("INVALID_SESSION_ID"),
    @XmlEnumValue("INVALID_TYPE")
    INVALID_TYPE("INVALID_TYPE"),
    @XmlEnumValue("LOGIN_MUST_USE_SECURITY_TOKEN")
    LOGIN_MUST_USE_SECURITY_TOKEN("LOGIN_MUST_USE_SECURITY_TOKEN"),
    @XmlEnumValue("MALFORMED_ID")
    MALFORMED_ID("MALFORMED_ID"),
    @XmlEnumValue("MALFORMED_QUERY")
    MALFORMED_QUERY("MALFORMED_QUERY"),
    @XmlEnumValue("MALFORMED_SEARCH")
    MALFORMED_SEARCH("MALFORMED_SEARCH"),
    @XmlEnumValue("QUERY_TIMEOUT")
    QUERY_TIMEOUT("QUERY_TIMEOUT"),
    @XmlEnumValue("REQUEST_LIMIT_EXCEEDED")
    REQUEST_LIMIT_EXCEEDED("REQUEST_LIMIT_EXCEEDED"),
    @XmlEnumValue("UNKNOWN_EXCEPTION")
    UNKNOWN_EXCEPTION("UNKNOWN_EXCEPTION");

    /**
     * XML text of the constant. Every constant passes its own name, so value() equals name() for
     * all of them.
     */
    private final String value;

    ExceptionCode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Linear scan with String.equals on the stored value, so matching is case-sensitive:
     * "INVALID_LOGIN" gives INVALID_LOGIN, while "invalid_login" throws. A null argument matches
     * nothing, because equals returns false for null, so it throws as well.
     */
    public static ExceptionCode fromValue(String v) {
        for (ExceptionCode c: ExceptionCode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // The unmatched text becomes the exception message, so the failure shows which code was
        // unknown.
        throw new IllegalArgumentException(v);
    }

}
