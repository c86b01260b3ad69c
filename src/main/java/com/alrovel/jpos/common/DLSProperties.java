package com.alrovel.jpos.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton view of the branded properties file. A lookup tries the exact key, then its
 * lower-camel form, then any key ending with the name. If all of these miss, it uses a default and
 * stores it back into the in-memory set, so save writes it out.
 */
public class DLSProperties
{
    public static final String KEY_LABELIDENTIFIER = "LabelIdentifiersFile";
    public static final String KEY_TEMPDIR = "TempDir";
    public static final String KEY_AVALANCHE = "AvalancheEnabled";
    public static final String KEY_INFOFILENAME = "ScannerInfoFilename";
    public static final String KEY_HDLRESETTIME = "HDLResetWaitTime";
    public static final String KEY_RECORDRETRY = "HDLRecordRetry";
    public static final String KEY_STATSONCLAIM = "GenerateStatsOnEveryClaim";
    public static final String KEY_AUTOLOADCONFIG = "AutoLoadConfig";
    public static final String KEY_SCALEMOTIONEXCEPTION = "ThrowExceptionOnScaleMotion";
    public static final String KEY_BTWAITTIME = "BtWaitTime";
    public static final String KEY_OBJWAITTIME = "ObjWaitTime";
    public static final String KEY_RESETTIMEOUT = "ResetTimeout";
    public static final String KEY_RETRYWAITTIME = "RetryWaitTime";
    public static final String KEY_TIMEOUT = "Timeout";
    public static final String KEY_SENDNULLS = "FirmwareSendNulls";
    public static final String KEY_SENDFWRESET = "FirmwareSendReset";
    public static final String KEY_POSTREMEVENTS = "PostRemovalErrorEvents";
    public static final String KEY_BCDTOASCII = "ConvertBCDtoASCII";
    public static final String KEY_ECIFILE = "ECIEncodingFile";
    public static final String KEY_ENABLEDISABLEPOLL = "EnableDisablePoll";
    public static final String KEY_ENABLEPOLL = "EnablePoll";
    public static final String KEY_ENABLEDISABLEPOLLRATE = "EnableDisablePollRate";
    public static final String KEY_ENABLEPOLLRATE = "EnablePollRate";
    public static final String KEY_ENABLEECI = "EnableECI";
    public static final String KEY_PORTPOLLRATE = "PollRateForPortChange";
    public static final String KEY_COOKEDDATA = "SendCookedData";
    public static final String KEY_SUPPRESSERR = "SuppressErrors";
    public static final String KEY_LOCKFILE = "UseClaimLockFile";
    public static final String KEY_IMAGEDEST = "ImageDest";
    public static final String KEY_RFIDMAXRETRY = "RFIDMaxRetry";
    /**
     * Private keys, read only through their getters in this class.
     */
    private static final String KEY_DELAYDISABLE = "DelayDisableOnPartialLabel";
    private static final String KEY_IHSPARSERFILE = "IHSParserFile";

    public static final String ENV_TEMP = "TEMP";

    private static DLSProperties sm_instance;

    private SortedProperties prop = null;

    /**
     * Set by findFileInClasspath to the path that yielded a stream, or null. save uses it as its
     * second choice of output file.
     */
    String strClasspathLocation = null;        // don't keep the InputStream around

    private static final Logger LOG = LogManager.getLogger(DLSProperties.class);

    /**
     * keys() is sorted, so findBrandedProp checks keys in ascending string order and the first
     * match in that order wins.
     */
    private static class SortedProperties extends Properties {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings("unchecked")
        @Override
        public Enumeration<Object> keys() {
           // Every call copies and sorts the whole key set.
           Enumeration<Object> keysEnum = super.keys();
           ArrayList<Object> keyList = new ArrayList<>();
           while(keysEnum.hasMoreElements()){
             keyList.add(keysEnum.nextElement());
           }
           Collections.sort(keyList, new Comparator<Object>(){ 
             public int compare(Object o1, Object o2){
                //sort ascending
                return o1.toString().compareTo(o2.toString());
            }});

           return Collections.enumeration(keyList);
       }
    }; 
        /**
	 * Creates a new instance of DLSProperties
	 */
        private DLSProperties()
        {
        }

