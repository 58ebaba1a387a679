@XmlSchema(namespace = "http://soap.sforce.com/2006/04/metadata", elementFormDefault = XmlNsForm.QUALIFIED)
package com.sforce.soap._2006._04.metadata;

import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlNsForm;
import com.obvivio.sforce.externals.javax.xml.bind.annotation.XmlSchema;
