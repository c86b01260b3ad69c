/*
 * Turns the text replies a scanner or scale gives to its info ('i'), health ('h') and statistics
 * ('s') commands into maps from readable labels to values, and turns such maps into log lines, a
 * UnifiedPOS statistics XML document, WMI property maps and a text profile file. compileStatistics
 * sends the three commands to a device and passes each reply through processRawData with the table
 * that belongs to that command. The other public methods take a map of that kind as input. One
 * shared instance holds the three ID-to-label tables, the last primary map and the list of
 * attached-device maps, so each compileStatistics call replaces the results of the previous one.
 * Several methods also write into the maps they are given, adding dates or empty defaults, and
 * callers see those keys afterwards.
 */
package com.alrovel.jpos.common;

import com.alrovel.jpos.interpretation.DLSDevice;
import com.alrovel.jpos.service.WMIService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Reached only through getInstance, so every caller shares the same tables and the same
 * last-compiled results. namesUPOS, namesWMI, sStatsList and wmi_upos_map are used below without
 * being declared here, so they resolve through DLSJposConst.
 */
public class DLSStatistics implements DLSJposConst {

	protected DLSLogManager log;
	
	/**
	 * Set before any instance method can run, because the private constructor is called only from
	 * getInstance; processRawData and parseFrame pass it to the log as the message source.
	 */
	private static DLSStatistics instance = null;
	
	/**
	 * Upper bound, inclusive, of the device indexes that compileAttachedStatistics walks;
	 * compileStatistics sets it before each walk.
	 */
	private int numDevices = 0;
	/**
	 * Kept as a field rather than a local; after a walk it holds numDevices + 1.
	 */
	private int devicesProcessed = 0;
	
	/**
	 * One label-to-value map per attached device, in index order; each compileAttachedStatistics
	 * call swaps in a new list.
	 */
	private ArrayList<Object> attachedDevices = new ArrayList<Object>();
	
	/**
	 * The map built by the last compileStatistics call and returned to its caller; the same object
	 * stays referenced here until the next call.
	 */
	private HashMap<String, Object> primaryScannerStats = null;
	
	/**
	 * One table per command: the first character of each reply frame is looked up in the table of
	 * the command that produced the reply. The same character means different things per table,
	 * e.g. 'm' is ScannerBoardSerialNumber here, MotorHealth in healthIdToLabel and MotorTime in
	 * statIdToLabel, so a reply parsed with another command's table gives wrong labels.
	 */
	public HashMap<Character, String> infoIdToLabel = new HashMap<Character, String>();
	public HashMap<Character, String> healthIdToLabel = new HashMap<Character, String>();
	public HashMap<Character, String> statIdToLabel = new HashMap<Character, String>();

	/**
	 * Fills the three tables once for the life of the shared instance; because they are public,
	 * any change a caller makes to them affects every later parse.
	 */
	private DLSStatistics() {

		// Taken before anything else so the parse methods can log through it.
		log = DLSLogManager.getInstance();

		//  populate hash of all possible Info command response types

		infoIdToLabel.put('M', "ModelNumber");
		infoIdToLabel.put('S', "SerialNumber");
		infoIdToLabel.put('m', "ScannerBoardSerialNumber");
		infoIdToLabel.put('A', "FirmwareVersionNumber");
		infoIdToLabel.put('R', "ScannerRevisionNumber");
		infoIdToLabel.put('C', "ConfigFileVersionNumber");
		infoIdToLabel.put('B', "ScannerBootROMID");
		infoIdToLabel.put('H', "RadiolHardwareVersion");
		infoIdToLabel.put('U', "CometROMID");
		infoIdToLabel.put('u', "CometBootROMID");
		infoIdToLabel.put('W', "ScaleInformation");
		infoIdToLabel.put('D', "DisplayVersion");
		infoIdToLabel.put('E', "EASVersion");
		infoIdToLabel.put('I', "ScannerInterface");
		infoIdToLabel.put('r', "RadioSoftwareVersion");
		// Both 'r' and 'L' store under RadioSoftwareVersion, so when one reply holds both frames,
		// whichever comes later in the reply wins.
		infoIdToLabel.put('L', "RadioSoftwareVersion");
		infoIdToLabel.put('b', "RadioBootloaderVersion");
		infoIdToLabel.put('X', "BaseModelNumber");		
		infoIdToLabel.put('F', "FPGAVersion");				
		infoIdToLabel.put('i', "NumberOfAttachedDevices");				
		infoIdToLabel.put('f', "TDR_FPGAVersion");				
		infoIdToLabel.put('P', "IPEAppVersion");				
		infoIdToLabel.put('l', "USBLoaderVersion");				
		infoIdToLabel.put('Q', "SDRAMCfgVersion");				
		infoIdToLabel.put('V', "VisionLibraryVersion");				
		infoIdToLabel.put('v', "VirtualScanLineLibraryVersion");				
	
		//  populate hash of all possible Health command response types

		healthIdToLabel.put('m', "MotorHealth");
		healthIdToLabel.put('h', "VerticalLaserHealth");
		healthIdToLabel.put('v', "HorizontalLaserHealth");
		healthIdToLabel.put('s', "ScaleHealth");
		healthIdToLabel.put('d', "RemoteDisplayHealth");
		healthIdToLabel.put('e', "EASHealth");
		healthIdToLabel.put('c', "CameraHealth");
		healthIdToLabel.put('r', "RadiolHealth");
		healthIdToLabel.put('H', "USBHandheldConnected");
		healthIdToLabel.put('D', "USBSerialDongleConnected");
		healthIdToLabel.put('0', "IPE0Health");
		healthIdToLabel.put('1', "IPE1Health");
		healthIdToLabel.put('2', "IPE2Health");
		healthIdToLabel.put('3', "IPE3Health");
		healthIdToLabel.put('S', "ScaleSentryHealth");

		//  populate hash of all possible Stat command response types

		statIdToLabel.put('P', "HoursPoweredCount");
		statIdToLabel.put('m', "MotorTime");
		statIdToLabel.put('l', "LaserTime");
		statIdToLabel.put('L', "GoodScanCount");
		statIdToLabel.put('z', "ScaleZeroed");
		statIdToLabel.put('c', "ScaleCalibrations");
		statIdToLabel.put('C', "CustomData");
		statIdToLabel.put('E', "EASDeactivations");
		statIdToLabel.put('e', "EASManualPresses");
		statIdToLabel.put('B', "BatteryChargeCycles");
		statIdToLabel.put('T', "TriggerPulls");
		statIdToLabel.put('K', "KeyPresses");
		statIdToLabel.put('R', "TotalResets");
		statIdToLabel.put('r', "ErrorResets");
		statIdToLabel.put('V', "VerticalIPEForcedResets");
		statIdToLabel.put('H', "HorizontalIPEForcedResets");
		statIdToLabel.put('D', "Forced2DResets");
		statIdToLabel.put('Q', "TDRForcedResets");
		statIdToLabel.put('v', "VertExcessiveResets");
		statIdToLabel.put('h', "HorzExcessiveResets");
		statIdToLabel.put('d', "2DExcessiveResets");
		statIdToLabel.put('q', "TRDExcessiveResets");
		statIdToLabel.put('Z', "POSZeroRequests");
		statIdToLabel.put('X', "EnforcedZeroEvents");
		statIdToLabel.put('S', "ScaleSentryEvents");
		statIdToLabel.put('Y', "EASRuntimeFaults");
		
	}


	/**
	 * getInstance
	 *
	 * @return DLSStatistics
	 */
	public static DLSStatistics getInstance() {
		// The first call builds the object and its three tables; each later call returns that same
		// object.
		if (instance == null) {
			instance = new DLSStatistics();
		}

		return instance;
	}
	
