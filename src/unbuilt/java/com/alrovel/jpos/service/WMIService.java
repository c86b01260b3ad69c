/*
 * Turns a Hashtable of device properties into a WMI class definition plus one instance in MOF
 * text, writes it to a file and compiles it with mofcomp.exe. CreateWMIScannerFile and
 * CreateWMIScaleFile build the class and instance strings, pass them to WriteMOFfile, and hand the
 * returned path to CallWMI. Both use one fixed file name, so each call overwrites the previous
 * file. The other public methods only copy a Hashtable into a HashMap.
 */
package com.alrovel.jpos.service;

import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSLogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WMIService {
	public DLSLogManager log = DLSLogManager.getInstance();
	private DLSJposConst DLSconst;
	
	/**
	 * Copies every entry into a new HashMap, logging on entry and exit; "" + null yields the
	 * string "null", so a null key or value would be stored as "null".
	 */
	public Map CreateWMIFile( Hashtable hTable) {
		log.in(this, "CreateWMIFile");
		Map map = new HashMap();
		Set set = hTable.entrySet();
		Iterator itr = set.iterator();

		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			Object key = entry.getKey();
			Object val = entry.getValue();

			if (null == key)
				key = "" + null;
			if (null == val)
				val = "" + null;
			map.put(key, val);
		}

		log.out(this, "CreateWMIFile");
		return map;
	}

	/**
	 * Same copy as CreateWMIFile(Hashtable), without the logging calls.
	 */
	public Map convertHashTableToHashMap(Hashtable hTable) {
		Map map = new HashMap();
		Set set = hTable.entrySet();
		Iterator itr = set.iterator();

		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			Object key = entry.getKey();
			Object val = entry.getValue();

			if (null == key)
				key = "" + null;
			if (null == val)
				val = "" + null;
			map.put(key, val);
		}
		
		return map;
	}
	
	public void CreateWMIFile(String[] strings) {
	}
	
	public void CreateWMIScannerFile(Hashtable wmiHTable) {
		log.in(this, "CreateWMIScannerFile");
		
		// The Java escapes put \\\\.\\Root\\CIMV2 in the file, which MOF string escaping reads as
		// \\.\Root\CIMV2. The closing qualifier list (read, key, DisableOverride) attaches to
		// whichever property declaration is appended next, which is the first enumerated key.
		String classString = "#pragma classflags(\"forceupdate\")\n" +
						"#pragma namespace (\"\\\\\\\\.\\\\Root\\\\CIMV2\")\n" +
						"[\n\tDescription (\"The JPOS Scanner Class describes characteristics of Scanner devices.\")" +
						":\n\tToSubClass" + "\n]\n" + "class UPOS_Scanner" + "\n{\n" +
						"\t[\nread" + "," + " key" + ",\n\t\t" +
						"Description(\"The Device ID Must be unique for each storage instance\")" + ":\n\t\t" +
						"DisableOverride" + " " + "ToSubClass" +  "\n\t]\n";

		String instanceString = "\ninstance of UPOS_Scanner" + "\n{\n";
		
		// Hashtable enumerates in hash order, not insertion order, so the caller does not control
		// which entry becomes the key property.
		Enumeration e = wmiHTable.keys();
		String key;
		
		// The first key is declared as the class key property; the rest become writable properties
		if(e.hasMoreElements()){
			key = (String) e.nextElement();
			classString = classString + "string " + key + ";" + "\n";
			// The key property is always declared string and its value quoted, whatever type the
			// table holds for it; an Integer 7 is written as "7".
			instanceString += "  " + key + " = " + "\"" + wmiHTable.get(key) + "\"" + ";" + "\n";
			
			while (e.hasMoreElements()) {
				// Emitted before the type check, so this qualifier prefixes the declaration
				// appended in the branch below.
				classString += "[write (true):" + " " + "ToSubClass" + "]" + "\n";
				key = (String) e.nextElement();
				Object ob = wmiHTable.get(key);
				instanceString += "  " + key + " = ";			
				// Boolean, String and Integer map to the MOF types boolean, string and uint32.
				// Strings are quoted; the other two are printed via toString, such as true or 42.
				if(ob instanceof Boolean){
					classString = classString + "boolean " + key + ";" + "\n";
					instanceString += ob + ";" + "\n";
				} else if(ob instanceof String){
					classString = classString + "string " + key + ";" + "\n";
					instanceString += "\"" + ob + "\"" + ";" + "\n";
				} else if(ob instanceof Integer){
					classString = classString + "uint32 " + key + ";" + "\n";
					instanceString += ob + ";" + "\n";
				}
			}

		}
		
		classString += "}" + ";\n";
		instanceString += "}" + ";\n";

		
		String sWriteFile = WriteMOFfile(classString, instanceString);
		CallWMI(sWriteFile);
		
		log.out(this, "CreateWMIScannerFile");
	}
	
	public void CreateWMIScaleFile(Hashtable wmiHTable){
		log.in(this, "CreateWMIScaleFile");
		String classString = "#pragma classflags(\"forceupdate\")\n" +
						"#pragma namespace (\"\\\\\\\\.\\\\Root\\\\CIMV2\")\n" +
						"[\n\tDescription (\"The JPOS Scale Class describes characteristics of Scale devices.\")" +
						":\n\tToSubClass" + "\n]\n" +
						"class UPOS_Scale" + "\n{\n" +
						"\t[\nread" + "," + " key" + ",\n\t\t" +
						"Description(\"The Device ID Must be unique for each storage instance\")" + ":\n\t\t" +
						"DisableOverride" + " " + "ToSubClass" +  "\n\t]\n";

		String instanceString = "\ninstance of UPOS_Scale" + "\n{\n";

		// Same layout as the scanner file, differing only in the class name UPOS_Scale and its
		// description.
		Enumeration e = wmiHTable.keys();
		if (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			classString = classString + "string " + key + ";" + "\n";
			instanceString += "  " + key + " = " + "\"" + wmiHTable.get(key) + "\"" + ";" + "\n";
			while (e.hasMoreElements()) {
				classString += "[write (true):" + " " + "ToSubClass" + "]" + "\n";
				key = (String) e.nextElement();
				Object ob = wmiHTable.get(key);
				instanceString += "  " + key + " = ";			
				if(ob instanceof Boolean){
					classString = classString + "boolean " + key + ";" + "\n";
					instanceString += ob + ";" + "\n";
				} else if(ob instanceof String){
					classString = classString + "string " + key + ";" + "\n";
					instanceString += "\"" + ob + "\"" + ";" + "\n";
				} else if(ob instanceof Integer){
					classString = classString + "uint32 " + key + ";" + "\n";
					instanceString += ob + ";" + "\n";
				}
			}
		}

		classString += "}" + ";\n";
		instanceString += "}" + ";\n";

		String sWriteFile = WriteMOFfile(classString, instanceString);
		CallWMI(sWriteFile);
		log.out(this, "CreateWMIScaleFile");
	}

	private String WriteMOFfile(String sClass, String sInstance) {
		log.in(this, "MOF file write");
		Writer output = null;
		String sWMIfilename = "DatalogicScanner.MOF";
		// The log directory is prefixed by plain concatenation, so it must already end with a path
		// separator. With no directory, the relative name resolves against the working directory.
		if ((null != log.strLogFileDir) && (log.strLogFileDir.length() > 0)) {
			sWMIfilename = log.strLogFileDir + sWMIfilename;
		}
		File file = new File(sWMIfilename);

		try {
			output = new BufferedWriter(new FileWriter(file));
			output.write(sClass + sInstance);
			output.close();
		} catch (IOException ex) {
			// A failed write is only logged; the path is still returned, and the caller still
			// passes it to mofcomp.
			log.error(this, "Error creating " + file.getName() + " " + ex.getLocalizedMessage());
		}
		log.out(this, "MOF file has been written: " + file.getName().toString());
		return sWMIfilename;
	}

	/**
	 * Returns false only when starting the process or reading its output throws IOException; both
	 * callers ignore the result.
	 */
	private boolean CallWMI(String filename) {
		log.in(this, "Calling mofcomp.exe");
		boolean retValue = true;
		List<String> command = new ArrayList<String>();
		// The compiler path is built from the windir environment variable, under system32\Wbem.
		command.add(System.getenv("windir") + "\\system32\\Wbem\\" + "mofcomp.exe");
		command.add(filename);

		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment();
		try {
			Process process = builder.start();
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line;

			// Reads mofcomp's standard output until end of stream, so this thread waits until the
			// process closes its output, and traces each line. The exit code is not checked.
			while ((line = br.readLine()) != null) {
				log.trace(this, line);
			}
		} catch (IOException ex) {
			log.error(this, "Error starting process: " + ex.getLocalizedMessage());
			retValue = false;
		}

		new File(filename);
		log.out(this, "Calling mofcomp.exe");
		return retValue;
	}

}
