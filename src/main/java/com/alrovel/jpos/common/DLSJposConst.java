/*
 * Gathers the string names the statistics code shares. The DLS_S_ and DLS_HH_ values are keys into
 * the statistics maps, and sStatsList fixes the order in which these keys are written out.
 * namesUPOS and namesWMI are parallel arrays that turn a key into a WMI property name by position.
 * The fields of an interface are implicitly public, static and final. The arrays and wmi_upos_map
 * are still mutable, so every class that implements or reads this interface sees the same
 * contents.
 */
package com.alrovel.jpos.common;

import java.util.HashMap;

/**
 * Constants shared by the services and the device interpretations: the keys of the statistics
 * maps (equal to the labels that DLSStatistics uses for the same data), the names used when
 * the statistics go to WMI, and the USB name parts that DLSScannerService watches for.
 */
public interface DLSJposConst {

	// Statistics keys: info
	String DLS_S_MODEL_NAME = "ModelNumber";
	/**
	 * Lookups match the exact string. namesUPOS lists this key twice, at indexes 0 and 1, so one
	 * serial number fills both the WMI DeviceID and SerialNumber properties.
	 */
	String DLS_S_SERIAL_NUMBER = "SerialNumber";
	/**
	 * Appears both in reqStatsHH and in sStatsList. In namesUPOS, index 9 sends it to the WMI
	 * property MechanicalRevision.
	 */
	String DLS_S_SCANNER_BOARD_SERIAL = "ScannerBoardSerialNumber";
	/**
	 * Goes to the WMI property FirmwareRevision, index 10 in both arrays.
	 */
	String DLS_S_FIRMWARE_VERSION = "FirmwareVersionNumber";
	String DLS_S_SCANNER_REVISION = "ScannerRevisionNumber";
	/**
	 * Paired with the WMI name ConfigurationFileID, so the key and the property name differ.
	 */
	String DLS_S_SCANNER_CONFIG_FILE_ID = "ConfigFileVersionNumber";
	/**
	 * Goes to the WMI property BootloaderROMID.
	 */
	String DLS_S_SCANNER_BOOT_ROM_ID = "ScannerBootROMID";
	/**
	 * The constant's name and its value differ. Only the value matters to the maps, and it passes
	 * to WMI under the same text.
	 */
	String DLS_S_UNIVERSAL_ROM_ID = "CometROMID";
	/**
	 * Its WMI property is CometBootloaderROMID.
	 */
	String DLS_S_UNIVERSAL_BOOT_ROM_ID = "CometBootROMID";
	/**
	 * Its WMI property is InternalScaleInformation.
	 */
	String DLS_S_SCALE_INFO = "ScaleInformation";
	/**
	 * Its WMI property is RemoteDisplayVersion.
	 */
	String DLS_S_DISPLAY_VERSION = "DisplayVersion";
	/**
	 * Listed in sStatsList but not in namesUPOS, so no WMI property receives it.
	 */
	String DLS_S_EAS_VERSION = "EASVersion";
	/**
	 * Not in namesUPOS. The WMI Bus property comes from the separate key DLS_S_INTERFACE.
	 */
	String DLS_S_SCANNER_INTERFACE = "ScannerInterface";
	/**
	 * This key and the three below keep their names in WMI unchanged.
	 */
	String DLS_S_FPGA_VERSION = "FPGAVersion";
	String DLS_S_IPE_APP_VERSION = "IPEAppVersion";
	String DLS_S_USB_LOADER_VERSION = "USBLoaderVersion";
	String DLS_S_SDRAM_CFG_VERSION = "SDRAMCfgVersion";

	// Statistics keys: health
	String DLS_S_MOTOR_HEALTH = "MotorHealth";
	/**
	 * namesUPOS lists horizontal before vertical, the reverse of sStatsList. Within namesUPOS,
	 * order matters only for pairing by index.
	 */
	String DLS_S_V_LASER_HEALTH = "VerticalLaserHealth";
	String DLS_S_H_LASER_HEALTH = "HorizontalLaserHealth";
	String DLS_S_SCALE_HEALTH = "ScaleHealth";
	String DLS_S_REMOTE_DISPLAY_HEALTH = "RemoteDisplayHealth";
	/**
	 * Its WMI property is EASSystemHealth.
	 */
	String DLS_S_EAS_HEALTH = "EASHealth";
	String DLS_S_CAMERA_HEALTH = "CameraHealth";