	/*
	 * Compilestatistics
	 * 
	 * read in data from device, store in HashMaps
	 */

	public HashMap<String, Object> compileStatistics(DLSDevice device) throws DLSException {
		// A fresh map each call, so labels from an earlier device do not carry over; maps handed
		// out by earlier calls keep their own contents.
		primaryScannerStats = new HashMap<String, Object>();
		// The map is passed to the device call as well; only the returned frames are parsed here.
		// A null or empty reply skips parsing, so that command's labels are simply absent from the
		// result.
		String[] statisticsData = device.getStatisticsData(new Character('i'), primaryScannerStats);
		if (statisticsData != null && statisticsData.length > 0) {
			processRawData(infoIdToLabel, primaryScannerStats, statisticsData);
		}

		// Health frames go into the same map through healthIdToLabel, after the info frames.
		statisticsData = device.getStatisticsData(new Character('h'), primaryScannerStats);
		if (statisticsData != null && statisticsData.length > 0) {
			processRawData(healthIdToLabel, primaryScannerStats, statisticsData);
		}

		// Statistics frames last, through statIdToLabel.
		statisticsData = device.getStatisticsData(new Character('s'), primaryScannerStats);
		if (statisticsData != null && statisticsData.length > 0) {
			processRawData(statIdToLabel, primaryScannerStats, statisticsData);
		}

		// Fixed at one, so the attached walk below queries device index 1 only.
		numDevices = 1;

		// Runs after the primary map is complete; its results land in attachedDevices, not in the
		// map returned here.
		compileAttachedStatistics(device);

		return primaryScannerStats;
	}
	
	/**
	 * Queries attached devices by index, from 1 up to numDevices, with the same three commands as
	 * compileStatistics but through the indexed form of getStatisticsData. Each device gets its
	 * own map.
	 */
	private void compileAttachedStatistics(DLSDevice device) throws DLSException {
		String[] statisticsData = null;
				
		// Replaced rather than cleared, so a list reference taken earlier keeps the previous
		// devices.
		attachedDevices = new ArrayList<Object>();
						
		// Inclusive bound: with numDevices 1 the body runs once with devicesProcessed 1, and with
		// 0 it would not run at all.
		for (devicesProcessed = 1; numDevices >= devicesProcessed; devicesProcessed++) {
			// New map per device so one device's labels never mix with another's.
			HashMap<String, Object> scannerInfo = new HashMap<String, Object>();
			statisticsData = device.getStatisticsData(new Character('i'), scannerInfo, devicesProcessed);
			
			if (statisticsData != null && statisticsData.length > 0) {
				processRawData(infoIdToLabel, scannerInfo, statisticsData);
			}
						
			statisticsData = device.getStatisticsData(new Character('h'), scannerInfo, devicesProcessed);
			
			if (statisticsData != null && statisticsData.length > 0) {
				processRawData(healthIdToLabel, scannerInfo, statisticsData);
			}
					
			statisticsData = device.getStatisticsData(new Character('s'), scannerInfo, devicesProcessed);
			
			if (statisticsData != null && statisticsData.length > 0) {
				processRawData(statIdToLabel, scannerInfo, statisticsData);
			}
			
			// Added even when all three replies were empty, so the list always has one entry per
			// index walked.
			attachedDevices.add(scannerInfo);
		}	
	}

	/* 
	 * processRawData
	 * 
	 * fill the given hashmap with values from raw input statistics data
	 */
	private void processRawData(HashMap<Character, String> idToLabel, HashMap<String, Object> scannerInfo, String[] statisticsData) {
		// Each element of statisticsData is one frame. After cleaning, its first character is the
		// frame ID and the rest is the value, stored under the ID's label in scannerInfo. Example:
		// with infoIdToLabel, the frame "SAB123" puts SerialNumber -> "AB123". A later frame with
		// the same ID overwrites the earlier value.
		String sValue = null;
		String sRawValue = null;
		Character cFrameId = null;
		String sTruncated = null;
		String sTrunc = null;
		for (int i=0; i < statisticsData.length; i++) {
			// truncate and process raw data here
			sRawValue = statisticsData[i];
			// eliminate any control characters
			sTrunc = sRawValue.replaceAll("\\p{Cntrl}", "");
			// also eliminate any occurrences of Sp<, Sp=, Sp>
			sTruncated = sTrunc.replaceAll("Sp<", "");
			// The markers are removed wherever they occur, in the value as well as at the start.
			// Control characters go first, so "Sp", a control character, then "=" becomes "Sp="
			// and is removed here as well.
			sTruncated = sTruncated.replaceAll("Sp=", "");
			sTruncated = sTruncated.replaceAll("Sp>", "");
			// After cleaning, a frame needs an ID and at least one value character; an empty frame
			// or a lone ID is dropped without a log entry.
			if (sTruncated.length() > 1) {
				// IDs are case-sensitive: 'M' and 'm' are different entries.
				cFrameId = sTruncated.charAt(0);				
				if (idToLabel.containsKey(cFrameId)) {				
					sValue = sTruncated.substring(1);
					// Values stay strings; counts and versions are not converted to numbers here.
					scannerInfo.put(idToLabel.get(cFrameId), sValue);
					log.trace(instance, "processRawData: Frame ID: " + cFrameId + " Value: " + sValue);  
				} else {
					// An unknown ID is logged and only that frame is dropped; the remaining frames
					// are still processed.
					log.error(instance, "processRawData: Unknown Frame ID found while processing raw i-h-s data: " 
							+ cFrameId + ".");
				} 
			}
		}
	}

	/*
	 * parseInfo, parseHealth, parseStatistic
	 *
	 * store one frame of an info, health or statistics reply (its ID and its value) under the
	 * label that the matching table gives the ID
	 */
	public void parseInfo(HashMap<String, Object> table, String sId, String sValue) {
		// sId carries the frame ID in its first character. Unlike processRawData, the value is
		// stored exactly as given, with no control-character or marker stripping.
		parseFrame(infoIdToLabel, table, sId, sValue);
	}

	public void parseHealth(HashMap<String, Object> table, String sId, String sValue) {
		parseFrame(healthIdToLabel, table, sId, sValue);
	}

	public void parseStatistic(HashMap<String, Object> table, String sId, String sValue) {
		parseFrame(statIdToLabel, table, sId, sValue);
	}

	/**
	 * Only the first character of sId is looked up, so "Mxyz" is read as 'M'. An empty sId throws
	 * StringIndexOutOfBoundsException from charAt, and an unknown ID leaves the table unchanged.
	 */
	private void parseFrame(HashMap<Character, String> idToLabel, HashMap<String, Object> table, String sId, String sValue) {
		String label = idToLabel.get(sId.charAt(0));
		if (label != null) {
			table.put(label, sValue);
		} else {
			log.error(instance, "parseFrame: Unknown Frame ID: " + sId + ".");
		}
	}

	/*
	 * getParserName
	 *
	 * the WMI name under which a statistic is kept (namesWMI beside namesUPOS), or the name itself
	 */
	public String getParserName(String sName) {
		// Linear search of the two parallel arrays: if namesUPOS[3] equals sName, namesWMI[3] is
		// returned. The first matching index wins, and namesWMI must reach that index.
		for (int i = 0; i < namesUPOS.length; i++) {
			if (namesUPOS[i].equals(sName)) {
				return namesWMI[i];
			}
		}
		// A name with no entry comes back unchanged, so any name can be passed through.
		return sName;
	}

