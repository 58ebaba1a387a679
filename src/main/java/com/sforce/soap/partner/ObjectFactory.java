/*
 * JAXB registry whose factory methods each return a new, unset bean. Soap names it in XmlSeeAlso,
 * so the JAXB context also knows these header and option types.
 */
package com.sforce.soap.partner;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public SessionHeader createSessionHeader() {
        return new SessionHeader();
    }

    public CallOptions createCallOptions() {
        return new CallOptions();
    }

    public QueryOptions createQueryOptions() {
        return new QueryOptions();
    }

    public LeadConvert createLeadConvert() {
        return new LeadConvert();
    }

}
