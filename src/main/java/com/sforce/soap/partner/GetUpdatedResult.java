/*
 * Holds the answer to getUpdated: the ids of the records changed in the window, plus the latest
 * date the answer covers.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetUpdatedResult", propOrder = {
    "ids",
    "latestDateCovered"
})
public class GetUpdatedResult {

    protected List<String> ids;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar latestDateCovered;

    // Returns an empty, mutable list when no ids came back, and the same list on every call.
    public List<String> getIds() {
        if (ids == null) {
            ids = new ArrayList<String>();
        }
        return this.ids;
    }

    public XMLGregorianCalendar getLatestDateCovered() {
        return latestDateCovered;
    }

}
