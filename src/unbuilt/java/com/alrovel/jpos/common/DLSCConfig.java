/*
 * Holds a device's configuration as string name/value pairs. The pairs are seeded from a default
 * table supplied by a subclass and then overridden by the JavaPOS registry entry for a logical
 * name. loadConfiguration must run first: it records the logical name that the no-argument
 * saveConfiguration needs, and it fills mapConfig, which the getOption methods read and the
 * setOption methods write. Saving copies every map entry into the registry entry, creating that
 * entry if it is absent, and then persists the registry. Typed getters and setters convert between
 * the stored strings and booleans or ints.
 */
package com.alrovel.jpos.common;

import java.util.Hashtable;
import java.util.Iterator;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

public abstract class DLSCConfig
{
    private String			strLogicalName;
    private String			strTrue 				= "TRUE";
    private String			strOne 				= "1";
    protected DLSLogManager	log 					= DLSLogManager.getInstance();
    public Hashtable mapConfig;
    protected static final String DLS_USB_FLASH = "DLS-USB-Flash";
    /**
     * Each row is {option name, value}; loadConfiguration overwrites each row's value in place
     * with the value read from the registry.
     */
    String [][] strConfigArray;
    
    protected abstract String[][] getConfigArray();
    
    public DLSCConfig()
    {
    	mapConfig = new Hashtable<String, String>();
    }
    	
    //*****************************************************************************
    public boolean loadConfiguration( String strLogicalName )
    {
        log.in( this, "loadConfiguration: " + strLogicalName );

        strConfigArray = getConfigArray();
        
        boolean bRc =  true;

        this.strLogicalName = strLogicalName;
        
        // Defaults go into the map first, so options can still be read when the registry lookup
        // below fails and false is returned.
        for ( int i = 0 ; i < strConfigArray.length ; i++ ) 
       		mapConfig.put( strConfigArray[i][0], strConfigArray[i][1] );
        
        JposEntryRegistry	registry 		= JposServiceLoader.getManager().getEntryRegistry(); 
        JposEntry			entry 		= registry.getJposEntry( strLogicalName );

        /* Read the configuration */
        if ( entry == null )
        {
            log.error( this, "Error loading configuration for: " + strLogicalName);
            log.out( this, "loadConfiguration" );
            bRc = false;
            return bRc;
        }
        
        for ( int i = 0 ; i < strConfigArray.length ; i++ ) 
        	strConfigArray[i][1] = readOption( entry, strConfigArray[i][0], strConfigArray[i][1] );
      
        // Clearing before the refill also drops any keys added through setOption that are not in
        // the table.
        mapConfig.clear();
        for ( int i = 0 ; i < strConfigArray.length ; i++ ) 
       		mapConfig.put( strConfigArray[i][0], strConfigArray[i][1] );
        
        log.out( this, "loadConfiguration" );
        return bRc;
    }

    
	//-------------------------------------------------------------------------
    public boolean saveConfiguration()
	{
		log.in( this, "saveConfiguration: " + strLogicalName );

		if ( strLogicalName == null )
		{
			log.out( this, "saveConfiguration" );
			return false;
		}
		
		try
		{
			JposEntryRegistry	registry	= JposServiceLoader.getManager().getEntryRegistry();
			registry.load();
			
			JposEntry entry = registry.getJposEntry( strLogicalName );
			if ( entry == null )
			{
				// A new entry carries only the logical name; the option properties are added by
				// the entry overload called below.
				entry			= new SimpleEntry();
				entry.addProperty( JposEntry.LOGICAL_NAME_PROP_NAME, strLogicalName );
				registry.addJposEntry( entry );
			}
		
			saveConfiguration( entry );
			
			registry.save();
		}
		catch( Exception e )
		{
			log.error( this, "Error saving configuration: " + strLogicalName + "," + e.getMessage() );
			log.out( this, "saveConfiguration" );
			return false;
		}
		
		log.out( this, "saveConfiguration" );
		return true;
	}
    
