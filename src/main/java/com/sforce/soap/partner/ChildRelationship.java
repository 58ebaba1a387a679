/*
 * Describes one child relationship from a partner API describe result. Its getters expose four of
 * the six elements.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChildRelationship", propOrder = {
    "cascadeDelete",
    "childSObject",
    "deprecatedAndHidden",
    "field",
    "relationshipName",
    "restrictedDelete"
})
public class ChildRelationship {

    // elements of the response that nothing reads have no accessors
    protected boolean cascadeDelete;
    @XmlElement(required = true)
    protected String childSObject;
    protected boolean deprecatedAndHidden;
    @XmlElement(required = true)
    protected String field;
    // Not marked required, so it stays null when the response omits it, and getRelationshipName
    // then returns null.
    protected String relationshipName;
    protected boolean restrictedDelete;

    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

    public String getChildSObject() {
        return childSObject;
    }

    public String getField() {
        return field;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

}
