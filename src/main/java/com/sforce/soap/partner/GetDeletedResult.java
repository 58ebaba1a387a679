/*
 * Holds the answer to getDeleted: the deleted records found, the earliest date the service can
 * still report, and the latest date the result covers.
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
@XmlType(name = "GetDeletedResult", propOrder = {
    "deletedRecords",
    "earliestDateAvailable",
    "latestDateCovered"
})
public class GetDeletedResult {

    protected List<DeletedRecord> deletedRecords;
    // Both dates are xsd:dateTime values and are required, so a well-formed reply always carries
    // them.
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar earliestDateAvailable;
    @XmlElement(required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar latestDateCovered;

    // Creates an empty list on the first call when no deletedRecords elements were present, so
    // callers can iterate without a null check.
    public List<DeletedRecord> getDeletedRecords() {
        if (deletedRecords == null) {
            deletedRecords = new ArrayList<DeletedRecord>();
        }
        return this.deletedRecords;
    }

    public XMLGregorianCalendar getEarliestDateAvailable() {
        return earliestDateAvailable;
    }

    public XMLGregorianCalendar getLatestDateCovered() {
        return latestDateCovered;
    }

}
