/*
 * One object entry in a global describe. JAXB fills its boolean capability flags and string names
 * directly into fields, and only getName and isQueryable read them out.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeGlobalSObjectResult", propOrder = {
    "activateable",
    "createable",
    "custom",
    "customSetting",
    "deletable",
    "deprecatedAndHidden",
    "feedEnabled",
    "keyPrefix",
    "label",
    "labelPlural",
    "layoutable",
    "mergeable",
    "name",
    "queryable",
    "replicateable",
    "retrieveable",
    "searchable",
    "triggerable",
    "undeletable",
    "updateable"
})
public class DescribeGlobalSObjectResult {

    // elements of the response that nothing reads have no accessors
    protected boolean activateable;
    // Every flag here is a primitive boolean, so a flag the response leaves out reads as false,
    // not as unknown.
    protected boolean createable;
    protected boolean custom;
    protected boolean customSetting;
    protected boolean deletable;
    protected boolean deprecatedAndHidden;
    protected boolean feedEnabled;
    // Nillable, so an xsi:nil keyPrefix element becomes null.
    @XmlElement(required = true, nillable = true)
    protected String keyPrefix;
    @XmlElement(required = true)
    protected String label;
    @XmlElement(required = true)
    protected String labelPlural;
    protected boolean layoutable;
    protected boolean mergeable;
    @XmlElement(required = true)
    protected String name;
    protected boolean queryable;
    protected boolean replicateable;
    protected boolean retrieveable;
    protected boolean searchable;
    protected boolean triggerable;
    protected boolean undeletable;
    protected boolean updateable;

    // Required in the schema, but if the element is absent the field and this getter's result stay
    // null.
    public String getName() {
        return name;
    }

    // Returns the unmarshalled flag. For example, if the queryable element is absent, the result
    // is false.
    public boolean isQueryable() {
        return queryable;
    }

}