	// Statistics keys: counters
	String DLS_S_SCANNER_TIME = "ScannerTime";
	/**
	 * Not in namesUPOS, so it reaches no WMI property. The WMI MotorOnTime property is filled from
	 * ScannerTime instead.
	 */
	String DLS_S_MOTOR_TIME = "MotorTime";
	String DLS_S_HOURS_POWERED_COUNT = "HoursPoweredCount";
	/**
	 * DLS_HH_LASER_ON_TIME has the same value, so a handheld's laser time and this one share a
	 * single map entry.
	 */
	String DLS_S_LASER_TIME = "LaserTime";
	/**
	 * Keeps its name in WMI.
	 */
	String DLS_S_GOOD_SCAN_COUNT = "GoodScanCount";
	String DLS_S_GOOD_WEIGHT_READ_COUNT = "GoodWeightReadCount";
	/**
	 * Its WMI property is RezeroCount.
	 */
	String DLS_S_SCALE_ZEROS = "ScaleZeroed";
	/**
	 * Its WMI property is CalibrationCount.
	 */
	String DLS_S_SCALE_CALS = "ScaleCalibrations";
	// stat frame 'C', which DLSStatistics labels CustomData
	String DLS_S_SCALE_CAL_TIME = "CustomData";
	/**
	 * Its WMI property is EASDeactivateCount, and the next key's is EASManualCount.
	 */
	String DLS_S_EAS_DEACTIVATED = "EASDeactivations";
	String DLS_S_EAS_MANUAL = "EASManualPresses";

	// Statistics keys: handheld and its base
	String DLS_HH_MODEL_NAME = "BaseModelNumber";
	/**
	 * The value must match the namesUPOS entry letter for letter, since every lookup compares the
	 * exact string.
	 */
	String DLS_HH_RADIO_VERSION = "RadiolHardwareVersion";
	String DLS_HH_RADIO_APP_VERSION = "RadioSoftwareVersion";
	String DLS_HH_RADIO_BOOTLOADER_VERSION = "RadioBootloaderVersion";
	/**
	 * Spelled the same way in namesUPOS and namesWMI, so the name passes through unchanged.
	 */
	String DLS_HH_RADIO_HEALTH = "RadiolHealth";
	String DLS_HH_BASE_APP_VERSION = "BaseSoftwareVersion";
	String DLS_HH_BASE_SERIAL_NUMBER = "BaseSerialNumber";
	/**
	 * A separate key from DLS_S_HOURS_POWERED_COUNT, and each has its own WMI property of the same
	 * name.
	 */
	String DLS_HH_BASE_HOURS_POWERED_COUNT = "BaseHoursPoweredCount";
	String DLS_HH_BATTERY_CHG_CYCLES = "BatteryChargeCycles";
	String DLS_HH_TRIGGER_PULLS = "TriggerPulls";
	String DLS_HH_KEY_PRESSES = "KeyPresses";
	/**
	 * Shares the value LaserTime with DLS_S_LASER_TIME.
	 */
	String DLS_HH_LASER_ON_TIME = "LaserTime";

