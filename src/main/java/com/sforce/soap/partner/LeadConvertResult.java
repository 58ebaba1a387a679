/*
 * Holds the outcome of one lead conversion: the ids of the lead and the resulting account, contact
 * and opportunity, a success flag, and any errors.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LeadConvertResult", propOrder = {
    "accountId",
    "contactId",
    "errors",
    "leadId",
    "opportunityId",
    "success"
})
public class LeadConvertResult {

    // The id elements are required but nillable, so any getter may return null, for example when
    // no opportunity was created.
    @XmlElement(required = true, nillable = true)
    protected String accountId;
    @XmlElement(required = true, nillable = true)
    protected String contactId;
    protected List<Error> errors;
    @XmlElement(required = true, nillable = true)
    protected String leadId;
    @XmlElement(required = true, nillable = true)
    protected String opportunityId;
    // Reads as false when the element is absent.
    protected boolean success;

    public String getAccountId() {
        return accountId;
    }

    public String getContactId() {
        return contactId;
    }

    // Returns an empty, mutable list when no errors came back, so callers can iterate without a
    // null check.
    public List<Error> getErrors() {
        if (errors == null) {
            errors = new ArrayList<Error>();
        }
        return this.errors;
    }

    public String getLeadId() {
        return leadId;
    }

    public String getOpportunityId() {
        return opportunityId;
    }

    public boolean isSuccess() {
        return success;
    }

}
