/*
 * Decides which Salesforce objects and fields get mapped and what table and column names they
 * receive. skipTable and skipColumn filter on queryability, namespace flavor, load options and
 * type code before deferring to MetaMapWriter, while formatTableName and formatColumnName may drop
 * the custom c ending after a double underscore unless the shorter name would clash with an
 * existing table or column. The options read in the constructor and the flavor set through
 * setFlavor drive these choices, so setFlavor has to be called before tables are processed for the
 * flavor to take effect.
 */
package com.obvivio.sforcecloud.adapter.sforce;

import com.obvivio.sforcecloud.adapter.DataSourceType;
import com.obvivio.sforcecloud.adapter.metadata.EntityMetadata;
import com.obvivio.sforcecloud.adapter.metadata.MetaColumn;
import com.obvivio.sforcecloud.adapter.metadata.MetaMapWriter;

import java.util.Arrays;
import java.util.List;

public class SforceMetaMapWriter extends MetaMapWriter
{

    private static String revision = "$Revision: #5 $";
    private static String customSuffix = "c";
    
    /**
     * Endings after the last double underscore that mark system objects derived from another
     * object; matched ignoring case.
     */
    private static List<String> systemObjectSuffixes =
        Arrays.asList("Feed", "History", "Share",
                      "DataCategorySelection",
                      "ViewStat", "VoteStat",
                      "ka", "kav");
    
    private static List<String> serviceMaxPrefixes =
        Arrays.asList("");
    private static List<String> veevaPrefixes =
        Arrays.asList("");
    private static List<String> financialForcePrefixes =
        Arrays.asList("");
    
    private int nameMode;
    private int entityType;
    private DataSourceType flavor;
    
    SforceMetaMapWriter(BulkLoadOptions options, SforceErrorMapper err)
    {
        super(options, err);
        // Stored as entityType; in skipColumn 0 drops both audit columns and MasterRecordId, 3
        // drops only audit columns and 2 only MasterRecordId.
        entityType = options.getAuditColumns();
        // A nameMode of 0 turns on stripping of the custom suffix from custom table and column
        // names.
        nameMode = options.getCustomSuffix();
    }
    public void setFlavor(int flavor)
    {
        // While flavor is null, isIncluded accepts every namespace.
        this.flavor = DataSourceType.fromCode(flavor);
    }
    private final boolean containsIgnoreCase(String test, List<String> prefixes)
    {
        // Linear scan that stops at the first case-insensitive match; an empty list gives false.
        boolean found = false;
        int size = prefixes.size();
        int t = 0;
        while (!found && t < size)
        {
            found = test.equalsIgnoreCase(prefixes.get(t));
            ++t;
        }
        return found;
    }
    private final boolean isIncluded(String table)
    {
        boolean included = true;
        if (flavor != null)
        {
            included = false;
            // SERVICEMAX, VEEVACRM and FINANCIALFORCE accept a namespace only if it matches their
            // own list, SALESFORCE accepts all, and any other flavor leaves the table excluded.
            switch (flavor)
            {
                case SERVICEMAX:
                    included = containsIgnoreCase(table, serviceMaxPrefixes);
                    break;
                case VEEVACRM:
                    included = containsIgnoreCase(table, veevaPrefixes);
                    break;
                case FINANCIALFORCE:
                    included = containsIgnoreCase(table, financialForcePrefixes);
                    break;
                case SALESFORCE:
                    included = true;
                    break;
            }
        }
        return included;
    }
    
    private static String stripCustomSuffix(String name)
    {
        String result = name;
        int doubleUnder = -1;
        boolean noPrefix = true;
        boolean custom = false;
        boolean versioned = false;
        
        // Examples: Amount__c gives Amount; Amount__c_2 is versioned, substring(2) drops the c_ to
        // leave 2, giving Amount__2; a name whose last segment is neither form is returned
        // unchanged.
        doubleUnder = name.lastIndexOf("__");
        noPrefix = doubleUnder == -1;
        if (!noPrefix)
        {
            String prefix = name.substring(0, doubleUnder);
            String prefixSuffix = name.substring(doubleUnder+2);
            custom = prefixSuffix.equals(customSuffix);
            versioned = prefixSuffix.startsWith(customSuffix + "_");
            if (custom || versioned)
            {
                result = prefix;
                if (versioned)
                {
                    String versionNum = prefixSuffix.substring(2);
                    StringBuilder sb = new StringBuilder();
                    sb.append(prefix);
                    sb.append("__");
                    sb.append(versionNum);
                    result = sb.toString();
                }
            }
        }
        return result;
    }
    
