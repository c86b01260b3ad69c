package com.alrovel.jpos.service;

import com.alrovel.jpos.common.Branding;
import com.alrovel.jpos.common.DLSStatistics;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** This class implements the MBean representing a slave device
 *     ScannerScale Attributes
 */
public class ScannerScale implements ScannerScaleMBean {

	// Member Variables
	private String DeviceID="23670";						// 	Integer	R	CIMPOS	Unique Device Key
	/**
	 * Each initial value is what the getter reports until populate finds the matching statistic.
	 */
	private String UnifiedPOSVersion="113000";				// 	String	R		Unknown
	private String DeviceCategory="Scanner";				// 	String	R	CIMPOS	Descriptio of primary function
	private String ManufacturerName="Datalogic Scanning";			// 	String	R	CIMPOS	E.g. Datalogic
	private String ModelName="";							// 	String	R	CIMPOS	E.g. Gryphon I GD4130
	private String SerialNumber="";							// 	String	R	CIMPOS	Unique Serial Number
	private String ManufactureDate="";						// 	String	R		Unknown
	private String MechanicalRevision="";					// 	String	R		Unknown
	private String FirmwareRevision="";						// 	String	R		Unknown
	private String Bus="";									// 	String	R	CIMPOS	USB, RS232, – Serial/Paralle
	private String InstallDate="";							// 	String	R	CIMPOS	Date Installed
	private String HoursPoweredCount="0";					// 	Integer	R	CIMPOS	Total Power On Hours (in hours)
	private String CommunicationErrorCount="0";				// 	String	R		Unknown
	private boolean CapCompareFirmwareVersion=false;			// 	Boolean	R		Unknown
	private boolean CapStatisticsReporting=false;			// 	Boolean	R		Unknown
	private String CapPowerReporting="";					// 	String	R		Unknown
	private boolean CapUpdateFirmware=false;					// 	Boolean	R		Unknown
	private boolean CapUpdateStatistics=false;				// 	Boolean	R		Unknown
	private int PowerNotify=0;									// 	Boolean	RW		0=Disabled; 1=Enabled;
	private final String PowerState="2000";					// 	String	R		0=Unknown; 1=Exiting Standby;  2=Device Online; 3=Off; 4=On; 5=Off Offline; 6=Off Off line
	private String Caption="Datalogic Scanning";				// 	String	R	CIMV2	Manufacturer
	private String DeviceControlVersion="113000";			// 	String	R	CIMV2	Control Software Version
	private String Description="Datalogic Scanning Device";		// 	String	R	CIMV2	Manufacturer + Device Type
	private String DeviceServiceVersion="";					// 	String	R	CIMV2
	private String PhysicalDeviceDescription="Datalogic Scanning Device";		// 	String	R	CIMV2	Manufacturer + Device Type
	private String PhysicalDeviceName="Datalogic Scanning Device";				// 	String	R	CIMV2	Manufacturer + Device Type
	private String ApplicationRevisionLevel="";					// 	String	R	SPECTRUM24	Firmware revision
	private String GoodScanCount="0";						// 	Integer	R	SPECTRUM24	Total resettable Good Scan Count
	private String BootloaderROMID="";						// 	String	R	SPECTRUM24	Bootloader version 
	private String UniversalInterfaceApplicationROMID="";	// 	String	R	SPECTRUM24	Universal Interface APP version
	private String UniversalInterfaceBootloaderROMID="";	// 	String	R	SPECTRUM24	Universal Interface BOOT version
	private String MotorHealth="";							// 	String	R	SPECTRUM24	Good/Bad
	private String HorizontalLaserHealth="";					// 	String	R	SPECTRUM24	Good/Bad
	private String VerticalLaserHealth="";					// 	String	R	SPECTRUM24	Good/Bad
	private String EASSystemHealth="";						// 	String	R	SPECTRUM24	Good/Bad
	private String CameraHealth="";							// 	String	R	SPECTRUM24	Good/Bad
	private String MotorOnTime="";							// 	String	R	SPECTRUM24	Motor Life
	private String LaserOnTime="";							// 	String	R	SPECTRUM24	Laser Diode Life
	private String EASDeactivateCount="";					// 	String	R	SPECTRUM24	EAS Unit deactivation Count
	private String EASManualCount="";						// 	String	R	SPECTRUM24	EAS Unit Manual Count
	private String ConfigurationFileID="";					// 	String	R	SPECTRUM24	Configuration file revision
	private String ScannerRevision="";						// Scanner Board Serial Number
	private String FPGAVersion="";							// FPGA Version String
	private String IPEAppVersion="";						// IPE0 Application Version String
	private String USBLoaderVersion="";						// USB Loader Version String
	private String SDRAMCfgVersion="";						// SDRAM Configuration File Version String
	private String VisionLibraryVersion="";					// Vision Library Version String
	private String VirtualScanLineLibraryVersion="";			// Virtual Scan Line Library Version String
	private String USBHandheldConnected="";					// Number of offdevice USB attached devices
	private String USBSerialDongleConnected="";				// Unknown Presence
	private String IPE0Health="";							// Health of IPE in first location, 1 for good 0 for bad
	private String IPE1Health="";							// Health of IPE in second location, 1 for good 0 for bad
	private String IPE2Health="";							// Health of IPE in third location, 1 for good 0 for bad
	private String IPE3Health="";							// Health of IPE in fourth location, 1 for good 0 for bad
	private String ScaleSentryHealth="";					// Health of scale
	private String GoodWeightReadCount="";					// Number of successful weight reads
	private String TotalResets="";							// Total number of resets of system
	private String ErrorResets="";							// Number of system resets due to an internal error
	private String VerticalIPEForcedResets="";				// Number of reads due to Vertical IPE
	private String HorizontalIPEForcedResets="";			// Number of reads due to Horizontal IPE
	private String Forced2DResets="";						// Number of reads due to  2D
	private String TDRForcedResets="";						// Number of scans due to transmit data rate command
	private String POSZeroRequests="";						// Number of scans due to POS zero
	private String EnforcedZeroEvents="";					// Number of scans due to unstable scale
	private String ScaleSentryEvents="";					// Number of scans due to scale sentry
	private String EASRuntimeFaults="";						// EAS runtime fault count
	
	
	// Class Variables
	/**
	 * Collection of statitistics.
	 */
	protected Map<String, Object> localStatistics = null;

