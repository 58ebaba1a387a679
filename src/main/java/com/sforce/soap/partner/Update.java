/*
 * Request wrapper for the update call, holding the records to send as repeated sObjects elements
 * in list order. There is no setter: getSObjects creates the list on first call, and callers add
 * records to the live list it returns.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "sObjects"
})
@XmlRootElement(name = "update")
public class Update {

    protected List<SObject> sObjects;

    public List<SObject> getSObjects() {
        if (sObjects == null) {
            sObjects = new ArrayList<SObject>();
        }
        return this.sObjects;
    }

}
