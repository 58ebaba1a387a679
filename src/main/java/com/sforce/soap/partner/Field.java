/*
 * Describes one field of an object type as JAXB unmarshals it: name, label, type, sizes, flags,
 * picklist values and referenced types. JAXB sets the fields directly, and only a subset has
 * getters. List getters build an empty list on the first call, so callers never see null.
 * Primitive int and boolean members read as 0 or false when their element is missing.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Field", propOrder = {
    "autoNumber",
    "byteLength",
    "calculated",
    "calculatedFormula",
    "cascadeDelete",
    "caseSensitive",
    "controllerName",
    "createable",
    "custom",
    "defaultValueFormula",
    "defaultedOnCreate",
    "dependentPicklist",
    "deprecatedAndHidden",
    "digits",
    "displayLocationInDecimal",
    "externalId",
    "filterable",
    "groupable",
    "htmlFormatted",
    "idLookup",
    "inlineHelpText",
    "label",
    "length",
    "name",
    "nameField",
    "namePointing",
    "nillable",
    "permissionable",
    "picklistValues",
    "precision",
    "queryByDistance",
    "referenceTo",
    "relationshipName",
    "relationshipOrder",
    "restrictedDelete",
    "restrictedPicklist",
    "scale",
    "soapType",
    "sortable",
    "type",
    "unique",
    "updateable",
    "writeRequiresMasterRead"
})
public class Field {

    // elements of the response that nothing reads have no accessors
    protected boolean autoNumber;
    // Sizes such as byteLength, digits, length, precision and scale are ints, so a missing element
    // gives 0 and not null.
    protected int byteLength;
    protected boolean calculated;
    protected String calculatedFormula;
    protected boolean cascadeDelete;
    protected boolean caseSensitive;
    protected String controllerName;
    protected boolean createable;
    protected boolean custom;
    protected String defaultValueFormula;
    protected boolean defaultedOnCreate;
    protected boolean dependentPicklist;
    protected boolean deprecatedAndHidden;
    protected int digits;
    protected boolean displayLocationInDecimal;
    protected boolean externalId;
    protected boolean filterable;
    protected boolean groupable;
    // This flag is a boxed Boolean, unlike the others, so a missing htmlFormatted element leaves
    // it null.
    protected Boolean htmlFormatted;
    protected boolean idLookup;
    protected String inlineHelpText;
    @XmlElement(required = true)
    protected String label;
    protected int length;
    @XmlElement(required = true)
    protected String name;
    protected boolean nameField;
    protected boolean namePointing;
    protected boolean nillable;
    protected boolean permissionable;
    protected List<PicklistEntry> picklistValues;
    protected int precision;
    protected boolean queryByDistance;
    // Because the element is nillable, a nil entry becomes a null element in the list.
    @XmlElement(nillable = true)
    protected List<String> referenceTo;
    protected String relationshipName;
    protected int relationshipOrder;
    protected boolean restrictedDelete;
    protected boolean restrictedPicklist;
    protected int scale;
    @XmlElement(required = true)
    protected String soapType;
    protected boolean sortable;
    // Bound through FieldType: the element text must match one of that enum's XmlEnumValue
    // strings.
    @XmlElement(required = true)
    protected FieldType type;
    protected boolean unique;
    protected boolean updateable;
    protected boolean writeRequiresMasterRead;

    public boolean isAutoNumber() {
        return autoNumber;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isCustom() {
        return custom;
    }

    public String getDefaultValueFormula() {
        return defaultValueFormula;
    }

    public boolean isFilterable() {
        return filterable;
    }

    // Returns a Boolean that may be null. Unboxing it directly into a boolean then throws
    // NullPointerException.
    public Boolean isHtmlFormatted() {
        return htmlFormatted;
    }

    public boolean isIdLookup() {
        return idLookup;
    }

    public String getLabel() {
        return label;
    }

    // Gives 0 when the length element was absent.
    public int getLength() {
        return length;
    }

    public String getName() {
        return name;
    }

    public boolean isNamePointing() {
        return namePointing;
    }

    public boolean isNillable() {
        return nillable;
    }

    // Lazily creates the list, so a field with no picklist entries returns an empty list and not
    // null.
    public List<PicklistEntry> getPicklistValues() {
        if (picklistValues == null) {
            picklistValues = new ArrayList<PicklistEntry>();
        }
        return this.picklistValues;
    }

    public int getPrecision() {
        return precision;
    }

    // Returns an empty list when no referenceTo elements came back, otherwise the names in
    // document order, possibly with null entries.
    public List<String> getReferenceTo() {
        if (referenceTo == null) {
            referenceTo = new ArrayList<String>();
        }
        return this.referenceTo;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public int getScale() {
        return scale;
    }

    public FieldType getType() {
        return type;
    }

    public boolean isUnique() {
        return unique;
    }

    public boolean isUpdateable() {
        return updateable;
    }

}
