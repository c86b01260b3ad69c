/*
 * Drives a barcode scanner as a JavaPOS scanner service on top of a device object from
 * DLSObjectFactory, and, for USB or HID scanners that can update firmware, a separate flasher.
 * Labels reported to onLabelReceived get any missing check digit added and are queued in listData
 * together with errors from onDeviceError. sendDataEvent hands the queue head to the application
 * one event at a time and clears DataEventEnabled, so the application must set it again to receive
 * the next event; the label just delivered stays in currentLabelData for the getScanData getters.
 * Firmware is compared by reading file headers against statistics read from the device, and
 * updated either by streaming the file record by record or, for 8xxx devices, by running an
 * external java process, with progress sent as status update events. A Win32 message-only window,
 * once started, turns USB arrival and removal of matching scanners into power state changes.
 */
package com.alrovel.jpos.service;

import com.alrovel.jpos.common.DLSCConfig;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSObjectFactory;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.interpretation.DLSScanner;
import com.alrovel.jpos.interpretation.DLSUSBFlash;
import com.alrovel.jpos.interpretation.LabelReceivedListener;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService113;

/**
 * Receives labels from the device as a LabelReceivedListener. Implementing ScannerConst lets the
 * symbology constants such as SCAN_SDT_UPCA be used without qualification.
 */
