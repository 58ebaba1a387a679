/*
 * Request wrapper for queryAll, shaped like Query: the single required queryString is written
 * inside a queryAll element instead of a query element.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queryString"
})
@XmlRootElement(name = "queryAll")
public class QueryAll {

    @XmlElement(required = true)
    protected String queryString;

    public void setQueryString(String value) {
        this.queryString = value;
    }

}
