/*
 * Request wrapper for the upsert call. propOrder writes externalIDFieldName before the sObjects
 * records. The field name is marked required, so leaving it null omits an element the schema
 * demands. Records go into the live list returned by getSObjects, which creates it on first call.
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
    "externalIDFieldName",
    "sObjects"
})
@XmlRootElement(name = "upsert")
public class Upsert {

    // Only writable through setExternalIDFieldName; there is no getter.
    @XmlElement(required = true)
    protected String externalIDFieldName;
    protected List<SObject> sObjects;

    public void setExternalIDFieldName(String value) {
        this.externalIDFieldName = value;
    }

    public List<SObject> getSObjects() {
        if (sObjects == null) {
            sObjects = new ArrayList<SObject>();
        }
        return this.sObjects;
    }

}