	/** Class object interface to LOG4J
	 * 
	 */
	private static final Logger LOG = LogManager.getLogger(ScannerScale.class);



	/** Constructor
	 * 
	 */
	public ScannerScale() {
		super();
		LOG.trace("ScannerScale (in)");
		LOG.trace("ScannerScale (out)");
	}


	/**
	 * Populates this objects attributes from the incoming map of statistics.
	 * @param statistics
	 */
	public void populate (Map<String,Object> statistics) {

		// This keeps the caller's map itself, not a copy. showHashMap therefore shows later
		// changes to that map, while the fields below hold only what was read during this call.
		// Every lookup helper reads this field, so it must be assigned before any of them run. A
		// null map fails on the size call below.
		localStatistics = statistics;
		
		LOG.debug("populate: " + statistics.size() + " size of statistics.");
		
		// DeviceID and SerialNumber read the same statistic, so after populate they are equal
		// whenever that key is present. When it is missing, DeviceID keeps "23670" and
		// SerialNumber stays empty.
		DeviceID				 			= getStringValue("SerialNumber", DeviceID );
		DeviceCategory 						= getStringValue("DeviceCategory", DeviceCategory );
		// Both version fields read the ControlVersion statistic and keep "113000" when it is
		// missing.
		DeviceControlVersion   	 			= getStringValue("ControlVersion", DeviceControlVersion );
		UnifiedPOSVersion 					= getStringValue("ControlVersion", UnifiedPOSVersion);
		// Several fields read statistics under names other than their own. For example, ModelName
		// reads ModelNumber, Bus reads Interface and USBHandheldConnected reads
		// NumberOfAttachedDevices. The string given is the name passed to getParserName, not the
		// field name.
		ModelName 							= getStringValue("ModelNumber", ModelName);
		SerialNumber 						= getStringValue("SerialNumber", SerialNumber);
		ManufactureDate 					= getStringValue("ManufactureDate", ManufactureDate);
		MechanicalRevision 					= getStringValue("ScannerRevisionNumber", MechanicalRevision);
		FirmwareRevision 					= getStringValue("FirmwareVersionNumber", FirmwareRevision);
		Bus 								= getStringValue("Interface", Bus);
		InstallDate 						= getStringValue("InstallDate", InstallDate);

		// Counts are stored as text even where the field comment says Integer. A numeric value
		// arrives as its toString form, so Integer 42 becomes "42", and "0" remains when the key
		// is absent.
		HoursPoweredCount 					= getStringValue("HoursPoweredCount", HoursPoweredCount);
		CommunicationErrorCount 			= getStringValue("CommunicationErrorCount", CommunicationErrorCount);
		// Capability flags go through getBooleanValue, which skips the parser-name translation.
		// The map must hold them under these literal names and as Boolean values.
		CapCompareFirmwareVersion 			= getBooleanValue("CapCompareFirmwareVersion", CapCompareFirmwareVersion);
		CapStatisticsReporting 				= getBooleanValue("CapStatisticsReporting", CapStatisticsReporting);
		CapPowerReporting 					= getStringValue("CapPowerReporting", CapPowerReporting);
		CapUpdateFirmware 					= getBooleanValue("CapUpdateFirmware", CapUpdateFirmware);
		CapUpdateStatistics 				= getBooleanValue("CapUpdateStatistics", CapUpdateStatistics);
		// PowerNotify becomes 1 only when the text of the PowerNotify statistic is exactly
		// JPOS_PN_ENABLED, case included. The empty default makes a missing key count as not
		// enabled. Nothing in this class sets it back to 0, so a later populate with another value
		// leaves an earlier 1 in place.
		if ("JPOS_PN_ENABLED".equals(getStringValue("PowerNotify", ""))) {
			PowerNotify						= 1;
		}

		// Every field keeps its current value when its statistic is missing. A second populate
		// with a smaller map therefore leaves values from the first call in place.
		DeviceServiceVersion				= getStringValue("ServiceVersion", DeviceServiceVersion);
		ApplicationRevisionLevel			= getStringValue("ApplicationRevisionLevel", ApplicationRevisionLevel );
		GoodScanCount						= getStringValue("GoodScanCount", GoodScanCount);
		BootloaderROMID						= getStringValue("ScannerBootROMID", BootloaderROMID) ;
		UniversalInterfaceApplicationROMID	= getStringValue("CometROMID", UniversalInterfaceApplicationROMID);
		UniversalInterfaceBootloaderROMID	= getStringValue("CometBootROMID", UniversalInterfaceBootloaderROMID);
		MotorHealth							= getStringValue("MotorHealth", MotorHealth);
		HorizontalLaserHealth				= getStringValue("HorizontalLaserHealth", HorizontalLaserHealth);
		VerticalLaserHealth					= getStringValue("VerticalLaserHealth", VerticalLaserHealth);
		EASSystemHealth						= getStringValue("EASHealth", EASSystemHealth);
		CameraHealth						= getStringValue("CameraHealth", CameraHealth);
		MotorOnTime							= getStringValue("MotorTime", MotorOnTime);
		LaserOnTime							= getStringValue("LaserTime", LaserOnTime);
		EASDeactivateCount					= getStringValue("EASDeactivations", EASDeactivateCount);
		EASManualCount						= getStringValue("EASManualPresses", EASManualCount);
		ConfigurationFileID					= getStringValue("ConfigFileVersionNumber", ConfigurationFileID);
		ScannerRevision						= getStringValue("ScannerBoardSerialNumber", ScannerRevision);
		FPGAVersion							= getStringValue("FPGAVersion", FPGAVersion);
		IPEAppVersion						= getStringValue("IPEAppVersion", IPEAppVersion);
		USBLoaderVersion					= getStringValue("USBLoaderVersion", USBLoaderVersion);
		SDRAMCfgVersion						= getStringValue("SDRAMCfgVersion", SDRAMCfgVersion);
		VisionLibraryVersion				= getStringValue("VisionLibraryVersion", VisionLibraryVersion);
		VirtualScanLineLibraryVersion		= getStringValue("VirtualScanLineLibraryVersion", VirtualScanLineLibraryVersion);
		USBHandheldConnected				= getStringValue("NumberOfAttachedDevices", USBHandheldConnected);
		USBSerialDongleConnected			= getStringValue("USBSerialDongleConnected", USBSerialDongleConnected);
		IPE0Health							= getStringValue("IPE0Health", IPE0Health);
		IPE1Health 							= getStringValue("IPE1Health", IPE1Health);
		IPE2Health							= getStringValue("IPE2Health", IPE2Health);
		IPE3Health							= getStringValue("IPE3Health", IPE3Health);
		ScaleSentryHealth 					= getStringValue("ScaleSentryHealth", ScaleSentryHealth);
		GoodWeightReadCount					= getStringValue("GoodWeightReadCount", GoodWeightReadCount);
		TotalResets							= getStringValue("TotalResets", TotalResets);
		ErrorResets	 						= getStringValue("ErrorResets", ErrorResets);
		VerticalIPEForcedResets 			= getStringValue("VerticalIPEForcedResets", VerticalIPEForcedResets);
		HorizontalIPEForcedResets 			= getStringValue("HorizontalIPEForcedResets", HorizontalIPEForcedResets);
		Forced2DResets 						= getStringValue("Forced2DResets", Forced2DResets);
		TDRForcedResets						= getStringValue("TDRForcedResets", TDRForcedResets);
		POSZeroRequests						= getStringValue("POSZeroRequests", POSZeroRequests);
		EnforcedZeroEvents					= getStringValue("EnforcedZeroEvents", EnforcedZeroEvents);
		ScaleSentryEvents					= getStringValue("ScaleSentryEvents", ScaleSentryEvents);
		EASRuntimeFaults					= getStringValue("EASRuntimeFaults", EASRuntimeFaults);


		
        // Branding runs after all statistics and overwrites the five name fields whatever the map
        // holds. Their initial values are therefore seen only before populate. For a manufacturer
        // name M, Caption and ManufacturerName become M and the three description fields become "M
        // Device".
        Branding oBr = Branding.getInstance();
        String sMfg = oBr.getManufacturerName();
		ManufacturerName = sMfg;
		Caption 							= sMfg;
		Description 						= sMfg + " Device";
		PhysicalDeviceDescription 			= sMfg + " Device";
		PhysicalDeviceName 					= sMfg + " Device";

	}




