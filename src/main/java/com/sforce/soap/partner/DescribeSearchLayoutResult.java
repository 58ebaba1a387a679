/*
 * Named complex type for one search layout. Its three children are written in propOrder sequence:
 * label, then limitRows, then searchColumns.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DescribeSearchLayoutResult", propOrder = {
    "label",
    "limitRows",
    "searchColumns"
})
public class DescribeSearchLayoutResult {

    // label is mandatory in the mapping only and may still be set to null.
    @XmlElement(required = true)
    protected String label;
    // Because limitRows is a primitive int, it cannot be null: it is 0 until set, and marshalling
    // always writes a value, for example 0 when it was never assigned.
    protected int limitRows;
    // Optional repeated element. It stays null until getSearchColumns creates the list.
    protected List<DescribeColumn> searchColumns;

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public int getLimitRows() {
        return limitRows;
    }

    public void setLimitRows(int value) {
        this.limitRows = value;
    }

    // Returns the live list and creates it on demand. With no columns it gives an empty list,
    // never null.
    public List<DescribeColumn> getSearchColumns() {
        if (searchColumns == null) {
            searchColumns = new ArrayList<DescribeColumn>();
        }
        return this.searchColumns;
    }

}