	// Statistics keys: set by the service
	String DLS_S_DEVICE_CATEGORY = "DeviceCategory";
	/**
	 * namesUPOS index 11 sends it to the WMI property Bus.
	 */
	String DLS_S_INTERFACE = "Interface";
	/**
	 * namesUPOS lists this key twice, at indexes 5 and 6, so it fills both ManufacturerName and
	 * Caption.
	 */
	String DLS_S_MANUFACTURE_NAME = "ManufacturerName";
	String DLS_S_MANUFACTURE_DATE = "ManufactureDate";
	String DLS_S_INSTALL_DATE = "InstallDate";
	/**
	 * Not a namesUPOS key. It appears only as a WMI name, filled from ControlVersion at index 2.
	 */
	String DLS_S_UPOS_VERSION = "UnifiedPOSVersion";
	/**
	 * Feeds two WMI properties: UnifiedPOSVersion at index 2 and DeviceControlVersion at index 3.
	 */
	String DLS_S_CONTROL_VERSION = "ControlVersion";
	/**
	 * Its WMI property is DeviceServiceVersion.
	 */
	String DLS_S_SERVICE_VERSION = "ServiceVersion";
	String DLS_S_APPLICATION_REVISION = "ApplicationRevisionLevel";
	/**
	 * The power and capability keys that follow keep their names in WMI.
	 */
	String DLS_S_POWER_NOTIFY = "PowerNotify";
	String DLS_S_POWER_STATE = "PowerState";
	/**
	 * Used only as a WMI property name, and it is filled from ManufacturerName.
	 */
	String DLS_S_CAPTION = "Caption";
	String DLS_S_DESCRIPTION = "Description";
	String DLS_S_PHYSICAL_DESCRIPTION = "PhysicalDeviceDescription";
	String DLS_S_PHYSICAL_NAME = "PhysicalDeviceName";
	String DLS_S_ASYNC_MODE = "AsyncMode";
	String DLS_S_CAP_PWR_REPORT = "CapPowerReporting";
	String DLS_S_CAP_STATS_REPORT = "CapStatisticsReporting";
	String DLS_S_CAP_UPDATE_STATS = "CapUpdateStatistics";
	String DLS_S_CAP_COMP_FW_VER = "CapCompareFirmwareVersion";
	String DLS_S_CAP_UPDATE_FW = "CapUpdateFirmware";
	/**
	 * A WMI property name filled from SerialNumber at index 0.
	 */
	String DLS_WMI_DEVICE_ID = "DeviceID";

	// jpos.xml option read by the scale statistics
	String DLS_S_SCALE_STAT_UPDATE = "scaleStatUpdate";

	// Parts of a USB device interface name ("...#VID_xxxx&PID_xxxx#...")
	String HP_SCANNER_VID = "VID_03F0";
	/**
	 * Each of these product ID parts is only meaningful together with the vendor ID part above it.
	 */
	String HP_IMAGING_SCANNER = "PID_0A01";
	String HP_PRESENTATION_SCANNER = "PID_0A02";
	String HP_LINEAR_SCANNER = "PID_0A03";
	String HP_INTEGRATED_SCANNER = "PID_0A04";
	String HP_KIOSK_SCANNER = "PID_0A05";
	String HP_WIRELESS_SCANNER = "PID_0A06";
	String HP_SCANNER_7 = "PID_0A07";
	String HP_SCANNER_8 = "PID_0A08";

	/**
	 * Statistics reported as ManufacturerSpecific in the UPOS statistics XML and written to the
	 * info file, in info, health, stats order. GoodScanCount is left out: the XML reports it as
	 * a UPOS parameter.
	 */
	String[] sStatsList = {
		DLS_S_MODEL_NAME, DLS_S_SERIAL_NUMBER, DLS_S_SCANNER_BOARD_SERIAL, DLS_S_FIRMWARE_VERSION,
		DLS_S_FPGA_VERSION, "TDR_FPGAVersion", DLS_S_IPE_APP_VERSION, DLS_S_USB_LOADER_VERSION,
		DLS_S_SDRAM_CFG_VERSION, "VisionLibraryVersion", "VirtualScanLineLibraryVersion",
		DLS_S_SCANNER_REVISION, DLS_S_SCANNER_CONFIG_FILE_ID, DLS_S_SCANNER_BOOT_ROM_ID,
		DLS_HH_RADIO_VERSION, DLS_S_UNIVERSAL_ROM_ID, DLS_S_UNIVERSAL_BOOT_ROM_ID, DLS_S_SCALE_INFO,
		DLS_S_DISPLAY_VERSION, DLS_S_EAS_VERSION, DLS_S_SCANNER_INTERFACE, DLS_HH_RADIO_APP_VERSION,
		DLS_HH_BASE_APP_VERSION, "GunSoftwareVersion", DLS_HH_RADIO_BOOTLOADER_VERSION,
		DLS_HH_MODEL_NAME, "GunModelNumber", DLS_HH_BASE_SERIAL_NUMBER, "GunSerialNumber",
		"BaseBootloaderVersion", "BaseSoftwarePartNumber", "BaseConfigPartNumber",
		"GunConfigPartNumber", "NumberOfAttachedDevices",
		DLS_S_MOTOR_HEALTH, DLS_S_V_LASER_HEALTH, DLS_S_H_LASER_HEALTH, DLS_S_SCALE_HEALTH,
		DLS_S_REMOTE_DISPLAY_HEALTH, DLS_S_EAS_HEALTH, DLS_S_CAMERA_HEALTH, DLS_HH_RADIO_HEALTH,
		"USBHandheldConnected", "USBSerialDongleConnected", "IPE0Health", "IPE1Health",
		"IPE2Health", "IPE3Health", "ScaleSentryHealth",
		DLS_S_SCANNER_TIME, DLS_S_MOTOR_TIME, DLS_S_HOURS_POWERED_COUNT,
		DLS_HH_BASE_HOURS_POWERED_COUNT, DLS_S_LASER_TIME, DLS_S_SCALE_ZEROS, DLS_S_SCALE_CALS,
		DLS_S_SCALE_CAL_TIME, DLS_S_EAS_DEACTIVATED, DLS_S_EAS_MANUAL, DLS_HH_BATTERY_CHG_CYCLES,
		DLS_HH_TRIGGER_PULLS, DLS_HH_KEY_PRESSES, "TotalResets", "ErrorResets",
		"VerticalIPEForcedResets", "HorizontalIPEForcedResets", "Forced2DResets",
		"TDRForcedResets", "VertExcessiveResets", "HorzExcessiveResets", "2DExcessiveResets",
		"TRDExcessiveResets", "POSZeroRequests", "EnforcedZeroEvents", "ScaleSentryEvents",
		"EASRuntimeFaults"
	};