	/**
	 * Looks up a boolean statistic by its raw key.
	 * @param sKey statistic key
	 * @param bDefault value returned when the key is absent
	 * @return the statistic value or the default
	 */
	private boolean getBooleanValue(String sKey, boolean bDefault) {
		// Unlike getStringValue, the key is used as given and is not mapped through DLSStatistics.
		// A value stored under the key must be a Boolean. Any other type throws
		// ClassCastException, and a null value throws NullPointerException on unboxing.
		boolean bRet = bDefault;

		// localStatistics is null until populate assigns it, so an earlier lookup throws
		// NullPointerException.
		if (this.localStatistics.containsKey(sKey)) {
			bRet = (Boolean) this.localStatistics.get(sKey);
		}
		return bRet;
	}




	/**
	 * Looks up an integer statistic by its raw key.
	 * @param sKey statistic key
	 * @param iDefault value returned when the key is absent
	 * @return the statistic value or the default
	 */
	private int getIntegerValue(String sKey, int iDefault) {
		// This is the same raw-key lookup as getBooleanValue. A value under the key must be a
		// non-null Integer, or the cast or the unboxing throws.
		int iRet = iDefault;

		if (this.localStatistics.containsKey(sKey)) {
			iRet = (Integer) this.localStatistics.get(sKey);
		}

		return iRet;
	}


