/*
 * One page of rows, shared by query, queryAll and queryMore. done tells whether more pages remain,
 * and queryLocator is the string that queryMore takes to fetch the next page. records holds this
 * page's SObjects, and size holds the count that the service reports. The setters let callers
 * build or adjust a result; the response path fills the fields through JAXB.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import com.sforce.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueryResult", propOrder = {
    "done",
    "queryLocator",
    "records",
    "size"
})
public class QueryResult {

    protected boolean done;
    @XmlElement(required = true, nillable = true)
    protected String queryLocator;
    // Created lazily in getRecords, so an absent records element gives an empty list instead of
    // null.
    @XmlElement(nillable = true)
    protected List<SObject> records;
    protected int size;

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean value) {
        this.done = value;
    }

    public String getQueryLocator() {
        return queryLocator;
    }

    public void setQueryLocator(String value) {
        this.queryLocator = value;
    }

    // Returns the live list, not a copy, so anything the caller adds or removes changes this
    // result.
    public List<SObject> getRecords() {
        if (records == null) {
            records = new ArrayList<SObject>();
        }
        return this.records;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int value) {
        this.size = value;
    }

}
