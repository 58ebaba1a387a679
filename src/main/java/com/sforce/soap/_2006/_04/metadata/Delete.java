/*
 * Request body for the delete root element, holding Metadata items that JAXB writes as the
 * concrete subclass types listed on Metadata.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "metadata"
})
@XmlRootElement(name = "delete")
public class Delete {

    protected List<Metadata> metadata;

    // Creates the list on first call and returns that same live list, so callers add items to it
    // directly, since there is no setter.
    public List<Metadata> getMetadata() {
        if (metadata == null) {
            metadata = new ArrayList<Metadata>();
        }
        return this.metadata;
    }

}