	/**
	 * Looks up a statistic by the parser name of the key and returns it as text.
	 * @param sKey statistic key
	 * @param sDefault value returned when the key is absent
	 * @return the statistic value or the default
	 */
	private String getStringValue(String sKey, String sDefault) {

		String sRet = sDefault;

		// The name passed in is translated to the key the parser stored, so it can differ from the
		// actual map key. Only the translated key is looked up.
		String key = DLSStatistics.getInstance().getParserName(sKey);

		if (this.localStatistics.containsKey(key)) {
			// Any value type is accepted and turned into text with toString. A key that is present
			// with a null value throws NullPointerException instead of falling back to the
			// default.
			sRet = this.localStatistics.get(key).toString();
		}
		return sRet;
	}











	/** MBean Property Getters
	 * 
	 */
	/**
	 * @return the deviceID
	 */
	public String getDeviceID() {
		return DeviceID;
	}

	/**
	 * @return the unifiedPOSVersion
	 */
	public String getUnifiedPOSVersion() {
		return UnifiedPOSVersion;
	}

	/**
	 * @return the deviceCategory
	 */
	public String getDeviceCategory() {
		return DeviceCategory;
	}

	/**
	 * @return the manufacturerName
	 */
	public String getManufacturerName() {
		return ManufacturerName;
	}

