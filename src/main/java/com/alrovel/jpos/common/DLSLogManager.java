package com.alrovel.jpos.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This class is meant to serve as a simple logging manager for debugging.  It
 * implements singleton design pattern.  in, out, trace and log are for 
 * symmetrical function calls and log files entries.  Note: each of the logging
 * calls will do nothing at all unless the trace level is sufficiently high!  
 * To avoid runtime penalties for leaving them in the product, either set the
 * trace level low or wrap the calls in nested if blocks via exposing the 
 * trace level!
 */
public class DLSLogManager 
{
  /** Error condition trace level.  Higher level traces include this as well. */
  public final int levelErrors = 1;
  /** Symmeterical agent trace level.  Higher level traces include this as 
   * well. */
  public final int levelLog = 2;
  /** Symmeterical method trace level.  Higher level traces include this as 
   * well. */
  public final int levelTrace = 3;
  /** Non-symmetric flow trace level.  Higher level traces include this as 
   * well. */
  public final int levelFlow = 4;
  
  private int traceLevel = levelFlow;
  private int logFiles = 5,
              nSizeCheckWrites = 0,
              nMaxFileSize = 50, // megabytes
              nUpdatePercentage = 5;
  
  private FileWriter outFile;

  private String strLastLogDate,
                 strCurLogDate,
                 strLogFile = "",
                 strTmp;
  
  public String strOS = null,
                strOSVER = null,
                strJVMVER = null;
  
  public String strDestLogFileDir = "",
                strLogFileDir = "",
                strParentPath = "",
                sLogicalName = "None",
                sysFileSeparator = "";
  
  private boolean bTraceSource = true,
                  bTrimSource = true,
                  bRotateFiles = false,
                  bFWBusy = false;
  
  private int nWrites = 0;
  
  private int nFlush = 1;
  
  private File dirs;  
                  
  public Float dVer = new Float(0.0f),
               dJVMVer = new Float(0.0f);
  
  /**
   * Date format to print for each log item.
   */
  private DateFormat dateFormat = 
    new SimpleDateFormat( "MM/dd/yy HH:mm:ss.SSS" );

  /** Singleton instance to return. */
  private static DLSLogManager sm_instance;
  
  /**
   * Names of the objects that appear in the log files, keyed by the
   * hashcode() of each object.
   */  
  private HashMap<Object, String> classNames = new HashMap<Object, String>();

  
  /** Private constructor to honor the Singleton pattern this is. */
  private DLSLogManager()
  {
  }

  /**
   * Only the constructor's effect matters; the instance is discarded.
   */
  public void writeLibraryPath(){
	  @SuppressWarnings("unused")
	  JavaLibraryPath jlp = new JavaLibraryPath();
  }
  
  
  /** Stores a log name for the object made of its short class name and the
   * given name. */
  public void setLookupName(Object o, String name)
  {
    String strTmp = o.getClass().getName();
    strTmp = strTmp.substring(strTmp.lastIndexOf('.') + 1);
    strTmp += " : " + name;
    classNames.put(new Integer(o.hashCode()), strTmp);
  }
  
  /** Accesses the hash for the appropriate name.  If none is stored yet, the
   * short class name of the object is stored and used. */
  private String lookupName(Object o)
  {
    // Names are keyed by the boxed hashCode, so distinct objects with equal hash codes share one
    // name.
    String strTmp = classNames.get(new Integer(o.hashCode()));
    
    // create a name, if none exists
    if (strTmp == null)
    {
      // Use Java's rtti to examine the object
      strTmp = o.getClass().getName();
      
      // remove all upto the classname itself
      strTmp = strTmp.substring(strTmp.lastIndexOf('.') + 1);
      
      // store it in the map for later. 
      classNames.put(new Integer(o.hashCode()), strTmp);
    }
    
    // Produce a client-specific name if this is the DLS assembly
    Branding brand = Branding.getInstance();
    // The branding prefix replaces only a leading "DLS". It is applied on each lookup and never
    // stored in the map.
    String strPrefix = brand.getBrandingPrefix().toUpperCase();
    if ((!strPrefix.equals("DLS")) && strTmp.startsWith("DLS"))
    {
      strTmp = strTmp.replaceFirst("DLS", strPrefix);
    }
    
    return strTmp;
  }

