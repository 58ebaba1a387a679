/*
 * A named metadata element whose content is text: parseXml reads the name attribute, then readText
 * takes the element's text.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class TextElement extends MetadataElement {
    static String revision = "$Revision: #1 $";

    private String text;

    final void parseXml(XMLStreamReader r) throws XMLStreamException {
        name = r.getAttributeValue(null, "name");
        text = readText(r);
    }

    public String getText() {
        return text;
    }
}