	//-------------------------------------------------------------------------
    public boolean saveConfiguration( JposEntry entry )
	{
		log.in( this, "saveConfiguration" );

		try
		{
			// A null entry writes nothing but still returns true.
			if ( entry != null )
			{
				Iterator i = mapConfig.keySet().iterator();
				while ( i.hasNext() )
				{
					String element = (String)i.next();
					// Existing properties are modified and missing ones added, so the entry ends
					// up holding every map key; properties that are not in the map are left as
					// they are.
					if ( entry.hasPropertyWithName( element ) )
						entry.modifyPropertyValue( element, mapConfig.get( element ) );
					else
		            	entry.addProperty( element, mapConfig.get( element ) );
				}
			}
		}
		catch( Exception e )
		{
			log.error( this, "Error saving configuration: " + strLogicalName + "," + e.getMessage() );
			log.out( this, "saveConfiguration" );
			return false;
		}
		
		log.out( this, "saveConfiguration" );
		return true;
	}
    
	//-------------------------------------------------------------------------
    public String getLogicalName()
	{
		return strLogicalName;
	}
	    
	//-------------------------------------------------------------------------
    protected String readOption( JposEntry entry, String strOption, String strDefault )
    {
        // The value is tried as a String, then an Integer, then a Boolean, and a Boolean becomes
        // "1" or "0". For example, Boolean.TRUE becomes "1", which getOptionAsBoolean reads as
        // true. A missing property, or a value of any other type, keeps the default.
        String strRetValue = strDefault;
        String strValue = null;

        try
        {
            strValue = (String)entry.getPropertyValue( strOption );
        }
        catch( ClassCastException cce )
        {
        	try
            {
        		strValue = ((Integer)entry.getPropertyValue( strOption )).toString();
            }
            catch( ClassCastException cce2 )
            {
            	try
                {
            		Boolean b = (Boolean)entry.getPropertyValue( strOption );
            		if ( b )
            			strValue = "1" ;
            		else
            			strValue = "0" ;
                }
                catch( ClassCastException cce3 )
                {
                }
            }
        }

        if ( strValue != null )
            strRetValue = strValue;

        return strRetValue;
    }

	//-------------------------------------------------------------------------
	public boolean getOptionAsBoolean( String strOption )
	{
	    // The comparison ignores case, so "true", "True" and "1" give true and anything else gives
	    // false. An option missing from the map makes getOption return null, and toUpperCase then
	    // throws a NullPointerException.
	    String strValue = getOption( strOption ).toUpperCase();
	    
	    if ( strValue.equals( strTrue ) || strValue.equals( strOne ) )
	        return true;

	    return false;
	}
	
	//-------------------------------------------------------------------------
	public int getOptionAsInt( String strOption )
	{
		String strValue = getOption( strOption );
	    int nRet = 0;
	    
        try
        {
        	// A value that is not a number is logged and gives 0; for example, "abc" returns 0.
        	nRet = Integer.parseInt( strValue );
        }
        catch (NumberFormatException nfe )
        {
        	log.error( this, "Error converting int: " + strOption + ":" + strValue );
        }

	    return nRet;
	}
	
	//-------------------------------------------------------------------------
	public int getOptionAsIntHex( String strOption )
	{
		String strValue = getOption( strOption );
	    int nRet = 0;
	    
        try
        {
        	// The value is parsed as base 16 with no prefix: "1A" gives 26, while "0x1A" fails and
        	// gives 0.
        	nRet = Integer.parseInt( strValue, 16 );
        }
        catch (NumberFormatException nfe )
        {
        	log.error( this, "Error converting int: " + strOption + ":" + strValue );
        }

	    return nRet;
	}
	
	//-------------------------------------------------------------------------
	public String getOption( String strOption )
	{
		String strValue = "";
		
		try
		{
			// Hashtable.get throws on a null key, so the assignment is skipped and the empty
			// string is returned. An unknown non-null key returns null instead.
			strValue = (String)mapConfig.get( strOption );
		}
		catch ( NullPointerException npe )
		{
			log.error( this, "Error getOption: " + strOption + ": null" );
		}
		return strValue;
	}
	
	//-------------------------------------------------------------------------
	public void setOption( String strOption, boolean bValue )
	{
	    // Booleans are stored as "True" or "False", which getOptionAsBoolean reads back regardless
	    // of case.
	    if ( bValue )
	        setOption( strOption, "True" );
	    else
	        setOption( strOption, "False" );
	}
	
	//-------------------------------------------------------------------------
	public void setOption( String strOption, int nValue )
	{
	    setOption( strOption, Integer.toString( nValue ) );
	}
	
	//-------------------------------------------------------------------------
	public void setOption( String strOption, String strValue )
	{
		// Hashtable.put throws a NullPointerException for a null name or value.
		mapConfig.put( strOption, strValue );
	}
}