	/** Statistics that a handheld and its base answer with. */
	String[] reqStatsHH = {
		DLS_HH_MODEL_NAME, DLS_S_MODEL_NAME, DLS_HH_RADIO_APP_VERSION, DLS_HH_BASE_APP_VERSION,
		DLS_HH_BASE_SERIAL_NUMBER, DLS_HH_RADIO_VERSION, DLS_S_SCANNER_BOARD_SERIAL,
		DLS_S_GOOD_SCAN_COUNT, DLS_HH_TRIGGER_PULLS, DLS_HH_KEY_PRESSES,
		DLS_HH_BASE_HOURS_POWERED_COUNT, DLS_HH_BATTERY_CHG_CYCLES, DLS_HH_LASER_ON_TIME,
		DLS_HH_RADIO_HEALTH
	};

	/**
	 * Statistics key (namesUPOS[i]) copied to the WMI property namesWMI[i]. The two arrays have
	 * the same length; a key may feed more than one property.
	 */
	String[] namesUPOS = {
		"SerialNumber", "SerialNumber", "ControlVersion", "ControlVersion",
		"DeviceCategory", "ManufacturerName", "ManufacturerName", "ModelNumber",
		"ManufactureDate", "ScannerBoardSerialNumber", "FirmwareVersionNumber", "Interface",
		"InstallDate", "HoursPoweredCount", "TotalResets", "ErrorResets",
		"VerticalIPEForcedResets", "HorizontalIPEForcedResets", "Forced2DResets", "TDRForcedResets",
		"POSZeroRequests", "EnforcedZeroEvents", "ScaleSentryEvents", "EASRuntimeFaults",
		"CommunicationErrorCount", "CapCompareFirmwareVersion", "CapPowerReporting", "CapStatisticsReporting",
		"CapUpdateFirmware", "CapUpdateStatistics", "PowerNotify", "PowerState",
		"Description", "ServiceVersion", "PhysicalDeviceDescription", "PhysicalDeviceName",
		"CapDisplay", "CapDisplayText", "CapPriceCalculating", "CapStatusUpdate",
		"CapTareWeight", "CapZeroScale", "AsyncMode", "MaxDisplayTextChars",
		"MaxWeight", "ScaleMode", "ScaleCalibrations", "GoodWeightReadCount",
		"ScaleZeroed", "CustomData", "ScaleHealth", "RemoteDisplayHealth",
		"ScaleInformation", "DisplayVersion", "GoodScanCount", "ConfigFileVersionNumber",
		"ApplicationRevisionLevel", "ScannerBootROMID", "CometROMID", "CometBootROMID",
		"MotorHealth", "HorizontalLaserHealth", "VerticalLaserHealth", "EASHealth",
		"CameraHealth", "USBHandheldConnected", "USBSerialDongleConnected", "IPE0Health",
		"IPE1Health", "IPE2Health", "IPE3Health", "ScaleSentryHealth",
		"ScannerTime", "LaserTime", "EASDeactivations", "EASManualPresses",
		"FPGAVersion", "IPEAppVersion", "USBLoaderVersion", "SDRAMCfgVersion",
		"VisionLibraryVersion", "VirtualScanLineLibraryVersion", "RadiolHealth", "RadiolHardwareVersion",
		"RadioSoftwareVersion", "BaseSoftwareVersion", "GunSoftwareVersion", "BaseModelNumber",
		"GunModelNumber", "GunSerialNumber", "BaseSerialNumber", "BaseHoursPoweredCount",
		"BatteryChargeCycles", "TriggerPulls", "KeyPresses", "LabelsScanned"
	};

