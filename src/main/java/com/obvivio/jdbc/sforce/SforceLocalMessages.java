package com.obvivio.jdbc.sforce;

import com.obvivio.jdbc.sforcebase.BaseLocalMessages;

/**
 * The messages of the Salesforce driver: BaseMessages reads them from the bundle SforceLocal beside this
 * class (codes from 7000) before the driver-independent ones of BaseLocal.
 */
public class SforceLocalMessages extends BaseLocalMessages
{
}