	/*
	 * generateOutput()
	 * 
	 * fill the return string for the specified command based on raw input data
	 */
	public String[] generateOutput(String[] data, Character command) {

		// Parses into a throwaway map and leaves the shared fields alone. A command other than
		// 'h', 'i' or 's' leaves the map empty and yields a zero-length array.
		HashMap<String, Object> scannerInfo = new HashMap<String, Object>();
		switch (command) {
			case 'h':
				processRawData(healthIdToLabel, scannerInfo, data);
				break;
			case 'i':
				processRawData(infoIdToLabel, scannerInfo, data);
				break;
			case 's':
				processRawData(statIdToLabel, scannerInfo, data);
				break;
			default:
				break;
		}
		
		// Sized from the map. No label in the three tables contains "Raw", so the filter below
		// skips nothing and every slot gets filled.
		String[] stringData = new String[scannerInfo.size()];
		
		// The keys are copied into a list first; their order follows HashMap iteration, so the
		// order of output lines is not fixed.
		Enumeration en = Collections.enumeration(new ArrayList<String>(scannerInfo.keySet()));
		String pad = " ...........................";
		String key = null;
		String value = null;
		int i = 0;
		while (en.hasMoreElements()) {
			key = (String)en.nextElement();
			
			if (scannerInfo.containsKey(key) && !key.contains("Raw")) {
				value = (String)scannerInfo.get(key);
				key += pad;
				// The label is padded with the space-and-dots pad and cut to 29 characters so the
				// values line up in one column. "SerialNumber" (12 characters) becomes
				// "SerialNumber", a space and 16 dots, then a space and the value. The
				// 29-character VirtualScanLineLibraryVersion keeps no pad at all.
				stringData[i] = key.substring(0, 29) + " " + value;
				i++;
			} 
		}
		
		return stringData;
	}
	
	/*
	 * logRawData()
	 * 
	 * convert the raw data to a string
	 */
	public String logRawData(byte[] data) {

		// Only converts; the caller decides where the text goes.
		return FunctionLib.byteArrayToString(data);
	}

	/*
	 * logStatistics()
	 * 
	 * write the contents of the HashMap of statistics to the 
	 * event log
	 */
	public void logStatistics(HashMap<String, Object> statistics) {

		// Same column layout as generateOutput, written to the trace log one line per entry. Keys
		// containing "Raw", such as the RawInfo dump that scannerInfoFile reads, are left out.
		// Values can be any object and are printed through toString.
		Set<String> keySet = statistics.keySet();
		Enumeration<String> en = Collections.enumeration(keySet);
		String pad = " ...........................";
		String key = null;
		Object value = null;
		
		while (en.hasMoreElements()) {
			key = en.nextElement();
			if ( statistics.containsKey(key) && !key.contains("Raw")) {
				value = statistics.get(key);
				key += pad;
				log.trace(this, "** Stats ** " + key.substring(0, 29) + " " + value.toString());
			}
		}
	}