	/**
	 * @return the modelName
	 */
	public String getModelName() {
		return ModelName;
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return SerialNumber;
	}

	/**
	 * @return the manufactureDate
	 */
	public String getManufactureDate() {
		return ManufactureDate;
	}

	/**
	 * @return the mechanicalRevision
	 */
	public String getMechanicalRevision() {
		return MechanicalRevision;
	}

	/**
	 * @return the firmwareRevision
	 */
	public String getFirmwareRevision() {
		return FirmwareRevision;
	}

	/**
	 * This prints the map given to populate, including any changes the caller made afterwards.
	 * Before populate the field is null and this call throws NullPointerException.
	 */
	public String showHashMap() {
		return this.localStatistics.toString();
	}


	/**
	 * Each showX returns exactly what the matching getX returns. In a standard MBean a getX method
	 * is exposed as an attribute and other interface methods as operations. A showX listed in the
	 * MBean interface therefore makes the same value available by invoking an operation.
	 */
	public String showDeviceID() {
		return getDeviceID();
	}

	
	public String showUnifiedPOSVersion() {
		return getUnifiedPOSVersion();
	}

	/**
	 * @return the deviceCategory
	 */
	public String showDeviceCategory() {
		return getDeviceCategory();
	}

	/**
	 * @return the manufacturerName
	 */
	public String showManufacturerName() {
		return getManufacturerName();
	}


	/**
	 * @return the modelName
	 */
	public String showModelName() {
		return getModelName();
	}

	
	public String showSerialNumber() {
		return getSerialNumber();
	}

	/**
	 * @return the manufactureDate
	 */
	public String showManufactureDate() {
		return getManufactureDate();
	}

	/**
	 * @return the mechanicalRevision
	 */
	public String showMechanicalRevision() {
		return getMechanicalRevision();
	}
	/**
	 * @return the firmwareRevision
	 */
	public String showFirmwareRevision() {
		return getFirmwareRevision();
	}

	/**
	 * @return the bus
	 */
	public String getBus() {
		return Bus;
	}
	public String showBus() {
		return getBus();
	}

	/**
	 * @return the installDate
	 */
	public String getInstallDate() {
		return InstallDate;
	}
	/**
	 * @return the installDate
	 */
	public String showInstallDate() {
		return getInstallDate();
	}

	/**
	 * @return the hoursPoweredCount
	 */
	public String getHoursPoweredCount() {
		return HoursPoweredCount;
	}
	public String showHoursPoweredCount() {
		return getHoursPoweredCount();
	}

	/**
	 * @return the communicationErrorCount
	 */
	public String getCommunicationErrorCount() {
		return CommunicationErrorCount;
	}
	public String showCommunicationErrorCount() {
		return getCommunicationErrorCount();
	}

	/**
	 * @return the capCompareFirmwareVersion
	 */
	public boolean getCapCompareFirmwareVersion() {
		return CapCompareFirmwareVersion;
	}
	public boolean showCapCompareFirmwareVersion() {
		return getCapCompareFirmwareVersion();
	}

	/**
	 * @return the capStatisticsReporting
	 */
	public boolean getCapStatisticsReporting() {
		return CapStatisticsReporting;
	}
	public boolean showCapStatisticsReporting() {
		return getCapStatisticsReporting();
	}
	
	/**
	 * @return the capPowerReporting
	 */
	public String getCapPowerReporting() {
		return CapPowerReporting;
	}

	public String showCapPowerReporting() {
		return getCapPowerReporting();
	}

	/**
	 * @return the capUpdateFirmware
	 */
	public boolean getCapUpdateFirmware() {
		return CapUpdateFirmware;
	}
	public boolean showCapUpdateFirmware() {
		return getCapUpdateFirmware();
	}

	/**
	 * @return the capUpdateStatistics
	 */
	public boolean getCapUpdateStatistics() {
		return CapUpdateStatistics;
	}
	public boolean showCapUpdateStatistics() {
		return getCapUpdateStatistics();
	}

	/**
	 * @return the powerNotify
	 */
	public int getPowerNotify() {
		return PowerNotify;
	}
	public int showPowerNotify() {
		return getPowerNotify();
	}

