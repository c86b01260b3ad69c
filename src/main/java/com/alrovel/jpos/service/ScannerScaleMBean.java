/*
 * Declares a management interface for a combined scanner and scale device. It exposes identity,
 * statistics counters, health readings, firmware and library versions, capability flags and
 * connection state as values that can only be read. Almost every value comes as a show method and
 * a get method with the same suffix and the same return type. If an implementation is registered
 * as a JMX standard MBean, each getX becomes a read-only attribute X and each showX an operation.
 * No setters are declared.
 */
package com.alrovel.jpos.service;

public interface ScannerScaleMBean {
	/**
	 * The only show method with no matching get method, so under JMX naming it has no attribute
	 * counterpart.
	 */
	String showHashMap();
	
	String showDeviceID();

	String showUnifiedPOSVersion();

	String showDeviceCategory();

	String showManufacturerName();

	String showModelName();

	String showSerialNumber();

	String showManufactureDate();

	String showMechanicalRevision();

	String showFirmwareRevision();

	String showInstallDate();

	String showHoursPoweredCount();

	String showGoodWeightReadCount();

	String showTotalResets();

	String showErrorResets();

	String showVerticalIPEForcedResets();

	String showHorizontalIPEForcedResets();

	String showForced2DResets();

	String showTDRForcedResets();

	String showPOSZeroRequests();

	String showEnforcedZeroEvents();

	String showScaleSentryEvents();

	String showEASRuntimeFaults();

	String showCommunicationErrorCount();

	/**
	 * These three capability values, and CapCompareFirmwareVersion further down, are boolean;
	 * their get counterparts return the same type.
	 */
	boolean showCapStatisticsReporting();

	boolean showCapUpdateFirmware();

	boolean showCapUpdateStatistics();

	/**
	 * PowerNotify is the only int-valued member, and getPowerNotify matches it.
	 */
	int showPowerNotify();

	String showPowerState();

	String showCaption();

	String showDeviceControlVersion();

	String showDescription();

	String showDeviceServiceVersion();

	String showPhysicalDeviceDescription();

	String showPhysicalDeviceName();

	String showApplicationRevisionLevel();

	String showBootloaderROMID();

	String showCameraHealth();

	boolean showCapCompareFirmwareVersion();

	/**
	 * Unlike the other Cap values, CapPowerReporting is returned as a String, both here and in
	 * getCapPowerReporting.
	 */
	String showCapPowerReporting();

	/**
	 * Counts such as this one come back as String, so callers parse them if they need numbers.
	 */
	String showGoodScanCount();

	String showUniversalInterfaceApplicationROMID();

	String showUniversalInterfaceBootloaderROMID();
	
	String showMotorHealth();

	String showHorizontalLaserHealth();
	
	String showVerticalLaserHealth();
	
	String showEASSystemHealth();
	
	String showMotorOnTime();

	String showIPE0Health();

	String showIPE1Health();
	
	String showIPE2Health();
	
	String showIPE3Health();

	String showScaleSentryHealth();
	
	String showLaserOnTime();
	
	String showEASDeactivateCount();

	String showEASManualCount();
	
	String showConfigurationFileID();
	
	String showFPGAVersion();

	String showIPEAppVersion();
	
	String showUSBLoaderVersion();
	
	String showSDRAMCfgVersion();

	String showVisionLibraryVersion();

	String showVirtualScanLineLibraryVersion();
	
	String showUSBHandheldConnected();

	String showUSBSerialDongleConnected();

	/**
	 * showBus is the last show method and pairs with getBus just below.
	 */
	String showBus();

	/**
	 * From here the get methods repeat the show list in the same order, except that getBus comes
	 * first and showHashMap has no partner.
	 */
	String getBus();

	/**
	 * Under JMX naming this maps to a read-only attribute called DeviceID, and each get method
	 * below follows the same rule.
	 */
	String getDeviceID();

	String getUnifiedPOSVersion();

	String getDeviceCategory();

	String getManufacturerName();

	String getModelName();

	String getSerialNumber();

	String getManufactureDate();

	String getMechanicalRevision();

	String getFirmwareRevision();

	String getInstallDate();

	String getHoursPoweredCount();

	String getGoodWeightReadCount();

	String getTotalResets();

	String getErrorResets();

	String getVerticalIPEForcedResets();

	String getHorizontalIPEForcedResets();

	String getForced2DResets();

	String getTDRForcedResets();

	String getPOSZeroRequests();

	String getEnforcedZeroEvents();

	String getScaleSentryEvents();

	String getEASRuntimeFaults();

	String getCommunicationErrorCount();

	boolean getCapStatisticsReporting();

	boolean getCapUpdateFirmware();

	boolean getCapUpdateStatistics();

	int getPowerNotify();

	String getPowerState();

	String getCaption();

	String getDeviceControlVersion();

	String getDescription();

	String getDeviceServiceVersion();

	String getPhysicalDeviceDescription();

	String getPhysicalDeviceName();

	String getApplicationRevisionLevel();

	String getBootloaderROMID();

	String getCameraHealth();

	boolean getCapCompareFirmwareVersion();

	String getCapPowerReporting();

	String getGoodScanCount();

	String getUniversalInterfaceApplicationROMID();

	String getUniversalInterfaceBootloaderROMID();
	
	String getMotorHealth();

	String getHorizontalLaserHealth();
	
	String getVerticalLaserHealth();
	
	String getEASSystemHealth();
	
	String getMotorOnTime();

	String getIPE0Health();

	String getIPE1Health();
	
	String getIPE2Health();
	
	String getIPE3Health();

	String getScaleSentryHealth();
	
	String getLaserOnTime();
	
	String getEASDeactivateCount();

	String getEASManualCount();
	
	String getConfigurationFileID();
	
	String getFPGAVersion();

	String getIPEAppVersion();

	String getUSBLoaderVersion();
	
	String getSDRAMCfgVersion();

	String getVisionLibraryVersion();

	String getVirtualScanLineLibraryVersion();

	String getUSBHandheldConnected();

	String getUSBSerialDongleConnected();
}
