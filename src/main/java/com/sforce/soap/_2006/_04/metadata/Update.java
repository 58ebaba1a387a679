/*
 * Request body for the update root element, holding a list of UpdateMetadata entries, each pairing
 * a current name with new metadata.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "updateMetadata"
})
@XmlRootElement(name = "update")
public class Update {

    // The XML element name is capitalized as "UpdateMetadata", not the field name, so each entry
    // is written as an UpdateMetadata element.
    @XmlElement(name = "UpdateMetadata")
    protected List<UpdateMetadata> updateMetadata;

    // Lazily creates the list and returns it live, so entries are added through this getter.
    public List<UpdateMetadata> getUpdateMetadata() {
        if (updateMetadata == null) {
            updateMetadata = new ArrayList<UpdateMetadata>();
        }
        return this.updateMetadata;
    }

}
