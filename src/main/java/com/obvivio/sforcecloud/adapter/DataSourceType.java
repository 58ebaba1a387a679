/*
 * Maps each supported data source type to a numeric code and a display label, with lookups from
 * either one back to the constant.
 */
package com.obvivio.sforcecloud.adapter;

/**
 * Defines data source type names and codes.
 *
 *
 */
public enum DataSourceType
{
    /**
     * Codes are not contiguous: no constant uses 3.
     */
    SALESFORCE          (1,  "Salesforce"),
    SQLSERVER           (2,  "SQLServer"),
    ADP                 (4,  "ADP"),
    APRIMO              (5,  "Aprimo"),
    ELOQUA              (6,  "Eloqua"),
    RIGHTNOW            (7,  "RightNow"), 
    SUCCESSFACTORS      (8,  "SuccessFactors"),
    SUGARCRM            (9,  "SugarCRM"),
    TALEO               (10, "Taleo"),
    WORKDAY             (11, "Workday"),
    DATABASEDOTCOM      (12, "database.com"),
    FORCEDOTCOM         (13, "force.com"),
    CONCUR              (14, "Concur"),
    INTACCT             (15, "Intacct"),
    NETSUITE            (16, "NetSuite"),
    DYNAMODB            (17, "DynamoDB"),
    BIGTABLE            (18, "BigTable"),
    HIVE                (19, "Hive"),
    CASSANDRA           (20, "Cassandra"),
    MONGODB             (21, "MongoDB"),
    REDIS               (22, "Redis"),
    AMAZONRDS           (23, "Amazon RDS"),
    SQLAZURE            (24, "SQL Azure"),
    FACEBOOK            (25, "facebook"),
    GOOGLEPLUS          (26, "google+"),
    LINKEDIN            (27, "LinkedIn"),
    TWITTER             (28, "Twitter"),
    OPENACCESS          (29, "OpenAccess"),
    SERVICEMAX          (30, "ServiceMax"),
    VEEVACRM            (31, "Veeva CRM"),
    DYNAMICSCRM         (32, "Dynamics CRM"), 
    FINANCIALFORCE      (33, "FinancialForce"),
    HUBSPOT             (34, "HubSpot"),
    SALESFORCEBASIC     (35, "Salesforce Basic");

    private int    code;
    private String label;

    /**
     * If two constants ever shared a code or label, the lookups would return the first in
     * declaration order.
     */
    DataSourceType(int code, String label)
    {
        this.label = label;
        this.code  = code;
    }    
    
    /**
     * Scans all constants and returns null for an unmatched code, e.g. fromCode(3).
     */
    public static DataSourceType fromCode(int code)
    {
        for (DataSourceType dsType : DataSourceType.values())
        {
            if (dsType.code == code)
            {
                return dsType;
            }
        }
        return null;
    }

    /**
     * The label match is exact and case-sensitive through equals, so labels with spaces or
     * lowercase letters must be given as written; null or unknown labels return null.
     */
    public static DataSourceType fromLabel(String label)
    {
        for (DataSourceType dsType : DataSourceType.values())
        {
            if (dsType.label.equals(label))
            {
                return dsType;
            }
        }
        return null;
    }
    
    public int getCode()
    {
        return code;
    }
        
    public String getLabel()
    {
        return label;
    }

    /**
     * Gets the label of the source type.
     */

    @Override
    public String toString()
    {
        // Because of this, printing a constant shows its label, while name() and valueOf still use
        // the constant identifier.
        return label;
    }
}
