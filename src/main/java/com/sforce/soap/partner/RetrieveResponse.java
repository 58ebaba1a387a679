/*
 * Response wrapper for retrieve: JAXB collects each result child of retrieveResponse into one list
 * of SObjects.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "retrieveResponse")
public class RetrieveResponse {

    @XmlElement(nillable = true)
    protected List<SObject> result;

    // Creates the list when JAXB found no result elements, so this getter never returns null; the
    // list is live, not a copy.
    public List<SObject> getResult() {
        if (result == null) {
            result = new ArrayList<SObject>();
        }
        return this.result;
    }

}
