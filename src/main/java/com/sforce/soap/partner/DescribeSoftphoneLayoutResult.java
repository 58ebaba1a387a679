/*
 * Named complex type for a softphone layout, with children written in propOrder sequence: the
 * callTypes list, then id, then name.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeSoftphoneLayoutResult", propOrder = {
    "callTypes",
    "id",
    "name"
})
public class DescribeSoftphoneLayoutResult {

    // A required repeated element. The field can still be null until getCallTypes creates the
    // list, and entries are added only through that getter.
    @XmlElement(required = true)
    protected List<DescribeSoftphoneLayoutCallType> callTypes;
    // id and name are plain strings that are mandatory in the mapping. The setters accept any
    // value, including null.
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String name;

    // Lazily creates the list so it is never null. Callers mutate this live reference directly,
    // because no setter exists.
    public List<DescribeSoftphoneLayoutCallType> getCallTypes() {
        if (callTypes == null) {
            callTypes = new ArrayList<DescribeSoftphoneLayoutCallType>();
        }
        return this.callTypes;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
