/*
 * Top-level result of a global describe. Callers read the object list through getSobjects.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeGlobalResult", propOrder = {
    "encoding",
    "maxBatchSize",
    "sobjects"
})
public class DescribeGlobalResult {

    // elements of the response that nothing reads have no accessors
    @XmlElement(required = true, nillable = true)
    protected String encoding;
    // An int that stays 0 if the element is absent.
    protected int maxBatchSize;
    protected List<DescribeGlobalSObjectResult> sobjects;

    // Creates the list on first call and returns it live, so an empty response yields an empty
    // list rather than null.
    public List<DescribeGlobalSObjectResult> getSobjects() {
        if (sobjects == null) {
            sobjects = new ArrayList<DescribeGlobalSObjectResult>();
        }
        return this.sobjects;
    }

}