	/**
	 * Pairs with namesUPOS by index. For example, index 45 maps ScaleMode to WeightUnit and index
	 * 44 maps MaxWeight to MaximumWeight. Adding or removing an entry in only one of the two
	 * arrays shifts every later pair.
	 */
	String[] namesWMI = {
		"DeviceID", "SerialNumber", "UnifiedPOSVersion", "DeviceControlVersion",
		"DeviceCategory", "ManufacturerName", "Caption", "ModelName",
		"ManufactureDate", "MechanicalRevision", "FirmwareRevision", "Bus",
		"InstallDate", "HoursPoweredCount", "TotalResets", "ErrorResets",
		"VerticalIPEForcedResets", "HorizontalIPEForcedResets", "Forced2DResets", "TDRForcedResets",
		"POSZeroRequests", "EnforcedZeroEvents", "ScaleSentryEvents", "EASRuntimeFaults",
		"CommunicationErrorCount", "CapCompareFirmwareVersion", "CapPowerReporting", "CapStatisticsReporting",
		"CapUpdateFirmware", "CapUpdateStatistics", "PowerNotify", "PowerState",
		"Description", "DeviceServiceVersion", "PhysicalDeviceDescription", "PhysicalDeviceName",
		"CapDisplay", "CapDisplayText", "CapPriceCalculating", "CapStatusUpdate",
		"CapTareWeight", "CapZeroScale", "AsyncMode", "MaxDisplayTextChars",
		"MaximumWeight", "WeightUnit", "CalibrationCount", "GoodWeightReadCount",
		"RezeroCount", "CustomData", "ScaleHealth", "RemoteDisplayHealth",
		"InternalScaleInformation", "RemoteDisplayVersion", "GoodScanCount", "ConfigurationFileID",
		"ApplicationRevisionLevel", "BootloaderROMID", "CometROMID", "CometBootloaderROMID",
		"MotorHealth", "HorizontalLaserHealth", "VerticalLaserHealth", "EASSystemHealth",
		"CameraHealth", "USBHandheldConnected", "USBSerialDongleConnected", "IPE0Health",
		"IPE1Health", "IPE2Health", "IPE3Health", "ScaleSentryHealth",
		"MotorOnTime", "LaserTime", "EASDeactivateCount", "EASManualCount",
		"FPGAVersion", "IPEAppVersion", "USBLoaderVersion", "SDRAMCfgVersion",
		"VisionLibraryVersion", "VirtualScanLineLibraryVersion", "RadiolHealth", "RadiolHardwareVersion",
		"RadioSoftwareVersion", "BaseSoftwareVersion", "GunSoftwareVersion", "BaseModelNumber",
		"GunModelNumber", "GunSerialNumber", "BaseSerialNumber", "BaseHoursPoweredCount",
		"BatteryChargeCycles", "TriggerPulls", "KeyPresses", "LabelsScanned"
	};

	/** Statistics key to WMI/UPOS property name; DLSStatistics.loadWMI fills it. */
	HashMap<String, String> wmi_upos_map = new HashMap<String, String>();

	/** Read by the portal and RFID interpretations; nothing sets it, so they always go on. */
	boolean updateInProgress = false;
}