    @Override
    protected boolean skipTable(EntityMetadata table)
    {
        int doubleUnder = -1;
        boolean noPrefix = true;
        boolean system = false;
        boolean custom = false;
        boolean versioned = false;
        boolean qualified = false;

        // Tables that cannot be queried are skipped
        if (!table.isCanQuery())
            return true;
        
        String name = table.getName();
        // Worked cases: ns__Obj__c splits into prefix ns__Obj and ending c, which is custom, and
        // the prefix is cut to the namespace ns, which must pass isIncluded; Obj__History has a
        // system ending but no further double underscore, so it is not qualified and goes to the
        // base rule; ns__Obj has an unrecognized ending, so ns itself is checked as the namespace.
        doubleUnder = name.lastIndexOf("__");
        noPrefix = doubleUnder == -1;
        if (!noPrefix)
        {
            String prefix = name.substring(0, doubleUnder);
            String prefixSuffix = name.substring(doubleUnder+2);
            system = containsIgnoreCase(prefixSuffix, systemObjectSuffixes);
            custom = prefixSuffix.equals(customSuffix);
            versioned = prefixSuffix.startsWith(customSuffix + "_");
            if (system || custom || versioned)
            {
                doubleUnder = prefix.lastIndexOf("__");
                qualified = doubleUnder >= 0;
                // Keep only the namespace in front of the object name
                if (qualified)
                    prefix = prefix.substring(0, doubleUnder);
            }
            else
                qualified = true;
            // Namespaced objects outside the current flavor are skipped
            if (qualified && !isIncluded(prefix))
                return true;
        }
        return super.skipTable(table);
    }
    
    @Override
    protected boolean skipColumn(MetaColumn col)
    {
        SforceColumn sf = (SforceColumn) col;
        if ((entityType == 0 || entityType == 3)
            && (sf.isAudit()))
            return true;
        if ((entityType == 0 || entityType == 2)
            && (sf.getName().compareTo("MasterRecordId") == 0))
            return true;
        // Type codes 0 and 26 are dropped whatever the load options say.
        if (sf.getTypeCode() == 0 
            || sf.getTypeCode() == 26)
            return true;
        else
            return super.skipColumn(col);
    }
    
    @Override
    protected String formatTableName(EntityMetadata table)
    {
        String name = table.getName();
        String result = name;
        boolean decode = true;
        
        // Only custom objects are stripped, and only in nameMode 0.
        decode = nameMode == 0;
        if (decode)
            decode = ((SforceObjectMetadata) table).isCustom();
        // A stripped name is checked against the tables already known to this table's mapper.
        if (decode)
            result = this.stripCustomSuffix(name);
        if (!result.equals(name))
            if (table.getMapper().findTable(result) != null)
                // Keep the original name if the stripped one is already taken
                result = name;
        return formatIdentifier(result);
    }
    @Override
    protected String formatColumnName(MetaColumn column)
    {
        SforceMetaSchema mapper = (SforceMetaSchema) column.getTable().getMapper();
        String name = column.getName();
        String result = name;
        boolean decode = true;
        // Names the schema maps as Salesforce fields take the mapped name directly and bypass both
        // stripping and formatIdentifier.
        if (mapper.hasSforceField(name))
            return mapper.toColumnName(name);
        
        decode = nameMode == 0;
        if (decode)
            decode = ((SforceColumn) column).isCustom();
        if (decode)
            result = this.stripCustomSuffix(name);
        if (!result.equals(name))
        {
            // Ensure name does not conflict with existing columns
            EntityMetadata table = column.getTable();
            // The stripped, cased name is compared with every other column that is neither skipped
            // nor custom, each named as it would be: its mapped field name if it has one, else its
            // cased name.
            result = applyCase(result);
            for (int t=0, n = table.getColumnCount(); t < n; t++)
            {
                MetaColumn tcol = table.getColumn(t);
                if (tcol == column)
                    continue;
                if (skipColumn(tcol))
                    continue;
                SforceColumn sftcol = (SforceColumn) tcol;
                String otherName = sftcol.getName();
                if (sftcol.isCustom())
                    continue;
                String altName;
                if (mapper.hasSforceField(otherName))
                    altName = mapper.toColumnName(otherName);
                else
                    altName = applyCase(otherName);
                if (result.equals(altName))
                {
                    // On a clash the original name is kept; for example a custom Status__c stays
                    // as it is when a standard Status column is also mapped.
                    result = name;
                    break;
                }
            }
        }
        return formatIdentifier(result);
    }
}
