/*
 * Base type for metadata components, holding only fullName, which every subclass inherits and
 * writes as its first element. Fields such as UpdateMetadata.metadata and the Delete list are
 * declared as Metadata, so JAXB writes the runtime subclass with an xsi:type attribute.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Metadata", propOrder = {
    "fullName"
})
@XmlSeeAlso({
    CustomObject.class,
    CustomField.class,
    CompactLayout.class,
    CompanySettings.class,
    MilestoneType.class,
    SharingRules.class,
    WorkflowAction.class
})
public class Metadata {

    protected String fullName;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String value) {
        this.fullName = value;
    }

}