        /**
         * Returns the first key, in sorted order, that ends with strOption or with its lower-camel
         * form. Returns "" when none does. strOption must be non-empty, because substring(0, 1)
         * throws on an empty string.
         */
        private String findBrandedProp( String strOption )
        {
            String oldOption = strOption.substring(0, 1).toLowerCase() + strOption.substring(1);
            Enumeration e = prop.keys();
            while ( e.hasMoreElements() )
            {
                String key = (String) e.nextElement();
                if ( key.endsWith(strOption) )
                {
                    String prefix = key.replaceAll(strOption, "");
                    LOG.warn("findBrandedProp: Branded property detected. Please remove '" + prefix + "' prefix from the " + strOption + " property.");
                    return key;
                }
                else if ( key.endsWith(oldOption) )
                {
                    LOG.warn("findBrandedProp: Old branded property detected. Please change property name from '" + key + "' to '" + strOption + "'");
                    return key;
                }
            }
            return "";
        }
        
        /**
         * Searches java.class.path for fileName and returns the first stream opened, or null. A
         * directory entry is tried as the directory plus fileName. Any other entry matches when
         * its path contains fileName anywhere. Runtime exceptions stop the search, and other
         * exceptions skip to the next entry. The caller must close the stream.
         */
        private FileInputStream findFileInClasspath( String fileName )
	{
            // Win & Linux JVM key classpath
            LOG.trace("findFileInClasspath (in)");

            String classpath = System.getProperty("java.class.path");
            String pathSeparator = System.getProperty("path.separator");
            String fileSeparator = System.getProperty("file.separator");
            FileInputStream inputStream = null;

            StringTokenizer tokenizer = new StringTokenizer(classpath, pathSeparator, false);
            while (tokenizer.hasMoreTokens())
            {
                try
                {
                    String path = tokenizer.nextToken().trim();
                    if (path.equals(""))
                    {
                        continue;
                    }
                    File location = new File(path);

                    LOG.debug("findFileInClasspath: classpath entry '" + path + "'");

                    if (location.isDirectory())
                    {
                        LOG.debug("findFileInClasspath: directory");
                        strClasspathLocation = path;
                        // A separator is added only when neither side has one. For example, "conf"
                        // and "app.properties" become "conf/app.properties" on Linux.
                        if (!(fileName.startsWith(fileSeparator) || path.endsWith(fileSeparator)))
                        {
                            strClasspathLocation += fileSeparator;
                        }
                        strClasspathLocation += fileName;
                        LOG.debug("findFileInClasspath: trying to get input stream at: " + strClasspathLocation);
                        inputStream = getInputStream(strClasspathLocation);
                        if (inputStream == null)
                        {
                            LOG.debug("findFileInClasspath: inputStream == null");
                            // Cleared so that a directory lacking the file leaves no stale path
                            // for save.
                            strClasspathLocation = null;
                            continue;
                        }
                        break;
                    }
                    // An entry that is not a directory, such as a file listed on the class path
                    // directly, matches by a substring test on its full path.
                    if (path.contains(fileName))
                    {
                        LOG.debug("findFileInClasspath: path contains the file");
                        strClasspathLocation = path;
                        inputStream = getInputStream(strClasspathLocation);
                        // The search stops here even if the file cannot be opened, and null is
                        // then returned.
                        break;
                    }
                }
                catch (RuntimeException re)
                {
                    LOG.error("findFileInClasspath: Runtime exception. ", re);
                    throw re;
                }
                catch (Exception e)
                {
                    // something wrong with one of the paths
                    LOG.error("findFileInClasspath: Error locating file. ", e);
                }
            }

            LOG.trace("findFileInClasspath (out)");
            return inputStream;
	}

        /**
	 * retrieve property, if not found, used default,
	 * @param strOption property tag
	 * @param nDefault if not found, return default value.
	 * @return returns specified value
	 */
        public int get(String strOption, int nDefault)
	{
		// The default is passed in as a string so that a missing key stores it. An empty value
		// falls back to nDefault, and a non-numeric value throws NumberFormatException.
		String strValue = get(strOption, Integer.toString(nDefault));
        if(strValue.isEmpty()){
            LOG.warn("get: " + strOption + " property is undefined, using default.");
            return nDefault;
        }else{
            return Integer.parseInt(strValue);
        }
	}

