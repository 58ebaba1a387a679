/*
 * An XmlDocumentWriter that only hands its ErrorBuilder to the superclass and adds FLAG_DEFAULT
 * with value 1.
 */
package com.obvivio.sforcecloud.adapter.metadata;

import com.obvivio.sforcecloud.adapter.ErrorBuilder;

public class LocalDataSourceConfig extends XmlDocumentWriter {
    
    static String revision = "$Revision: #1 $";
    
    public static final int FLAG_DEFAULT = 1;
 
    public LocalDataSourceConfig(ErrorBuilder errorFactory) {
        super(errorFactory);
    }
}
