/*
 * Request wrapper for queryMore: the locator string taken from an earlier QueryResult goes in as
 * the single required queryLocator child.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "queryLocator"
})
@XmlRootElement(name = "queryMore")
public class QueryMore {

    @XmlElement(required = true)
    protected String queryLocator;

    public void setQueryLocator(String value) {
        this.queryLocator = value;
    }

}
