package com.obvivio.sforcecloud.sql;

import com.obvivio.sforcecloud.adapter.metadata.DatabaseMap;
import com.obvivio.sforcecloud.adapter.metadata.ForeignKeyRelation;
import com.obvivio.sforcecloud.adapter.metadata.SourceTable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The CacheDefinition class encapsulates a "cache" definition for a table.
 */

public class CacheDefinition
    {
    static String revision = "$Revision: #3 $";

    // Refresh modes

    static final int MODE_NONE     = 0;
    static final int MODE_FIRST    = 1;
    static final int MODE_ALWAYS   = 2;

    // Storage

    public static final int PERSIST_MEMORY    = 0;
    public static final int PERSIST_TEMPORARY = 1;
    public static final int PERSIST_DISK_BASE = 2;
    public static final int PERSIST_DISK      = 3;

    // First check mode

    public static final int CHECK_NONE          = 0;
    public static final int CHECK_ON_FIRST_USE  = 1;
    public static final int CHECK_ON_FIRST_CONNECT = 2;
    
    // Callout limits

    public static final int LIMIT_NONE  = 0;
    public static final int LIMIT_ONE   = 1;
    public static final int LIMIT_TWO   = 2;
    public static final int LIMIT_THREE = 3;
    public static final int LIMIT_FOUR  = 4;

    // Default 

    public static final int DEFAULT_REFRESH_MINUTES = 12 * 60;
    private static final int DEFAULT_STORAGE = PERSIST_DISK_BASE;
    private static int defaultInitialCheck = CacheDefinition.CHECK_ON_FIRST_USE;
    private static int defaultRefreshMode = MODE_FIRST;
    private static int defaultCallLimit = LIMIT_NONE;

    // State 

    Expression parent;
    String filter;
    private int refreshInterval = -1;
    private long refreshMillis = DEFAULT_REFRESH_MINUTES  * 60 * 1000;
    private int storage = PERSIST_MEMORY;
    private int initialCheck = PERSIST_MEMORY;
    private int refreshMode = MODE_NONE;
    private int callLimit = -1;
    private HashMap<SourceTable,ForeignKeyRelation> referencing;
    boolean enabled = true;
    SourceTable table;

    /**
     * Construct a new CacheDefinition instance.
     */

    CacheDefinition(SourceTable table)
	{
	this.table = table;
	}

    final void remap( DatabaseMap map )
	{
	table = map.getTable( table.getName() );
	if ( referencing != null )
	    {
	    HashMap<SourceTable,ForeignKeyRelation> remapped = new HashMap<SourceTable,ForeignKeyRelation>();
	    Iterator<Map.Entry<SourceTable,ForeignKeyRelation>> it = referencing.entrySet().iterator();
	    while( it.hasNext() )
		{
		Map.Entry<SourceTable,ForeignKeyRelation> entry = it.next();
		SourceTable key = entry.getKey();
		ForeignKeyRelation value = entry.getValue();
		remapped.put( map.getTable( key.getName() ),
		    map.getRelation( value.getName() ) );
		}
	    referencing = remapped;
	    }
	}
	
    final CacheDefinition copy()
	{
	CacheDefinition copy = new CacheDefinition( table );
	copy.filter = filter;
	copy.refreshInterval = refreshInterval;
	copy.refreshMillis = refreshMillis;
	copy.storage = storage;
	copy.initialCheck = initialCheck;
	copy.refreshMode = refreshMode;	
	copy.callLimit = callLimit;
	copy.enabled = enabled;	
	copy.referencing = referencing;
	return( copy );
	}

    /**
     * Answer whether the caching database mechanism requires reinitialization.
     */

    final boolean differsFrom( CacheDefinition def )
	{
	// Disk persistence on both sides requires a reload.
	if (    def.getEffectiveStorage() == getEffectiveStorage()
	     && (    def.getEffectiveStorage() == CacheDefinition.PERSIST_DISK
		  || getEffectiveStorage() == CacheDefinition.PERSIST_DISK
		)
	   )
	    return( true );

	// Any filter change ...
	if (    def.filter != filter
	     && (    filter == null
		  || !filter.equals( def.filter )
		)
	   )
	    return( true );

	// Any relation change ...
	if ( def.referencing != referencing )
	    return( true );
	
	return( false );
	}

    /**
     * Establish the refresh mode for this table.
     */
    
    final void setRefreshMode( int refreshMode )
	{
	this.refreshMode = refreshMode;
	}

    /**
     * Answer what the refresh mode was specifically set to.  NOTE: This is
     * almost certainly not what you want; try the effective mode call instead.
     */
    
    public int getRefreshMode()
	{
	return( refreshMode );
	}

    /**
     * Answer the effective refresh mode.
     */
    
    public int getEffectiveRefreshMode()
	{
	if ( refreshMode == MODE_NONE )
	    {
	    int relations = table.getMapper().getRefreshMode();
	    return( relations == 0 ? defaultRefreshMode : relations );
	    }
	else
	    return( refreshMode );
	}
    
    /**
     * Establish the storage mode for this table.
     */
    
    final void setStorage( int storage )
	{
	this.storage = storage;
	}

    /**
     * Return the specifically-set storage mode for this table.  Note: this is
     * almost certainly not what you want, instead use the effective storage
     * call.
     */
    
    public int getStorage()
	{
	return( storage );
	}
    
    /**
     * Return the effective storage mode for this table.
     */
    
    public int getEffectiveStorage()
	{
	return( storage == PERSIST_MEMORY ? DEFAULT_STORAGE : storage );
	}
    
    /**
     * Establish the call limit for this table.
     */

    final void setCallLimit( int callLimit )
	{
	this.callLimit = callLimit;
	}

    /**
     * Return the specifically-set call limit.  Note: this is
     * almost certainly not what you want, instead use the effective call limit
     * call.
     */
    
    public int getCallLimit()
	{
	return( callLimit );
	}
    
    /**
     * Return the effective call limit.
     */
    
    public int getEffectiveCallLimit()
	{
	return( callLimit == -1 ? defaultCallLimit : callLimit );
	}
    
    /**
     * Establish the policy for checking this tables refresh state
     * at first connect or first use.
     */

    final void setInitialCheck( int initialCheck )
	{
	this.initialCheck = initialCheck;
	}

    /**
     * Return a description of the initial cache checking mode
     * specfied for this table.
     */

    final int getInitialCheck()
	{
	return( initialCheck );
	}
    
    /**
     * Return a description of the effective initial cache checking mode
     * specfied for this table.
     */

    final int getEffectiveInitialCheck()
	{
	return( initialCheck == 0 ? defaultInitialCheck : initialCheck );
	}
    
    /**
     * Set how often the table should be refreshed from Cloud data. 
     */

    final void setRefreshInterval( int minutes )
	{
	refreshInterval = minutes;
	if ( minutes == -1 )
	    minutes = DEFAULT_REFRESH_MINUTES;
	refreshMillis = ((long)minutes) * 60L * 1000L;
	}

    /**
     * Get the configured refresh interval.
     */

    final int getRefreshInterval()
	{
	return( refreshInterval );
	}

    /**
     * Get the effective refresh interval.
     */

    final int getEffectiveRefreshInterval()
	{
	return( refreshInterval == -1 ? DEFAULT_REFRESH_MINUTES : refreshInterval );
	}

    /**
     * Get the configured refresh delay.
     */

    final long getRefreshMillis()
	{
	return( refreshMillis );
	}

    /**
     * Answer the current foreign key grouping.
     */

    final HashMap<SourceTable,ForeignKeyRelation> getReferencing()
	{
	return( referencing );
	}

    /**
     * Set the foreign key grouping.
     */

    final void setReferencing( HashMap<SourceTable,ForeignKeyRelation> referencing )
	{
	this.referencing = referencing;
	}

    /**
     * Answer whether or not the designated table's cache is implicitly
     * promoted.
     */

    final boolean references( SourceTable table )
	{
	if ( table == this.table )
	    return( true );
	else if ( referencing != null )
	    return( referencing.containsKey( table ) );
	else
	    return( false );
	}

    final String buildCreateStatement( String table )
	{
	StringBuilder sb = new StringBuilder(128);
	
	// Construct the beginning component

	sb.append( "CREATE" );
	sb.append( ' ' );
	sb.append( "CACHE" );
	sb.append( ' ' );
	sb.append( "ON" );
	sb.append( ' ' );
	sb.append( table );
	
	// The REFERENCING clause, if any

	if ( referencing != null )
	    {
	    sb.append( ' ' );
	    sb.append( "REFERENCING" );
	    sb.append( ' ' );
	    sb.append( "(" );
	    boolean first = true;

	    Iterator<Map.Entry<SourceTable,ForeignKeyRelation>> it = referencing.entrySet().iterator();
	    while( it.hasNext() )
		{
		Map.Entry<SourceTable,ForeignKeyRelation> entry = it.next();
		SourceTable key = entry.getKey();
		ForeignKeyRelation value = entry.getValue();
		if ( !first )
		    sb.append( ", " );
		else
		    first = false;
		String table_name = key.getName();
		boolean quote = SqlNames.needsQuoting( table_name );
		if ( quote )
		    sb.append( "\"" );
		sb.append( table_name );
		if ( quote )
		    sb.append( "\"" );
		sb.append( "." );
		String column_name = value.getName();
		quote = SqlNames.needsQuoting( column_name );
		if ( quote )
		    sb.append( "\"" );
		sb.append( column_name );
		if ( quote )
		    sb.append( "\"" );
		}

	    sb.append( ")" );
	    }

	// Construct the refresh interval

	int refresh_interval = getRefreshInterval();
	if ( refresh_interval != -1 )
	    {
	    sb.append( ' ' );
	    sb.append("REFRESH_INTERVAL");
	    sb.append( ' ' );
	    sb.append( refresh_interval );
	    sb.append( ' ' );
	    sb.append( "M" );
	    }
	
	// Construct the initial check policy

	int initial_check = getInitialCheck();
	if ( initial_check != CHECK_NONE )
	    {
	    sb.append(' ').append("INITIAL_CHECK").append(' ');
	    if ( initial_check == CHECK_ON_FIRST_CONNECT )
		sb.append("ONFIRSTCONNECT");
	    else
		sb.append("FIRSTUSE");
	    }

	// Construct the persistence ...

	int storage = getStorage();
	if ( storage != PERSIST_MEMORY )
	    {
	    sb.append( ' ' );
	    sb.append( "PERSIST" );
	    sb.append( ' ' );
	    if ( storage == PERSIST_TEMPORARY )
		sb.append( "TEMPORARY" );
	    else if ( storage == PERSIST_DISK )
		sb.append( "DISK" );
	    else
		sb.append( "MEMORY" );
	    }

	// An explicit enabled clause, if necesssary

	if ( !enabled )
	    sb.append(' ').append("ENABLED").append(' ').append("FALSE");

	// The call limit
	
	int call_limit = getCallLimit();
	if ( call_limit != -1 )
	    {
	    sb.append(' ').append("CALL_LIMIT").append(' ').append( call_limit );
	    }
	
	// And the refresh mode

	int refresh_mode = getRefreshMode();
	if ( refresh_mode != MODE_NONE )
	    {
	    sb.append( ' ' );
	    sb.append( "REFRESH_MODE" );
	    sb.append( ' ' );
	    sb.append( refresh_mode );
	    }
	
	// And finally a table-specific filter.
	
	if ( filter != null )
	    {
	    sb.append( ' ' );
	    sb.append( "FILTER" );
	    sb.append( ' ' );
	    sb.append( "(" );
	    sb.append( filter );
	    sb.append( ")" );
	    }
	
	return( sb.toString() );
	}

    /**
     * Return the corresponding table map.
     */

    public SourceTable getTable()
	{
	return( table );	
	}
    }
