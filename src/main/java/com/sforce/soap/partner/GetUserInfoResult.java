/*
 * Carries details of the signed-in user and their organization as JAXB reads them from a user info
 * reply. Only organizationName and userLocale have getters, and the other members are filled but
 * not exposed. Int and boolean members default to 0 and false when their element is absent.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUserInfoResult", propOrder = {
    "accessibilityMode",
    "currencySymbol",
    "orgAttachmentFileSizeLimit",
    "orgDefaultCurrencyIsoCode",
    "orgDisallowHtmlAttachments",
    "orgHasPersonAccounts",
    "organizationId",
    "organizationMultiCurrency",
    "organizationName",
    "profileId",
    "roleId",
    "sessionSecondsValid",
    "userDefaultCurrencyIsoCode",
    "userEmail",
    "userFullName",
    "userId",
    "userLanguage",
    "userLocale",
    "userName",
    "userTimeZone",
    "userType",
    "userUiSkin"
})
public class GetUserInfoResult {

    // elements of the response that nothing reads have no accessors
    protected boolean accessibilityMode;
    // The element is required but nillable: it is present in the reply but may be nil, which
    // leaves the field null.
    @XmlElement(required = true, nillable = true)
    protected String currencySymbol;
    protected int orgAttachmentFileSizeLimit;
    @XmlElement(required = true, nillable = true)
    protected String orgDefaultCurrencyIsoCode;
    protected boolean orgDisallowHtmlAttachments;
    protected boolean orgHasPersonAccounts;
    @XmlElement(required = true)
    protected String organizationId;
    protected boolean organizationMultiCurrency;
    @XmlElement(required = true)
    protected String organizationName;
    @XmlElement(required = true)
    protected String profileId;
    // roleId may likewise be nil, so it can be null even when the element is present.
    @XmlElement(required = true, nillable = true)
    protected String roleId;
    // Holds the seconds value as sent, or 0 when the element is missing.
    protected int sessionSecondsValid;
    // The currency code may be nil and then stays null.
    @XmlElement(required = true, nillable = true)
    protected String userDefaultCurrencyIsoCode;
    @XmlElement(required = true)
    protected String userEmail;
    @XmlElement(required = true)
    protected String userFullName;
    @XmlElement(required = true)
    protected String userId;
    @XmlElement(required = true)
    protected String userLanguage;
    @XmlElement(required = true)
    protected String userLocale;
    @XmlElement(required = true)
    protected String userName;
    @XmlElement(required = true)
    protected String userTimeZone;
    @XmlElement(required = true)
    protected String userType;
    @XmlElement(required = true)
    protected String userUiSkin;

    // Returns null only if the element was missing from the reply.
    public String getOrganizationName() {
        return organizationName;
    }

    // Returns the locale string exactly as the service sent it, with no parsing into a Locale.
    public String getUserLocale() {
        return userLocale;
    }

}