public class DLSScannerService extends DLSBaseService implements  
                                                    ScannerService113,
                                                    LabelReceivedListener,
                                                    ScannerConst {

    /**
     * The timeout or sending each record
     */
    static final protected int nDelayTimeout = 30*1000;

    /**
     * Automatically disable scanning between label
     */
    protected boolean               bAutoDisable = false;

    /**
     * Should DataEvents be delivered
     */
    protected boolean               bDataEventEnabled = true;

    /**
     * Should RawData be decoded
     */
    protected boolean               bDecodeData = true;

    /**
     * The scanner itself
     */
    protected DLSScanner            scanner = null;
    /**
     * Separate firmware flasher used for USB devices
     */
    protected DLSUSBFlash           flash = null;
    /**
     * Device info reported for the flasher. open copies the scanner's category, name, product id
     * and vendor id into it, so the flasher describes the same scanner. When no flasher is made it
     * stays a blank instance.
     */
    protected DLSDeviceInfo         flashdi = new DLSDeviceInfo();
    /**
     * Set by open only when the scanner can update firmware and its bus is USB or HID.
     * updateFirmware and doUpdate then require .DAT files and send records through the flasher
     * instead of the scanner.
     */
    protected boolean               bUSB = false;

    /**
     * Logical name passed to the flasher's open.
     */
    protected static final String   DLS_USB_FLASH = "DLS-USB-Flash";

    /**
     * Static, so it is shared by every instance of the service; updateFirmware stores the .DFW
     * path here just before calling do8xxxUpdate.
     */
    protected static String         fileNameFor8300 = "";

    /**
     * Assigned in claim. doUpdate reads the options for sending NUL bytes and a reset from it, and
     * doUpdate can only be reached through updateFirmware, which requires a claimed device.
     */
    protected DLSProperties         options = null;

    /**
     * Last value passed to setPowerState, returned by getPowerState. claim sets it to online under
     * the power conditions there, and Win32DevWatcher changes it when a matching USB scanner is
     * removed or arrives.
     */
    public int                      nPowerState = JposConst.JPOS_PS_UNKNOWN;

    /**
     * This is where the label data are stored when we have a label event
     */
    LabelData                       currentLabelData = null;

    /**
     * This is where the item data are stored when we have an item event
     */
    ItemData                       currentItemData = null;

    /**
     * Queued label, item and error events are stored here until the
     * consumer is ready for them
     */
    LinkedList                      listData = null;

	/**
     * Open service. No access to devices here
     *
     * @parameter logicalName The logical name of the scanner used
     */
    public void open(String logicalName, EventCallbacks cb) throws JposException {
        log.in(this,"open: " + logicalName);

        // Common open logic
        super.open(logicalName,cb);

        // Add service specific logic here

        bDecodeData = true;

        // Events start unfrozen after each open, so status and data events can be delivered as
        // soon as the device is claimed.
        bFreezeEvents = false;

        // A fresh queue for each open. claim, clearInput and clearInputProperties only clear it,
        // and the code that adds or removes entries locks on this list object.
        listData = new LinkedList();

        // Create the scanner object
        try {
            // The factory chooses the device class from the logical name. The same object is kept
            // as the base-class device and, cast, as scanner; any exception here, including a
            // failed cast, is turned into JPOS_E_NOSERVICE.
            device = DLSObjectFactory.createScanner(logicalName);
            scanner = (DLSScanner)device;
            device.open(logicalName);
        } catch (Exception e) {
            log.error(this,"Error creating scanner object "+e.getMessage());
            throw new JposException(JposConst.JPOS_E_NOSERVICE,"Service creation error");
        }

        // Should we make a flasher too?
        if (scanner.getCanUpdateFirmware()) {
            // The flasher is only built for scanners that report firmware update capability and
            // sit on the USB or HID bus; on any other bus flash stays null and bUSB stays false.
            DLSDeviceInfo scannerdi = scanner.getDeviceInfo();
            String bus = scannerdi.getDeviceBus();
            try {
                // A null bus makes equals throw inside the try, so it also ends as
                // JPOS_E_NOSERVICE.
                if (bus.equals("USB") || bus.equals("HID")) {
                    bUSB = true;
                    flash = new DLSUSBFlash();
                    flash.open(DLS_USB_FLASH);
                    flashdi = flash.getDeviceInfo();
                    // The flasher's own info is overwritten with the scanner's identity fields,
                    // while its bus and other fields come from the flasher.
                    flashdi.setDeviceCategory(scannerdi.getDeviceCategory());
                    flashdi.setDeviceName(scannerdi.getDeviceName());
                    flashdi.setProductId(scannerdi.getProductId());
                    flashdi.setVendorId(scannerdi.getVendorId());
                }
            } catch (Exception e) {
                log.error(this,"Error creating firmware update object "+e.getMessage());
                throw new JposException(JposConst.JPOS_E_NOSERVICE,"Service creation error");
            }    
        }

        

        log.out(this,"open");

    }

    public void claim(int lTimeout) throws JposException {
        log.in(this, "ScannerService claim");
        // One-element out parameter needed by retrieveStatistics; its value is not read
        // afterwards.
        String[] temp = {""};

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "claim: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        super.claim(lTimeout);

        // Registering after the base claim means labels only reach onLabelReceived while the
        // service holds the device; release removes the listener again.
        scanner.addLabelReceivedListener(this);
        // Drops events left over from an earlier claim, so counts and deliveries start from an
        // empty queue.
        synchronized (listData) {
            listData.clear();
        }
        DLSCConfig dConfig = scanner.getConfiguration();
        // WMI output is only considered when the logger reports a Windows OS, and MBeans only when
        // the JVM was started with the remote JMX system property; otherwise both flags keep their
        // earlier values.
        if (log.strOS.contains("WINDOWS")) {
        	bWMIEnabled = dConfig.getOptionAsBoolean("WMIEnabled");
        }
        if(System.getProperty("com.sun.management.jmxremote")!=null) {
         	bMBeansEnabled = dConfig.getOptionAsBoolean("MBeansEnabled");
        }
        DLSDeviceInfo scannerdi = scanner.getDeviceInfo();
        sDecodeType = scannerdi.getOption("decodeType");
        boolean bCanAcceptStats = dConfig.getOptionAsBoolean("canAcceptStatisticsCmd");
        options = DLSProperties.getInstance();
        // Statistics are fetched on every claim unless this property is set to false, and only
        // when the device configuration says it accepts the statistics command.
        boolean bGetStatsOnClaim = options.get("com.alrovel.jpos.common.ScannerService.generateStatsOnEveryClaim", true);
        if (bCanAcceptStats && bGetStatsOnClaim) {
            super.retrieveStatistics(temp);
        }
        // Writes the non-null entries of wmiHashTable as key=value lines to a temporary scanner
        // file, asks lWMI to build the scanner file, merges the entries of any temporary scale
        // file back into the table, builds the scale file when both temporary files exist, and
        // then deletes both temporary files.
        if (bWMIEnabled && bCanAcceptStats) {
            String scannerContents = new String();
            String scannerTempFilename = "scanner_temp.txt";
            String scaleTempFilename = "scale_temp.txt";
            Writer output = null;
            // The directory is joined by plain concatenation, so it must end with a path separator
            // for the files to land inside it; with no directory set, the names are relative to
            // the working directory.
            if( log.strLogFileDir != null && log.strLogFileDir.length() > 0) {
                scannerTempFilename = log.strLogFileDir + scannerTempFilename;
                scaleTempFilename = log.strLogFileDir + scaleTempFilename;
            }
            File scannerTempfile = new File(scannerTempFilename);
            File scaleTempfile = new File(scaleTempFilename);
            try {
                Enumeration e = wmiHashTable.keys();
                while( e.hasMoreElements() ) {
                    String key = (String) e.nextElement();
                    Object value = wmiHashTable.get(key);
                    if (value == null) {
                        continue;
                    }
                    // Entries are written in Hashtable enumeration order, which is not sorted, and
                    // each line ends with a newline.
                    scannerContents += key + "=" + value.toString() + "\n";
                }
                output = new BufferedWriter (new FileWriter(scannerTempfile));
                output.write(scannerContents);
                output.close();
            }
            catch (IOException ex) {
                log.error(this, "IOException: " + ex.getMessage());            
            }
            lWMI.CreateWMIScannerFile(wmiHashTable);
            if( scaleTempfile.exists()) {
                try {
                    BufferedReader in = new BufferedReader (new FileReader (scaleTempFilename));
                    String str;
                    while ((str = in.readLine()) != null) {
                        // Each line is split on '='. A line without '=' stores "0" for its key,
                        // and "a=b=c" splits into three parts of which only "b" is stored.
                        // Example: "count=12" stores key "count" with value "12".
                        String[] result = str.split("=");
                        if( result.length == 1 ) {
                            wmiHashTable.put(result[0], "0");
                        }
                        else {
                            wmiHashTable.put(result[0], result[1]);
                        }
                    }
                    in.close();
                } catch (IOException ex) {
                    log.error(this, "IOException: " + ex.getMessage());   
                }
            }
            // The scale file is only built when both temporary files were present, meaning a scale
            // wrote its values beforehand.
            if( scannerTempfile.exists() && scaleTempfile.exists()) {
                lWMI.CreateWMIScaleFile(wmiHashTable);
            }
            // should remove the file /scanner_temp.txt and /scale_temp.txt
            boolean success = true;
            // Both files are deleted after use; the results of the deletes are not checked.
            success = scannerTempfile.delete();
            success = scaleTempfile.delete();
        }
        // The single & evaluates both operands, which gives the same result as && here. The agent
        // is registered under the name "Scanner" with the same table used for the WMI files.
        if (bMBeansEnabled & bCanAcceptStats) {
            agent = new ScannerScaleAgent(wmiHashTable,"Scanner");
        }

        boolean bCanNotifyPower = dConfig.getOptionAsBoolean("canNotifyPowerChange");
        
        int myPowerNotify = getMyPowerNotify();
        
        int nCapPowerReporting = this.getCapPowerReporting();
        
        // The power state goes online at claim only when the configuration allows power
        // notification, the reported capability is JPOS_PR_STANDARD and the application has not
        // disabled power notify. Otherwise nPowerState keeps its value, JPOS_PS_UNKNOWN right
        // after construction.
        if (bCanNotifyPower == true && nCapPowerReporting == JposConst.JPOS_PR_STANDARD  && myPowerNotify != JposConst.JPOS_PN_DISABLED)
        {
            setPowerState(JposConst.JPOS_PS_ONLINE);
   
        }
        
        log.out(this, "ScannerService claim");
    }

    /**
     * release the scanner
     */
    public void release() throws JposException {
        log.in(this,"release");
        // The listener is removed before the base release, so no label can be queued while the
        // device is being released.
        scanner.removeLabelReceivedListener(this);

        // The null test covers claims that did not create an agent because MBeans or the
        // statistics command were not available.
        if (bMBeansEnabled & agent != null) {
            agent.UnregisterAgent();

        }
        super.release();

        log.out(this,"release");

    }

    /**
     * Releases the flasher if one exists. A DLSException is logged instead of thrown so the
     * failure paths in updateFirmware and doUpdate can go on to their own exception or status
     * event.
     */
    protected void releaseFlash() {
        try {
            if (flash != null) {
                flash.release();
            }
        } catch (DLSException e) {
            log.error(this,"Exception releasing flash device: "+e);
        }
    }


    /**
     * Only requires an open device, not a claimed one; the answer comes straight from the device
     * object.
     */
    public boolean getCapCompareFirmwareVersion() throws JposException {
        log.in(this,"getCapCompareFirmwareVersion");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this,"getCapCompareFirmwareVersion: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");
        }

        log.out(this,"getCapCompareFirmwareVersion");
        return scanner.getCanCompareFirmwareVersion();
    }

    /**
     * Requires an open and claimed device. The switch only picks the name written to the log; the
     * value returned is the stored nPowerState, whatever it holds.
     */
    public int getPowerState() throws JposException {
        log.in(this,"getPowerState");
       
        if (getState() == JposConst.JPOS_S_CLOSED) {
    
            throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");
        }
        
        if (!getClaimed()) {
    
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device not claimed");
        }
        
        String sPNState = "";
        
        switch(nPowerState) {
            case JposConst.JPOS_PS_UNKNOWN:   
                sPNState = "JPOS_PS_UNKNOWN";
                break;
            case JposConst.JPOS_PS_ONLINE: 
                sPNState = "JPOS_PS_ONLINE";
                break;
            case JposConst.JPOS_PS_OFF:   
                sPNState = "JPOS_PS_OFF";
                break;
            case JposConst.JPOS_PS_OFFLINE:
                sPNState = "JPOS_PS_OFFLINE";
                break;
            case JposConst.JPOS_PS_OFF_OFFLINE:
                sPNState = "JPOS_PS_OFF_OFFLINE";
                break;
            default:
                sPNState = "UNDETERMINED";
                break;
        }
        
        log.log(this,"getPowerState reports: " + sPNState);  
        
        log.out(this, "getPowerState");
        
        return nPowerState;
               
    }
    
    public void setPowerState(int nPwrState) throws JposException {
        
        log.in(this,"setPowerState");
        
        // nPowerState is assigned before the open and claim checks, so the new value is kept even
        // when one of those checks throws.
        nPowerState = nPwrState;
       
        if (getState() == JposConst.JPOS_S_CLOSED) {
    
            throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");
        }
        
        if (!getClaimed()) {
    
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device not claimed");
        }
        
        String sPNState = "";
        
        switch(nPowerState) {
            case JposConst.JPOS_PS_UNKNOWN:   
                sPNState = "JPOS_PS_UNKNOWN";
                break;
            case JposConst.JPOS_PS_ONLINE: 
                sPNState = "JPOS_PS_ONLINE";
                break;
            case JposConst.JPOS_PS_OFF:   
                sPNState = "JPOS_PS_OFF";
                break;
            case JposConst.JPOS_PS_OFFLINE:
                sPNState = "JPOS_PS_OFFLINE";
                break;
            case JposConst.JPOS_PS_OFF_OFFLINE:
                sPNState = "JPOS_PS_OFF_OFFLINE";
                break;
            default:
                sPNState = "UNDETERMINED";
                break;
        }
        // The same value is also written to nPwrState.
        this.nPwrState = nPwrState;
        
        log.log(this,"setPowerState reports: " + sPNState); 
        
        log.out(this,"setPowerState");
        
    }

    /**
     * Like getCapCompareFirmwareVersion, this only needs an open device; open uses the same
     * capability to decide whether to build a flasher.
     */
    public boolean getCapUpdateFirmware() throws JposException {
        log.in(this,"getCapUpdateFirmware");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getCapUpdateFirmware: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        log.out(this, "getCapUpdateFirmware");
        return scanner.getCanUpdateFirmware();
    }

    /**
     * @see jpos.services.ScannerService13#getAutoDisable
     */
    public boolean getAutoDisable() throws JposException {

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getAutoDisable: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        return bAutoDisable;

    }

    /**
     * @see jpos.services.ScannerService13#setAutoDisable
     */
    public void setAutoDisable(boolean autoDisable) throws JposException {
        log.in(this, "setAutoDisable: " + autoDisable);

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "setAutoDisable: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        // Only stores the flag; onLabelReceived reads it and disables the device after each label
        // it receives.
        bAutoDisable = autoDisable;

        log.out(this, "setAutoDisable");

    }

    /**
     * @see jpos.services.ScannerService13#getDataCount
     */
    public int getDataCount() throws JposException {
        // The count covers every queued event, errors as well as labels, not only labels waiting
        // for a DataEvent.
        log.in(this, "getDataCount: " + listData.size());

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getDataCount: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        log.out(this, "getDataCount");
        return listData.size();

    }

    /**
     * @see jpos.services.ScannerService13#getDataEventEnabled
     */
    public boolean getDataEventEnabled() throws JposException {
        log.in(this, "getDataEventEnabled: " + bDataEventEnabled);

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getDataEventEnabled: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        log.out(this, "getDataEventEnabled");
        return bDataEventEnabled;

    }

    /**
     * @see jpos.services.ScannerService13#setDataEventEnabled
     */
    public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
        log.in(this, "setDataEventEnabled: " + dataEventEnabled);

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "setDataEventEnabled: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        bDataEventEnabled = dataEventEnabled;

        // Setting the flag to true delivers the next queued event at once, as long as the device
        // is claimed and events are not frozen. This is how the application pulls the next label,
        // since sendDataEvent clears the flag each time it fires an event.
        if (dataEventEnabled && getClaimed() && !getFreezeEvents()) {
            sendDataEvent();
        }

        log.out(this, "setDataEventEnabled");

    }

    /**
     * @see jpos.services.ScannerService13#getDecodeData
     */
    public boolean getDecodeData() throws JposException {
        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getDecodeData: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        return bDecodeData;

    }

    /**
     * @see jpos.services.ScannerService13#setDecodeData
     */
    public void setDecodeData(boolean decodeData) throws JposException {
        log.in(this, "setDecodeData: " + decodeData);

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "setDecodeData: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        // Only stores the flag. While it is false, getScanDataLabel returns an empty array and
        // getScanDataType returns SCAN_SDT_UNKNOWN.
        bDecodeData = decodeData;

        log.out(this, "setDecodeData");

    }

    /**
     * @see jpos.services.ScannerService13#getScanData()
     */
    public byte[] getScanData() throws JposException {
        log.in(this, "getScanData");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getScanData: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        // currentLabelData is set only by sendDataEvent when it fires a label event, so this
        // returns the raw bytes of the label most recently delivered, unchanged by the check-digit
        // completion in onLabelReceived.
        if (currentLabelData != null) {
            log.trace(this, "getScanData: " + new String(currentLabelData.rawLabel));
        }

        log.out(this, "getScanData");

        return currentLabelData.rawLabel;

    }

    /**
     * @see jpos.services.ScannerService13#getScanDataLabel()
     */
    public byte[] getScanDataLabel() throws JposException {
        log.in(this, "getScanDataLabel");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getScanDataLabel: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        // The decoded label can be longer than what the device sent, because onLabelReceived
        // appends missing check digits for UPC-A, UPC-E, EAN-8 and EAN-13.
        if (getDecodeData()) {
            if (currentLabelData != null) {
                log.trace(this, "getScanDataLabel: " + new String(currentLabelData.decodedLabel));
            }

            log.out(this, "getScanDataLabel");

            return currentLabelData.decodedLabel;
        } else {
            log.trace(this, "getScanDataLabel: getDecodedData returned false");
            log.out(this, "getScanDataLabel - return null");
            // With decoding off the caller gets a zero-length array.
            return new byte[0];
        }

    }

    /**
     * @see jpos.services.ScannerService13#getScanDataType()
     */
    public int getScanDataType() throws JposException {
    	log.in(this, "getScanDataType");
    	
    	if(getState() == JposConst.JPOS_S_CLOSED){
    		log.error(this,"getScanDataType: 101 Device not open");
    		throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");
    		
    	}

        if (getDecodeData()) {
    		if(currentLabelData != null){
    			log.trace(this, "getScanDataType: " + currentLabelData.nType);
    			// Called only for its log line; the returned name is discarded.
    			convertToReadable(currentLabelData.nType);
    			
    		}
    		log.out(this, "getScanDataType");
			return currentLabelData.nType;
		} else {
            log.trace(this, "getScanDataType: getDecodeData returned false");
            log.out(this, "so getScanDataType will return \"SCAN_SDT_UNKNOWN\" 0");
            return SCAN_SDT_UNKNOWN;
        }
        
    	
    }
    
    /**
     * Logs and returns a readable name for a bar code type
     */
    private String convertToReadable(int nType) {
    	// Logs the symbology name and returns it prefixed with "= ". Codes not listed here give an
    	// empty string and write no log line.
    	String retType = "";
        switch (nType) {
		case SCAN_SDT_UPCA:
            log.log(this,"bar code type = SCAN_SDT_UPCA");
			retType = "= SCAN_SDT_UPCA";
			break;
		case SCAN_SDT_UPCE:
            log.log(this,"bar code type = SCAN_SDT_UPCE");
			retType = "= SCAN_SDT_UPCE";
			break;												
		case SCAN_SDT_EAN8:
            log.log(this,"bar code type = SCAN_SDT_EAN8");
			retType = "= SCAN_SDT_EAN8";
			break;
		case SCAN_SDT_EAN13:
            log.log(this,"bar code type = SCAN_SDT_EAN13");
			retType = "= SCAN_SDT_EAN13";
			break;
		case SCAN_SDT_ITF:
            log.log(this,"bar code type = SCAN_SDT_ITF");
			retType = "= SCAN_SDT_ITF";
			break;
		case SCAN_SDT_Codabar:
            log.log(this,"bar code type = SCAN_SDT_Codabar");
			retType = "= SCAN_SDT_Codabar";
			break;
		case SCAN_SDT_Code39:
            log.log(this,"bar code type = SCAN_SDT_Code39");
			retType = "= SCAN_SDT_Code39";
			break;
		case SCAN_SDT_Code93:
            log.log(this,"bar code type = SCAN_SDT_Code93");
			retType = "= SCAN_SDT_Code93";
			break;	
		case SCAN_SDT_Code128:
            log.log(this,"bar code type = SCAN_SDT_Code128");
			retType = "= SCAN_SDT_Code128";
			break;
		case SCAN_SDT_EAN128:	
            log.log(this,"bar code type = SCAN_SDT_EAN128");
			retType = "= SCAN_SDT_EAN128";
			break;
		case SCAN_SDT_GS1DATABAR:
            log.log(this,"bar code type = SCAN_SDT_GS1DATABAR");
			retType = "= SCAN_SDT_GS1DATABAR";
			break;
		case SCAN_SDT_GS1DATABAR_E:	
            log.log(this,"bar code type = SCAN_SDT_GS1DATABAR_E");
			retType = "= SCAN_SDT_GS1DATABAR_E";
			break;
		case SCAN_SDT_PDF417:
            log.log(this,"bar code type = SCAN_SDT_PDF417");
			retType = "= SCAN_SDT_PDF417";
			break;
		case SCAN_SDT_MAXICODE:
            log.log(this,"bar code type = SCAN_SDT_MAXICODE"); 
			retType = "= SCAN_SDT_MAXICODE";
			break;				
		case SCAN_SDT_DATAMATRIX:
            log.log(this,"bar code type = SCAN_SDT_DATAMATRIX"); 
			retType = "= SCAN_SDT_DATAMATRIX";
			break;
		case SCAN_SDT_QRCODE:
            log.log(this,"bar code type = SCAN_SDT_QRCODE"); 
			retType = "= SCAN_SDT_QRCODE";
			break;
		case SCAN_SDT_UQRCODE:
            log.log(this,"bar code type = SCAN_SDT_UQRCODE");
			retType = "= SCAN_SDT_UQRCODE";
			break;
		case SCAN_SDT_AZTEC:
            log.log(this,"bar code type = SCAN_SDT_AZTEC");
			retType = "= SCAN_SDT_AZTEC";
			break;
		case SCAN_SDT_UPDF417:													
            log.log(this,"bar code type = SCAN_SDT_UPDF417");
			retType = "= SCAN_SDT_UPDF417";
			break;
		default:
			break;
		}
    	return retType;
    }


    /**
     * @see jpos.services.ScannerService13#getItemData()
     */
    public byte[] getItemData() throws JposException {
        log.in(this, "getItemData");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "getItemData: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        log.trace(this, "getItemData: " + new String(currentLabelData.rawLabel));

        log.out(this, "getItemData");

        // currentItemData is set only by sendDataEvent when it delivers an ITEM_EVENT from the
        // queue.
        return currentItemData.rawItemData;

    }

    /**
     * @see jpos.services.ScannerService13#clearInput()
     */
    public void clearInput() throws JposException {
        log.in(this, "clearInput");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "clearInput: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }
        if (!getClaimed()) {
            log.error(this, "clearInput: 103 Device not claimed");
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
        }

        // Besides clearing the queue, this puts the state back to idle. Queued errors are dropped
        // too. currentLabelData is kept, so the getters still return the last delivered label.
        deviceState = JposConst.JPOS_S_IDLE;
        synchronized (listData) {
            listData.clear();
        }

        log.out(this, "clearInput");
    }

    /**
     * @see jpos.services.ScannerService13#clearInputProperties()
     */
    public void clearInputProperties() throws JposException {
        log.in(this, "clearInputProperties");

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "clearInput: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }
        if (!getClaimed()) {
            log.error(this, "clearInputProperties: 103 Device not claimed");
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
        }

        // Same effect as clearInput: the queue is emptied and the state goes back to idle; the
        // current label and item are kept.
        synchronized (listData) {
            listData.clear();
        }

        deviceState = JposConst.JPOS_S_IDLE;

        log.out(this, "clearInputProperties");

    }

    /**
     * Nothing is held here that needs freeing; the method exists because the service interface
     * requires it.
     */
    public void deleteInstance() throws JposException {


    }

    /**
     * When we have a UPCE, we need to provide at least a UPCA
     * and suggest an EAN13
     * This is not done in the device as all UPCE formats are possible.
     */
    protected byte [] expandUPCE (byte [] labelData) {
        // Expects at least 7 ASCII bytes: the number system digit at index 0 followed by the six
        // UPC-E digits; the digit at index 6 selects the layout. The result has 11 digits without
        // a check digit. Bytes never written stay 0, for example every byte when index 6 is not a
        // digit.
        byte [] newLabel = new byte [11];
        int i = 0;
        try {
            // Example for '0' to '2': "0123452" gives indexes 0 to 2 "012", then index 6 "2", four
            // zeros, then indexes 3 to 5 "345", which is "01220000345".
            switch (labelData[6]) {
                case '0':
                case '1':
                case '2':
                    for (i=0;i<3;i++) {
                        newLabel[i] = labelData[i];
                    }
                    newLabel[3] = labelData[6];
                    for (i=4;i<8;i++) {
                        newLabel[i] = '0';
                    }
                    for (i=8;i<11;i++) {
                        newLabel[i] = labelData[i-5];
                    }
                    break;
                // Example: "0123453" gives "0123", five zeros, then "45", which is "01230000045".
                case '3':
                    for (i=0;i<4;i++) {
                        newLabel[i] = labelData[i];
                    }
                    for (i=4;i<9;i++) {
                        newLabel[i] = '0';
                    }
                    for (i=9;i<11;i++) {
                        newLabel[i] = labelData[i-5];
                    }
                    break;
                // Example: "0123454" gives "01234", five zeros, then "5", which is "01234000005".
                case '4':
                    for (i=0;i<5;i++) {
                        newLabel[i] = labelData[i];
                    }
                    for (i=5;i<10;i++) {
                        newLabel[i] = '0';
                    }
                    for (i=10;i<11;i++) {
                        newLabel[i] = labelData[i-5];
                    }
                    break;
                // Example: "0123457" gives "012345", four zeros, then index 6 "7", which is
                // "01234500007".
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    for (i=0;i<6;i++) {
                        newLabel[i] = labelData[i];
                    }
                    for (i=6;i<10;i++) {
                        newLabel[i] = '0';
                    }
                    for (i=10;i<11;i++) {
                        newLabel[i] = labelData[i-4];
                    }
                    break;
            }
        } catch (Exception e) {
            // A label shorter than 7 bytes throws inside the try; the error is logged and the
            // array is returned as far as it was filled, with its remaining bytes 0.
            log.error(this,"Error converting UPCE to UPCA");
        }

        return newLabel;
    }

    /**
     * Most people want check digits when we have the raw data.
     * fix the array to get one.
     */
    protected byte [] addCheckDigit (byte [] labelData) {
        // Computes the modulo-10 check digit over ASCII digits and returns a copy with it
        // appended. Weights alternate 3 and 1 starting from the rightmost digit, so the result
        // holds for both odd and even lengths.
        int mult = 0;
        int sum = 0;

        for (int i=labelData.length-1;i>=0;i--) {
            if ((i%2) != (labelData.length%2)) {
                // the rightmost data digit and every second one before it weigh 3
                mult = 3;
            } else {
                mult = 1;
            }
            // Each byte must be an ASCII digit, since its value is taken as the byte minus '0'.
            sum += (labelData[i] - '0')*mult;
        }

        // Example: UPC-A "03600029145" has odd length 11, so even indexes weigh 3. That gives
        // (0+6+0+2+1+5)*3 = 42 plus 3+0+0+9+4 = 16, total 58; 58 mod 10 is 8 and 10-8 = 2, so the
        // result is "036000291452". A remainder of 0 gives check digit 0.
        sum = sum%10;
        if (sum != 0) {
            sum = 10 - sum;
        }

        byte [] newData = new byte [labelData.length+1];

        System.arraycopy(labelData,0,newData,0,labelData.length);
        newData[labelData.length] = (byte)(sum + '0');

        return newData;

    }
    
    
    /**
     * Returns 0 when getPowerNotify throws, for example before the device is opened. The exception
     * goes to java.util.logging, not to the service log.
     */
    public int getMyPowerNotify() {
        int retValue = 0;
        try{
          retValue = getPowerNotify();
       } catch(JposException ex){        
          Logger.getLogger(DLSScannerService.class.getName()).log(Level.SEVERE, null, ex);
       }
          return retValue;
    }

    /**
     * Compare the firmware version
     */
    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
        
    		// Checks open, claimed, enabled, the compare capability and statistics support, then
    		// reads the scanner's statistics table. For devices that are not 8xxx it checks the
    		// file name and header and writes the outcome into result[0]. For 8xxx devices nothing
    		// after the statistics read runs, and result[0] keeps whatever the caller put there.
    		String    scanVersion = "";
            String 	scanECVersion = "";
            String    fileVersion = "";
            String FileECVersion = "";
    		String	  VID = "";
            String    PID = "";
            boolean	bConfigOnly = false;
            Hashtable table = new Hashtable();
    		int nScanVer = 0;
            int nScanECVer = 0;

    		log.in(this,"compareFirmwareVersion: "+firmwareFileName);

    		//
    		// Check our basic reasons to throw exceptions
    		//

    		if(getState() == JposConst.JPOS_S_CLOSED){
    			log.error(this,"Exception: Device not open");
            	throw new JposException(JposConst.JPOS_E_CLOSED,"Device not open");

    		}

            if (!getClaimed()){
            	log.error(this,"Exception: Device not claimed");
            	throw new JposException(JposConst.JPOS_E_NOTCLAIMED,"Device not claimed");
            }

            if (!getDeviceEnabled()) {
            	log.error(this,"Exception: Device not enabled");
            	throw new JposException(JposConst.JPOS_E_DISABLED, "Device not enabled");
            }

            if (!scanner.getCanCompareFirmwareVersion()) {
            	log.error(this,"Exception: Capability not available");
            	throw new JposException(JposConst.JPOS_E_ILLEGAL,"getCanCompareFirmwareVersion not available for this device");
            }

            // get statistics from scanner

            if (!scanner.hasStatisticsReporting()) {
            	log.error(this,"Exception: Statistics Reporting not available");
            	throw new JposException(JposConst.JPOS_E_ILLEGAL,"Statistics Reporting Capability not available for this device");
            }

            try {
            	// The table supplies the version keys compared below, and reading it is the first
            	// step that talks to the device.
            	table = scanner.returnStatistics();
        	} catch (DLSException e) {
        		log.error(this,"Exception: Failed to get statistics");
        		throw new JposException(JposConst.JPOS_E_FAILURE,"Failed to read scanner version");
            } catch (Exception e) {
                log.error(this,"Exception: " + e.getMessage());
        		throw new JposException(JposConst.JPOS_E_FAILURE,"Failed to read scanner version: " + e.getMessage());
            }

            if (!scanner.getDeviceInfo().get8xxx()) {

                try {
                // The extension is the last four characters. A name shorter than four characters
                // throws StringIndexOutOfBoundsException, which the catch below reports as a bad
                // firmware file.
                String sExt = firmwareFileName.substring(firmwareFileName.length()-4,firmwareFileName.length());
                DLSDeviceInfo scannerdi = scanner.getDeviceInfo();
                String bus = scannerdi.getDeviceBus();
                // USB and HID scanners take .DAT files and other buses take .S37 files; the
                // comparison ignores case, so ".dat" also passes.
                if (bus.equals("USB") || bus.equals("HID")) {
            		if (sExt.compareToIgnoreCase(".DAT") != 0) {
            			log.error(this,"Exception: Bad file extension");
            			throw new JposException(JposConst.JPOS_E_EXTENDED,JposConst.JPOS_EFIRMWARE_BAD_FILE,
            								"Bad file extension");
            		}
                }
                else {
            		if (sExt.compareToIgnoreCase(".S37") != 0) {
            			log.error(this,"Exception: Bad file extension");
            			throw new JposException(JposConst.JPOS_E_EXTENDED,JposConst.JPOS_EFIRMWARE_BAD_FILE,
            								"Bad file extension");
            		}
                }
                } catch (StringIndexOutOfBoundsException e) {
            		log.error(this,"Exception: Bad file name");
            		throw new JposException(JposConst.JPOS_E_EXTENDED,JposConst.JPOS_EFIRMWARE_BAD_FILE,
            							"Bad firmware file name");

            	}

            	// Does it exist?
            	// Read the first portion of the file

            	File fileFirm = new File(firmwareFileName);
            	// A path that does not exist, cannot be read or is a directory gives
            	// JPOS_E_NOEXIST before any reading is tried.
            	if (!fileFirm.exists() || !fileFirm.canRead() || fileFirm.isDirectory()) {
            		log.error(this,"Exception: File does not exist");
            		throw new JposException(JposConst.JPOS_E_NOEXIST,"File does not exist");
            	}

            	try {
                    FileReader fr = new FileReader(fileFirm);
                    BufferedReader in = new BufferedReader(fr);
                    String sLine = null;
                    int appNdx = 0;
                    int cfgNdx = 0;
                    int ecNdx = 0;
                    int lines = 0;

                    // Only the first four lines are read. The first line must contain one of four
                    // marker strings or the file is rejected as a bad firmware file; the
                    // descriptors below can come from any of the four lines, and a later line
                    // overwrites an earlier value.
                    while ((sLine = in.readLine()) != null) {

                    	// look for application code descriptor

                        // Verification for multi line firmware files
                    	if (lines == 0 && !sLine.contains("HDFgen") && !sLine.contains("Generator") && !sLine.contains("Datalogic") && !sLine.contains("PSC") ) {
                    		log.error(this,"Exception: Bad file name");
                    		throw new JposException(JposConst.JPOS_E_EXTENDED,JposConst.JPOS_EFIRMWARE_BAD_FILE,
                    							"Bad firmware file");
                    	}
                        if ( sLine.contains("App")) {
                        	// appNdx ends just past " App=". Example: in "HDFgen App=ABCD0123
                        	// Cfg=X", " App=" is at 6, so appNdx is 11 and fileVersion is
                        	// "ABCD0123".
                        	appNdx = sLine.indexOf(" App=");
                        	appNdx += 5;
                        	fileVersion = sLine.substring(appNdx,appNdx+8);
                        }
                        if ( sLine.contains("Cfg")) {
                        	// Unlike appNdx, cfgNdx keeps the position of the space before "Cfg=",
                        	// without moving past the descriptor.
                        	cfgNdx = sLine.indexOf(" Cfg=");
                        }
                        // The EC level is the 4 characters after " EC=". If no line has " EC=",
                        // ecNdx stays 0 and the level defaults to "0000".
                        if ( sLine.contains(" EC=")) {
                        	ecNdx = sLine.indexOf(" EC=");
                        	ecNdx += 4;
                        	FileECVersion = sLine.substring(ecNdx,ecNdx+4);
                        }
                        if ( sLine.contains("VID")) {
                        	int ndx = sLine.indexOf(" VID=");
                        	ndx += 5;
                        	VID = sLine.substring(ndx,ndx+4);
                        }
                        if ( sLine.contains("PID")) {
                        	int ndx = sLine.indexOf(" PID=");
                        	ndx += 5;
                        	PID = sLine.substring(ndx,ndx+4);
                        }
                        lines++;
                        // Reading stops once four lines have been processed; a shorter file ends
                        // the loop at its last line.
                        if (lines >= 4) {
                            in.close();
                            fr.close();
                            break;
                        }
                    }

                    if (ecNdx == 0) {
                        FileECVersion = "0000";
                    }

                    // if we only find a Config descriptor, this is a
                    // config-only file.

                    if (cfgNdx > 0 && appNdx <= 0) {
                    	bConfigOnly = true;
                    }

                    // Without an App descriptor the Cfg position stands in, so the range check
                    // below applies to whichever descriptor was found.
                    if (appNdx <= 0) {
                    	appNdx = cfgNdx;
                    }

                    if (ecNdx < 0) {
                    	ecNdx = 0;
                    }

                    // appNdx must lie from 10 to 24. A file with neither descriptor leaves it 0
                    // and is rejected; in the example above 11 passes.
                    if (appNdx < 10 || appNdx > 24) {
                		log.error(this,"Exception: Bad file type");
                		throw new JposException(JposConst.JPOS_E_EXTENDED,JposConst.JPOS_EFIRMWARE_BAD_FILE,
                							"Bad firmware file type");
                    }

            	} catch (IOException e) {
            		// Any read error while scanning the header is reported as a missing file.
            		log.error(this,"Exception: File does not exist");
            		throw new JposException(JposConst.JPOS_E_NOEXIST,"File does not exist");

            	}


                //Now Compare Version - we have the information we need above

                if (log.getFWBusy() || getState() == JposConst.JPOS_S_BUSY) {
                	// Comparison is refused while an update runs; updateFirmware sets the logger's
                	// busy flag and the firmware code clears it when the transfer ends.
                	log.error(this,"Exception: Device is busy");
                	throw new JposException(JposConst.JPOS_E_BUSY,"Device is busy");
                }

                try {

                	// either compare config or App
                	if (bConfigOnly) {
                		// A config-only file is compared by text against the scanner's config file
                		// id, ignoring case and surrounding spaces of the file value, so the
                		// result is only SAME or DIFFERENT, or UNKNOWN when the scanner has no
                		// config id.
                		scanVersion = (String)table.get(DLS_S_SCANNER_CONFIG_FILE_ID);
                		if (scanVersion == null) {
                			// config not available
                			result[0] = JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
                		} else {
                			scanVersion = scanVersion.toUpperCase();
                			fileVersion = fileVersion.trim();
                			fileVersion = fileVersion.toUpperCase();
                			if (scanVersion.equals(fileVersion)) {
                				result[0] = JposConst.JPOS_CFV_FIRMWARE_SAME;
                			} else {
                				result[0] = JposConst.JPOS_CFV_FIRMWARE_DIFFERENT;
                			}      
                		}
                	} else {

                        int nFileVer = 0;
                        // A version containing "XXXX" stays 0. Example: "ABCD0123" parses
                        // characters 4 to 7, "0123", as 123; a non-numeric value is logged and
                        // also stays 0.
                        if (!fileVersion.contains("XXXX")) {
                            try {
                                nFileVer = Integer.parseInt(fileVersion.substring(4, 8));
                            } catch (NumberFormatException nFE) {
                                log.error(this, "File version is not a number");
                            }
                        }

                        int nFileECVer = 0;
                        // Example: "0005" gives EC level 5; the default "0000" set when no " EC="
                        // was found gives 0.
                        if (!FileECVersion.contains("XXXX")) {
                            try {
                                nFileECVer = Integer.parseInt(FileECVersion.substring(0, 4));
                            } catch (NumberFormatException nFE) {
                                log.error(this, "File EC level is not a number");
                            }
                        }

                		scanVersion = (String)table.get(DLS_S_FIRMWARE_VERSION);
                        scanECVersion = (String)table.get(DLS_S_SCANNER_REVISION);

                    // The result is UNKNOWN when the scanner's firmware version is empty or its
                    // revision is absent or empty.
                    if (scanVersion.length() == 0 || scanECVersion == null || scanECVersion.length() == 0 ) {
                		// EC version not available
                		result[0] = JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
                	} else {
                            try {
                                nScanVer = Integer.parseInt(scanVersion.substring(4, 8));
                            } catch (NumberFormatException nFE) {
                                log.error(this, "Scanner version is not a number");
                            }

                            try {
                                nScanECVer = Integer.parseInt(scanECVersion.substring(0, 4));
                            } catch (NumberFormatException nFE) {
                                log.error(this, "Scanner EC version is not a number");
                            }

                            // The outcome is decided by the EC levels. Example: file EC "0007"
                            // against scanner revision "0005" gives 7 > 5, so result[0] is
                            // JPOS_CFV_FIRMWARE_NEWER; equal levels, including both 0, give SAME.
                            if (nFileECVer == nScanECVer) {
                                result[0] = JposConst.JPOS_CFV_FIRMWARE_SAME;
                            } else if (nFileECVer > nScanECVer) {
                                result[0] = JposConst.JPOS_CFV_FIRMWARE_NEWER;
                            } else if (nFileECVer < nScanECVer) {
                                result[0] = JposConst.JPOS_CFV_FIRMWARE_OLDER;
                            } else if (nFileECVer == 0 || nScanECVer == 0) {
                                result[0] = JposConst.JPOS_CFV_FIRMWARE_DIFFERENT;
                            }
                		}
                	}

                } catch (Exception e) {
                    // Any runtime exception in the comparison sets UNKNOWN in result[0] before the
                    // exception is rethrown as JPOS_E_FAILURE.
                    log.error(this,"Exception: " + e);
            		result[0] = JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
            		throw new JposException(JposConst.JPOS_E_FAILURE,"Failed to compare: " + e);
                }

            }

        log.out(this, "compareFirmwareVersion");

    }

    /**
     * Returns true as soon as a line of the file contains model_name. No match, a missing file and
     * a read error all give false; the exceptions are printed to standard error, not to the
     * service log.
     */
    boolean ReadDFWFile(String fileName, String model_name)
    {
    	boolean returnValue = false;

    	File file = new File(fileName);
    	BufferedReader reader = null;

    	try
    	{

    		reader = new BufferedReader(new FileReader(file));
    		String text = null;

    		// repeat until all lines is read
    		while ((text = reader.readLine()) != null)
    		{
    			if ( text.contains( model_name ) )
    			{
    				returnValue = true;
    				break;

    			}

    			returnValue = false;

    		}

    	} catch (FileNotFoundException e) {

    		e.printStackTrace();

    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally
    	{
    		// The reader is closed in every case once it was opened.
    		try
    		{
    			if (reader != null)
    			{
    				reader.close();
    		}
    		} catch (IOException e)
    		{
    			e.printStackTrace();
    		}
    	}

    	return returnValue;

    }
    
    /**
     * Runs the command, waits for it to end, and maps marker text in its standard output to a
     * JavaPOS code. Returns 0 when the process could not be started or printed none of the known
     * markers.
     */
    int ProcessCall(String[] args) {
    	int ret = 0;
               	 
    	Process process = null;
    	try {
    		process = Runtime.getRuntime().exec(args);
    	} catch (IOException ex) {
    		log.error(this,"Exception on Runtime.getRuntime().exec " + ex.getLocalizedMessage());
    	}
    	if (process == null) {
    		return ret;
    	}
    	// Standard output is drained on its own thread while waitFor blocks, so the child is not
    	// held up by a full output pipe.
    	StreamReader reader = new StreamReader(process.getInputStream());
    	reader.start();
    	try {
    		process.waitFor();
    	} catch (InterruptedException ex) {
    		log.error(this,"Exception on process.waitFor " + ex.getLocalizedMessage());
    	}
    	try {
    		// Joining the reader makes sure the whole output is in its buffer before getResult is
    		// read.
    		reader.join();
    	} catch (InterruptedException ex) {
    		log.error(this,"Exception on reader.join " + ex.getLocalizedMessage());
    	}
		String output = reader.getResult();
		// The bad-file marker is checked first, but any of the later markers overrides it. Among
		// those, the first found in the order NEWER, SAME, OLDER, DIFFERENT, UNKNOWN, success
		// wins; output holding both the SAME marker and the success marker returns
		// JPOS_CFV_FIRMWARE_SAME.
		if (output.contains("JPOS_EFIRMWARE_BAD_FILE")) {
    		ret = JposConst.JPOS_EFIRMWARE_BAD_FILE;
    	} 
    	if (output.contains("CFV_FIRMWARE_NEWER")) {
    		ret = JposConst.JPOS_CFV_FIRMWARE_NEWER;
    	} 
    	else if (output.contains("CFV_FIRMWARE_SAME")) {
    		ret = JposConst.JPOS_CFV_FIRMWARE_SAME;
    	}
    	else if (output.contains("CFV_FIRMWARE_OLDER")) {
    		ret = JposConst.JPOS_CFV_FIRMWARE_OLDER;
    	}
    	else if (output.contains("CFV_FIRMWARE_DIFFERENT")) {
    		ret = JposConst.JPOS_CFV_FIRMWARE_DIFFERENT;
    	}
    	else if (output.contains("CFV_FIRMWARE_UNKNOWN")) {
    		ret = JposConst.JPOS_CFV_FIRMWARE_UNKNOWN;
    	}
    	else if (output.contains("JPOS_ALADDIN_LIGHT_OK")) {
    		ret = JposConst.JPOS_SUE_UF_COMPLETE;
    	}
    	return ret;
    }

    /**
     * Update the firmware
     */
    public void updateFirmware(String firmwareFileName) throws JposException {
        // Checks run in the order open, claimed, enabled, capability, busy; the first that fails
        // decides the exception.
        log.trace(this, "In updateFirmware: " + firmwareFileName);

        if (getState() == JposConst.JPOS_S_CLOSED) {
            log.error(this, "updateFirmware: 101 Device not open");
            throw new JposException(JposConst.JPOS_E_CLOSED, "Device not open");
        }

        if (!getClaimed()) {
            log.error(this, "updateFirmware: 103 Device not claimed");
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "Device not claimed");
        }

        if (!getDeviceEnabled()) {
            log.error(this, "updateFirmware: 105 Device not enabled");
            throw new JposException(JposConst.JPOS_E_DISABLED, "Device not enabled");
        }

        if (!scanner.getCanUpdateFirmware()) {
            log.error(this, "updateFirmware: 106 Capability not available");
            throw new JposException(JposConst.JPOS_E_ILLEGAL, "Capability not available");
        }

        // The logger's busy flag is the same one compareFirmwareVersion tests, so neither compare
        // nor a second update can start during a transfer.
        if (log.getFWBusy() || getState() == JposConst.JPOS_S_BUSY) {
            log.error(this, "updateFirmware: 113 Device is busy");
            throw new JposException(JposConst.JPOS_E_BUSY, "Device is busy");
        }

        // 8xxx devices take .DFW files and are updated by an external process; all others are
        // updated record by record in doUpdate.
        if (!scanner.getDeviceInfo().get8xxx()) {
            // open the usb flash device if we are using it
            if (bUSB && flash != null) {
                try {
                    // The flasher is claimed with a one-second timeout before the file name is
                    // checked, which is why a bad .DAT extension releases it again.
                    flash.claim(1000);
                } catch (DLSException e) {
                    log.error(this, "Error creating flash object " + e.getMessage());
                    throw new JposException(JposConst.JPOS_E_NOSERVICE, "Flash device creation error");
                }
            }

            String sExt = firmwareFileName.substring(firmwareFileName.length() - 4, firmwareFileName.length());
            if (bUSB) {
                if (sExt.compareToIgnoreCase(".DAT") != 0) {
                    log.error(this, "Exception: Bad file extension");
                    releaseFlash();
                    throw new JposException(JposConst.JPOS_E_EXTENDED, JposConst.JPOS_EFIRMWARE_BAD_FILE,
                            "Bad file extension");
                }
            } else {
                if (sExt.compareToIgnoreCase(".S37") != 0) {
                    log.error(this, "Exception: Bad file extension");
                    throw new JposException(JposConst.JPOS_E_EXTENDED, JposConst.JPOS_EFIRMWARE_BAD_FILE,
                            "Bad file extension");
                }
            }

            // We are busy
            deviceState = JposConst.JPOS_S_BUSY;

            // if using serial change baudrate
            scanner.setFirmwareBaudRate();
            // The busy flag is set just before the transfer, which runs on the calling thread, so
            // updateFirmware only returns after the whole file has been sent and the final status
            // event has fired.
            log.setFWBusy(true);
            doUpdate(firmwareFileName);
        } else {

            String sExt = firmwareFileName.substring(firmwareFileName.length() - 4, firmwareFileName.length());
            log.log(this, "firmwareFileName.substring: " + sExt);
            // The extension test ignores case; a mismatch releases the flasher if there is one and
            // throws a bad-file error.
            if (sExt.compareToIgnoreCase(".DFW") != 0) {
                log.error(this, "Exception: Bad file extension");
                releaseFlash();
                throw new JposException(JposConst.JPOS_E_EXTENDED, JposConst.JPOS_EFIRMWARE_BAD_FILE,
                        "Bad file extension");
            }
            
            // We are busy
            deviceState = JposConst.JPOS_S_BUSY;
            log.setFWBusy(true);
            // The path is kept in the static field before the external update starts.
            fileNameFor8300 = firmwareFileName;
            log.log(this, "do8xxxUpdate(fileNameFor8300)" + firmwareFileName);
            do8xxxUpdate(fileNameFor8300);
        }
    }

    /**
     * Streams the firmware file line by line to the flasher on USB or to the scanner otherwise,
     * resends or restarts on certain replies, and reports progress and the outcome as status
     * update events. Afterwards it resets the device when every record was sent, restores the baud
     * rate, releases the flasher and sets the state back to idle.
     */
    protected void doUpdate(String sFilename) {
        log.trace(this, "Starting firmware update");

        int nSent = 0;
        boolean bDAT = false;
        String filename = sFilename;
        double fPerc = 0;
        int nRetry = 0;
        int nRestart = 0;
        int nType = 0;

        // Offset of the record type digit in each line: 1 for .S37 files and 5 for .DAT files.
        // Example: an .S37 line starting with "S3" gives type 3.
        int ndxS = 1;
        int fileRecords = 0;
        // Starting at 21 lets the send loop below run at least once for each record.
        int nResp = 21;
        // nPerc is the progress step from the logger and xPerc is the next threshold; both are
        // reset together when the transfer restarts.
        int nPerc = log.getUpdatePercentage();
        int xPerc = nPerc;

        // Find the response style
        try {
            // A file name shorter than four characters leaves the .S37 layout in place and only
            // writes a trace line.
            String sExt = filename.substring(filename.length() - 4, filename.length());
            if (sExt.compareToIgnoreCase(".DAT") == 0) {
                ndxS += 4;
                bDAT = true;
            }

        } catch (StringIndexOutOfBoundsException e) {
            log.trace(this, "filename too short");
        }

        // Count records up to the first short line
        fileRecords = 0;
        // fileRecords counts lines up to, not including, the first line shorter than 10
        // characters; the send loop stops at the same point, so a complete transfer ends with
        // nSent equal to fileRecords. A missing file leaves the count at 0.
        try {
            FileReader fr = new FileReader(filename);
            BufferedReader in = new BufferedReader(fr);
            String sLine = null;

            while ((sLine = in.readLine()) != null) {
                if (sLine.length() < 10) {
                    break;
                }
                fileRecords++;
            }
            in.close();
        } catch (IOException e) {
            log.error(this, "file handling error counting records");
        }
        log.trace(this, "File record count: " + fileRecords);

        // Increase the timeout
        scanner.nRecordTimeout = nDelayTimeout;
        if (bUSB) {
            flash.nRecordTimeout = nDelayTimeout;
        }

        // Here we go
        onDeviceStatus(2101);

        if (bUSB) {
            // Requesting start
            nResp = flash.startCommand();
            // Only reply 6 lets the USB transfer begin. Any other reply clears the busy flag,
            // releases the flasher, goes idle and reports JPOS_SUE_UF_FAILED_DEV_OK without
            // sending a record.
            if (nResp != 6) {
                log.setFWBusy(false);
                releaseFlash();
                deviceState = JposConst.JPOS_S_IDLE;
                log.out(this, "Ending Update");
                onDeviceStatus(JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
                return;
            }
        }

        try {
            FileReader fr = new FileReader(filename);
            BufferedReader in = new BufferedReader(fr);
            String sLine = null;

            if ((sLine = in.readLine()) != null) {
                if (bDAT) {
                    // In .DAT files the first line loses its first 8 characters before it is sent;
                    // later lines are sent whole.
                    sLine = sLine.substring(8);
                }
                while (sLine != null) {
                    // The first line shorter than 10 characters ends the transfer, matching the
                    // count taken above.
                    if (sLine.length() < 10) {
                        break;
                    }
                    // Put back the \r and \n for the send
                    sLine += '\r';
                    // readLine strips line endings, so they are added back: a carriage return for
                    // every record and also a line feed for .DAT files.
                    if (bDAT) {
                        sLine += '\n';
                    }

                    nRetry = 0;
                    nResp = 21;
                    // nType keeps the type of the last record attempted, which the final status
                    // selection reads.
                    nType = Integer.parseInt(sLine.substring(ndxS, ndxS + 1));
                    // Replies 21 and 255 resend the same record. nRetry is tested before it is
                    // incremented, so up to 101 sends are made; when they all fail nRetry ends at
                    // 102, which the outcome check reads as more than 100.
                    while ((nResp == 21 || nResp == 255) && nRetry++ <= 100) {
                        if (bUSB) {
                            nResp = flash.sendRecord(sLine);
                        } else {
                            nResp = scanner.sendRecord(sLine);

                        }
                    }
                    // nRetry counts the sends of this record, so a value above 1 means at least
                    // one resend.
                    if (nRetry > 1) {
                        log.trace(this, "Retries: " + nRetry + " on record " + (nSent + 1));
                    }

                    // A reply of 24 or 7 resets the sent count and progress threshold, then
                    // restarts from the first record. The fourth such reply (nRestart already 3)
                    // ends the loop.
                    if (nResp == 24 || nResp == 7) {
                        log.trace(this, "Response " + +nResp + " on record " + (nSent + 1));
                        in.close();
                        fr = new FileReader(filename);
                        in = new BufferedReader(fr);
                        sLine = in.readLine();
                        if (bDAT) {
                            sLine = sLine.substring(8);
                        }
                        nSent = 0;
                        xPerc = nPerc;
                        // The old value of nRestart is compared, so the first three such replies
                        // restart and the fourth breaks out with nRestart at 4.
                        if (nRestart++ > 2) {
                            // Give up
                            break;
                        }
                        continue;
                    }

                    // Any reply other than 6 that was not handled above ends the transfer with
                    // nSent below fileRecords.
                    if (nResp != 6) {
                        log.trace(this, "No ACK response " + +nResp + " on record " + (nSent + 1));
                        break;
                    }

                    // Example: with fileRecords 200 and nPerc 10, record 21 gives fPerc 10.5 > 10,
                    // so JPOS_SUE_UF_PROGRESS + 10 is sent and the threshold moves to 20. At most
                    // one progress event fires per record, and with 0 records the division yields
                    // Infinity, not an exception.
                    nSent++;
                    fPerc = 100.0 * nSent / fileRecords;
                    log.trace(this, "Records sent: " + nSent);
                    if (fPerc > xPerc) {
                        onDeviceStatus(JposConst.JPOS_SUE_UF_PROGRESS + xPerc);
                        xPerc += nPerc;
                    }
                    sLine = in.readLine();
                }
            }
        } catch (IOException e) {
            log.error(this, "file handling error in send loop");
        }

        // Finish
        log.setFWBusy(false);
        // Reset only follows a complete transfer. On USB the flasher gets four NUL characters and
        // a reset command unless either property turns them off; other buses call the scanner's
        // reset.
        if (nSent == fileRecords) {
            // reset
            try {
                if (bUSB) {
                    if (options.get("com.alrovel.jpos.service.ScannerService.FirmwareSendNulls", true)) {
                        String sOut = "\000\000\000\000";
                        flash.sendRecord(sOut);
                    }
                    if (options.get("com.alrovel.jpos.service.ScannerService.FirmwareSendReset", true)) {
                        flash.resetCommand();
                    }
                } else {
                    scanner.reset();
                }
            } catch (DLSException e) {
                log.error(this, "Exception resetting scanner" + e);
            }
        }
        // Restore the baudrate
        scanner.restoreBaudRate();

        log.trace(this, "Records sent: " + nSent);
        // Checked in this order: every record sent gives COMPLETE; record type 0 with no restart,
        // or type 7, gives FAILED_DEV_OK; more than 100 retries gives UNRECOVERABLE; more than two
        // restarts gives NEEDS_FIRMWARE; anything else gives UNKNOWN. Example: a failing reply on
        // a record of type 7 gives FAILED_DEV_OK.
        if (nSent == fileRecords) {
            onDeviceStatus(JposConst.JPOS_SUE_UF_COMPLETE);
        } else if (nType == 0 && nRestart == 0 || nType == 7) {
            onDeviceStatus(JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
        } else if (nRetry > 100) {
            onDeviceStatus(JposConst.JPOS_SUE_UF_FAILED_DEV_UNRECOVERABLE);
        } else if (nRestart > 2) {
            onDeviceStatus(JposConst.JPOS_SUE_UF_FAILED_DEV_NEEDS_FIRMWARE);
        } else {
            onDeviceStatus(JposConst.JPOS_SUE_UF_FAILED_DEV_UNKNOWN);
        }

        // The flasher claimed in updateFirmware is released only after the outcome event, and the
        // state goes back to idle last.
        if (bUSB) {
            releaseFlash();
        }
        deviceState = JposConst.JPOS_S_IDLE;

        log.trace(this, "Done updating firmware");

    }

    /**
     * Hands the update to an external java process. The scanner is released and closed so the port
     * is free, the process runs with the port and file, then after a two-minute wait the scanner
     * is reopened, claimed with a 30-second timeout and sent sendJoin, and after 2.5 seconds more
     * the outcome is reported from ProcessCall's code. All of this runs on the caller's thread.
     */
    protected void do8xxxUpdate(String sFilename) {

        log.trace(this, "Starting 8xxx firmware update");
        int retCode = 0;
        int sentBytes = 0;
        String portName = getPortName();
        String fakeFilename = "C:/Temp/Base_std.dfw";
        
        onDeviceStatus(2101);
        
        // exec resolves "java.exe" through the system path and the jar name against the working
        // directory of this JVM; the port comes from getPortName.
        String[] argUpdate = {"java.exe", "-jar", "AladdinLight.jar", "-port", portName, "-firmwareupgrade", "-dfw", sFilename, "-waittime", "8000"};
        
        try {
            // A failure to release or close is only logged, and the external process is started
            // anyway.
            scanner.release();
            scanner.close();
        } catch (DLSException ex) {
            log.error(this,"Exception on scanner.release() or scanner.close() " + ex.getLocalizedMessage());
        }

        // retCode is the marker code from ProcessCall, JPOS_SUE_UF_COMPLETE when the success
        // marker appeared.
        retCode = ProcessCall(argUpdate);
        //Sleep for 2 minutes. Wait for the device to get
        //powered down and re-powered up with the new firmware.
        try {
            Thread.sleep(120000);
        } catch (InterruptedException ex) {
            log.error(this, "Thread.sleep exception: " + ex);
        }

        // Open the device.
        log.setFWBusy(false);
        try {
        // Reopening uses the logical name kept by the service; failures are only logged, and the
        // status event below is still sent.
        scanner.open(strLogicalName);
        scanner.claim(30000);
        } catch (DLSException ex) {
                log.error(this,"Exception on scanner.open() or scanner.claim() " + ex.getLocalizedMessage());
        }
        sentBytes = scanner.sendJoin();
        // wait for a time enough so the device power up and is recognized by the system
        try {
            Thread.sleep(2500);
        } catch (InterruptedException ex) {
            log.error(this, "Thread.sleep exception: " + ex);
        }
        // ProcessCall returns 0 when the process could not start or printed no known marker; that,
        // a bad file or a comparison marker without success is reported as status 2201.
        if (retCode == -1) {
                    onDeviceStatus(JposConst.JPOS_SUE_UF_COMPLETE);
        }
        else if (retCode != JposConst.JPOS_SUE_UF_COMPLETE){
            onDeviceStatus(JposConst.JPOS_SUE_UF_FAILED_DEV_OK);
        }
        else {
            onDeviceStatus(JposConst.JPOS_SUE_UF_COMPLETE);
        }

        deviceState = JposConst.JPOS_S_IDLE;

        log.out(this, "Done updating 8xxx firmware");

    }

    /**
     * @see LabelReceivedListener
     */
    public void onLabelReceived(byte[] rawLabelData, byte[] decodedLabelData, int nType) {
        log.in(this, "onLabelReceived");

        // Disable after each label if requested
        try {
            // Disabling comes before queuing, so the label just read is still queued and delivered
            // even though the device is now disabled.
            if (getAutoDisable()) {
                setDeviceEnabled(false);
            }
        } catch (JposException e) {
            log.error(this, "JposException: " + e.getMessage());
        }
        
        // "Normalize" the label by adding missing check digits
        switch (nType) {
            // A UPC-A label with fewer than 12 digits gets its check digit; "03600029145" becomes
            // "036000291452".
            case SCAN_SDT_UPCA:
                if (decodedLabelData.length < 12) {
                    decodedLabelData = addCheckDigit(decodedLabelData);
                }
                break;

            // A 7-byte UPC-E label is expanded to UPC-A only to compute the check digit, which is
            // then appended to the UPC-E digits. Example: "0123452" expands to "01220000345",
            // whose check digit is 3, so the label becomes "01234523".
            case SCAN_SDT_UPCE:
                if (decodedLabelData.length < 8) {
                    byte[] newLabel = expandUPCE(decodedLabelData);
                    newLabel = addCheckDigit(newLabel);
                    byte[] upceLabel = new byte[8];
                    System.arraycopy(decodedLabelData, 0, upceLabel, 0, 7);
                    upceLabel[7] = newLabel[11];
                    decodedLabelData = upceLabel;
                }
                break;

            // A 7-digit EAN-8 label gets its eighth, check digit.
            case SCAN_SDT_EAN8:
                if (decodedLabelData.length < 8) {
                    decodedLabelData = addCheckDigit(decodedLabelData);
                }
                break;

            // A 12-digit EAN-13 label gets its check digit; "400638133393" becomes
            // "4006381333931".
            case SCAN_SDT_EAN13:
                if (decodedLabelData.length < 13) {
                    decodedLabelData = addCheckDigit(decodedLabelData);
                }
                break;
        }

        // Only the decoded bytes are changed; the raw bytes are queued exactly as the device sent
        // them. The lock is released before sendDataEvent, which takes it again.
        synchronized (listData) {
            listData.addLast(new LabelData(rawLabelData, decodedLabelData, nType));
        }

        log.trace(this, "Label: " + new String(decodedLabelData));

        // Delivery is tried at once; when data events are disabled or frozen the label waits in
        // the queue until setDataEventEnabled is called with true.
        sendDataEvent();

        log.out(this, "onLabelReceived");
    }

    /**
     * Delivers at most one queued event per call, always the head of the queue. Callers are
     * onLabelReceived, enqueueError and setDataEventEnabled.
     */
    protected void sendDataEvent() {
        try {
            log.in(this, "sendDataEvent: " + "getDataCount = " + getDataCount()
                    + ", getDataEventEnabled = " + getDataEventEnabled()
                    + ", getFreezeEvents = " + getFreezeEvents());

            synchronized (listData) {
                // DataEventEnabled is cleared before the type is checked, so it is also cleared
                // when the head is an error event; later events wait until the application sets it
                // again.
                if (listData.size() != 0 && bDataEventEnabled && !bFreezeEvents) {
                    bDataEventEnabled = false;
                    EventData ed = (EventData) listData.getFirst();

                    if (ed.nEventType == EventData.LABEL_EVENT) {
                        // currentLabelData is updated before the event fires, so getScanData and
                        // the other getters called from the application's handler already see the
                        // new label.
                        currentLabelData = (LabelData) ed;
                        // push the event onto the application
                        listData.removeFirst();
                        DataEvent de = new DataEvent (evtCallback.getEventSource(),0);
                        evtCallback.fireDataEvent(de);
                    } else if (ed.nEventType == EventData.ITEM_EVENT) {
 						currentItemData = (ItemData)ed;
 						
 						// push the event onto the application
 						listData.removeFirst();
 						DataEvent de = new DataEvent(evtCallback.getEventSource(),0);
 						evtCallback.fireDataEvent(de);
                    }

                    else if (ed.nEventType == EventData.ERROR_EVENT) {
                        // remove this error from the queue
                        listData.removeFirst();
                        ErrorData err = (ErrorData)ed;
                        
                        log.trace(this,"firingErrorEvent: " + err.nCode);
                        ErrorEvent errorEvent = new ErrorEvent(this, err.nCode, err.nExCode, err.nLocus, err.nResponse);
                        evtCallback.fireErrorEvent(errorEvent);
                        
                        // The state returns to idle after the application's error handler has
                        // returned, unless the device was closed in the meantime.
                        if (getState() != JposConst.JPOS_S_CLOSED) {
                            deviceState = JposConst.JPOS_S_IDLE;
                        }

                        // The application may change the response inside its handler.
                        // JPOS_ER_CLEAR drops every remaining queued event; RETRY and
                        // CONTINUEINPUT only write a trace line.
                        switch(errorEvent.getErrorResponse()) {
                            case JposConst.JPOS_ER_RETRY:
                                log.trace(this,"Application error response: JPOS_ER_RETRY");
                                break;

                            case JposConst.JPOS_ER_CLEAR:
                                log.trace(this,"Application error response: JPOS_ER_CLEAR");
                                listData.clear();
                                break;

                            case JposConst.JPOS_ER_CONTINUEINPUT:
                                log.trace(this,"Application error response: JPOS_ER_CONTINUEINPUT");
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the application's handlers are logged and not passed on to the
            // caller that queued the event.
            log.error(this,e.getMessage());
        }

        log.out(this,"sendDataEvent");

    }

    /**
     * Enqueue the error event
     *
     * @parameter nCode The error code
     */
    public void enqueueError(int nCode, int nExCode, int nLocus, int nResponse) {
        // When events are queued and the error is not located at output, a copy with locus
        // INPUT_DATA and response CONTINUEINPUT is placed at the head if any label is among them.
        // The error itself is always added at the tail. Example: [label A, label B] becomes [copy,
        // A, B, error].
        log.in(this, "EnqueueError: " + nCode);

        synchronized (listData) {
            if (listData.size() > 0 && nLocus != JposConst.JPOS_EL_OUTPUT) {
                // Put in a CONTINUEINPUT type on any label event
                boolean bData = false;
                Iterator it = listData.iterator();
                while (it.hasNext()) {
                    EventData ed = (EventData)(it.next());
                    if (ed.nEventType == EventData.LABEL_EVENT) {
                        // have data event
                        bData = true;
                        break;
                    }
                }
                if (bData) {
                    ErrorData err = new ErrorData(nCode,nExCode,JposConst.JPOS_EL_INPUT_DATA,JposConst.JPOS_ER_CONTINUEINPUT);
                    listData.addFirst(err);
                }
            }
            ErrorData err = new ErrorData(nCode, nExCode, nLocus, nResponse);
            listData.add(err);
        }

        sendDataEvent();

        log.out(this, "enqueueError");

    }

    /**
     * On a device error, issue an ErrorEvent
     */
    public void onDeviceError(int nErrorCode) {
        log.in(this, "onDeviceError: " + nErrorCode);

        DLSProperties options = DLSProperties.getInstance();
        // The property defaults to false; when true no error is queued and the state is left
        // unchanged.
        boolean supressErrors = options.get("com.alrovel.jpos.service.ScannerService.suppressErrors", false);
        if (supressErrors) {
            log.log(this, "EnqueueError: Errors are being suppressed");
        }

        if (!supressErrors) {
            // The state is set to error before mapping; the default branch sets it back to idle
            // for codes that are not mapped.
            deviceState = JposConst.JPOS_S_ERROR;
            // map the device error code to an ErrorEvent
            switch (nErrorCode) {
                case -120:
                // Device removal codes -120 and -116 only produce an ErrorEvent when this property
                // is true; by default they queue nothing.
                if (options.get("com.alrovel.jpos.service.ScannerService.PostRemovalErrorEvents", false)) {
                    enqueueError(JposConst.JPOS_E_NOHARDWARE, -120, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
                }
                    break;

                case -116:
                if (options.get("com.alrovel.jpos.service.ScannerService.PostRemovalErrorEvents", false)) {
                    enqueueError(JposConst.JPOS_E_NOHARDWARE, -116, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
                }
                    break;

                case -115:
                    // Output-located errors such as -115, -114 and -100 skip the CONTINUEINPUT
                    // copy that enqueueError adds for input errors.
                    enqueueError(JposConst.JPOS_E_ILLEGAL, -115, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CONTINUEINPUT);
                    break;

                case -114:
                    enqueueError(JposConst.JPOS_E_ILLEGAL, -114, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CONTINUEINPUT);
                    break;

                case -113:
                    enqueueError(JposConst.JPOS_E_FAILURE, -113, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
                    break;

                case -112:
                    enqueueError(JposConst.JPOS_E_BUSY, -112, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CONTINUEINPUT);
                    break;

                case -111:
                    enqueueError(JposConst.JPOS_E_BUSY, -111, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CONTINUEINPUT);
                    break;

                case -105:
                    enqueueError(JposConst.JPOS_E_FAILURE, -105, JposConst.JPOS_EL_INPUT, JposConst.JPOS_ER_CLEAR);
                    break;

                case -100:
                    enqueueError(JposConst.JPOS_E_ILLEGAL, -100, JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CONTINUEINPUT);
                    break;

                default:
                    deviceState = JposConst.JPOS_S_IDLE;
                    break;
            }
        }
        log.out(this, "onDeviceError");

    }

    /**
     * Makes the given scanner the one this service drives (directIO -7 of a portal scanner).
     */
    public void setScanner(DLSScanner scanner) {
        // Only this reference changes; device, the flasher and the listener registration stay as
        // they were.
        this.scanner = scanner;
    }

    /**
     * Text of a device error code for the trace: the JavaPOS error that onDeviceError maps it to.
     */
    public static String convertStatusToReadable(int nCode) {
        // Example: -113 gives "-113: failure (JPOS_E_FAILURE)" and any code not listed gives
        // "<code>: not mapped".
        switch (nCode) {
            case -120:
            case -116:
                return nCode + ": device removed (JPOS_E_NOHARDWARE)";
            case -115:
            case -114:
            case -100:
                return nCode + ": illegal (JPOS_E_ILLEGAL)";
            case -113:
            case -105:
                return nCode + ": failure (JPOS_E_FAILURE)";
            case -112:
            case -111:
                return nCode + ": busy (JPOS_E_BUSY)";
            default:
                return nCode + ": not mapped";
        }
    }

    public void onDeviceStatus(int nStatusCode) {
        log.in(this, "onDeviceStatus: " + nStatusCode);
        // While events are frozen, status updates are dropped, not queued; firmware progress and
        // power changes both arrive here. Exceptions from the application's handler are logged.
        if (!bFreezeEvents) {
            try { 
                evtCallback.fireStatusUpdateEvent(new StatusUpdateEvent(this, nStatusCode));
            } catch (Exception e) {
                log.error(this,e.getMessage());
            }
        }

        log.out(this, "onDeviceStatus");

    }
  
  /**
   * Runs the watcher constructor on a thread of its own, because the constructor only returns when
   * its message loop ends.
   */
  class StartDevWatcher extends Thread {
  	public void run() {
              new Win32DevWatcher();
    }
  }

  /**
   * Creates a hidden window, registers it for session notifications and USB device-interface
   * notifications, and processes its messages in the constructor. WM_DEVICECHANGE messages go to
   * onDeviceChange, which turns arrival and removal of matching scanners into power states.
   */
  public class Win32DevWatcher implements WinUser.WindowProc {

        /**
         * Makes each removal count once until an arrival follows, and lets an arrival count only
         * after a removal was seen, so an arrival before any removal changes nothing.
         */
        boolean bDeviceRemoved = false;
        
        /**
         * the window class is populated with all the specific callbacks for the window capture
         */
        public Win32DevWatcher() {
            
            // First, we need an application handle to identify our window
            String windowClass = "MyWindowClass";
            WinDef.HMODULE hInst = Kernel32.INSTANCE.GetModuleHandle("");
            
            // Define a new kind of window. For compatibility reasons,
            // we only populate a few element of this class
            WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
            wClass.hInstance = hInst;
            // Registering this object as the window procedure routes every message of the window
            // to callback.
            wClass.lpfnWndProc = this;
            wClass.lpszClassName = windowClass;
            
            // We register our new window
            User32.INSTANCE.RegisterClassEx(wClass);
            // The class must be registered before CreateWindowEx names it. HWND_MESSAGE as parent
            // makes a message-only window that is never shown but still receives notifications.
            int lastError = getLastError();
            
            // we can now create a new window. Notice that the class name
            // is the same we used to identify our new window kind.
            WinDef.HWND hWnd = User32.INSTANCE.CreateWindowEx(0x00000008, windowClass, "My hidden helper window, used only to catch the windows events", 0, 0, 0, 0, 0, WinUser.HWND_MESSAGE, null, hInst, null);
            lastError = getLastError();

            // Session change notifications are limited to the current session.
            Wtsapi32.INSTANCE.WTSRegisterSessionNotification(hWnd, Wtsapi32.NOTIFY_FOR_THIS_SESSION);

            DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
            notificationFilter.dbcc_size = 100;
            notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
            // The USB device interface class restricts the notifications to arrival and removal of
            // USB devices.
            notificationFilter.dbcc_classguid = DBT.GUID_DEVINTERFACE_USB_DEVICE;
            WinUser.HDEVNOTIFY hDevNotify = User32.INSTANCE.RegisterDeviceNotification(hWnd, notificationFilter, 0x00000004);
            lastError = getLastError();
        
            // everything done, we can now sit in the message processing loop
            WinUser.MSG msg = new WinUser.MSG();
            // GetMessage returns 0 on WM_QUIT, which callback posts on WM_DESTROY; until then this
            // loop blocks the thread that built the watcher. After it ends, the registrations are
            // undone and the window is destroyed.
            while (User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) != 0) {
                User32.INSTANCE.TranslateMessage(msg);
                User32.INSTANCE.DispatchMessage(msg);
            }
            User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
            Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
            User32.INSTANCE.UnregisterClass(windowClass, hInst);
            User32.INSTANCE.DestroyWindow(hWnd);
            System.out.println("program exit!");
        }
        
        // for WindowProc interface
        public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {

            // Create, destroy and device change messages are handled here and answered with 0; all
            // others go to the default window procedure.
            switch (uMsg) {
                case WinUser.WM_CREATE:
                    onCreate(wParam, lParam);
                    return new WinDef.LRESULT(0);
                case WinUser.WM_DESTROY:
                    User32.INSTANCE.PostQuitMessage(0);
                    return new WinDef.LRESULT(0);
                case WinUser.WM_DEVICECHANGE:
                    onDeviceChange(wParam, lParam);
                    return new WinDef.LRESULT(0);
                default:
                    return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
            }
        }
        
        public int getLastError(){
            return Kernel32.INSTANCE.GetLastError();
        }
        
        protected void onDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
            String sName;
            // used to decode the context raw data arriving with an event
            DBT.DEV_BROADCAST_DEVICEINTERFACE bdif = new DBT.DEV_BROADCAST_DEVICEINTERFACE(lParam.longValue());
            // lParam points to the notification structure, whose name is the device path. Only
            // paths that contain the scanner vendor constant and one of the eight product
            // constants are handled.
            sName = bdif.getDbcc_name(); 
            if (sName.contains(DLSJposConst.HP_SCANNER_VID)
                   && (sName.contains(DLSJposConst.HP_IMAGING_SCANNER) || 
                       sName.contains(DLSJposConst.HP_PRESENTATION_SCANNER) ||
                       sName.contains(DLSJposConst.HP_LINEAR_SCANNER) ||
                       sName.contains(DLSJposConst.HP_INTEGRATED_SCANNER) ||
                       sName.contains(DLSJposConst.HP_KIOSK_SCANNER) ||
                       sName.contains(DLSJposConst.HP_WIRELESS_SCANNER) ||
                       sName.contains(DLSJposConst.HP_SCANNER_7) ||
                       sName.contains(DLSJposConst.HP_SCANNER_8) )){
                // Arrival sets the power state online and removal sets it to off-offline; the
                // status event follows only when the application enabled power notify.
                switch(wParam.intValue()) {
                    case DBT.DBT_DEVICEARRIVAL:
                        if (bDeviceRemoved) {
                            try {
                                setPowerState(JposConst.JPOS_PS_ONLINE); 
                            } catch (JposException ex) {}
                            // The state is updated even when power notify is off; only the status
                            // event depends on it. setPowerState's exception is ignored, so the
                            // stored state has already changed.
                            if (getMyPowerNotify() == JposConst.JPOS_PN_ENABLED) {
                                onDeviceStatus(JposConst.JPOS_SUE_POWER_ONLINE);
                            }
                            bDeviceRemoved = false;

                        }                            
                        break;
                    case DBT.DBT_DEVICEREMOVECOMPLETE:
                        if (!bDeviceRemoved) {
                            try {
                            setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
                            } catch (JposException ex) {}
                                if (getMyPowerNotify() == JposConst.JPOS_PN_ENABLED) {
                                    onDeviceStatus(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
                                }
                            bDeviceRemoved = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        /**
         * Creation needs no extra setup; the method only gives WM_CREATE a handler.
         */
        protected void onCreate(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        }

        /**
         * An instance method, not a static entry point; calling it builds another watcher and
         * blocks exactly like the constructor.
         */
        public void main(String args[]) {
            new Win32DevWatcher();
        }
    }

  /**
   * Copies a stream into memory on its own thread until end of stream. Each byte becomes one char,
   * so only single-byte text comes through unchanged.
   */
  static class StreamReader extends Thread {
      private InputStream is;
      private StringWriter sw= new StringWriter();

      public StreamReader(InputStream is) {
          this.is = is;
      }

      /**
       * An IOException ends the copy silently; whatever was read before it stays in the buffer.
       */
      public void run() {
          try {
              int c;
              while ((c = is.read()) != -1)
                  sw.write(c);
          } catch (IOException e) { 
          }
      }

      /**
       * ProcessCall reads this only after join, when the copy has finished.
       */
      public String getResult() {
          return sw.toString();
      }
  }
    
  /**
   *
   * Generic data that can be put into the queue
   *
   **/
  class EventData {

      /**
       * Set by each subclass constructor; sendDataEvent decides between a DataEvent and an
       * ErrorEvent from it.
       */
      protected int nEventType;

      /**
       * Three event kinds share the queue; only label and error entries are created in this
       * class's code.
       */
      protected final static int ERROR_EVENT = 1;
      protected final static int LABEL_EVENT = 2;
      protected final static int ITEM_EVENT = 3;
  }
  
	/**
	 *
	 * Data that can be put into the queue
	 *
	 **/
	class LabelData extends EventData {

		/**
		 * Label bytes exactly as the device sent them, returned by getScanData.
		 */
		protected byte[]	rawLabel;
        /**
         * Decoded bytes after onLabelReceived's check-digit completion, returned by
         * getScanDataLabel.
         */
        protected byte[]	decodedLabel;
		/**
		 * Symbology code from the device, returned by getScanDataType while decoding is on.
		 */
		protected int		nType;

        public LabelData(byte[] rawLabel, byte[] decodedLabel, int nType) {
			super();
			
			this.rawLabel	= rawLabel;
		    this.decodedLabel	= decodedLabel;
			this.nType		= nType;
			nEventType = EventData.LABEL_EVENT;
		}
	}

	/**
	 *
	 * Data that can be put into the queue
	 *
	 **/
	class ItemData extends EventData {

		/**
		 * Item bytes returned by getItemData once this entry has been delivered.
		 */
		protected byte[] rawItemData;
		protected int	nType;

		public ItemData(byte[] rawItemData, int nType) {
			super();
			
			this.rawItemData = rawItemData;
			this.nType       = nType;
			nEventType = EventData.ITEM_EVENT;
		}
	}

	/**
	 *
	 * Data that can be put into the queue
	 *
	 **/
	class ErrorData extends EventData {

		/**
		 * The four values are passed unchanged into the ErrorEvent that sendDataEvent fires.
		 */
		protected int nCode;
		protected int nExCode;
		protected int nLocus;
		/**
		 * The default response offered to the application, which its handler can change before
		 * sendDataEvent reads it back.
		 */
		protected int nResponse;
		
		public ErrorData(int nCode, int nExCode, int nLocus, int nResponse) {
			super();
			
			this.nCode = nCode;
			this.nExCode = nExCode;
			nEventType = EventData.ERROR_EVENT;
			this.nLocus = nLocus;
			this.nResponse = nResponse;
		}
	}
}
