/*
 * Carries a custom object definition for the metadata API, and since it extends Metadata it also
 * holds fullName and can appear wherever a Metadata value is allowed. Callers fill it through
 * setters only. With field access, JAXB reads the fields directly and writes them in the propOrder
 * sequence.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomObject", propOrder = {
    "deploymentStatus",
    "enableActivities",
    "label",
    "nameField",
    "pluralLabel",
    "sharingModel"
})
public class CustomObject extends Metadata {

    protected DeploymentStatus deploymentStatus;
    // A boxed Boolean allows null, and JAXB then leaves the element out instead of sending false.
    protected Boolean enableActivities;
    protected String label;
    protected CustomField nameField;
    protected String pluralLabel;
    protected SharingModel sharingModel;

    public void setDeploymentStatus(DeploymentStatus value) {
        this.deploymentStatus = value;
    }

    public void setEnableActivities(Boolean value) {
        this.enableActivities = value;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public void setNameField(CustomField value) {
        this.nameField = value;
    }

    public void setPluralLabel(String value) {
        this.pluralLabel = value;
    }

    public void setSharingModel(SharingModel value) {
        this.sharingModel = value;
    }

}
