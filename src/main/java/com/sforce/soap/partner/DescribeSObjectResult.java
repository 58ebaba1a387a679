/*
 * Holds the describe metadata of one object type as JAXB reads it from XML: capability flags,
 * labels, key prefix, URLs, and lists of fields, child relationships and record types. Field
 * access lets JAXB fill the protected fields directly without setters, and propOrder fixes the
 * element sequence. Only some members have accessors. List getters create an empty list on the
 * first call, so callers never get null and work on the live list.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeSObjectResult", propOrder = {
    "actionOverrides",
    "activateable",
    "childRelationships",
    "compactLayoutable",
    "createable",
    "custom",
    "customSetting",
    "deletable",
    "deprecatedAndHidden",
    "feedEnabled",
    "fields",
    "keyPrefix",
    "label",
    "labelPlural",
    "layoutable",
    "mergeable",
    "name",
    "queryable",
    "recordTypeInfos",
    "replicateable",
    "retrieveable",
    "searchLayoutable",
    "searchable",
    "triggerable",
    "undeletable",
    "updateable",
    "urlDetail",
    "urlEdit",
    "urlNew"
})
public class DescribeSObjectResult {

    // elements of the response that nothing reads have no accessors
    protected List<ActionOverride> actionOverrides;
    // Primitive flags read as false when their element is absent, so false cannot be told apart
    // from a missing element.
    protected boolean activateable;
    protected List<ChildRelationship> childRelationships;
    protected boolean compactLayoutable;
    protected boolean createable;
    protected boolean custom;
    protected boolean customSetting;
    protected boolean deletable;
    protected boolean deprecatedAndHidden;
    protected boolean feedEnabled;
    // Because the element is nillable, an entry marked xsi:nil is unmarshalled as a null element
    // of the list, so loops over getFields may meet null entries.
    @XmlElement(nillable = true)
    protected List<Field> fields;
    // The element is required but nillable: it must be present but may be nil, so getKeyPrefix can
    // return null.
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
    protected List<RecordTypeInfo> recordTypeInfos;
    protected boolean replicateable;
    protected boolean retrieveable;
    protected boolean searchLayoutable;
    protected boolean searchable;
    protected boolean triggerable;
    protected boolean undeletable;
    protected boolean updateable;
    protected String urlDetail;
    protected String urlEdit;
    protected String urlNew;

    // Creates the list lazily, so a reply without childRelationships elements yields an empty list
    // instead of null. Every call returns that same instance.
    public List<ChildRelationship> getChildRelationships() {
        if (childRelationships == null) {
            childRelationships = new ArrayList<ChildRelationship>();
        }
        return this.childRelationships;
    }

    public boolean isCreateable() {
        return createable;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isDeletable() {
        return deletable;
    }

    // Returns the live list in document order, or a new empty list when no fields came back.
    // Changes made by the caller stay on this object.
    public List<Field> getFields() {
        if (fields == null) {
            fields = new ArrayList<Field>();
        }
        return this.fields;
    }

    public String getKeyPrefix() {
        return keyPrefix;
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public boolean isQueryable() {
        return queryable;
    }

    public boolean isRetrieveable() {
        return retrieveable;
    }

    public boolean isUpdateable() {
        return updateable;
    }

}
