/*
 * Turns a map of device properties into a WMI class declaration and one instance in MOF text,
 * writes both to a single file in the temp directory and compiles that file with mofcomp.exe.
 * CreateWMIScannerFile and CreateWMIScaleFile differ only in the headers they start from. Each
 * builds the class text and the instance text side by side from the same keys, then passes them to
 * WriteMOFfile and hands the returned path to CallWMI. The map must hold DeviceID, which becomes
 * the key property.
 */
package com.alrovel.jpos.service;

import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.FunctionLib;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WMIService {

    // Initialized here because the header fields below are built from it before the constructor runs
    private String sep = System.getProperty("line.separator");
    private DLSProperties options = null;
    private static final Logger LOG = LogManager.getLogger(WMIService.class);
    
    /**
     * Each class header ends with an open qualifier block marking read and key. MOF applies that
     * block to the next property, so the creators must declare DeviceID immediately after the
     * header.
     */
    private final String SCANNER_CLASS_HEADER = 
                    "#PRAGMA AUTORECOVER" + sep
                    + "#pragma classflags(\"forceupdate\")" + sep
                    + "#pragma namespace (\"\\\\\\\\.\\\\Root\\\\CIMV2\")" + sep
                    + "[" + sep
                    + "\tDescription (\"The JPOS Scanner Class describes characteristics of Scanner devices.\"):" + sep
                    + "\tToSubClass" + sep
                    + "]" + sep
                    + "class UPOS_Scanner" + sep
                    + "{" + sep
                    + "\t[" + sep
                    + "read, key," + sep
                    + "\t\tDescription(\"The Device ID Must be unique for each storage instance\"):" + sep
                    + "\t\tDisableOverride ToSubClass" + sep
                    + "\t]" + sep
                    ;

    private final String PORTAL_SCANNER_CLASS_HEADER = 
                    "#PRAGMA AUTORECOVER" + sep
                    + "#pragma classflags(\"forceupdate\")" + sep
                    + "#pragma namespace (\"\\\\\\\\.\\\\Root\\\\CIMV2\")" + sep
                    + "[" + sep
                    + "\tDescription (\"The JPOS Portal Scanner Class describes characteristics of Portal Scanner devices.\"):" + sep
                    + "\tToSubClass" + sep
                    + "]" + sep
                    + "class UPOS_Portal_Scanner" + sep
                    + "{" + sep
                    + "\t[" + sep
                    + "read, key," + sep
                    + "\t\tDescription(\"The Device ID Must be unique for each storage instance\"):" + sep
                    + "\t\tDisableOverride ToSubClass" + sep
                    + "\t]" + sep
                    ;

    private final String RFID_SCANNER_CLASS_HEADER = 
                    "#PRAGMA AUTORECOVER" + sep
                    + "#pragma classflags(\"forceupdate\")" + sep
                    + "#pragma namespace (\"\\\\\\\\.\\\\Root\\\\CIMV2\")" + sep
                    + "[" + sep
                    + "\tDescription (\"The JPOS RFID Scanner Class describes characteristics of RFID Scanner devices.\"):" + sep
                    + "\tToSubClass" + sep
                    + "]" + sep
                    + "class UPOS_Portal_Scanner" + sep
                    + "{" + sep
                    + "\t[" + sep
                    + "read, key," + sep
                    + "\t\tDescription(\"The Device ID Must be unique for each storage instance\"):" + sep
                    + "\t\tDisableOverride ToSubClass" + sep
                    + "\t]" + sep
                    ;

    private final String SCALE_CLASS_HEADER = 
                    "#PRAGMA AUTORECOVER" + sep
                    + "#pragma classflags(\"forceupdate\")" + sep
                    + "#pragma namespace (\"\\\\\\\\.\\\\Root\\\\CIMV2\")" + sep
                    + "[" + sep
                    + "\tDescription (\"The JPOS Scale Class describes characteristics of Scale devices.\"):" + sep
                    + "\tToSubClass" + sep
                    + "]" + sep
                    + "class UPOS_Scale" + sep
                    + "{" + sep
                    + "\t[" + sep
                    + "read, key," + sep
                    + "\t\tDescription(\"The Device ID Must be unique for each storage instance\"):" + sep
                    + "\t\tDisableOverride ToSubClass" + sep
                    + "\t]" + sep
                    ;

    /**
     * Placed before every property other than DeviceID, making it writable and inherited by
     * subclasses.
     */
    private final String CLASS_ATTRIBUTE = 
                    "[write (true): ToSubClass]" + sep
                    ;
    
    /**
     * Closes the class declaration; instance blocks are closed with the same text written inline.
     */
    private final String TERMINATOR = 
                    "};" + sep
                    ;

    /**
     * Each instance header starts with a line separator, which sets the instance block apart from
     * the class text it follows in the file.
     */
    private final String SCALE_INSTANCE_HEADER = sep + "instance of UPOS_Scale" + sep + "{" + sep;
    private final String SCANNER_INSTANCE_HEADER = sep + "instance of UPOS_Scanner" + sep + "{" + sep;
    private final String PORTAL_SCANNER_INSTANCE_HEADER = sep + "instance of UPOS_Portal_Scanner" + sep + "{" + sep;
    private final String RFID_SCANNER_INSTANCE_HEADER = sep + "instance of UPOS_RFID_Scanner" + sep + "{" + sep;

    public WMIService() {
    	// Field initializers, including the headers built from sep, have already run by now, so
    	// this assignment only affects text appended later.
    	sep = System.getProperty("line.separator");
        // options supplies the temp directory that WriteMOFfile writes into.
        options = DLSProperties.getInstance();
    }
    
    /**
     * Builds and compiles the scanner class and one instance. For {DeviceID="A1", Caption="Main",
     * PowerNotify=1}, the class gets string DeviceID, then string Caption and uint32 PowerNotify,
     * each under the write qualifier. The instance gets DeviceID = "A1"; Caption = "Main";
     * PowerNotify = 1;. The order of the properties follows the order in which the map yields its
     * keys. A failed compile is only logged.
     */
    public void CreateWMIScannerFile(Map<String, Object> wmiHashMap) {
        
 		LOG.trace("CreateWMIScannerFile (in)");
 		StringBuilder oSc = new StringBuilder(SCANNER_CLASS_HEADER);
    	StringBuilder oSi = new StringBuilder(SCANNER_INSTANCE_HEADER);
        
 		// Throws NullPointerException when DeviceID is missing or null, before any file is
 		// written.
 		String sId = wmiHashMap.get("DeviceID").toString();

 		// Declared first so that the read/key qualifier left open by the header applies to it.
 		oSc.append("string DeviceID;"); oSc.append(sep);

    	oSi.append(" DeviceID = \"");
    	oSi.append(sId);
    	oSi.append("\";");
    	oSi.append(sep);

        // Every key but DeviceID is declared with its type and gets its instance value.
        Enumeration e = Collections.enumeration(wmiHashMap.keySet());
        if (e.hasMoreElements()) {
            String key;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                // Skipped because DeviceID was already declared and assigned above; emitting it
                // again would declare it twice.
                if (key.equals("DeviceID")) {
                    continue;
                }
                
                oSc.append(CLASS_ATTRIBUTE);

                Object ob = wmiHashMap.get(key);
                oSi.append(" ");
                oSi.append(key);
                oSi.append(" = ");
                // Booleans are written bare as true or false, Strings inside double quotes, and
                // Integers bare with the uint32 type.
                if (ob instanceof Boolean) {
                    oSc.append("boolean "); 
                    oSc.append(key);
                    oSc.append(";");
                    oSc.append(sep);

                    oSi.append(ob);
                    oSi.append(";");
                    oSi.append(sep);
                } else if (ob instanceof String) {
                    oSc.append("string "); 
                    oSc.append(key);
                    oSc.append(";");
                    oSc.append(sep);

                    oSi.append("\"");
                    oSi.append(ob);
                    oSi.append("\";");
                    oSi.append(sep);
                } else if (ob instanceof Integer) {
                    oSc.append("uint32 "); 
                    oSc.append(key);
                    oSc.append(";");
                    oSc.append(sep);
                    oSi.append(ob);
                    oSi.append(";");
                    oSi.append(sep);
                }
            }
        }

        // After this, the class text and the instance text are each a complete block ending in };.
        oSc.append(TERMINATOR);
        oSi.append("};");
        oSi.append(sep);
        
        // The class and the instance go into one file, so a single mofcomp run defines the class
        // and fills in the instance.
        String sWriteFile = WriteMOFfile(oSc.toString(), oSi.toString());
        boolean bCallWMI = CallWMI( sWriteFile );
        if( !bCallWMI ) {
        	LOG.warn("CreateWMIScannerFile: mofcomp.exe failed on " + sWriteFile);
        }
        LOG.trace("CreateWMIScannerFile (out)");
    }

    /**
     * Builds the same way as CreateWMIScannerFile but starts from the scale headers, giving a
     * UPOS_Scale class and instance.
     */
    public void CreateWMIScaleFile(Map<String, Object> wmiHTable) {
	    LOG.trace("CreateWMIScaleFile (in)");
	    StringBuilder oSc = new StringBuilder(SCALE_CLASS_HEADER);
	        StringBuilder oSi = new StringBuilder(SCALE_INSTANCE_HEADER);
	        
	    // A missing or null DeviceID throws NullPointerException here, just as in the scanner
	    // path.
	    String sId = wmiHTable.get("DeviceID").toString();
	
	    oSc.append("string DeviceID;"); oSc.append(sep);
	
	    oSi.append(" DeviceID = \"");
	    oSi.append(sId);
	    oSi.append("\";");
	    oSi.append(sep);
	
	    Enumeration e = Collections.enumeration(wmiHTable.keySet());
	    String key;
	    while (e.hasMoreElements()) {
	        key = (String) e.nextElement();
	        if (key.equals("DeviceID")) {
	            continue;
	        }
	        oSc.append(CLASS_ATTRIBUTE);
	
	        Object ob = wmiHTable.get(key);
	        oSi.append(" ");
	        oSi.append(key);
	        oSi.append(" = ");
	        if (ob instanceof Boolean) {
	            oSc.append("boolean "); 
	            oSc.append(key);
	            oSc.append(";");
	            oSc.append(sep);
	
	            oSi.append(ob);
	            oSi.append(";");
	            oSi.append(sep);
	        } else if (ob instanceof String) {
	            oSc.append("string "); 
	            oSc.append(key);
	            oSc.append(";");
	            oSc.append(sep);
	
	            oSi.append("\"");
	            oSi.append(ob);
	            oSi.append("\";");
	            oSi.append(sep);
	        } else if (ob instanceof Integer) {
	            oSc.append("uint32 "); 
	            oSc.append(key);
	            oSc.append(";");
	            oSc.append(sep);
	
	            oSi.append(ob);
	            oSi.append(";");
	            oSi.append(sep);
	        }
	    }
	
	    oSc.append(TERMINATOR);
	    oSi.append("};");
	    oSi.append(sep);
	    
	    String sWriteFile = WriteMOFfile(oSc.toString(), oSi.toString());
	    boolean bCallWMI = CallWMI( sWriteFile );
	    if( !bCallWMI ) {
	    	LOG.warn("CreateWMIScannerFile: mofcomp.exe failed on " + sWriteFile);
	    }
	    LOG.trace("CreateWMIScaleFile (out)");
	}

    /**
     * Writes the class text followed by the instance text to DatalogicScanner.MOF, replacing any
     * earlier content, and returns the path. Both creators use the same file name.
     */
    private String WriteMOFfile(String sClass, String sInstance) {
        LOG.trace("WriteMOFfile (in): " + sClass + ", " + sInstance);
        String tempDir = options.getTempDir();
        Writer output = null;
        String sWMIfilename = "DatalogicScanner.MOF";
        
        // tempDir is joined with no separator, so it must end with one: C:\tmp would give
        // C:\tmpDatalogicScanner.MOF.
        sWMIfilename = tempDir + sWMIfilename;
        File file = new File(sWMIfilename);
        try {
            output = new BufferedWriter(new FileWriter(file));
            output.write(sClass + sInstance);
        } catch (IOException ex) {
            LOG.error("Error creating " + file.getName(), ex);
        } finally {
            // Runs on both success and failure; output is still null if the FileWriter could not
            // be opened.
            FunctionLib.cleanup(output);
        }  
        LOG.trace("WriteMOFfile (out): " + sWMIfilename );
        return sWMIfilename;
    }
    
	/**
	 * Runs mofcomp.exe from the Windows directory on the given file. It returns false only when
	 * starting the process or reading its output throws IOException. The exit code is not read, so
	 * a file that fails to compile still yields true.
	 */
	private boolean CallWMI(String filename) {
    	LOG.trace("CallWMI (in): "+filename);
    	boolean retValue = true;
		BufferedReader br = null;

    	List<String> command = new ArrayList<String>();
    	// If windir is unset, getenv returns null, the path begins with null, and start() fails,
    	// which yields false.
    	command.add(System.getenv("windir") + "\\system32\\Wbem\\mofcomp.exe");
    	command.add(filename);

    	// In list form the file path reaches mofcomp as one argument with no shell, so spaces in
    	// it need no quoting.
    	ProcessBuilder builder = new ProcessBuilder(command);

    	try {
    		Process process = builder.start();
    		
    		InputStream is = process.getInputStream();
    		InputStreamReader isr = new InputStreamReader(is);
    		br = new BufferedReader(isr);
			String line;
			// Reads standard output until mofcomp closes it and copies each line to the debug log.
			while ((line = br.readLine()) != null) {
				LOG.debug(line);
			}
			
		} catch (IOException ex) {
			LOG.error("Error starting process: ",ex);
			retValue = false;
		} finally {
			FunctionLib.cleanup(br);
		}
    	
    	LOG.trace("CallWMI (out): " + Boolean.toString(retValue));
		return retValue;
	}

}