	/**
	 * Builds a UnifiedPOS statistics XML document line by line into scannerInfo, then appends
	 * every line of scannerInfo, each followed by "\n", onto statisticsBuffer[0]. The first string
	 * in statisticsBuffer chooses what goes into the Event section, and myLocalStatisticsBuffer
	 * names extra entries. statistics is also written to: InstallDate, ManufactureDate and empty
	 * defaults for a missing model, serial or firmware are added to it.
	 */
	public void buildXMLString(HashMap<String, Object> statistics, ArrayList<String> scannerInfo,
			String[] statisticsBuffer, String[] myLocalStatisticsBuffer) {
		boolean bUPOSRetrieve = false;
		boolean bManufacturerRetrieve = false;
		boolean bRetrieveAll = false;
		boolean bStatsSpecificRetrieve = false;
		// Read before any check. It must be present whenever statistics holds GoodScanCount or
		// GoodWeightReadCount, because it is compared with "Scanner" there.
		String deviceCategory = (String)statistics.get("DeviceCategory");
		
		//
		//  if it's U_, then we're dealing with non-proprietary data only
		//
		if (statisticsBuffer[0].equals("U_")) {
			// The mode string is never cleared: the document is appended after it at the end, so
			// the caller receives "U_" or "M_" followed by the XML.
			bUPOSRetrieve = true;
		}		
		//
		//  if it's M_, then we're dealing with proprietary data only
		//
		if (statisticsBuffer[0].equals("M_")) {
			bManufacturerRetrieve = true;
		}		
		//
		//  if it's "", then we're dealing with all data
		//
		if (statisticsBuffer[0].equals("")) {
			// Any other first string sets none of the three flags, leaving only the count
			// parameter, the named entries and the Equipment section.
			bRetrieveAll = true;
		}		
		//
		//  check for statistics-specific retrieval
		//
		if (myLocalStatisticsBuffer.length >= 1) {
			// An empty array turns this pass off. Each name in a non-empty array is emitted if
			// statistics holds it, even when the M_ or all-data pass has already emitted it.
			bStatsSpecificRetrieve = true;
		}

		Date now = new Date();

		SimpleDateFormat format = new SimpleDateFormat("MMM-dd-yyyy");
		String date_out = format.format(now);

		// Both dates are set to the current day in MMM-dd-yyyy form on every call, replacing any
		// value the map held.
		statistics.put("InstallDate", date_out);
		statistics.put("ManufactureDate", date_out);

		// Line order is the document order: the declaration and the root element with its
		// namespaces must come first.
		scannerInfo.add("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		// The version attribute is not escaped; a missing UnifiedPOSVersion prints as "null"
		// through string concatenation.
		scannerInfo.add(
				"<UPOSStat version=\"" + statistics.get("UnifiedPOSVersion")
				+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/ UPOSStat.xsd\">");
		scannerInfo.add("  <Event>");

		// Only one parameter is written. A "Scanner" category reports GoodScanCount and any other
		// category reports GoodWeightReadCount, whichever of the two keys made the test true.
		if (statistics.containsKey("GoodScanCount") || statistics.containsKey("GoodWeightReadCount") ) {
			scannerInfo.add("    <Parameter>");
			if (deviceCategory.equals("Scanner")){
				scannerInfo.add("      <Name>GoodScanCount</Name>");
				scannerInfo.add("      <Value>"+statistics.get("GoodScanCount")+"</Value>");
			}
			else{
				scannerInfo.add("      <Name>GoodWeightReadCount</Name>");
				scannerInfo.add("      <Value>"+statistics.get("GoodWeightReadCount")+"</Value>");
			
			}
			scannerInfo.add("    </Parameter>");
		}

		// The capability values are written without escaping, and a missing key prints "null".
		if (bUPOSRetrieve || bRetrieveAll) {
			scannerInfo.add("    <Parameter>");
			scannerInfo.add("      <Name>CapPowerReporting</Name>");
			scannerInfo.add("      <Value>"+statistics.get("CapPowerReporting")+"</Value>");
			scannerInfo.add("    </Parameter>");
			scannerInfo.add("    <Parameter>");
			scannerInfo.add("      <Name>CapStatisticsReporting</Name>");
			scannerInfo.add("      <Value>"+statistics.get("CapStatisticsReporting")+"</Value>");
			scannerInfo.add("    </Parameter>");
			scannerInfo.add("    <Parameter>");
			scannerInfo.add("      <Name>CapUpdateStatistics</Name>");
			scannerInfo.add("      <Value>"+statistics.get("CapUpdateStatistics")+"</Value>");
			scannerInfo.add("    </Parameter>");
			scannerInfo.add("    <Parameter>");
			scannerInfo.add("      <Name>CapCompareFirmwareVersion</Name>");
			scannerInfo.add("      <Value>"+statistics.get("CapCompareFirmwareVersion")+"</Value>");
			scannerInfo.add("    </Parameter>");
			scannerInfo.add("    <Parameter>");
			scannerInfo.add("      <Name>CapUpdateFirmware</Name>");
			scannerInfo.add("      <Value>"+statistics.get("CapUpdateFirmware")+"</Value>");
			scannerInfo.add("    </Parameter>");

		}
		
		String field = null;
		String value = null;
		
		if (bManufacturerRetrieve || bRetrieveAll) {
		
			// A failure part-way leaves the entries already added in scannerInfo, so the document
			// holds a partial list. The error is logged and building continues.
			try {
				// Walks sStatsList in its own order and skips null slots and names absent from
				// statistics, so only values that are present appear, escaped.
				for (int i = 0; i < sStatsList.length; i++) {
					field = sStatsList[i];
					if (field!= null) {
						if (statistics.containsKey(field)) {
							value = statistics.get(field).toString();
							scannerInfo.add("    <ManufacturerSpecific>");
							scannerInfo.add("      <Name>"+StringEscapeUtils.escapeXml(field)+"</Name>");
							scannerInfo.add("      <Value>"+StringEscapeUtils.escapeXml(value)+"</Value>");
							scannerInfo.add("    </ManufacturerSpecific>");
						}
					}
				}
			} catch (NullPointerException npe) {
				log.error(this, "NullPointerException: " + npe);				
			} catch (Exception ex) {
				log.error(this, "Exception: " + ex);				
			}		
		}
		// Only NullPointerException is caught here, so other runtime exceptions from this pass
		// reach the caller.
		if (bStatsSpecificRetrieve) {
			try {
				for (int i = 0; i < myLocalStatisticsBuffer.length; i++) {
					field = myLocalStatisticsBuffer[i];
					if (field!= null) {
						if (statistics.containsKey(field)) {
							value = statistics.get(field).toString();
							
							scannerInfo.add("    <ManufacturerSpecific>");
							scannerInfo.add("      <Name>"+StringEscapeUtils.escapeXml(field)+"</Name>");
							scannerInfo.add("      <Value>"+StringEscapeUtils.escapeXml(value)+"</Value>");
							scannerInfo.add("    </ManufacturerSpecific>");
						}
					}
				}
			} catch (NullPointerException npe) {
				log.error(this, "NullPointerException: " + npe);				
			}		
		}

		// Later checks override earlier ones, which gives a priority order. Model: GunModelNumber,
		// then BaseModelNumber, then ModelNumber. Serial: Gun, then Base, then SerialNumber.
		// Firmware: GunSoftwareVersion, RadiolHardwareVersion, BaseSoftwareVersion,
		// FirmwareVersionNumber. Config: RadioBootloaderVersion, RadioSoftwareVersion,
		// GunConfigPartNumber, BaseConfigPartNumber, ConfigFileVersionNumber. For example, a map
		// with both ModelNumber and GunModelNumber reports GunModelNumber. Each value is cast to
		// String.
		String model = null;
		String serial = null;
		String firmware = null;
		String configFile = null;
		
		if (statistics.containsKey("ModelNumber")) {
			model = (String) statistics.get("ModelNumber");
		}
		if (statistics.containsKey("BaseModelNumber")) {
			model = (String) statistics.get("BaseModelNumber");
		}
		if (statistics.containsKey("GunModelNumber")) {
			model = (String) statistics.get("GunModelNumber");
		}
		if (statistics.containsKey("SerialNumber")) {
			serial = (String) statistics.get("SerialNumber");
		}
		if (statistics.containsKey("BaseSerialNumber")) {
			serial = (String) statistics.get("BaseSerialNumber");
		}
		if (statistics.containsKey("GunSerialNumber")) {
			serial = (String) statistics.get("GunSerialNumber");
		}
		if (statistics.containsKey("FirmwareVersionNumber")) {
			firmware = (String) statistics.get("FirmwareVersionNumber");
		}
		if (statistics.containsKey("BaseSoftwareVersion")) {
			firmware = (String) statistics.get("BaseSoftwareVersion");
		}
		if (statistics.containsKey("RadiolHardwareVersion")) {
			firmware = (String) statistics.get("RadiolHardwareVersion");
		}
		if (statistics.containsKey("GunSoftwareVersion")) {
			firmware = (String) statistics.get("GunSoftwareVersion");
		}
		if (statistics.containsKey("ConfigFileVersionNumber")) {
			configFile = (String) statistics.get("ConfigFileVersionNumber");
		}
		if (statistics.containsKey("BaseConfigPartNumber")) {
			configFile = (String) statistics.get("BaseConfigPartNumber");
		}
		if (statistics.containsKey("GunConfigPartNumber")) {
			configFile = (String) statistics.get("GunConfigPartNumber");
		}		
		if (statistics.containsKey("RadioSoftwareVersion")) {
			configFile = (String) statistics.get("RadioSoftwareVersion");
		}
		if (statistics.containsKey("RadioBootloaderVersion")) {
			configFile = (String) statistics.get("RadioBootloaderVersion");
		}

		// A missing value becomes "" both in the XML and in statistics, so later users of the map
		// find the key; configFile gets no such default.
		if (model == null) {
			model = "";
			statistics.put("ModelNumber", model);
		}
		if (serial == null) {
			serial = "";
			statistics.put("SerialNumber", serial);
		}
		if (firmware == null) {
			firmware = "";
			statistics.put("FirmwareVersionNumber", firmware);
		}

		scannerInfo.add("  </Event>");
		scannerInfo.add("  <Equipment>");

		// Text elements go through escapeXml so characters such as '<' or '&' in device data keep
		// the document well-formed.
		scannerInfo.add("    <UnifiedPOSVersion>" + StringEscapeUtils.escapeXml((String) statistics.get("UnifiedPOSVersion"))
				+ "</UnifiedPOSVersion>");
		scannerInfo.add("    <DeviceCategory>" + StringEscapeUtils.escapeXml(deviceCategory) + "</DeviceCategory>");
		scannerInfo.add("    <ManufacturerName>"
				+ StringEscapeUtils.escapeXml((String) statistics.get("ManufacturerName")) + "</ManufacturerName>");
		scannerInfo.add("    <ModelName>" + StringEscapeUtils.escapeXml(model) + "</ModelName>");
		scannerInfo.add("    <SerialNumber>" + StringEscapeUtils.escapeXml(serial) + "</SerialNumber>");
		scannerInfo.add("    <FirmwareRevision>" + StringEscapeUtils.escapeXml(firmware) + "</FirmwareRevision>");
		scannerInfo.add("    <ConfigRevision>" + StringEscapeUtils.escapeXml(configFile) + "</ConfigRevision>");
		scannerInfo.add("    <Interface>" + StringEscapeUtils.escapeXml((String) statistics.get("Interface")) + "</Interface>");
		scannerInfo.add("    <InstallationDate>" + StringEscapeUtils.escapeXml((String) statistics.get("InstallDate"))
				+ "</InstallationDate>");

		scannerInfo.add("  </Equipment>");
		scannerInfo.add("</UPOSStat>");

		// Every line in scannerInfo is traced and appended, including any lines the caller put
		// there before this call.
		Iterator it = scannerInfo.iterator();
		String s = null;
		int i = 0;
        while (it.hasNext()){
        	s = (String)it.next();
        	log.trace(this, s);
        	// Each line ends with "\n"; the equals checks at the top already required
        	// statisticsBuffer[0] to be non-null.
        	statisticsBuffer[0] += s + "\n";
        	i += 1;
        }
		return;
	}
	
	/**
	 * Writes wmiStatistics as key=value lines to a scanner temp file and has lWMI build the
	 * scanner WMI file. If a scale temp file exists, its lines are merged in and the scale WMI
	 * file is built. Both temp files are then deleted, and each statistics value named in
	 * namesUPOS is copied into wmiStatistics under the matching namesWMI name. Returns false only
	 * when the two name arrays differ in length.
	 */
	public boolean loadWMI(HashMap<String, Object> statistics, HashMap<String, Object> wmiStatistics, WMIService lWMI) {
		String key;
		String deviceContents = new String();
		// Both names are relative to the working directory unless the log directory is set. That
		// prefix is joined without a separator, so strLogFileDir needs its own trailing separator.
		String scannerTempFilename = "scanner_temp.txt";
		String scaleTempFilename = "scale_temp.txt";
		Writer output = null;
		if ((log.strLogFileDir != null) && (log.strLogFileDir.length() > 0)) {
			scannerTempFilename = log.strLogFileDir + scannerTempFilename;
			scaleTempFilename = log.strLogFileDir + scaleTempFilename;
		}
		File scannerTempfile = new File(scannerTempFilename);
		File scaleTempfile = new File(scaleTempFilename);
		
		// Null values are skipped so no "key=null" lines appear; lines follow HashMap order.
		try {
			Set<String> keySet = wmiStatistics.keySet();
			Enumeration<String> e = Collections.enumeration(keySet);
			while (e.hasMoreElements()) {
				key = e.nextElement();
				Object value = wmiStatistics.get(key);
				if (value == null) {
					continue;
				}
				deviceContents += key + "=" + value.toString() + "\n"; 
			}
			// FileWriter truncates, so an older scanner temp file is replaced. An IOException is
			// logged and the method still goes on to the WMI call.
			output = new BufferedWriter(new FileWriter(scannerTempfile));
			output.write(deviceContents);
			output.close();
		} catch (IOException ex) {
			log.error(this, "IOException: " + ex.getMessage());
		}
		
		// Called with the map as it stands now, before this call copies values from statistics
		// into it, so those copies reach WMI only through a later call.
		lWMI.CreateWMIScannerFile(wmiStatistics);

		// The scale temp file is only read here, never written. Its lines are merged into
		// wmiStatistics and overwrite keys already present.
		if (scaleTempfile.exists() == true) {
			String str;

			try {
				BufferedReader in = new BufferedReader(new FileReader(scaleTempFilename));

				while ((str = in.readLine()) != null) {
					// split("=") keeps only the first two parts: "Weight=5=kg" stores Weight ->
					// "5". A line without '=' or ending in '=' yields one part, so "Key" or "Key="
					// stores Key -> "NA", and an empty line stores "" -> "NA".
					String[] result = str.split("=");
					if (result.length == 1) {
						wmiStatistics.put(result[0], "NA");
					} else {
						wmiStatistics.put(result[0], result[1]);
					}
				}
				in.close();
			} catch (IOException ex) {
				log.error(this, "IOException: " + ex.getMessage());
			}
		}

		// The scale file is built only when the scanner temp file was written and a scale temp
		// file was found.
		if (scannerTempfile.exists()==true && scaleTempfile.exists()==true) {
			lWMI.CreateWMIScaleFile(wmiStatistics);
		}

		// The results of both deletes are not checked; deleting a file that does not exist just
		// returns false.
		boolean success = scannerTempfile.delete();
		success = scaleTempfile.delete();

		Object value = null;
		
		/**
		 * This map takes an internal statistics name ("KEY") to a WMI/UPOS property name ("VALUE").
		 */
		{
		// uses UPOS definition names
		wmi_upos_map.put("SerialNumber","DeviceID");
		// The bare braces only scope this block; it runs on every loadWMI call and refills
		// wmi_upos_map each time.
		wmi_upos_map.put("ControlVersion","UnifiedPOSVersion");
		wmi_upos_map.put("DeviceCategory","DeviceCategory");
		wmi_upos_map.put("ManufacturerName","ManufacturerName");
		wmi_upos_map.put("ModelNumber","ModelName");
		wmi_upos_map.put("SerialNumber","SerialNumber");
		wmi_upos_map.put("ManufactureDate","ManufactureDate");
		wmi_upos_map.put("ScannerBoardSerialNumber","MechanicalRevision");
		wmi_upos_map.put("FirmwareVersionNumber","FirmwareRevision");
		wmi_upos_map.put("Interface","Bus");
		wmi_upos_map.put("InstallDate","InstallDate");
		wmi_upos_map.put("HoursPoweredCount","HoursPoweredCount");
		wmi_upos_map.put("TotalResets","TotalResets");
		wmi_upos_map.put("ErrorResets","ErrorResets");
		wmi_upos_map.put("VerticalIPEForcedResets","VerticalIPEForcedResets");
		wmi_upos_map.put("HorizontalIPEForcedResets","HorizontalIPEForcedResets");
		wmi_upos_map.put("Forced2DResets","Forced2DResets");
		wmi_upos_map.put("TDRForcedResets","TDRForcedResets");
		wmi_upos_map.put("POSZeroRequests","POSZeroRequests");
		wmi_upos_map.put("EnforcedZeroEvents","EnforcedZeroEvents");
		wmi_upos_map.put("ScaleSentryEvents","ScaleSentryEvents");
		wmi_upos_map.put("EASRuntimeFaults","EASRuntimeFaults");
		wmi_upos_map.put("CommunicationErrorCount","CommunicationErrorCount");		

		/* Common properties*/
		wmi_upos_map.put("CapCompareFirmwareVersion", "CapCompareFirmwareVersion");
		wmi_upos_map.put("CapPowerReporting", "CapPowerReporting");
		wmi_upos_map.put("CapStatisticsReporting", "CapStatisticsReporting");
		wmi_upos_map.put("CapUpdateFirmware", "CapUpdateFirmware");
		wmi_upos_map.put("CapUpdateStatistics", "CapUpdateStatistics");
		wmi_upos_map.put("PowerNotify", "PowerNotify");
		wmi_upos_map.put("PowerState", "PowerState");

		/* Properties exposed by WMI_State*/
		wmi_upos_map.put("ManufacturerName", "Caption");
		wmi_upos_map.put("ControlVersion", "DeviceControlVersion");
		wmi_upos_map.put("Description", "Description");
		wmi_upos_map.put("ServiceVersion", "DeviceServiceVersion");
		wmi_upos_map.put("PhysicalDeviceDescription", "PhysicalDeviceDescription");
		wmi_upos_map.put("PhysicalDeviceName", "PhysicalDeviceName");

		/* Properties exposed by WMI_ScaleState*/
		wmi_upos_map.put("CapDisplay","CapDisplay");
		wmi_upos_map.put("CapDisplayText","CapDisplayText");
		wmi_upos_map.put("CapPriceCalculating","CapPriceCalculating");
		wmi_upos_map.put("CapStatusUpdate","CapStatusUpdate");
		wmi_upos_map.put("CapTareWeight","CapTareWeight");
		wmi_upos_map.put("CapZeroScale","CapZeroScale");
		wmi_upos_map.put("AsyncMode","AsyncMode");
		wmi_upos_map.put("MaxDisplayTextChars","MaxDisplayTextChars");
		wmi_upos_map.put("MaxWeight", "MaximumWeight");
		wmi_upos_map.put("ScaleMode", "WeightUnit");	
		wmi_upos_map.put("ScaleCalibrations", "CalibrationCount");
		wmi_upos_map.put("GoodWeightReadCount", "GoodWeightReadCount");
		
		wmi_upos_map.put("ScaleZeroed","RezeroCount");
		wmi_upos_map.put("CustomData","CustomData");
		wmi_upos_map.put("ScaleHealth","ScaleHealth");
		wmi_upos_map.put("RemoteDisplayHealth", "RemoteDisplayHealth");
		wmi_upos_map.put("ScaleInformation", "InternalScaleInformation");
		wmi_upos_map.put("DisplayVersion", "RemoteDisplayVersion");

		/* Properties exposed by WMI_ScannerState*/
		wmi_upos_map.put("GoodScanCount","GoodScanCount");
		wmi_upos_map.put("ConfigFileVersionNumber","ConfigurationFileID");
		wmi_upos_map.put("ApplicationRevisionLevel","ApplicationRevisionLevel");
		wmi_upos_map.put("ScannerBootROMID","BootloaderROMID");
		wmi_upos_map.put("CometROMID","CometROMID");
		wmi_upos_map.put("CometBootROMID","CometBootloaderROMID");
		wmi_upos_map.put("MotorHealth", "MotorHealth");
		wmi_upos_map.put("HorizontalLaserHealth", "HorizontalLaserHealth");
		wmi_upos_map.put("VerticalLaserHealth", "VerticalLaserHealth");
		wmi_upos_map.put("EASHealth", "EASSystemHealth");
		wmi_upos_map.put("CameraHealth", "CameraHealth");
		wmi_upos_map.put("USBHandheldConnected", "USBHandheldConnected");
		wmi_upos_map.put("USBSerialDongleConnected", "USBSerialDongleConnected");
		wmi_upos_map.put("IPE0Health", "IPE0Health");
		wmi_upos_map.put("IPE1Health", "IPE1Health");
		wmi_upos_map.put("IPE2Health", "IPE2Health");
		wmi_upos_map.put("IPE3Health", "IPE3Health");
		wmi_upos_map.put("ScaleSentryHealth", "ScaleSentryHealth");		
		wmi_upos_map.put("ScannerTime", "MotorOnTime");
		wmi_upos_map.put("LaserTime","LaserTime");
		wmi_upos_map.put("EASDeactivations","EASDeactivateCount");
		wmi_upos_map.put("EASManualPresses","EASManualCount");

		wmi_upos_map.put("FPGAVersion", "FPGAVersion");
		wmi_upos_map.put("IPEAppVersion", "IPEAppVersion");
		wmi_upos_map.put("USBLoaderVersion", "USBLoaderVersion");
		wmi_upos_map.put("SDRAMCfgVersion", "SDRAMCfgVersion");
		wmi_upos_map.put("VisionLibraryVersion", "VisionLibraryVersion");
		wmi_upos_map.put("VirtualScanLineLibraryVersion", "VirtualScanLineLibraryVersion");
		
		wmi_upos_map.put("RadiolHealth", "RadiolHealth");
		wmi_upos_map.put("RadiolHardwareVersion", "RadiolHardwareVersion");
		wmi_upos_map.put("RadioSoftwareVersion", "RadioSoftwareVersion");
		wmi_upos_map.put("BaseSoftwareVersion", "BaseSoftwareVersion");
		wmi_upos_map.put("GunSoftwareVersion", "GunSoftwareVersion");
		wmi_upos_map.put("BaseModelNumber", "BaseModelNumber");
		wmi_upos_map.put("GunModelNumber", "GunModelNumber");
		wmi_upos_map.put("GunSerialNumber", "GunSerialNumber");
		wmi_upos_map.put("BaseSerialNumber","BaseSerialNumber");
		wmi_upos_map.put("BaseHoursPoweredCount","BaseHoursPoweredCount");
		wmi_upos_map.put("BatteryChargeCycles","BatteryChargeCycles");
		wmi_upos_map.put("TriggerPulls","TriggerPulls");
		wmi_upos_map.put("KeyPresses","KeyPresses");
		wmi_upos_map.put("LaserTime","LaserTime");
		wmi_upos_map.put("LabelsScanned","LabelsScanned");
		}
		
		// Checked only after the temp files were written and both WMI calls made, so a false
		// return still leaves those effects.
		if (namesWMI.length != namesUPOS.length) {
			return false;
		}
		
		// Index i pairs the names: the value under namesUPOS[i] in statistics is stored under
		// namesWMI[i]. Absent or null values leave wmiStatistics as it was.
		for (int i = 0; i < namesWMI.length; i++) {
			String WMIname = namesWMI[i];
			String UPOSname = namesUPOS[i];
			if (statistics.containsKey(UPOSname) == true) {
				value = statistics.get(UPOSname);
				if (value != null) {
					wmiStatistics.put(WMIname,value);
				}
			}
		}

		return true;
	}

	/**
	 * Builds a text profile of the device from scanHT. It writes the profile to
	 * scannerInfoFilename and, when enabled, writes a second copy. The files hold the raw header
	 * followed by the parsed body, but only the body is returned.
	 */
	public String scannerInfoFile(HashMap<String, Object> scanHT, String scannerInfoFilename, boolean avalancheEnabled) {
		log.in(this, "scannerInfoFile");
		String headerMsg = new String();
		String msg = new String();
		String scannerMsg = new String();
		// The raw dumps come first so the file keeps the device text as received, ahead of the
		// parsed lines.
		headerMsg += "# Raw data from scanner/scale\n";
		if (scanHT.containsKey("RawInfo")) {
			headerMsg += "# Info command\n";
			headerMsg += scanHT.get("RawInfo") + "\n";
		}
		if (scanHT.containsKey("RawHealth")) {
			headerMsg += "# Health command\n";
			headerMsg += scanHT.get("RawHealth") + "\n";
		}
		if (scanHT.containsKey("RawStats")) {
			headerMsg += "# Stats command\n";
			headerMsg += scanHT.get("RawStats") + "\n";
		}
		
		// Each section lists only the keys present in scanHT, in this fixed order, one "name =
		// value" line each; a section with nothing present keeps just its heading.
		msg += "# Info\n";
		if (scanHT.containsKey("ModelNumber") == true) {
			msg += "ModelNumber" + " = " + scanHT.get("ModelNumber") + "\n";
		}
		if (scanHT.containsKey("SerialNumber") == true) {
			msg += "SerialNumber" + " = " + scanHT.get("SerialNumber") + "\n";
		}
		if (scanHT.containsKey("ScannerBoardSerialNumber") == true) {
			msg += "ScannerBoardSerialNumber" + " = " + scanHT.get("ScannerBoardSerialNumber") + "\n";
		}
		if (scanHT.containsKey("FirmwareVersionNumber") == true) {
			msg += "FirmwareVersionNumber" + " = " + scanHT.get("FirmwareVersionNumber") + "\n";
		}
		if (scanHT.containsKey("FPGAVersion") == true) {
			msg += "FPGAVersion" + " = " + scanHT.get("FPGAVersion") + "\n";
		}		
		if (scanHT.containsKey("TDR_FPGAVersion") == true) {
			msg += "TDR_FPGAVersion" + " = " + scanHT.get("TDR_FPGAVersion") + "\n";
		}		
		if (scanHT.containsKey("IPEAppVersion") == true) {
			msg += "IPEAppVersion" + " = " + scanHT.get("IPEAppVersion") + "\n";
		}		
		if (scanHT.containsKey("USBLoaderVersion") == true) {
			msg += "USBLoaderVersion" + " = " + scanHT.get("USBLoaderVersion") + "\n";
		}		
		if (scanHT.containsKey("SDRAMCfgVersion") == true) {
			msg += "SDRAMCfgVersion" + " = " + scanHT.get("SDRAMCfgVersion") + "\n";
		}		
		if (scanHT.containsKey("VisionLibraryVersion") == true) {
			msg += "VisionLibraryVersion" + " = " + scanHT.get("VisionLibraryVersion") + "\n";
		}		
		if (scanHT.containsKey("VirtualScanLineLibraryVersion") == true) {
			msg += "VirtualScanLineLibraryVersion" + " = " + scanHT.get("VirtualScanLineLibraryVersion") + "\n";
		}		
		if (scanHT.containsKey("ScannerRevisionNumber") == true) {
			msg += "ScannerRevisionNumber" + " = " + scanHT.get("ScannerRevisionNumber") + "\n";
		}
		if (scanHT.containsKey("ConfigFileVersionNumber") == true) {
			msg += "ConfigFileVersionNumber" + " = " + scanHT.get("ConfigFileVersionNumber") + "\n";
		}
		if (scanHT.containsKey("ScannerBootROMID") == true) {
			msg += "ScannerBootROMID" + " = " + scanHT.get("ScannerBootROMID") + "\n";
		}
		if (scanHT.containsKey("RadiolHardwareVersion") == true) {
			msg += "RadiolHardwareVersion" + " = " + scanHT.get("RadiolHardwareVersion") + "\n";
		}
		if (scanHT.containsKey("CometROMID") == true) {
			msg += "CometROMID" + " = " + scanHT.get("CometROMID") + "\n";
		}
		if (scanHT.containsKey("CometBootROMID") == true) {
			msg += "CometBootROMID" + " = " + scanHT.get("CometBootROMID") + "\n";
		}
		if (scanHT.containsKey("ScaleInformation") == true) {
			msg += "ScaleInformation" + " = " + scanHT.get("ScaleInformation") + "\n";
		}
		if (scanHT.containsKey("DisplayVersion") == true) {
			msg += "DisplayVersion" + " = " + scanHT.get("DisplayVersion") + "\n";
		}
		if (scanHT.containsKey("EASVersion") == true) {
			msg += "EASVersion" + " = " + scanHT.get("EASVersion") + "\n";
		}
		if (scanHT.containsKey("ScannerInterface") == true) {
			msg += "ScannerInterface" + " = " + scanHT.get("ScannerInterface") + "\n";
		}
		if (scanHT.containsKey("RadioSoftwareVersion") == true) {
			msg += "RadioSoftwareVersion" + " = " + scanHT.get("RadioSoftwareVersion") + "\n";
		}
		if (scanHT.containsKey("BaseSoftwareVersion") == true) {
			msg += "BaseSoftwareVersion" + " = " + scanHT.get("BaseSoftwareVersion") + "\n";
		}
		if (scanHT.containsKey("GunSoftwareVersion") == true) {
			msg += "GunSoftwareVersion" + " = " + scanHT.get("GunSoftwareVersion") + "\n";
		}
		if (scanHT.containsKey("RadioBootloaderVersion") == true) {
			msg += "RadioBootloaderVersion" + " = " + scanHT.get("RadioBootloaderVersion") + "\n";
		}
		if (scanHT.containsKey("BaseModelNumber") == true) {
			msg += "BaseModelNumber" + " = " + scanHT.get("BaseModelNumber") + "\n";
		}
		if (scanHT.containsKey("GunModelNumber") == true) {
			msg += "GunModelNumber" + " = " + scanHT.get("GunModelNumber") + "\n";
		}
		if (scanHT.containsKey("BaseSerialNumber") == true) {
			msg += "BaseSerialNumber" + " = " + scanHT.get("BaseSerialNumber") + "\n";
		}
		if (scanHT.containsKey("GunSerialNumber") == true) {
			msg += "GunSerialNumber" + " = " + scanHT.get("GunSerialNumber") + "\n";
		}
		if (scanHT.containsKey("BaseBootloaderVersion") == true) {
			msg += "BaseBootloaderVersion" + " = " + scanHT.get("BaseBootloaderVersion") + "\n";
		}
		
		msg += "# Health\n";
		if (scanHT.containsKey("MotorHealth") == true) {
			msg += "MotorHealth" + " = " + scanHT.get("MotorHealth") + "\n";
		}
		if (scanHT.containsKey("VerticalLaserHealth") == true) {
			msg += "VerticalLaserHealth" + " = " + scanHT.get("VerticalLaserHealth") + "\n";
		}
		if (scanHT.containsKey("HorizontalLaserHealth") == true) {
			msg += "HorizontalLaserHealth" + " = " + scanHT.get("HorizontalLaserHealth") + "\n";
		}
		if (scanHT.containsKey("ScaleHealth") == true) {
			msg += "ScaleHealth" + " = " + scanHT.get("ScaleHealth") + "\n";
		}
		if (scanHT.containsKey("RemoteDisplayHealth") == true) {
			msg += "RemoteDisplayHealth" + " = " + scanHT.get("RemoteDisplayHealth") + "\n";
		}
		if (scanHT.containsKey("EASHealth") == true) {
			msg += "EASHealth" + " = " + scanHT.get("EASHealth") + "\n";
		}
		if (scanHT.containsKey("CameraHealth") == true) {
			msg += "CameraHealth" + " = " + scanHT.get("CameraHealth") + "\n";
		}
		if (scanHT.containsKey("RadiolHealth") == true) {
			msg += "RadiolHealth" + " = " + scanHT.get("RadiolHealth") + "\n";
		}
		if (scanHT.containsKey("IPE0Health") == true) {
			msg += "IPE0Health" + " = " + scanHT.get("IPE0Health") + "\n";
		}
		if (scanHT.containsKey("IPE1Health") == true) {
			msg += "IPE1Health" + " = " + scanHT.get("IPE1Health") + "\n";
		}
		if (scanHT.containsKey("IPE2Health") == true) {
			msg += "IPE2Health" + " = " + scanHT.get("IPE2Health") + "\n";
		}
		if (scanHT.containsKey("IPE3Health") == true) {
			msg += "IPE3Health" + " = " + scanHT.get("IPE3Health") + "\n";
		}
		if (scanHT.containsKey("ScaleSentryHealth") == true) {
			msg += "ScaleSentryHealth" + " = " + scanHT.get("ScaleSentryHealth") + "\n";
		}
		
		msg += "# Stats\n";
		if (scanHT.containsKey("ScannerTime") == true) {
			msg += "ScannerTime" + " = " + scanHT.get("ScannerTime") + "\n";
		}
		if (scanHT.containsKey("HoursPoweredCount") == true) {
			msg += "HoursPoweredCount" + " = " + scanHT.get("HoursPoweredCount") + "\n";
		}
		if (scanHT.containsKey("LaserTime") == true) {
			msg += "LaserTime" + " = " + scanHT.get("LaserTime") + "\n";
		}	
		if (scanHT.containsKey("GoodScanCount") == true) {
			msg += "GoodScanCount" + " = " + scanHT.get("GoodScanCount") + "\n";
		}	
		if (scanHT.containsKey("ScaleZeroed") == true) {
			msg += "ScaleZeroed" + " = " + scanHT.get("ScaleZeroed") + "\n";
		}
		if (scanHT.containsKey("ScaleCalibrations") == true) {
			msg += "ScaleCalibrations" + " = " + scanHT.get("ScaleCalibrations") + "\n";
		}
		if (scanHT.containsKey("CustomData") == true) {
			msg += "CustomData" + " = " + scanHT.get("CustomData") + "\n";
		}
		if (scanHT.containsKey("EASDeactivations") == true) {
			msg += "EASDeactivations" + " = " + scanHT.get("EASDeactivations") + "\n";
		}
		if (scanHT.containsKey("EASManualPresses") == true) {
			msg += "EASManualPresses" + " = " + scanHT.get("EASManualPresses") + "\n";
		}
		if (scanHT.containsKey("BatteryChargeCycles") == true) {
			msg += "BatteryChargeCycles" + " = " + scanHT.get("BatteryChargeCycles") + "\n";
		}
		if (scanHT.containsKey("TriggerPulls") == true) {
			msg += "TriggerPulls" + " = " + scanHT.get("TriggerPulls") + "\n";
		}
		if (scanHT.containsKey("KeyPresses") == true) {
			msg += "KeyPresses" + " = " + scanHT.get("KeyPresses") + "\n";
		}
		if (scanHT.containsKey("TotalResets") == true) {
			msg += "TotalResets" + " = " + scanHT.get("TotalResets") + "\n";
		}
		if (scanHT.containsKey("ErrorResets") == true) {
			msg += "ErrorResets" + " = " + scanHT.get("ErrorResets") + "\n";
		}
		if (scanHT.containsKey("VerticalIPEForcedResets") == true) {
			msg += "VerticalIPEForcedResets" + " = " + scanHT.get("VerticalIPEForcedResets") + "\n";
		}
		if (scanHT.containsKey("HorizontalIPEForcedResets") == true) {
			msg += "HorizontalIPEForcedResets" + " = " + scanHT.get("HorizontalIPEForcedResets") + "\n";
		}
		if (scanHT.containsKey("Forced2DResets") == true) {
			msg += "Forced2DResets" + " = " + scanHT.get("Forced2DResets") + "\n";
		}
		if (scanHT.containsKey("TDRForcedResets") == true) {
			msg += "TDRForcedResets" + " = " + scanHT.get("TDRForcedResets") + "\n";
		}
		if (scanHT.containsKey("POSZeroRequests") == true) {
			msg += "POSZeroRequests" + " = " + scanHT.get("POSZeroRequests") + "\n";
		}
		if (scanHT.containsKey("EnforcedZeroEvents") == true) {
			msg += "EnforcedZeroEvents" + " = " + scanHT.get("EnforcedZeroEvents") + "\n";
		}
		if (scanHT.containsKey("ScaleSentryEvents") == true) {
			msg += "ScaleSentryEvents" + " = " + scanHT.get("ScaleSentryEvents") + "\n";
		}
		if (scanHT.containsKey("EASRuntimeFaults") == true) {
			msg += "EASRuntimeFaults" + " = " + scanHT.get("EASRuntimeFaults") + "\n";
		}	
				
		headerMsg += "#" + "\n";
		headerMsg += "# Parsed data" + "\n";
		headerMsg += "#" + "\n";		

		headerMsg += "#" + "\n";
		
		// vendor is the part of ModelNumber before the first '-'. "AB-1234" gives "AB" and
		// "AB1234" gives the whole string. "-1234" and "" give an empty first part, so
		// ManufacturerName is used instead, printed as "null" if absent.
		if (scanHT.containsKey("ModelNumber") == true) {
			String modelNumPieces = (String) scanHT.get("ModelNumber");
			String[] begin = modelNumPieces.split("-");
			if (begin[0].length() > 0) {
				headerMsg += "vendor" + " = " + begin[0] + "\n";
			} else {
				headerMsg += "vendor" + " = " + scanHT.get("ManufacturerName") + "\n";
			}
		} else {
			headerMsg += "vendor" + " = " + scanHT.get("ManufacturerName") + "\n";
		}
		
		// These three lines are written even when the keys are absent, showing "null".
		headerMsg += "# UPOS" + "\n";
		headerMsg += "ManufacturerName" + " = " + scanHT.get("ManufacturerName") + "\n";
		headerMsg += "DeviceCategory" + " = " + scanHT.get("DeviceCategory") + "\n";
		headerMsg += "Interface" + " = " + scanHT.get("Interface") + "\n";

		// The JavaPOS lines begin with "#", like the other comment lines in the file.
		msg += "#" + "\n";
		msg += "# JavaPOS " + "\n";
		if (scanHT.containsKey("UnifiedPOSVersion") == true) {
			msg += "# UnifiedPOSVersion" + " = " + scanHT.get("UnifiedPOSVersion") + "\n";
		}
		if (scanHT.containsKey("ControlVersion") == true) {
			msg += "# ControlVersion" + " = " + scanHT.get("ControlVersion") + "\n";
		}
		if (scanHT.containsKey("ServiceVersion") == true) {
			msg += "# ServiceVersion" + " = " + scanHT.get("ServiceVersion") + "\n";
		}
		
		Branding oBr = Branding.getInstance();
        // Medium date-time style in the default locale, so the creation line depends on the
        // machine's locale settings.
        DateFormat fDateFormat=DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
        Date now = new Date();
        String date_out = fDateFormat.format( now );

		msg += "#" + "\n";		
        // These closing lines end with "\r\n", while every other line uses "\n".
        msg += ("# Creation date: \t" + date_out + "\r\n");
        msg += ("# Copyright 2012, " + oBr.getBrandingName() + "\r\n");
        msg += ("# EOF"+ "\r\n");
	
        // Header and body are joined only for the files; the return value stays body-only.
        scannerMsg = headerMsg + msg;

		try {
			if ((log.strLogFileDir != null) && (log.strLogFileDir.length() > 0)) {
				// Prefixed before the .prf name is derived, so that name also carries the log
				// directory; the extra copy below takes only its file name.
				scannerInfoFilename = log.strLogFileDir + scannerInfoFilename;				
			}

			log.log(this, "scannerInfoFilename = " + scannerInfoFilename);

			String scannerInfoAvalancheFilename = FunctionLib.removeExtension( scannerInfoFilename ) + ".prf";
			log.log(this, "scannerInfoAvalancheFilename = " + scannerInfoAvalancheFilename);
						
			// The extra copy is tried only when logging writes to a file, the flag is set and the
			// path separator is a backslash. A registry read error is logged and leaves propsPath
			// as "".
			if (log.getoutFile() != null && avalancheEnabled && File.separatorChar == '\\') {
				// read the Avalanche PROPS directory from the registry
				String propsPath = "";
				try {
					// -2147483646 is HKEY_LOCAL_MACHINE
					propsPath = DLSRegistry.readString(-2147483646, "Software\\Wavelink\\Avalanche", "PROPS");
				} catch (IllegalArgumentException ex) {
					log.error(this, ex.getLocalizedMessage());
				} catch (IllegalAccessException ex) {
					log.error(this, ex.getLocalizedMessage());
				} catch (InvocationTargetException ex) {
					log.error(this, ex.getLocalizedMessage());
				}
				// A null result from readString skips the copy. The copy is named "_" plus the
				// file name part of the .prf name, and it is placed in the directory read from the
				// registry, which is created first if missing.
				if (propsPath != null) {
					log.log(this, "Avalanche PROPS directory = " + propsPath);
					boolean exists = (new File(propsPath)).exists();
					if (!exists) {
						log.log(this, "making dirs = " + propsPath);
						new File(propsPath).mkdirs();
					}
					File scannerAvalancheInfoFile = new File(propsPath + File.separator + "_" + new File(scannerInfoAvalancheFilename).getName());
					log.log(this, "writing file: " + scannerAvalancheInfoFile);
					scannerAvalancheInfoFile.createNewFile();
					BufferedWriter aOut = new BufferedWriter(new FileWriter(scannerAvalancheInfoFile));
					aOut.write(scannerMsg);
					aOut.close();		    			
				}
			}
			
			// Written only when logging writes to a file. Both branches open a FileWriter that
			// truncates, so an existing file is overwritten, not appended to.
			if (log.getoutFile() != null) {
				(new File(scannerInfoFilename)).canWrite();
				boolean scannerInfoFileExists = (new File(scannerInfoFilename)).exists();
				if (!scannerInfoFileExists) {
					File scannerInfoFile = new File(scannerInfoFilename);
					scannerInfoFile.createNewFile();
					BufferedWriter out = new BufferedWriter(new FileWriter(scannerInfoFile));
					
					out.write(scannerMsg);
					out.close();
				} else {
					File scannerInfoFile = new File(scannerInfoFilename);
					BufferedWriter out = new BufferedWriter(new FileWriter(scannerInfoFile));
										
					out.write(scannerMsg);
					out.close();		    			
				}	    		
			}
		} catch(IOException e){
			// Both writes share this try, so a failure on the extra copy also skips the main file.
			// The exception text is added to the returned body so the caller sees it.
			log.log(this, "Jpos exception on createNewFile: " + e.toString() + " " + scannerInfoFilename +"\n");
			msg += "Exception on createNewFile: " + e + " " + scannerInfoFilename;
		}
		log.out(this, "scannerInfoFile");
		// The body returned here includes any error text added by the catch above.
		return msg;
	}
	
}
