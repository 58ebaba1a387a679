/*
 * Request item describing one lead conversion: the lead, the status to give it, an optional
 * account, contact and owner, and flags for the opportunity and the notification email. Callers
 * fill it with setters, and JAXB writes the fields in propOrder.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LeadConvert", propOrder = {
    "accountId",
    "contactId",
    "convertedStatus",
    "doNotCreateOpportunity",
    "leadId",
    "opportunityName",
    "overwriteLeadSource",
    "ownerId",
    "sendNotificationEmail"
})
public class LeadConvert {

    // These elements are required and nillable, so a null value is written as an explicit nil
    // element and not left out.
    @XmlElement(required = true, nillable = true)
    protected String accountId;
    @XmlElement(required = true, nillable = true)
    protected String contactId;
    // convertedStatus and leadId are required but not nillable, so JAXB leaves a null value out of
    // the XML.
    @XmlElement(required = true)
    protected String convertedStatus;
    // Primitive booleans are always written, as false unless a setter changed them.
    protected boolean doNotCreateOpportunity;
    @XmlElement(required = true)
    protected String leadId;
    @XmlElement(required = true, nillable = true)
    protected String opportunityName;
    protected boolean overwriteLeadSource;
    @XmlElement(required = true, nillable = true)
    protected String ownerId;
    protected boolean sendNotificationEmail;

    public void setAccountId(String value) {
        this.accountId = value;
    }

    public void setContactId(String value) {
        this.contactId = value;
    }

    public void setConvertedStatus(String value) {
        this.convertedStatus = value;
    }

    public void setDoNotCreateOpportunity(boolean value) {
        this.doNotCreateOpportunity = value;
    }

    public void setLeadId(String value) {
        this.leadId = value;
    }

    public void setOpportunityName(String value) {
        this.opportunityName = value;
    }

    public void setOverwriteLeadSource(boolean value) {
        this.overwriteLeadSource = value;
    }

    public void setOwnerId(String value) {
        this.ownerId = value;
    }

    public void setSendNotificationEmail(boolean value) {
        this.sendNotificationEmail = value;
    }

}