        /**
	 * retrieve property, if not found, used default,
	 * @param strOption property tag
	 * @param bDefault if not found, return default value.
	 * @return returns specified value
	 */
        public boolean get(String strOption, boolean bDefault)
	{
		String strValue = get(strOption, Boolean.toString(bDefault) );
        if(strValue.isEmpty()){
            LOG.warn("get: " + strOption + " property is undefined, using default.");
            return bDefault;
        }else{
            // Only "1", "-1" or "true" in any case give true. Any other text, "yes" included,
            // gives false.
            return (strValue.equals("1") || strValue.equals("-1") || strValue.toUpperCase().equals("TRUE"));
        }
	}

        /**
	 * retrieve property, if not found, used default,
	 * @param strOption property tag
	 * @param strDefault if not found, return default value.
	 * @return returns specified value
	 */
        public String get(String strOption, String strDefault)
	{
		// Lookup order is the exact key, then the lower-camel key ("Timeout" becomes "timeout"),
		// then a branded key found by suffix. A hit under an old or branded name is returned
		// without being copied to the new name.
		LOG.trace("get (in): prop=" + strOption + ", default=" + strDefault);
        
        String strValue = prop.getProperty(strOption);
        
        if ( strValue == null ) //no value for specified property.  Try old 'java-property-style-name'
        {
            String oldOption = strOption.substring(0, 1).toLowerCase() + strOption.substring(1);
            strValue = prop.getProperty(oldOption);
            if(strValue != null){ //Recognizing an old property name
                LOG.warn("get: Old property name detected, please change '" + oldOption + "' to '" + strOption + "'");
                LOG.trace("get (out): " + strValue);
                return strValue;
            }else{//Auto-correct 'branded' property name (e.g. 'nml-PropName' would auto-correct to 'PropName').
                String brandedOption = findBrandedProp( strOption );
                if (!brandedOption.isEmpty() ){
                    strValue = prop.getProperty(brandedOption);
                    LOG.trace("get (out): " + strValue);
                    return strValue;
                }
            }
            LOG.warn("get: " + strOption + " property not found, loading default.");
            // Stored so that later lookups hit directly and save writes the default into the file.
            prop.setProperty(strOption, strDefault);
            strValue = strDefault;
        }

		LOG.trace("get (out): " + strValue);
        
        return strValue;
	}

    /**
     * Get AutoLoadConfiguration flag
     * @return AutoLoadConfig flag
     */
    public boolean getAutoLoadConfig()
	{
        return (get(KEY_AUTOLOADCONFIG, false));
	}

    /**
     * Get Avalanche flag
     * @return Avalanche flag
     */
    public boolean getAvalancheEnabled()
	{
        return (get(KEY_AVALANCHE, false));
	}

    /**
     * Get BCDToASCII flag
     * @return BCDToASCII flag
     */
    public boolean getBCDToASCII()
	{
        return (get(KEY_BCDTOASCII, true));
	}

    /**
     * Get Bluetooth wait time (in milliseconds)
     * @return milliseconds
     */
    public int getBluetoothWaitTime()
	{
        return (get(KEY_BTWAITTIME, 1000));
	}
    
    /**
     * Get command timeout
     * @return command timeout
     */
    public int getCommandTimeout()
	{
        return (get(KEY_TIMEOUT, 5000));
	}

    /**
     * Get delay disable on partial label flag
     * @return delay disable on partial label flag
     */   
    public boolean getDelayDisable()
    {
        return (get(KEY_DELAYDISABLE, false));
    }
    
    /**
     * Get name of the ECI encoding file, if exists.  Otherwise, returns default value.
     * @return ECI filename
     */
    public String getECIEncodingFile()
    {
        // An empty value present in the file is also replaced by the default path.
        String sFile = get(KEY_ECIFILE, "./ECIEncoding.csv");
        if(sFile.isEmpty()){
            LOG.warn("getECIEncodingFile: " + KEY_ECIFILE + " property is undefined, using default.");
            return "./ECIEncoding.csv";
        }else{
            return sFile;
        }
    }

    /**
     * Get name of the IHS parser file, if exists.  Otherwise, returns default value.
     * @return IHS parser filename
     */
    public String getIHSParserFile()
    {
        String sFile = get(KEY_IHSPARSERFILE, "./IHSParser.csv");
        if(sFile.isEmpty()){
            LOG.warn("getECIEncodingFile: " + KEY_IHSPARSERFILE + " property is undefined, using default.");
            return "./IHSParser.csv";
        }else{
            return sFile;
        }
    }
    
