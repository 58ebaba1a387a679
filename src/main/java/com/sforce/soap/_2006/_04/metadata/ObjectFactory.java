/*
 * JAXB registry for this package. Each create method returns a new, unpopulated instance of one
 * bound class, for JAXB or callers to fill in.
 */
package com.sforce.soap._2006._04.metadata;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    /**
     * Returns a header whose sessionId is null until setSessionId is called.
     */
    public SessionHeader createSessionHeader() {
        return new SessionHeader();
    }

    public CallOptions createCallOptions() {
        return new CallOptions();
    }

    public CustomObject createCustomObject() {
        return new CustomObject();
    }

    public CustomField createCustomField() {
        return new CustomField();
    }

    public UpdateMetadata createUpdateMetadata() {
        return new UpdateMetadata();
    }

}
