/*
 * Adapts a portal scanner device to the JavaPOS PortalScanner service interface. open creates the
 * device through DLSObjectFactory and keeps it as both device and scanner. claim then registers
 * this object as the device's label, item and system-data listener, empties the queue, and, if the
 * device accepts statistics commands, gathers statistics for WMI files and an MBean agent. Device
 * callbacks and onDeviceError append entries to listData under eventListLock and call
 * sendDataEvent. Each sendDataEvent call fires at most one queued entry as a DataEvent or
 * ErrorEvent and keeps it in a current* field, which the data getters read back. open must come
 * before claim, because listData and scanner are created in open and claim uses both.
 */
package com.alrovel.jpos.service;

import com.alrovel.jpos.common.DLSCConfig;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSObjectFactory;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.FunctionLib;
import com.alrovel.jpos.interpretation.DLSPortalScanner;
import com.alrovel.jpos.interpretation.DLSScanner;
import com.alrovel.jpos.interpretation.DLSUSBFlash;
import com.alrovel.jpos.interpretation.ItemReceivedListener;
import com.alrovel.jpos.interpretation.LabelReceivedListener;
import com.alrovel.jpos.interpretation.SystemDataReceivedListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.PortalScannerService114;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DLSPortalScannerService extends DLSBaseService 
                implements PortalScannerService114,
                           ItemReceivedListener,
                           LabelReceivedListener,
                           SystemDataReceivedListener,
                           ScannerConst {

  protected static final int DELAY_TIMEOUT = 30000;

  /**
   * When true, each received label or item switches the device off through setDeviceEnabled(false)
   * before it is queued; system and error data do not.
   */
  protected boolean bAutoDisable = false;
  /**
   * Starts true. sendDataEvent clears it each time it fires an entry, so the application must set
   * it again to receive the next queued entry.
   */
  protected boolean bDataEventEnabled  = true;
  /**
   * Reset to true on every open. It controls only what getScanDataLabel and getScanDataType
   * return; check-digit handling in onLabelReceived runs either way.
   */
  protected boolean bDecodeData = true;
  /**
   * After open, the same object as device, typed as a scanner so the listener and configuration
   * calls are available.
   */
  protected DLSScanner scanner = null;
  protected DLSUSBFlash flash = null;
  protected DLSDeviceInfo flashdi = new DLSDeviceInfo();
  protected boolean bUSB = false;
  /**
   * Shared zero-length result returned by the data getters when nothing of that kind has been
   * delivered yet.
   */
  private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * Guards every add, remove and clear on listData, so device callback threads and application
   * calls do not change the queue at the same time.
   */
  private final Object eventListLock = new Object();
  
  private static final Logger LOG = LogManager.getLogger(DLSPortalScannerService.class);

    public DLSPortalScannerService() {
    }
  
  @Override
  public int getDeviceNumber() throws JposException {
    return deviceNumber;
  }

  @Override
  public void setDeviceNumber(int i) throws JposException {
    this.deviceNumber = i;
  }

  @Override
  public int getPowerState() throws JposException {
     return super.getPowerState();
  }
  
  /**
   * Queue entries, dispatched on nEventType. Each subclass sets its own type in its constructor.
   */
  class EventData {
    /**
     * Holds one of the four constants below; sendDataEvent switches on it to pick the cast and the
     * event to fire.
     */
    protected int nEventType;
    protected static final int ERROR_EVENT = 1;
    protected static final int LABEL_EVENT = 2;
    protected static final int ITEM_EVENT = 3;
    protected static final int SYSTEM_DATA_EVENT = 4;
  } 
  
  /**
   * Carries the four ErrorEvent arguments, built only by enqueueError.
   */
  class ErrorData extends EventData {
    protected int nCode;
    protected int nExCode;
    protected int nLocus;
    protected int nResponse;
    
    public ErrorData(int Code, int ExCode, int Locus, int Response) {
      nCode = Code;
      nExCode = ExCode;
      nEventType = EventData.ERROR_EVENT;
      nLocus = Locus;
      nResponse = Response;
    }
  }

  /**
   * rawLabel is the message without its 16-byte header, rawLabelMsg is the whole message, and
   * decodedLabel may carry an appended check digit.
   */
  class LabelData extends EventData {
    protected byte[] rawLabel;
    protected byte[] decodedLabel;
    protected byte[] rawLabelMsg;
    protected int nType;
    
    public LabelData(byte[] rawLabelData, byte[] decodedLabelData, int nLabelType, byte[] rawLabelMsgData) {
      rawLabelMsg = rawLabelMsgData;
      rawLabel = rawLabelData;
      decodedLabel = decodedLabelData;
      nType = nLabelType;
      nEventType = EventData.LABEL_EVENT;      
    }
  }

  /**
   * nType holds the data length, because onItemReceived passes rawItemData.length.
   */
  class ItemData extends EventData {
    protected byte[] rawItemData;
    protected int nType;
    
    public ItemData(byte[] RawItemData, int Type) {
      rawItemData = RawItemData;
      nType = Type;
      nEventType = EventData.ITEM_EVENT;
    }
    
  }
  
  /**
   * Used both for system data and for error data from onErrorDataReceived, so the two cannot be
   * told apart once queued.
   */
  class SystemData extends EventData {
    protected byte[] rawSystemData;
    protected int nType;
    
    public SystemData(byte[] RawSystemData, int Type) {
      rawSystemData = RawSystemData;
      nType = Type;
      nEventType = EventData.SYSTEM_DATA_EVENT;
    }
    
  }
  
  /**
   * The last delivered label, item and system entries. They are assigned only in sendDataEvent,
   * and only after the event fires from the queue, so they stay null until the first delivery of
   * each kind.
   */
  LabelData currentLabelData = null;
  ItemData currentItemData = null;
  SystemData currentSystemData = null;
  /**
   * FIFO queue of undelivered entries, null until open. enqueueError may insert an error at the
   * front; all other producers append.
   */
  LinkedList<EventData> listData = null;
  
  
  @Override
  public void open(String logicalName, 
                   EventCallbacks cb) throws JposException {
    LOG.trace("open (in): " + logicalName);

    super.open(logicalName, cb);
    // Each open starts with decoding on, whatever the previous session set.
    this.bDecodeData = true;
    this.bFreezeEvents = false;
    
    // The queue is created on open, not on claim, so getDataCount works once the service is open.
    listData = new LinkedList<EventData>();
    try {
      // A DLSException from the factory or from device.open becomes JPOS_E_NOSERVICE; its detail
      // reaches only the log.
      this.device = DLSObjectFactory.createScanner(logicalName);
      // The factory result must be a DLSPortalScanner, or the cast throws ClassCastException. That
      // exception is not turned into a JposException.
      this.scanner = (DLSPortalScanner)this.device;
      this.device.open(logicalName); 
    }
    catch (DLSException e){
      LOG.error("Error creating scanner object ", e);
      throw new JposException(JPOS_E_NOSERVICE, "Service creation error");
    }
    LOG.trace("open (out)");
  }
  
  
  @Override
  public void claim(int lTimeout) throws JposException {
    LOG.trace("claim (in): " + Integer.toString(lTimeout));
    
    // The base claim runs first, so if it throws, no listeners are registered and the queue is
    // untouched.
    super.claim(lTimeout);
    // One-element buffer handed to retrieveStatistics; its contents are not read afterwards here.
    String[] temp = {""};
    String tempDir = options.getTempDir();
   
      scanner.addLabelReceivedListener(this);
      scanner.addItemReceivedListener(this);
      scanner.addSystemDataReceivedListener(this);
        
        // Data queued before this claim is discarded. The listeners are added before the clear, so
        // anything arriving in between is dropped too.
        synchronized(eventListLock) {
          listData.clear();
        }
        
    // Configuration and device info are read from the device after the listeners are in place.
    DLSCConfig dConfig = this.scanner.getConfiguration();
    DLSDeviceInfo info = this.scanner.getDeviceInfo();
    // The device's decodeType option is copied into the base-class field sDecodeType on each
    // claim.
    super.sDecodeType = info.getOption("decodeType");
    
    // This capability gates three things below: statistics retrieval on claim, the WMI temp-file
    // exchange and the MBean agent.
    boolean bCanAcceptStats = dConfig.getOptionAsBoolean("canAcceptStatisticsCmd");
    
    DLSProperties oOpt = DLSProperties.getInstance();
    boolean bGetStatsOnClaim = oOpt.getStatsOnClaim();
    
    // Statistics are fetched only when the device accepts the command and the DLSProperties
    // setting asks for it on claim.
    if (bCanAcceptStats && bGetStatsOnClaim) {
      super.retrieveStatistics(temp);
    }
    
    // This whole block runs only on claim, and only when the device reports it can accept
    // statistics commands.
    if (this.bWMIEnabled && bCanAcceptStats) {
      String scannerTempFilename = "scanner_temp.txt";
      String scaleTempFilename = "scale_temp.txt";
      Writer output = null;
      BufferedReader in = null;
      File scannerTempfile, scaleTempfile;
      // Builds one key=value entry per non-null table value, each followed by sep.
      StringBuilder oSb = new StringBuilder();

      // tempDir is prefixed without adding a separator, so a non-empty value must end with one.
      if (tempDir.length() > 0) {
          scannerTempFilename = tempDir + scannerTempFilename;
          scaleTempFilename = tempDir + scaleTempFilename;
      }
      scannerTempfile = new File(scannerTempFilename);
      scaleTempfile = new File(scaleTempFilename);
      
      try {
            // Write the scanner statistics to the scanner temp file

            Enumeration e = Collections.enumeration(wmiHashTable.keySet());
                while (e.hasMoreElements()) {
                    String key = (String)e.nextElement();
                    Object value = wmiHashTable.get(key);
                    
                    if (value == null) continue;
                                        
                    oSb.append(key).append("=").append(value.toString()).append(sep);
                }
            
            // FileWriter truncates any earlier scanner temp file. A write failure is only logged,
            // and claim goes on to the WMI update with whatever the table holds.
            output = new BufferedWriter(new FileWriter(scannerTempfile));
            output.write(oSb.toString());
        }
        catch ( IOException ex ) {
            LOG.error("IOException: ", ex);
        }
        finally {
            FunctionLib.cleanup(output);
        }

        // Update WMI with scanner properties and statistics.
        lWMI.CreateWMIScannerFile(wmiHashTable);

      // The scale file is read only if it exists at this point. Its entries overwrite any scanner
      // entries with the same key in wmiHashTable.
      if (scaleTempfile.exists()) {
            try {
                // Read scaleTempfile to give Java access to scale properties
            String str;
            in = new BufferedReader(new FileReader(scaleTempFilename));
            while ((str = in.readLine()) != null) {
                // Only the first two '=' fields are used. A line with no '=' (including an empty
                // line) stores its key with value "0".
                String[] result = str.split("=");
                    // For example "Weight=5" stores "5" and "Weight" stores "0". "Weight=" also
                    // stores "0", because split drops the trailing empty field, while "=5" stores
                    // "5" under an empty key.
                    if (result.length == 1) {
                        wmiHashTable.put(result[0], "0");
                    }
                    else {
                        wmiHashTable.put(result[0], result[1]);
                    }
            }
        }
            catch ( IOException ex ) {
                LOG.error("IOException: ", ex);
            }
            finally {
                FunctionLib.cleanup(in);
            }
        }
      
      // The scale file is read before this check, so its values are already merged into
      // wmiHashTable even when the scanner file is absent.
      if(scannerTempfile.exists() && scaleTempfile.exists()) {
        // Update WMI with scale properties.
        lWMI.CreateWMIScaleFile(wmiHashTable);
      }
        
      // Both temp files are deleted whether or not they were written. A failed delete is only
      // logged.
      boolean success = (new File(scannerTempFilename)).delete();
      // File.delete also returns false for a file that does not exist, so a claim without a scale
      // file logs this kind of warning.
      if (!success)  {
        LOG.warn("Could not delete scanner temp file: " + scannerTempFilename);
      }
      success = (new File(scaleTempFilename)).delete();
      if (!success)  {
        LOG.warn("Could not delete scale temp file: " + scaleTempFilename);
      }
    }
    // Non-short-circuit &, but with two booleans it gives the same result as &&. The agent is
    // built on wmiHashTable after the scale entries have been merged.
    if (this.bMBeansEnabled & bCanAcceptStats) {
      agent = new ScannerScaleAgent(this.wmiHashTable,"Scanner");
    }    
    LOG.trace("claim (out)");
  }

  @Override
  public void release() throws JposException {
    LOG.trace("release (in)");
    
    // The label and item listeners are removed before the base release runs. The queue is not
    // cleared here; the next claim empties it.
    scanner.removeItemReceivedListener(this);
    scanner.removeLabelReceivedListener(this);
    if (bWMIEnabled && agent != null) {
        agent.UnregisterAgent();
    }
    super.release();
    
    LOG.trace("release (out)");
  }
  
  protected void releaseFlash() {
  }   
  
  @Override
  public boolean getCapCompareFirmwareVersion() throws JposException {
    LOG.trace("getCapCompareFirmwareVersion (in)");
    
    if (this.isClosed()) {
      LOG.error("getCapCompareFirmwareVersion: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    // The answer comes from the device object on each call; nothing is cached in the service.
    boolean bRes = this.scanner.getCanCompareFirmwareVersion();
    
    LOG.trace("getCapCompareFirmwareVersion (out): " + Boolean.toString(bRes));
    return bRes;
  }
  

  @Override
  public boolean getCapUpdateFirmware() throws JposException {
    LOG.trace("getCapUpdateFirmware (in)");
    
    if (this.isClosed()) {
      LOG.error("getCapUpdateFirmware: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    boolean bRes = this.scanner.getCanUpdateFirmware();
    
    LOG.trace("getCapUpdateFirmware (out): " + Boolean.toString(bRes));
    return bRes;
  }

  /**
   * Also called from onLabelReceived and onItemReceived. When the service is closed, the exception
   * it throws there is logged and the data is still queued.
   */
  public boolean getAutoDisable() throws JposException {
    LOG.trace("getAutoDisable (in)");
    
    if (this.isClosed()) {
      LOG.error("getAutoDisable: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }  
    LOG.trace("getAutoDisable (out): " + Boolean.toString(bAutoDisable));    
    return bAutoDisable;
  }
  
  public void setAutoDisable(boolean autoDisable) throws JposException {
    LOG.trace("setAutoDisable (in): " + Boolean.toString(autoDisable));
    
    if (this.isClosed()) {
      LOG.error("setAutoDisable: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }  
    this.bAutoDisable = autoDisable;
    LOG.trace("setAutoDisable (out)");
  }

  public int getDataCount() throws JposException {
    LOG.trace("getDataCount (in)");
    
    if (this.isClosed()) {
      LOG.error("getDataCount: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }  
    // Counts only entries still waiting in the queue, error entries included. Entries already
    // delivered to the current* fields are not counted. The size is read without taking
    // eventListLock.
    int iCt = listData.size();
    LOG.trace("getDataCount (out): " + Integer.toString(iCt));
    return iCt;
  }
  
  public boolean getDataEventEnabled() throws JposException {
    LOG.trace("getDataEventEnabled (in)");
    
    if (this.isClosed()) {
      LOG.error("getDataEventEnabled: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }       
    LOG.trace("getDataEventEnabled (out): " + Boolean.toString(this.bDataEventEnabled));
    return this.bDataEventEnabled;
  }
  
  public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
    LOG.trace("setDataEventEnabled (in): " + Boolean.toString(dataEventEnabled));
    
    if (this.isClosed()) {
      LOG.error("setDataEventEnabled: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }       
    bDataEventEnabled = dataEventEnabled;
    // Turning data events on while claimed and unfrozen delivers one queued entry right away.
    if ((dataEventEnabled == true) && 
        (this.getClaimed() == true)  &&
        (this.getFreezeEvents() == false)) {
      // If this fires an entry, sendDataEvent clears bDataEventEnabled again, so each enable
      // delivers at most one entry.
      sendDataEvent();
    }
    LOG.trace("setDataEventEnabled (out)");
  }
  
  public boolean getDecodeData() throws JposException {
    if (this.isClosed()) {
      LOG.error("getDecodeData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }        
    return this.bDecodeData;
  }
  
  public void setDecodeData(boolean decodeData) throws JposException {
    LOG.trace("setDecodeData (in): " + Boolean.toString(decodeData));
    
    if (this.isClosed()) {
      LOG.error("setDecodeData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }     
    // Changing this affects only later reads of the decoded label and its type; labels already
    // queued keep the decoded bytes built when they arrived.
    this.bDecodeData = decodeData;
    
    LOG.trace("setDecodeData (out)");
  }
  
  public byte[] getScanData() throws JposException {
    LOG.trace("getScanData (in)");
    
    if (this.isClosed()) {
      LOG.error("getScanData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }      
    // rawLabel is the header-stripped copy taken in onLabelReceived, not the message the device
    // sent.
    if (currentLabelData != null) {
      LOG.debug("getScanData: " + new String(currentLabelData.rawLabel));
      LOG.trace("getScanData (out): " + new String(currentLabelData.rawLabel));
      // Returns the label without its 16-byte header.
      return currentLabelData.rawLabel;
    }  
    LOG.trace("getScanData (out): null");
    return EMPTY_BYTE_ARRAY;    
  }
  
  public byte[] getScanDataLabel() throws JposException {
    LOG.trace("getScanDataLabel (in)");
    
    if (this.isClosed()) {
      LOG.error("getScanDataLabel: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }       
    
    // With DecodeData on, this reads the last delivered label; before any label it is empty.
    if (this.getDecodeData() && currentLabelData != null) {
      LOG.debug("getScanDataLabel: " + new String(currentLabelData.decodedLabel));
      LOG.trace("getScanDataLabel (out)");
      return currentLabelData.decodedLabel;
    }  
    LOG.debug("getScanDataLabel: getDecodedData returned false");
    LOG.trace("getScanDataLabel (out)");
    // A new empty array is returned on each call here, unlike the shared EMPTY_BYTE_ARRAY used by
    // the other getters.
    return new byte[0];
  }
  
  public int getScanDataType() throws JposException {
    LOG.trace("getScanDataType (in)");
    
    if (this.isClosed()) {
      LOG.error("getScanDataType: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }       
    
    // nType is the type the device reported with the label; onLabelReceived does not change it,
    // even when it appends a check digit.
    if (this.getDecodeData() && currentLabelData != null) {
      LOG.debug("getScanDataType: " + currentLabelData.nType);
      LOG.trace("getScanDataType (out): " + Integer.toString(currentLabelData.nType));
      return currentLabelData.nType;
    }  
    LOG.debug("getScanDataType: getDecodeData returned false");
    LOG.trace("getScanDataType (out): " + Integer.toString(0));
    return 0;
  }
  
  public byte[] getItemData() throws JposException {
    LOG.trace("getItemData (in)");
    
    if (this.isClosed()) {
      LOG.error("getItemData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }       
    if (currentItemData != null) {
      LOG.debug("getItemData: nType: " + currentItemData.nType + "  Data: " + new String(currentItemData.rawItemData));
    }  
    else if (currentLabelData != null) {
      LOG.debug("getItemLabelData: nType: " + currentLabelData.nType + "  LabelData: " + new String(currentLabelData.rawLabel) + "  LabelDataMsg: " + new String(currentLabelData.rawLabelMsg));
    }
    // The item wins when both are set. Delivering a label clears the current item, so the result
    // comes from whichever of the two was delivered last. The label fallback returns the full
    // rawLabelMsg with its 16-byte header, unlike getScanData.
    if (currentItemData != null) {
      LOG.debug("getItemData: returning: " + new String(currentItemData.rawItemData));
      LOG.trace("getItemData (out)");
      return currentItemData.rawItemData;
    }
    else if (currentLabelData != null) {
      LOG.debug("getItemLabelData: returning: " + new String(currentLabelData.rawLabel));
      LOG.trace("getItemData (out)");
      return currentLabelData.rawLabelMsg;
    }
    LOG.trace("getItemData (out)");
    return EMPTY_BYTE_ARRAY;
  }
  
  public byte[] getSystemData() throws JposException {
    LOG.trace("getSystemData (in)");
    
    if (this.isClosed()) {
      LOG.error("getSystemData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }       
    // Returns the last delivered SystemData, which may have come from onSystemDataReceived or from
    // onErrorDataReceived.
    if (currentSystemData != null) {
      LOG.debug("getSystemData: " + new String(currentSystemData.rawSystemData));
    }  
    if (currentSystemData != null) {
      LOG.trace("getSystemData (out)");
      return currentSystemData.rawSystemData;
    }
    LOG.trace("getSystemData (out)");
    return EMPTY_BYTE_ARRAY;
  }
  
  public void clearInput() throws JposException {
    LOG.trace("clearInput (in)");
    
    if (this.getClaimed() == false) {
      LOG.error("clearInput: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }      
    // Only the queue is emptied. The last delivered label, item and system data stay readable.
    synchronized(eventListLock) {
      listData.clear();
    }
    // The state returns to idle even if an error left it at JPOS_S_ERROR.
    this.deviceState = JPOS_S_IDLE;
    
    LOG.trace("clearInput (out)");
  }
  
  public void clearInputProperties() throws JposException {
    LOG.trace("clearInputProperties (in)");
    
    if (this.getClaimed() == false) {
      LOG.error("clearInputProperties: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }        
    // Same effect as clearInput: queued entries go, and the current label, item and system data
    // stay readable.
    synchronized(eventListLock) {
      listData.clear();
    }
    this.deviceState = JPOS_S_IDLE;
    
    LOG.trace("clearInputProperties (out)");
  }

    public void deleteInstance() throws JposException {
    }
  
  
  @Override
  public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
  }

  int ProcessCall(String[] args) {
  return 0;
  }

  /**
   * Drains a stream byte by byte on its own thread. Each byte becomes one char, so getResult is
   * complete only after the thread has ended.
   */
  static class StreamReader extends Thread {

    private final InputStream is;
    private final StringWriter sw = new StringWriter();

    public StreamReader(InputStream is) {
      this.is = is;
    }

    @Override
    public void run() {
      try {
        int c;
        // read blocks until the stream supplies a byte or ends, so run finishes only when the
        // stream is closed.
        while ((c = is.read()) != -1) {
          sw.write(c);
        }
      }
      catch (IOException e) {
        // On failure, the characters read so far stay in sw and getResult returns them.
        LOG.error("StreamReader.run: Exception reading or writing stream. ", e);
      }
    }

    public String getResult() {
      return sw.toString();
    }
  }

  @Override
  public void updateFirmware(String firmwareFileName) throws JposException {
  }

  protected void doUpdate(String sFilename) {
  }

  @Override
  public void onLabelReceived(byte[] inLabelMsg, byte[] decodedLabelData, int nType) {
    LOG.trace("onLabelReceived (in)");
    
    try {
      // Auto-disable happens before the label is processed and queued, so the label that triggered
      // it is still delivered.
      if (this.getAutoDisable() == true) {
        this.setDeviceEnabled(false);
      }
    }
    catch (JposException e) {
      LOG.error("onLabelReceived: JposException. ", e);
    }
    // Only these four symbologies get a missing check digit; any other type passes through
    // unchanged. For example, a UPC-A label "03600029145" has 11 bytes and becomes "036000291452".
    switch (nType) {
      case SCAN_SDT_UPCA:
        if (decodedLabelData.length < 12) {
          decodedLabelData = addCheckDigit(decodedLabelData);
        }
        break;
      case SCAN_SDT_UPCE:
        if (decodedLabelData.length < 8) {
          // Under 7 bytes, the label is logged and passed on unchanged, with no check digit.
          if (decodedLabelData.length < 7) {
            LOG.error("Invalid UPCE Label length.");          
            break;
          }
          // A 7-byte label is expanded only to compute its check digit. The label passed on is the
          // original 7 bytes plus newLabel[11], so it stays 8 bytes.
          byte[] newLabel = this.expandUPCE(decodedLabelData);
          newLabel = this.addCheckDigit(newLabel);
          byte[] upceLabel = new byte[8];
          System.arraycopy(decodedLabelData,0,upceLabel,0,7);
          // newLabel has 12 bytes after addCheckDigit, so index 11 holds the check digit. For
          // example, "0425261" expands to "04210000526", whose check digit is 4, giving
          // "04252614".
          upceLabel[7] = newLabel[11];
          decodedLabelData = upceLabel;
        }
        break;
      case SCAN_SDT_EAN8:
        if (decodedLabelData.length < 8) {
          decodedLabelData = addCheckDigit(decodedLabelData);
        }
        break;
      case SCAN_SDT_EAN13:
        if (decodedLabelData.length < 13) {
          decodedLabelData = addCheckDigit(decodedLabelData);
        }
        break;
    }
    // The first 16 bytes of the message are a header stripped from rawLabel. The message must be
    // at least 16 bytes long, or the array size is negative and this throws. The full message is
    // kept as rawLabelMsg.
    byte[] rawLabelData = new byte[inLabelMsg.length - 16];
    System.arraycopy(inLabelMsg,16,rawLabelData,0,inLabelMsg.length - 16);
        synchronized(eventListLock) {
          // decodedLabelData may be the new array built above, while inLabelMsg is the device's
          // array, kept as rawLabelMsg.
          listData.addLast(new LabelData(rawLabelData, decodedLabelData, nType, inLabelMsg));
        }
        // The size is read after the lock is released, so another thread may already have changed
        // it.
        LOG.debug("Label: " + new String(decodedLabelData) + "  List size: " + listData.size());
        // If data events are disabled or frozen, the label stays queued until a later
        // sendDataEvent call, such as one from setDataEventEnabled(true).
        this.sendDataEvent();
        
        LOG.trace("onLabelReceived (out)");
    }

  // Expands a UPC-E label into the 11 UPC-A digits; the last UPC-E digit selects the layout
  public byte[] expandUPCE(byte[] labelData) {
    // labelData needs at least 7 bytes, since indexes 1 to 6 are read; a shorter array throws
    // ArrayIndexOutOfBoundsException.
    byte[] newLabel = new byte[11];
    // labelData[0] is never read and newLabel[0] is always '0'. For example, "0425261" ends in '1'
    // and expands to "04210000526". A last byte outside '0'-'9' matches no case and leaves all 11
    // bytes zero.
    switch(labelData[6]) {
      case '0':
      case '1':
      case '2':
        newLabel[0] = '0';
        newLabel[1] = labelData[1];
        newLabel[2] = labelData[2];
        newLabel[3] = labelData[6];
        newLabel[4] = '0';
        newLabel[5] = '0';
        newLabel[6] = '0';
        newLabel[7] = '0';
        newLabel[8] = labelData[3];
        newLabel[9] = labelData[4];
        newLabel[10] = labelData[5];
        break;
      // For example "0123453" becomes "01230000045": three manufacturer digits, five zeros, then
      // two digits.
      case '3':
        newLabel[0] = '0';
        newLabel[1] = labelData[1];
        newLabel[2] = labelData[2];
        newLabel[3] = labelData[3];
        newLabel[4] = '0';
        newLabel[5] = '0';
        newLabel[6] = '0';
        newLabel[7] = '0';
        newLabel[8] = '0';
        newLabel[9] = labelData[4];
        newLabel[10] = labelData[5];
        break;
      // For example "0123454" becomes "01234000005": four manufacturer digits, five zeros, then
      // one digit.
      case '4':
        newLabel[0] = '0';
        newLabel[1] = labelData[1];
        newLabel[2] = labelData[2];
        newLabel[3] = labelData[3];
        newLabel[4] = labelData[4];
        newLabel[5] = '0';
        newLabel[6] = '0';
        newLabel[7] = '0';
        newLabel[8] = '0';
        newLabel[9] = '0';
        newLabel[10] = labelData[5];
        break;
      // For example "0123457" becomes "01234500007": five digits, four zeros, then the last digit
      // itself.
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        newLabel[0] = '0';
        newLabel[1] = labelData[1];
        newLabel[2] = labelData[2];
        newLabel[3] = labelData[3];
        newLabel[4] = labelData[4];
        newLabel[5] = labelData[5];
        newLabel[6] = '0';
        newLabel[7] = '0';
        newLabel[8] = '0';
        newLabel[9] = '0';
        newLabel[10] = labelData[6];
        break;
    }
    return newLabel;
  }

  protected byte[] addCheckDigit(byte[] labelData) {
    int sum = 0, mult;
    
    for (int i = labelData.length - 1; i >= 0; i--) {
      // Weights run from the right end: the last digit gets 3, the next 1, and so on, whatever the
      // length. For "03600029145" the weighted sum is 58, 58 % 10 = 8, and 10 - 8 gives check
      // digit 2. Digits must be ASCII '0'-'9', since 48 is subtracted from each byte.
      mult = (i % 2) == (labelData.length % 2) ? 1 : 3;

      sum += ((labelData[i] - 48 ) * mult);
    }

    sum = sum % 10;
    
    // A sum that is already a multiple of 10 gives check digit '0' rather than 10.
    if (sum != 0) {
      sum = 10 - sum;
    }
    // The input array is left unchanged; the result is a new array one byte longer, holding the
    // check digit as an ASCII character.
    byte[] newData = new byte[labelData.length + 1];
    System.arraycopy(labelData,0,newData,0,labelData.length);
    newData[labelData.length] = (byte)(sum + 48);
    return newData;
  }
  
  @Override
  public void onItemReceived(byte[] rawItemData) {
    LOG.trace("onItemReceived (in): " + new String(rawItemData));
    
    try {
      if (this.getAutoDisable() == true) {
        this.setDeviceEnabled(false);
      }
    }
    catch (JposException e) {
      LOG.error("onItemReceived: JposException. ", e);
    }
    // The item type recorded is the data length.
    synchronized(eventListLock) {
      // As with labels, auto-disable has already run, so the item that caused it is still queued
      // and delivered.
      listData.addLast(new ItemData(rawItemData, rawItemData.length));
    }
    LOG.debug("Item: [" + rawItemData.length + "]");
    this.sendDataEvent();
    
    LOG.trace("onItemReceived (out)");
  }
    
  @Override
  public void onSystemDataReceived(byte[] rawSystemData) {
    LOG.trace("onSystemDataReceived (in): " + new String(rawSystemData)); 

    // Unlike labels and items, system data does not trigger auto-disable.
    synchronized(eventListLock) {
      listData.addLast(new SystemData(rawSystemData, rawSystemData.length));
    }
    LOG.debug("System: [" + rawSystemData.length + "]");
    this.sendDataEvent();
    
    LOG.trace("onSystemDataReceived (out)");
  }
    
  public void onErrorDataReceived(byte[] rawSystemData) {
    LOG.trace("onErrorDataReceived (in): " + new String(rawSystemData));

    // Error data is queued and delivered as system data.
    synchronized(eventListLock) {
      listData.addLast(new SystemData(rawSystemData, rawSystemData.length));
    }
    LOG.debug("Item: [" + rawSystemData.length + "]");
    this.sendDataEvent();
    
    LOG.trace("onErrorDataReceived (out)");
  }
  
  @Override
  protected void sendDataEvent() {
    LOG.trace("sendDataEvent (in)");
    
    try {
      synchronized(eventListLock) {
        if(listData.isEmpty() == false) {
          // DataEventEnabled is cleared before the fire. Each call delivers at most one queued
          // entry while data events are enabled and not frozen; the application sets
          // DataEventEnabled again for the next one.
                if ((bDataEventEnabled == true) &&
                    (bFreezeEvents == false)) {
                    bDataEventEnabled = false;    
                    // getFirst only peeks. Each case removes the head itself before or after
                    // firing.
                    EventData ed = listData.getFirst();
                    switch(ed.nEventType) {
                      case EventData.ERROR_EVENT:
                        // The error is dequeued before it fires. JPOS_ER_CLEAR then empties the
                        // rest of the queue, including any queued labels.
                        listData.removeFirst();
                        ErrorData err = (ErrorData)ed;
                        LOG.debug("firingErrorEvent: " + err.nCode);                    
                        ErrorEvent errorEvent = new ErrorEvent(this,err.nCode,err.nExCode,err.nLocus,err.nResponse);
                        // fireErrorEvent is called while eventListLock is held. Java monitors are
                        // reentrant, so a handler on this thread that calls back into the service
                        // can take the lock again.
                        evtCallback.fireErrorEvent(errorEvent);
                      // Return to the idle state once the ErrorEvent has been delivered.
                      // If the application response is JPOS_ER_CLEAR then
                      // clear all of the enqueued responses and data
                      if (this.isClosed() != true) {
                        this.deviceState = JPOS_S_IDLE;
                      }
                              // getErrorResponse returns the response the application left in the
                              // event during the fire, which starts as the queued nResponse. RETRY
                              // and CONTINUEINPUT only log, and the error entry, already removed,
                              // is not queued again.
                              switch (errorEvent.getErrorResponse()) {
                        case JPOS_ER_RETRY:
                                    LOG.error("Application error response: JPOS_ER_RETRY");
                                    break;
                        case JPOS_ER_CLEAR:
                                    LOG.error("Application error response: JPOS_ER_CLEAR");
                                    listData.clear();
                                    break;
                        case JPOS_ER_CONTINUEINPUT:
                                    LOG.error("Application error response: JPOS_ER_CONTINUEINPUT");
                                    break;
                      }
                        break;
                            case EventData.LABEL_EVENT:
                        // The current field is set before the event fires, so a handler reading
                        // getScanData during the DataEvent sees this label.
                        currentLabelData = (LabelData)ed;
                        // Clearing the item lets getItemData fall back to this label's message. An
                        // item event does not clear the current label in return.
                        currentItemData = null;
                        listData.removeFirst();
                        LOG.debug("sendDataEvent for LabelData msg.  listData size: " + listData.size() + "  ed data: " + currentLabelData.rawLabel[0] + "," + currentLabelData.rawLabel[1]+ "," + currentLabelData.rawLabel[2]+ "," + currentLabelData.rawLabel[3] +"");
                                // Every DataEvent carries status 0; the kind of data shows only in
                                // which getter returns something.
                                DataEvent de = new DataEvent(evtCallback.getEventSource(),0);             
                                evtCallback.fireDataEvent(de);    
                  break;
                case EventData.ITEM_EVENT:
                        currentItemData = (ItemData)ed;
                        listData.removeFirst();
                        LOG.debug("sendDataEvent for ItemEvent msg.  listData size: " + listData.size() + "  ed nType: " + currentItemData.nType+ "  ed data: " + currentItemData.rawItemData[0]);
                                de = new DataEvent(evtCallback.getEventSource(),0);             
                                evtCallback.fireDataEvent(de);    
                  break;
                case EventData.SYSTEM_DATA_EVENT:
                                currentSystemData = (SystemData)ed;
                                listData.removeFirst();             
                                de = new DataEvent(evtCallback.getEventSource(),0);             
                                evtCallback.fireDataEvent(de);    
                                break;
              default:
                            break;
                    }               
                }
            }
        }
    }
    catch (RuntimeException re) {
      // Rethrown unchanged to the thread that called sendDataEvent, so the catch below handles
      // only checked exceptions.
      throw re;
    }
    catch (Exception e) {
      // Ignore for now
      LOG.warn("sendDataEvent Exception: " + e.getLocalizedMessage() + " but for PortalScanner this is OK");
    }
    LOG.trace("sendDataEvent (out)");  
  }
  
  public void enqueueError(int nCode, int nExCode, int nLocus, int nResponse) {
    LOG.trace("enqueueError (in): " + Integer.toString(nCode) + ", " + Integer.toString(nExCode) + ", " + Integer.toString(nLocus) + ", " + Integer.toString(nResponse));
    
    synchronized(eventListLock) {
      // Output-locus errors are only appended. For example, with [Label A, Label B] queued, error
      // -105 gives [Err(INPUT_DATA, CONTINUEINPUT), Label A, Label B, Err(INPUT, CLEAR)], so the
      // application is told of the error before the labels and the clearing error comes after
      // them.
      if (listData.size() > 0 && nLocus != JPOS_EL_OUTPUT) {
        // scan for labelData and add a continue input permission ahead of the queued error.
        boolean bData = false;
        Iterator it = listData.iterator();
        while (it.hasNext()) {
          EventData ed = (EventData)it.next();
          if (ed.nEventType == EventData.LABEL_EVENT) {
            bData = true;
            break;
          }
        }
        if (bData == true) {
          // The front entry reuses the same code and extended code but always asks to continue
          // input, so the queued labels survive its delivery.
          ErrorData err = new ErrorData(nCode,nExCode,JPOS_EL_INPUT_DATA,JPOS_ER_CONTINUEINPUT);
          listData.addFirst(err);
        }
      }
      ErrorData err = new ErrorData(nCode,nExCode,nLocus,nResponse);
      // add appends, so the original error is placed after every entry already queued.
      listData.add(err);
    }
    // Called after leaving the lock, because sendDataEvent takes the same lock itself.
    sendDataEvent();
    LOG.trace("enqueueError (out)"); 
  }

  @Override
  public void onDeviceError(int nErrorCode) {
    LOG.trace("onDeviceError (in): " + Integer.toString(nErrorCode));
        
    // Enqueuing fires at once if events allow it, so the state is set to error first. Unlisted
    // codes restore idle and queue nothing.
    this.deviceState = JPOS_S_ERROR;
    // Each listed device code maps to a JavaPOS error code, locus and default response. For
    // example, -116 becomes JPOS_E_NOHARDWARE with an input locus and JPOS_ER_CLEAR, while -100
    // becomes JPOS_E_ILLEGAL with an output locus and never gets a front entry.
    switch(nErrorCode) {
      case -100:
                enqueueError(JPOS_E_ILLEGAL,-100,JPOS_EL_OUTPUT,JPOS_ER_CONTINUEINPUT);
                break;  
      case -105:
                enqueueError(JPOS_E_FAILURE,-105,JPOS_EL_INPUT,JPOS_ER_CLEAR);
                break;
      case -106:
                enqueueError(JPOS_E_ILLEGAL,-106,JPOS_EL_OUTPUT,JPOS_ER_CONTINUEINPUT); 
                break;
      case -111:
                enqueueError(JPOS_E_BUSY,-111,JPOS_EL_INPUT,JPOS_ER_CONTINUEINPUT);
                break;
      case -112:
                enqueueError(JPOS_E_BUSY,-112,JPOS_EL_INPUT,JPOS_ER_CONTINUEINPUT);
                break;
      case -113:
                enqueueError(JPOS_E_FAILURE,-113,JPOS_EL_INPUT,JPOS_ER_CLEAR);
                break;
      case -114:
                enqueueError(JPOS_E_ILLEGAL,-114,JPOS_EL_OUTPUT,JPOS_ER_CONTINUEINPUT);
                break;
      case -115:
                enqueueError(JPOS_E_ILLEGAL,-115,JPOS_EL_OUTPUT,JPOS_ER_CONTINUEINPUT);
                break;
      case -116:
                enqueueError(JPOS_E_NOHARDWARE,-116,JPOS_EL_INPUT,JPOS_ER_CLEAR);
                break;
      case -121:
                enqueueError(JPOS_E_ILLEGAL,-121,JPOS_EL_OUTPUT,JPOS_ER_CONTINUEINPUT);
                break;
      default: 
        // Unlisted codes put the state back to idle at once, since no error entry will be fired to
        // reset it.
        this.deviceState = JPOS_S_IDLE;
                break;
    }
    LOG.trace("onDeviceError (out)");
  }

  @Override
  public void onDeviceStatus(int nStatusCode) {
    LOG.trace("onDeviceStatus (in): " + Integer.toString(nStatusCode));
        
    // Status updates are dropped while events are frozen, not queued.
    if (bFreezeEvents == false) {
      try {
        // Status updates go to the callback right away without entering listData, so they can
        // arrive ahead of data that is still queued.
        evtCallback.fireStatusUpdateEvent(new StatusUpdateEvent(this,nStatusCode));
      }
      catch (Exception e) {
        // Any failure in the callback is logged, and the status update is not retried.
        LOG.error("onDeviceStatus: Exception. ", e);
      }
    }
    LOG.trace("onDeviceStatus (out)");
  }
}