    /**
     * Get the enable/disable poll rate
     * @return poll rate.
     */
    public int getEnableDisablePollRate()
    {
        // Any key ending in the old "Pole" spelling switches the whole lookup to the old names.
        // Both get calls always run, the inner one first, so a missing inner key gets its default
        // stored even when the outer key is set.
        boolean foundOld = false;
        for ( Object objKey : prop.keySet()) {
            String strKey = (String) objKey;
            if (strKey.endsWith("enableDisablePoleRate") || strKey.endsWith("enablePoleRate"))
            {
                foundOld = true;
                LOG.warn("Old property name detected, please change name from '" + strKey + "' to '" + strKey.replaceAll("Pole", "Poll") + "'");
            }
        }
        if (foundOld)
        {
            return get("enableDisablePoleRate", get("enablePoleRate", 1));
        }
        else
        {
            // The outer key wins, and EnablePollRate only supplies its default. For example, with
            // EnableDisablePollRate unset and EnablePollRate=5 the result is 5, and
            // EnableDisablePollRate is then stored as "5".
            return get(KEY_ENABLEDISABLEPOLLRATE, get(KEY_ENABLEPOLLRATE, 1));
        }
    }
    
    /**
     * Get the status of Enable/Disable polls flag.
     * @return  returns flag.
     */
    public boolean getEnableDisablePoll()
    {
        // Same old-spelling check and nested fallback as getEnableDisablePollRate, for the boolean
        // flag.
        boolean foundOld = false;
        for ( Object objKey : prop.keySet()) {
            String strKey = (String) objKey;
            if (strKey.endsWith("enableDisablePole") || strKey.endsWith("enablePole"))
            {
                foundOld = true;
                LOG.warn("Old property name detected, please change name from '" + strKey + "' to '" + strKey.replaceAll("Pole", "Poll") + "'");
            }
        }
        if (foundOld)
        {
            return get("enableDisablePole", get("enablePole", false));
        }
        else
        {
            return (get(KEY_ENABLEDISABLEPOLL, get(KEY_ENABLEPOLL, false)));
        }
    }
    
    /**
     * Get EnableECI flag
     * @return EnableECI flag
     */
    public boolean getEnableECI()
	{
        return (get(KEY_ENABLEECI, false));
	}
    
    /**
     * Get image location.
     * @return image location string.
     */
    public String getImageDestination()
    {
        // Returns "" when unset, so callers must treat that as no destination.
        return (get(KEY_IMAGEDEST, "")); //note: there is no default
    }
    
    /**
     * Get name of the info filename
     * @return Info Filename
     */
    public String getInfoFilename()
    {
        // The empty default is stored when the key is missing, but callers still get "info".
        String sName = get(KEY_INFOFILENAME, "");
        if(sName.isEmpty()){
            return "info";
        }else{
            return sName;
        }
    }

    /**
	 * getInputStream - open the given file for reading
	 * @param fileName String
	 * @return FileInputStream, or null on failure
	 */
        private FileInputStream getInputStream( String fileName )
        {
            // Returns null when the file is missing or access is denied. The caller closes the
            // stream.
            FileInputStream inStream = null;
            try
            {
                inStream = new FileInputStream( fileName );
            }
            catch( FileNotFoundException e )
            {
                LOG.error("getInputStream: Exception getting input stream. ", e);
            }
            catch( SecurityException se )
            {
                LOG.error("getInputStream: Security Exception. ", se);
            }

            return inStream;
        }

	/**
	 * obtain instance of singleton properties object
	 * @return the resulting instance
	 */
	public static synchronized DLSProperties getInstance()
	{
            // Created and loaded once, on first use. synchronized so that two threads cannot both
            // create and load it.
            if ( sm_instance == null )
            {
                sm_instance = new DLSProperties();
                sm_instance.load();
            }

            return sm_instance;
	}

    /**
     * Get name of the label identifiers file
     * @return Label identifiers filename
     */
    public String getLabelIdentifiersFile()
    {
        String sFile = get(KEY_LABELIDENTIFIER, "./LabelIdentifiers.csv");
        if(sFile.isEmpty()){
            LOG.warn("getLabelIdentifiersFile: " + KEY_LABELIDENTIFIER + " property is undefined, using default.");
            return "./LabelIdentifiers.csv";
        }else{
            return sFile;
        }
    }

    /**
     * Get delay wait time (in milliseconds)
     * @return milliseconds
     */
    public int getObjectWaitTime()
	{
        return (get(KEY_OBJWAITTIME, 100));
	}