  /** Resets a name for a value already known to the short class name. */
  public void resetName(Object o)
  {
    String strTmp = o.getClass().getName();
    strTmp = strTmp.substring(strTmp.lastIndexOf('.') + 1);
    // Autoboxes to Integer, so it uses the same key as setLookupName and lookupName.
    classNames.put(o.hashCode(), strTmp);
  }

  /** Write the given name as a new entry.  Use this for all trace logging that
   * isn't of the trivial IN/OUT form.
   * @param strInd One of the in, out, log or trace static strings
   * @param obj Reference to the object being logged for
   * @param nLevel trace level to be logged with the message
   * @param strName {@link String} name to write behind the indicator.
   */
	private void log(String strInd, Object obj, int nLevel, String strName) {
		// Writes only when the level allows it and a file is open. If opening failed, or the
		// configured trace level is 0, outFile stays null and every call does nothing. This method
		// is not synchronized; the public synchronized wrappers serialize access to the shared
		// writer and counters.
		if ((traceLevel >= nLevel) && (outFile != null)) {
			strCurLogDate = dateFormat.format(new Date());

			bRotateFiles = false;

			// The first eight characters are the MM/dd/yy part of the timestamp, so the first
			// write after the day changes rotates the file.
			if ((strCurLogDate.substring(0, 8).compareTo(strLastLogDate
					.substring(0, 8)) != 0)) {
				bRotateFiles = true;
			}

			// The file size is checked on the first write and then every 500 writes, rather than
			// on every entry.
			if ((nSizeCheckWrites >= 500) || (nSizeCheckWrites == 0)) {
				nSizeCheckWrites = 0;
				File f = new File(strLogFile);
				// The limit is in megabytes; the default of 50 gives 50 * 1048576 = 52,428,800
				// bytes.
				if (f.length() > (nMaxFileSize * 1048576)) {
					bRotateFiles = true;
				}
			}

			// The writer is closed before rotation so the current file can be renamed. It is then
			// reopened in append mode under the same name, which creates a fresh file. Failures
			// are ignored.
			if (bRotateFiles) {
				try {
					outFile.close();
				} catch (IOException e) {
				}
				rotateLogFiles();
				try {
					outFile = new FileWriter(strLogFile, true);
				} catch (IOException e) {
				}
			}

			nSizeCheckWrites++;

			try {
				if (bTraceSource) {
					if (obj != null) {
						strTmp = lookupName(obj)	+ "[oid:" + obj.hashCode()+ " tid:"	+ Thread.currentThread().getId() + "] ";
					} else {
						strTmp = "";
					}
					// With source tracing on, an entry reads like "DLSScanner[oid:123 tid:7] :
					// text". A null object gives just ": text".
					strName = strTmp + ": " + strName;
				}
				// Entries always end in CR LF, whatever the platform.
				outFile.write(strCurLogDate + " " + strInd + " " + strName	+ "\r" + "\n" );
				nWrites++;
				// Flushes every nFlush writes. A value of 0 or below never flushes explicitly and
				// leaves it to the writer.
				if ((nFlush > 0) && (nWrites >= nFlush)) {
					outFile.flush();
					nWrites = 0;
				}
			} catch (IOException e) {
			}

			// Kept for the day-change comparison on the next entry.
			strLastLogDate = strCurLogDate;
		}
	}  
  
  /** Error log record
   * @param obj Reference to the object being logged for
   * @param strParam text of the error.
   */
	public synchronized void error(Object obj, String strParam) {
		if (traceLevel >= levelErrors) {
			log("*ERR*", obj, levelErrors, strParam);
		}
	}
  
  /** Result assignment log record
   * @param obj Reference to the object being logged for
   * @param strParam text to log.
   */
  public synchronized void log(Object obj , String strParam)
  {
    if (traceLevel >= levelLog)
      log("^", obj, levelLog, strParam);
  }
  