	/**
	 * @return the powerState
	 */
	public String getPowerState() {
		// PowerState is final and populate does not read it from the statistics, so this always
		// returns "2000".
		return PowerState;
	}
	public String showPowerState() {
		return getPowerState();
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return Caption;
	}
	public String showCaption() {
		return getCaption();
	}

	/**
	 * @return the deviceControlVersion
	 */
	public String getDeviceControlVersion() {
		return DeviceControlVersion;
	}
	public String showDeviceControlVersion() {
		return getDeviceControlVersion();
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return Description;
	}
	public String showDescription() {
		return getDescription();
	}

	/**
	 * @return the deviceServiceVersion
	 */
	public String getDeviceServiceVersion() {
		return DeviceServiceVersion;
	}
	public String showDeviceServiceVersion() {
		return getDeviceServiceVersion();
	}
	/**
	 * @return the physicalDeviceDescription
	 */
	public String getPhysicalDeviceDescription() {
		return PhysicalDeviceDescription;
	}
	public String showPhysicalDeviceDescription() {
		return getPhysicalDeviceDescription();
	}
	/**
	 * @return the physicalDeviceName
	 */
	public String getPhysicalDeviceName() {
		return PhysicalDeviceName;
	}
	public String showPhysicalDeviceName() {
		return getPhysicalDeviceName();
	}
	/**
	 * @return the applicationRevisionLevel
	 */
	public String getApplicationRevisionLevel() {
		return ApplicationRevisionLevel;
	}
	public String showApplicationRevisionLevel() {
		return getApplicationRevisionLevel();
	}

	/**
	 * @return the goodScanCount
	 */
	public String getGoodScanCount() {
		return GoodScanCount;
	}
	public String showGoodScanCount() {
		return getGoodScanCount();
	}

	/**
	 * @return the bootloaderROMID
	 */
	public String getBootloaderROMID() {
		return BootloaderROMID;
	}
	public String showBootloaderROMID() {
		return getBootloaderROMID();
	}

	/**
	 * @return the universalInterfaceApplicationROMID
	 */
	public String getUniversalInterfaceApplicationROMID() {
		return UniversalInterfaceApplicationROMID;
	}
	public String showUniversalInterfaceApplicationROMID() {
		return getUniversalInterfaceApplicationROMID();
	}

	/**
	 * @return the universalInterfaceBootloaderROMID
	 */
	public String getUniversalInterfaceBootloaderROMID() {
		return UniversalInterfaceBootloaderROMID;
	}
	public String showUniversalInterfaceBootloaderROMID() {
		return getUniversalInterfaceBootloaderROMID();
	}

	/**
	 * @return the motorHealth
	 */
	public String getMotorHealth() {
		return MotorHealth;
	}
	public String showMotorHealth() {
		return getMotorHealth();
	}

	/**
	 * @return the horizontalLaserHealth
	 */
	public String getHorizontalLaserHealth() {
		return HorizontalLaserHealth;
	}
	public String showHorizontalLaserHealth() {
		return getHorizontalLaserHealth();
	}

	/**
	 * @return the verticalLaserHealth
	 */
	public String getVerticalLaserHealth() {
		return VerticalLaserHealth;
	}
	public String showVerticalLaserHealth() {
		return getVerticalLaserHealth();
	}

	/**
	 * @return the eASSystemHealth
	 */
	public String getEASSystemHealth() {
		return EASSystemHealth;
	}
	public String showEASSystemHealth() {
		return getEASSystemHealth();
	}

	/**
	 * @return the cameraHealth
	 */
	public String getCameraHealth() {
		return CameraHealth;
	}
	public String showCameraHealth() {
		return getCameraHealth();
	}

	/**
	 * @return the motorOnTime
	 */
	public String getMotorOnTime() {
		return MotorOnTime;
	}
	public String showMotorOnTime() {
		return getMotorOnTime();
	}

	/**
	 * @return the laserOnTime
	 */
	public String getLaserOnTime() {
		return LaserOnTime;
	}
	public String showLaserOnTime() {
		return getLaserOnTime();
	}

	/**
	 * @return the eASDeactivateCount
	 */
	public String getEASDeactivateCount() {
		return EASDeactivateCount;
	}
	public String showEASDeactivateCount() {
		return getEASDeactivateCount();
	}

	/**
	 * @return the eASManualCount
	 */
	public String getEASManualCount() {
		return EASManualCount;
	}
	public String showEASManualCount() {
		return getEASManualCount();
	}