    /**
	 * getOutputStream
	 * @param fileName String
	 * @return FileOutputStream, or null on failure
	 */
        private FileOutputStream getOutputStream( String fileName )
        {
            // FileOutputStream creates or truncates the file. null comes back on failure.
            FileOutputStream outStream = null;
            try
            {
                outStream = new FileOutputStream(fileName);
            }
            catch( FileNotFoundException e )
            {
                LOG.error("getOutputStream: Exception getting output stream. ", e);
            }
            catch( SecurityException se )
            {
                LOG.error("getOutputStream: Security Exception. ", se);
            }

            return outStream;
        }

    /**
     * Get poll rate for port change
     * @return Poll wait (in milliseconds)
     */
    public int getPortPollRate()
    {
        boolean foundOld = false;

        // Any key ending in the old "poleRateForPortChange" spelling switches the lookup to that
        // name.
        for ( Object objKey : prop.keySet()) {
            String strKey = (String) objKey;
            if (strKey.endsWith("poleRateForPortChange"))
            {
                foundOld = true;
                LOG.warn("Old property name detected, please change name to " + strKey.replaceAll("pole", "poll"));
            }
        }
        if (foundOld)
        {
            return get("poleRateForPortChange", 1000);
        }
         else
        {
             return get(KEY_PORTPOLLRATE, 1000);
        }
    }

    /**
     * Get post removal error events flag
     * @return Post removal error events flag
     */
    public boolean getPostRemovalEvents()
	{
        return (get(KEY_POSTREMEVENTS, false));
	}

    /**
     * Get the list of current properties
     * @return list of properties
     */
    public Properties getProps()
	{
        // Returns the live set, so changes made through it are seen by every getter and by save.
        return (prop);
	}

    /**
     * Get the list of current properties as an Enumeration
     * @return list of properties in an enumeration
     */
    public Enumeration getPropsEnum()
	{
        return (prop.propertyNames());
	}

    /**
     * Get record retry
     * @return record retry
     */
    public int getRecordRetry()
	{
        return (get(KEY_RECORDRETRY, 5));
	}

    /**
     * Get reset timeout
     * @return reset timeout
     */
    public int getResetTimeout()
	{
        return (get(KEY_RESETTIMEOUT, 60000));
	}

    /**
     * Get retry wait time (in milliseconds)
     * @return milliseconds
     */
    public int getRetryWaitTime()
    {
        return (get(KEY_RETRYWAITTIME, 1000));
    }

    /**
     * Get RFID max retry
     * @return RFID max retry
     */
    public int getRFIDMaxRetry()
    {
        return (get(KEY_RFIDMAXRETRY, 10));
    }

    /**
     * Get scale motion exception flag
     * @return scale motion exception
     */
    public boolean getScaleMotionException()
	{
        return (get(KEY_SCALEMOTIONEXCEPTION, false));
	}

    /**
     * Get Send Cooked Data flag
     * @return Send Cooked Data flag
     */
    public boolean getSendCookedData()
	{
        return (get(KEY_COOKEDDATA, false));
	}

    /**
     * Get Send Firmware Reset flag
     * @return Send Firmware Reset flag
     */
    public boolean getSendFirmwareReset()
	{
        return (get(KEY_SENDFWRESET, true));
	}

    /**
     * Get Send Nulls flag
     * @return Send Nulls flag
     */
    public boolean getSendNulls()
	{
        return (get(KEY_SENDNULLS, true));
	}

    /**
     * Get StatsOnClaim flag
     * @return StatsOnClaim flag
     */
    public boolean getStatsOnClaim()
	{
        return (get(KEY_STATSONCLAIM, true));
	}

        /**
         * Get suppress errors flag
         * @return boolean to suppress errors or not
         */
        public boolean getSuppressErrors()
	{
            return (get(KEY_SUPPRESSERR, false));
	}