  /** Parametrerization log record
   * @param obj Reference to the object being logged for
   * @param strParam String describing the parameter
   */
  public synchronized void trace(Object obj, String strParam)
  {
    if (traceLevel >= levelTrace)
      log("=", obj, levelTrace, strParam);
      
  }
  
  /** Symmetrical <i>in</i> for method entry logging.  
   * @param obj Reference to the object being logged for
   * @param strMethodName {@link String} name of the function called.
   */
  public synchronized void in(Object obj, String strMethodName)
  {
    if (traceLevel >= levelFlow)
      log("+", obj, levelFlow, strMethodName); 
  }

  /** Symmetrical <i>out</i> for the method return logging
   * @param obj Reference to the object being logged for
   * @param strMethodName {@link String} name of the function returned from.
   */
  public synchronized void out(Object obj, String strMethodName)
  {
    if (traceLevel >= levelFlow)
      log("-", obj, levelFlow, strMethodName); 
  }
  
  public synchronized boolean getFWBusy() {
	  return(bFWBusy);
  }
  
  /**
   * Not synchronized. Rotation can close and replace the returned writer at any time.
   */
  public FileWriter getoutFile() {
	  return(outFile);
  }
  
  
  public synchronized void setFWBusy(boolean bBusy) {
	  bFWBusy = bBusy;
	  return;
  }
  
  public synchronized int getUpdatePercentage() {
	  return(nUpdatePercentage);
  }
  
  
  
