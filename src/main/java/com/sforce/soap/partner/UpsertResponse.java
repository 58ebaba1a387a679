/*
 * Response wrapper for upsert; JAXB adds one UpsertResult per result element. getResult creates
 * the list lazily, so a response with no results gives an empty list, not null.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "result"
})
@XmlRootElement(name = "upsertResponse")
public class UpsertResponse {

    protected List<UpsertResult> result;

    public List<UpsertResult> getResult() {
        if (result == null) {
            result = new ArrayList<UpsertResult>();
        }
        return this.result;
    }

}