	/**
	 * @return the configurationFileID
	 */
	public String getConfigurationFileID() {
		return ConfigurationFileID;
	}
	public String showConfigurationFileID() {
		return getConfigurationFileID();
	}
	public String getScannerRevision() {
		return ScannerRevision;
	}
	public String showScannerRevision() {
		return getScannerRevision();
	}
	public String getGoodWeightReadCount() {
		return GoodWeightReadCount;
	}
	public String getTotalResets() {
		return TotalResets;
	}
	public String getErrorResets() {
		return ErrorResets;
	}
	public String getVerticalIPEForcedResets() {
		return VerticalIPEForcedResets;
	}
	public String getHorizontalIPEForcedResets() {
		return HorizontalIPEForcedResets;
	}
	public String getForced2DResets() {
		return Forced2DResets;
	}
	public String getTDRForcedResets() {
		return TDRForcedResets;
	}
	public String getPOSZeroRequests() {
		return POSZeroRequests;
	}
	public String getEnforcedZeroEvents() {
		return EnforcedZeroEvents;
	}
	public String getScaleSentryEvents() {
		return ScaleSentryEvents;
	}
	public String getEASRuntimeFaults() {
		return EASRuntimeFaults;
	}
	public String getIPE0Health() {
		return IPE0Health;
	}
	public String getIPE1Health() {
		return IPE1Health;
	}
	public String getIPE2Health() {
		return IPE2Health;
	}
	public String getIPE3Health() {
		return IPE3Health;
	}
	public String getScaleSentryHealth() {
		return ScaleSentryHealth;
	}

	
	
	public String showGoodWeightReadCount() {
		return getGoodWeightReadCount();
	}
	public String showTotalResets() {
		return getTotalResets();
	}
	public String showErrorResets() {
		return getErrorResets();
	}
	public String showVerticalIPEForcedResets() {
		return getVerticalIPEForcedResets();
	}
	public String showHorizontalIPEForcedResets() {
		return getHorizontalIPEForcedResets();
	}
	public String showForced2DResets() {
		return getForced2DResets();
	}
	public String showTDRForcedResets() {
		return getTDRForcedResets();
	}
	public String showPOSZeroRequests() {
		return getPOSZeroRequests();
	}
	public String showEnforcedZeroEvents() {
		return getEnforcedZeroEvents();
	}
	public String showScaleSentryEvents() {
		return getScaleSentryEvents();
	}
	public String showEASRuntimeFaults() {
		return getEASRuntimeFaults();
	}
	public String showIPE0Health() {
		return getIPE0Health();
	}
	public String showIPE1Health() {
		return getIPE1Health();
	}
	public String showIPE2Health() {
		return getIPE2Health();
	}
	public String showIPE3Health() {
		return getIPE3Health();
	}
	public String showScaleSentryHealth() {
		return getScaleSentryHealth();
	}	
	public String getFPGAVersion() {
		return FPGAVersion;
	}
	public String getIPEAppVersion() {
		return IPEAppVersion;
	}
	public String getUSBLoaderVersion() {
		return USBLoaderVersion;
	}
	public String getSDRAMCfgVersion() {
		return SDRAMCfgVersion;
	}
	public String getVisionLibraryVersion() {
		return VisionLibraryVersion;
	}
	public String getVirtualScanLineLibraryVersion() {
		return VirtualScanLineLibraryVersion;
	}
	public String getUSBHandheldConnected() {
		return USBHandheldConnected;
	}
	public String getUSBSerialDongleConnected() {
		return USBSerialDongleConnected;
	}
	
	public String showFPGAVersion() {
		return getFPGAVersion();
	}
	public String showIPEAppVersion() {
		return getIPEAppVersion();
	}
	public String showUSBLoaderVersion() {
		return getUSBLoaderVersion();
	}
	public String showSDRAMCfgVersion() {
		return getSDRAMCfgVersion();
	}
	public String showVisionLibraryVersion() {
		return getVisionLibraryVersion();
	}
	public String showVirtualScanLineLibraryVersion() {
		return getVirtualScanLineLibraryVersion();
	}
	public String showUSBHandheldConnected() {
		return getUSBHandheldConnected();
	}
	public String showUSBSerialDongleConnected() {
		return getUSBSerialDongleConnected();
	}	


	
}