  private void openLog() 
  {
	strOS = System.getProperty("os.name").toUpperCase();
	strJVMVER = System.getProperty("java.class.version");
	dJVMVer = new Float(strJVMVER);
	dVer = new Float(0.0f);
	String strAPPDATA = null;
	strOSVER = System.getProperty("os.version");
	
	sysFileSeparator = File.separator;
	
	// On backslash-separator systems, the leading number of os.version (for example "6.1") is kept
	// for the temp-directory choice below.
	if (File.separatorChar == '\\')
	{
		String [] splitStrOSVER = strOSVER.split(" ");
		if(splitStrOSVER.length > 1) {
			dVer = new Float(splitStrOSVER[0]);
		}
		else {
			dVer = new Float(strOSVER);
		}	
	}
	
	Branding oBr = Branding.getInstance();
	String sPre = oBr.getBrandingPrefix();
	String sProp = null;

	// Any exception in this block is swallowed, leaving the values read so far plus the defaults.
	try 
	{
	  DLSProperties options = DLSProperties.getInstance();
	  // Keys are built from the branding prefix, for example
	  // "com.alrovel.jpos.common.LogManager.MaxFileSizeInMegabytes" for the prefix "dls".
	  sProp = "com." + sPre + ".jpos.common.LogManager.MaxFileSizeInMegabytes";
	  nMaxFileSize = options.get(sProp, 50);
      sProp = "com." + sPre + ".jpos.common.LogManager.TraceLevel";
      String strTemp = options.get(sProp, Integer.toString(levelFlow));
      try
      {
    	  traceLevel = Integer.parseInt(strTemp);
      }
      catch(NumberFormatException nfe)
      {    	  	
    	  // Allow default to stand
    	  traceLevel = levelFlow;
      }     
      
      sProp = "com." + sPre + ".jpos.common.LogManager.LogFilesToKeep";
      strTemp = options.get(sProp, "5");
      try
      {
    	  logFiles = Integer.parseInt(strTemp);
      }
      catch(NumberFormatException nfe)
      {    	  	
    	  // Allow default to stand
    	  logFiles = 5;
      }

      sProp = "com." + sPre + ".jpos.common.LogManager.NumberOfWritesBeforeFlush";
      strTemp = options.get(sProp, "1");
      
      try
      {
    	  nFlush = Integer.parseInt(strTemp);
      }
      catch(NumberFormatException nfe)
      {    	  	
    	  // Allow default to stand
    	  nFlush = 1;   	  
      }

      sProp = "com." + sPre + ".jpos.common.LogManager.TraceSourceName";
      strTemp = options.get(sProp, "true");
      strTemp = strTemp.toUpperCase();
      // Only "true" in any case, or "1", enables the option; anything else disables it.
      if ((strTemp.compareTo("TRUE") == 0) || (strTemp.compareTo("1")==0))
      {
    	  bTraceSource = true;
      }
      else
      {
    	  bTraceSource = false;
      }
 
      sProp = "com." + sPre + ".jpos.common.LogManager.TrimSourceName";
      strTemp = options.get(sProp, "true");
      strTemp = strTemp.toUpperCase();
      if ((strTemp.compareTo("TRUE") == 0) || (strTemp.compareTo("1")==0))
      {
    	  bTrimSource = true;
      }
      else
      {
    	  bTrimSource = false;
      }

      sProp = "com." + sPre + ".jpos.common.LogManager.UpdatePercentage";
      nUpdatePercentage = options.get(sProp, 5);
    
      // A trace level of 0 leaves openLog here, before any file is opened, which disables all
      // logging.
      if (traceLevel == 0)
      {
        return;
      }
      
      sProp = "com." + sPre + ".jpos.common.LogManager.LogFile";
      strLogFile = options.get(sProp, "jpostrace.log");

	  sProp = "com." + sPre + ".jpos.common.LogManager.LogDir";
	  strLogFileDir = options.get(sProp, "");
	 
	  File dirTest = null;
	  // These locals shadow the fields of the same names; this dVer decides the temp directory
	  // below.
	  Float dVer = new Float(0.0f);	
	  String strOSVER = System.getProperty("os.version");
	
	  
	  if (File.separatorChar == '\\')
	  {
		  String [] splitStrOSVER = strOSVER.split(" ");
		  if(splitStrOSVER.length > 1) {
			  dVer = new Float(splitStrOSVER[0]);
		  }
		  else {
			  dVer = new Float(strOSVER);
		  }	
	  }

	  // Adds a trailing separator so the file name can be appended directly below.
	  if(!strLogFileDir.isEmpty()){
		  if(!strLogFileDir.endsWith("/") && !strLogFileDir.endsWith("\\")){
			  strLogFileDir = strLogFileDir + File.separator;
		  }	  
	  }
	  dirTest = new File(strLogFileDir);
	  // Falls back when the directory is unset, missing or not writable. Windows 6.0 and later
	  // uses java.io.tmpdir, anything else uses /tmp/.
	  if(strLogFileDir.isEmpty() || !dirTest.isDirectory() || dirTest.canWrite() == false)
	  {
		  // fall back to the temporary directory
		  strLogFileDir = "/tmp/";
		  if(strOS.toUpperCase().contains("WINDOWS") && dVer.floatValue() >= 6.0) {
			strLogFileDir = System.getProperty("java.io.tmpdir");
		  }
		  escapePath(strLogFileDir);
		  dirTest = new File(strLogFileDir);
	  }
	  
	  // These checks only report to stdout; opening the file is still attempted.
	  if(!dirTest.isDirectory())
	  {
		  System.out.printf("Log directory does not appear to be a true directory\n");
	  }

	  if(!dirTest.canWrite())
	  {
		  System.out.printf("Log directory does not appear to be writable\n");
	  }
	  

	  if(strLogFileDir.length() != 0)
		  strLogFile = strLogFileDir + strLogFile;

	} 
	catch (Exception e) 
	{
	}

	try 
	{
      // A missing file throws here and skips rotation. A file whose first dated line does not
      // start with today's date part is rotated away.
      BufferedReader inFile = new BufferedReader(new FileReader(strLogFile));

      // skip the blank and '*' lines of a session header; the next line starts with its date
      String strInDate = inFile.readLine();
      while (strInDate != null && (strInDate.trim().length() == 0 || strInDate.startsWith("*")))
        strInDate = inFile.readLine();
      inFile.close();

      // strCurLogDate must already be set; getInstance sets it before calling openLog.
      if (strInDate == null || !strInDate.startsWith(strCurLogDate.substring(0, 8)))
      {
        rotateLogFiles();
      } 
    }
    catch (IOException e) 
    {
    }

    try 
    {
      outFile = new FileWriter(strLogFile, true);
      try 
      {
    	if (File.separatorChar == '\\')
    		Runtime.getRuntime().exec("chmod 666 " + strLogFile);
      }
      catch(Exception e) {
  	  }
      
      // Seeds strLastLogDate so the first day comparison in log has a value.
      strCurLogDate = dateFormat.format( new Date() );
      strLastLogDate = strCurLogDate;      
      outFile.write("    \r\n\r\n***********************************************************\r\n"); 
      outFile.write(strCurLogDate + 
        "     Start Of Session Log" +
        "\r\n***********************************************************\r\n\r\n");

    } 
    
    catch (FileNotFoundException fnfe)
    {
      outFile = null;      
    }
    catch (IOException e) 
    {
      outFile = null;
    }

  }
  
  
  /**
   * Ensures leading and trailing separators and converts the other separator style. For example,
   * "/tmp" becomes "/tmp/".
   */
  private String escapePath(String sTempDir)
  {
	  if(File.separatorChar == '\\')
	  {
          if (!sTempDir.startsWith("\\"))
              sTempDir = sysFileSeparator + strLogFileDir;
          if (!sTempDir.endsWith("\\"))
              sTempDir += sysFileSeparator;

          sTempDir = sTempDir.replace("/", sysFileSeparator);

          int charCount = sTempDir.split("\\\\",-1).length-1;
            if (!sTempDir.endsWith("\\") && charCount == 1){
                    sTempDir += sysFileSeparator;
          }
	  }
	  else
	  {
	  	  if (!sTempDir.startsWith("/"))
	  		  sTempDir = sysFileSeparator + strLogFileDir;
	  	  if (!sTempDir.endsWith("/"))
	  		  sTempDir += sysFileSeparator;

	  	  sTempDir = sTempDir.replace("\\\\", sysFileSeparator);

		  int charCount = sTempDir.split("/",-1).length-1;
		  if (!sTempDir.endsWith("/") && charCount == 1){
		  	  sTempDir += sysFileSeparator;
		  }
	  }
	  
	  return sTempDir;
  }
  

// Shifts the numbered log files up by one, keeping logFiles of them
private void rotateLogFiles() 
{
  // A name without an extension in its last part is numbered at its end: "trace" gives "trace1".
  int period = strLogFile.lastIndexOf('.');
  if (period <= Math.max(strLogFile.lastIndexOf('/'), strLogFile.lastIndexOf('\\')))
    period = strLogFile.length();
  String strRoot = strLogFile.substring(0, period);
  String strExt = strLogFile.substring(period);

  // delete last log file
  String strLastFile = strRoot + Integer.toString(logFiles) + strExt;
  File lastFile = new File(strLastFile);
  lastFile.delete();

  // Works from the highest number down so no rename overwrites a file not yet moved. For
  // "jpostrace.log" with 5 kept: jpostrace5 is deleted, 4→5, …, 1→2, then the current file becomes
  // jpostrace1.log. Rename results are not checked.
  for (int i = logFiles; i > 1; i--) 
  {
    String strFile1 = strRoot + Integer.toString(i - 1) + strExt;
    String strFile2 = strRoot + Integer.toString(i) + strExt;
    File fOld = new File(strFile1);
    File fNew = new File(strFile2);
    fOld.renameTo(fNew);
  }

  File currentFile = new File(strLogFile);
  currentFile.renameTo(new File(strRoot + Integer.toString(1) + strExt));
}

  /** Singleton access to reference to this object
   * @return a reference to the log manager
   */
  public synchronized static DLSLogManager getInstance()
  {
    boolean updateLibraryPath = false;
    // Creation happens under the class lock. strCurLogDate is set before openLog because openLog
    // reads it.
    if (sm_instance == null)
    {
      sm_instance = new DLSLogManager();
      sm_instance.strCurLogDate = sm_instance.dateFormat.format( new Date() );
      sm_instance.openLog();
      updateLibraryPath = true;
    }
    
    // The library path is written only when the instance is first created.
    if (updateLibraryPath)
    	sm_instance.writeLibraryPath();

    return sm_instance;
  }
}