    /**
     * Get name of the temp directory property, if exists.  Otherwise, returns default TEMP system env dir.
     * @return Temp dir; will be delimited by the OS separator char
     */
    public String getTempDir()
    {
        LOG.trace("getTempDir (in)");

        // Order is the TempDir property, then the TEMP variable on Windows (java.io.tmpdir if
        // reading it throws), else "/tmp". The result always ends with a separator.
        String sDir = get(KEY_TEMPDIR, "");
        if(sDir.isEmpty()){
            if ( File.separator.equals("\\") ) // windows
            {
                try {
                    sDir = System.getenv(ENV_TEMP);
                } catch ( Exception e ) {
                    LOG.warn("getTempDir: Could not retrieve environment variable, ", e);
                    LOG.debug("getTempDir: Using java.io.tmpdir property instead");
                    sDir = System.getProperty( "java.io.tmpdir" );
                }
            }else{//linux
                sDir = "/tmp";
            }
        }
        // Either slash counts as already terminated. For example, "C:\Temp" becomes "C:\Temp\",
        // but "/var/tmp/" is kept as it is.
        if( !(sDir.endsWith("\\") || sDir.endsWith("/")) ){
            sDir += File.separator;
        }
        
        LOG.trace("getTempDir (out)");
        
        return (sDir);
    }
    /**
     * Get UseClaimLockFile flag
     * @return UseClaimLockFile flag
     */
    public boolean getUseClaimLockFile()
	{
        return (get(KEY_LOCKFILE, false));
	}
    
    /**
     * Load properties
     */
    protected void load()
    {
        // The file name is the branding prefix plus ".properties". A missing file or a read error
        // leaves the set empty, so every getter returns its default.
        Branding oBr = Branding.getInstance();
        // This is the NML/DLS properties file.
        String sPropFile = oBr.getBrandingPrefix() + ".properties";
        
        InputStream inProp = null;

        try
        {
            // Created before the file lookup, so prop is non-null after load even when nothing is
            // found.
            prop = new SortedProperties();
            String file = DLSResource.findResourceFile(sPropFile);
            if (!file.isEmpty()) {                
                inProp = getInputStream(file);
            } else {
                LOG.error("Unable to locate " + sPropFile + " file on the system.");
                //use defaults - nothing found
            }
            if ( inProp != null )
            {
                LOG.info("load: Loading properties from " + file);
                prop.load( inProp );
            }
        }
        catch( IOException ioe )
        {
            LOG.error("load: Exception loading file. ", ioe);
        }
        finally
        {
            FunctionLib.cleanup( inProp );
        }
    }

    public void save()
    {
        Branding oBr = Branding.getInstance();
        String sPropFile = oBr.getBrandingPrefix() + ".properties";
        
        // Fallback order is the bare name relative to the working directory, then the class path
        // location if one was found, then the same name in java.io.tmpdir.
        FileOutputStream outProp = getOutputStream( sPropFile );
        if ( outProp == null )
        {
            if ( strClasspathLocation != null )
            {
                outProp = getOutputStream( strClasspathLocation );
            }
            if ( outProp == null )
            {
                String tempFile = tempFile();
                outProp = getOutputStream( tempFile );
            }
        }

        try
        {
            String sOut = oBr.getBrandedProduct() + " properties file.  Copyright (C) " + oBr.getBrandingName();
            prop.store(outProp, sOut);
        }
        catch( IOException ex )
        {
            LOG.error("save: Exception saving file. ", ex);
        }
        finally
        {
            FunctionLib.cleanup( outProp );
        }
    }

    /**
     * sets the required property to the specified value
     * @param strOption Internal JPOS version of property
     * @param strValue value for property
     */
    public void set( String strOption, String strValue )
	{
        // Changes only the in-memory set. Nothing reaches the file until save.
        prop.setProperty( strOption, strValue );
	}

    /**
     * sets the required property to the specified value
     * @param strOption Internal JPOS version of property
     * @param bValue boolean value for property (converted to string)
     */
    public void set( String strOption, boolean bValue )
	{
        // Written as "true" or "false", which the boolean get reads back unchanged.
        String strValue = bValue ? "true" : "false";
		set(strOption, strValue);
	}

    /**
     * sets the required property to the specified value
     * @param strOption Internal JPOS version of property
     * @param nValue int value for property (converted to string)
     */
    public void set( String strOption, int nValue )
	{
		String strValue = Integer.toString(nValue);
		set(strOption, strValue);
	}

    /**
     * Builds java.io.tmpdir plus the properties file name, adding a separator only if tmpdir lacks
     * one. The TempDir property is not consulted.
     */
    public String tempFile(){
        Branding oBr = Branding.getInstance();
        String sPropFile = oBr.getBrandingPrefix() + ".properties";
        
        String tempDir = System.getProperty( "java.io.tmpdir" );
        String separator = System.getProperty("file.separator");
        String tempFile = tempDir +
                          ((tempDir.endsWith(separator) ? "" : separator)) +
                          sPropFile;
        return tempFile;
    }

}
