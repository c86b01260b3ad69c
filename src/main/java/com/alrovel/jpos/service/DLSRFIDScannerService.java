package com.alrovel.jpos.service;

import com.datalogic.DLRFIDLibrary.DLRFIDProtocol;
import com.datalogic.DLRFIDLibrary.DLRFIDTag;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSObjectFactory;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.FunctionLib;
import com.alrovel.jpos.interpretation.DLSRFIDScanner;
import com.alrovel.jpos.interpretation.OutputReceivedListener;
import com.alrovel.jpos.interpretation.TagReceivedListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposException;
import jpos.RFIDScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.RFIDScannerService114;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the POS RFID/Smart Card Reader Service elements
 */
public class DLSRFIDScannerService extends DLSBaseService implements RFIDScannerService114, TagReceivedListener, OutputReceivedListener, RFIDScannerConst
{

  /**
   * This is the same object as the inherited device field, cast once in open.
   */
  private DLSRFIDScanner scanner = null;
  private boolean bAutoDisable = false;
  private boolean bDataEventEnabled = true;
  private boolean bOutputCleared = false;
  /**
   * Set by readTags and cleared when a tag batch or an error is queued. While it is set a second
   * readTags fails, so only one single-shot read is outstanding.
   */
  private boolean bWaitingForRead = false;
  private int tagCount = 0;
  /**
   * Reset to 0 in open and pre-incremented by each disable, lock and write command, so the first
   * such command carries ID 1. Read, start and stop commands do not advance it.
   */
  private volatile int outputID = 0;
  private int protocolMask = 0;
  private int nPowerState = JPOS_PS_UNKNOWN;
  /**
   * The read selection, user data range and password below are captured by readTags and
   * startReadTags. onTagReceived applies them to every tag batch until the next read call replaces
   * them.
   */
  private int dataSelection = 0x0000;
  private short userDataStart = 0x0000;
  private short userDataLength = 0x0000;
  private byte[] curPassword = new byte[0];
  /**
   * Guards listData in enqueueError, sendDataEvent, clearInput and the scanner thread's listeners,
   * so queueing, clearing and firing the head event do not interleave.
   */
  private final Object eventListLock = new Object();
  /**
   * Holds pending output-complete, tag and error events in firing order; sendDataEvent only ever
   * looks at the head.
   */
  private LinkedList<EventData> listData = null;
  /**
   * Holds the tag list of the last fired data event; clearInputProperties empties it in place.
   */
  private ArrayList<TagData> currentTagList = null;
  private ListIterator<TagData> currentTagIterator = null;
  /**
   * Compared by identity in nextTag and previousTag, so it must be an element of currentTagList or
   * a fresh placeholder, never a copy.
   */
  private TagData currentTagData = null;
  private final boolean bGetTID = false;
  /**
   * Registered with the scanner in open. Each entry is a task list: element 0 is an Integer output
   * ID (-1 for reads and stop), element 1 is the command code, and the command's arguments follow
   * in a fixed order. getOutputID reads element 0 as an Integer, so that slot must stay an
   * Integer.
   */
  private final LinkedBlockingQueue<ArrayList<Object>> outputQueue = new LinkedBlockingQueue<>();
  
  private static final Logger LOG = LogManager.getLogger(DLSRFIDScannerService.class);

  /**
   * For opening a service for use
   *
   * @param nTimeout Time in millisecond
   * @throws JposException This is thrown if there is an initialization exception or already claimed
   */
  @Override
  public void claim(int nTimeout) throws JposException
  {
    LOG.trace("claim (in): " + Integer.toString(nTimeout));
    // The base claim must run first, because setPowerState throws when the device is not claimed.
    super.claim(nTimeout);
    /***
     * Set service's powerstate to online as needed.
     */
    boolean bCanNotifyPower = dlsConfig.getOptionAsBoolean("canNotifyPowerChange");
    int myPowerNotify = this.getPowerNotify();
    int nCapPowerReporting = this.getCapPowerReporting();
    if ( bCanNotifyPower && nCapPowerReporting == JPOS_PR_STANDARD && myPowerNotify != JPOS_PN_DISABLED)
    {
      this.setPowerState(JPOS_PS_ONLINE);
    }
    // Listeners are attached only while the device is claimed; release removes them again.
    scanner.addOutputReceivedListener(this);
    scanner.addTagReceivedListener(this);
    
    // Events left over from before this claim are dropped.
    this.listData.clear();
    LOG.trace("claim (out)");
  }

  public void clearInput() throws JposException
  {
    LOG.trace("clearInput (in)");
    if (!this.getClaimed())
    {
      LOG.error("clearInput: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    // This drops every pending event, output-complete ones included, and leaves the current tag
    // properties untouched.
    deviceState = JPOS_S_IDLE;
    synchronized (this.eventListLock)
    {
      this.listData.clear();
    }
    LOG.trace("clearInput (out)");
  }

  public void clearInputProperties() throws JposException
  {
    LOG.trace("clearInputProperties (in)");
    if (!this.getClaimed())
    {
      LOG.error("clearInputProperties: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    deviceState = JPOS_S_IDLE;
    // The list of the last data event is cleared in place. The iterator and current tag then
    // return to the empty state set up in open.
    this.currentTagList.clear();
    this.currentTagIterator = currentTagList.listIterator();
    this.currentTagData = new TagData(new byte[0], 0, new byte[0]);
    this.tagCount = 0;
    LOG.trace("clearInputProperties (out)");
  }

  public void clearOutput() throws JposException
  {
    LOG.trace("clearOutput (in)");
    // Tasks the scanner has not yet taken are discarded.
    outputQueue.clear();
    // Completion notices that arrive after this are ignored until submitTask resets the flag.
    bOutputCleared = true;
    LOG.trace("clearOutput (out)");
  }

  /**
   * To release all resources
   *
   * @throws JposException This is thrown if closing fails
   */
  @Override
  public void close() throws JposException
  {
    LOG.trace("close (in)");
    scanner.deregisterTaskQueue();
    super.close();
    LOG.trace("close (out)");
  }

  @Override
  public void compareFirmwareVersion(String firmwareFile, int[] result) throws JposException
  {
    LOG.error("updateFirmware: 106 Device operation not supported");
    throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
  }

  /**
   * Several library protocols share one reported value, which is also the result for any protocol
   * not listed, including null.
   */
  private int decodeTagProtocol(DLRFIDProtocol p)
  {
    // Map the library protocol to the protocol value reported to the application
    if (p == DLRFIDProtocol.DLRFID_EPC119)
    {
      return RFID_PR_OTHER;
    }
    if (p == DLRFIDProtocol.DLRFID_EPC_C1G1)
    {
      return RFID_PR_EPC1;
    }
    if (p == DLRFIDProtocol.DLRFID_EPC_C1G2)
    {
      return RFID_PR_EPC1G2;
    }
    if (p == DLRFIDProtocol.DLRFID_ISO18000_6a)
    {
      return RFID_PR_OTHER;
    }
    if (p == DLRFIDProtocol.DLRFID_ISO18000_6b)
    {
      return RFID_PR_ISO180006B;
    }
    if (p == DLRFIDProtocol.DLRFID_MULTYPROTOCOL)
    {
      return RFID_PR_ALL;
    }
    return RFID_PR_OTHER;
  }

  /**
   * Does nothing.
   *
   * @throws JposException Never thrown
   */
  public void deleteInstance() throws JposException
  {
  }

  /**
   * For allowing communication with a Service outside of JavaPOS
   *
   * @param i Command number
   * @param ai Data array
   * @param object Object to be passed
   * @throws JposException Always, the operation is not supported
   */
  @Override
  public void directIO
          (
                  int i,
                  int[] ai,
                  Object object
          )
          throws JposException
  {
    LOG.error("directIO: 106 Device operation not supported");
    throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
  }

  /**
   * Disables a specific tag
   *
   * @param tagID
   * @param timeout Timeout in milliseconds
   * @param password Password for selected tag
   * @throws JposException
   */
  public void disableTag(byte[] tagID, int timeout, byte[] password) throws JposException
  {
    LOG.trace("disableTag (in)");
    if (this.isClosed())
    {
      LOG.error("disableTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("disableTag: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("disableTag: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    if (!this.getCapDisableTag())
    {
      LOG.error("disableTag: 106 Device operation not supported: capDisableTag is false");
      throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported: capDisableTag is false");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("disableTag: 111 Cannot complete as requested: Device in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Cannot complete as requested: Device in continuous read mode");
    }

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // The layout is output ID, 4000, tag ID, timeout, password.
    dtList.add(Integer.valueOf(++this.outputID));
    dtList.add(Integer.valueOf(4000));
    dtList.add(tagID);
    dtList.add(Integer.valueOf(timeout));
    dtList.add(password);
    if (!submitTask(dtList))
    {
      LOG.error("disableTag: Could not add command to output queue.");
    }
    
    LOG.trace("disableTag (out)");
  }

  public void enqueueError(int errorCode, int errorCodeExtended, int errorLacus, int errorResponse)
  {
    LOG.trace("enqueueError (in): " + Integer.toString(errorCode) + ", " + Integer.toString(errorCodeExtended) + ", "
            + Integer.toString(errorLacus) + ", " + Integer.toString(errorResponse));
    synchronized (this.eventListLock)
    {
      // If this is not an output error and there are pending tag events, put a CONTINUEINPUT error in front.
      if (this.listData.size() > 0 && errorLacus != JPOS_EL_OUTPUT)
      {
        boolean bData = false;
        Iterator it = this.listData.iterator();
        while (it.hasNext())
        {
          EventData ed = (EventData) it.next();
          if (ed.nEventType == EventData.TAG_EVENT)
          {
            bData = true;
            break;
          }
        }
        if (bData)
        {
          ErrorData err = new ErrorData(errorCode, errorCodeExtended, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
          this.listData.addFirst(err);
        }
      }
      ErrorData err = new ErrorData(errorCode, errorCodeExtended, errorLacus, errorResponse);
      this.listData.add(err);
    }
    // This is cleared after the error is queued, so readTags is accepted again once an error is
    // pending.
    this.bWaitingForRead = false;
    this.sendDataEvent();
    LOG.trace("enqueueError (out)");
  }

  /**
   * Moves the "current" pointer to the first tag in the input buffer
   *
   * @throws JposException
   */
  public void firstTag() throws JposException
  {
    LOG.trace("firstTag (in)");
    if (this.isClosed())
    {
      LOG.error("firstTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    // The iterator is reset even when the list is empty and the call then fails.
    this.currentTagIterator = this.currentTagList.listIterator();
    if (this.currentTagIterator.hasNext())
    {
      this.currentTagData = this.currentTagIterator.next();
      LOG.debug("firstTag: Moved to the first tag in the list.");
    }
    else
    {
      LOG.error("firstTag: 111 Tag list is empty");
      throw new JposException(JPOS_E_FAILURE, "Tag list is empty");
    }
    LOG.trace("firstTag (out)");
  }

  /**
   * Gets the autoDisable value <br>
   * Default = false
   *
   * @return True if automatic disabling of tags is enabled
   * @throws JposException Thrown if the device is not open
   */
  public boolean getAutoDisable() throws JposException
  {
    LOG.trace("getAutoDisable (in)");
    if (this.isClosed())
    {
      LOG.error("getAutoDisable: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.trace("getAutoDisable (out): " + Boolean.toString(bAutoDisable));
    return bAutoDisable;
  }

  /**
   * Gets the capContinuousRead value. <br>
   * If true, the device is capable of continuous read mode. If false, continuous read mode is not supported.
   *
   * @return Boolean value of capContinuousRead.
   * @throws JposException Thrown if the device is not open
   */
  public boolean getCapContinuousRead() throws JposException
  {
    LOG.trace("getCapContinuousRead (in)");
    if (this.isClosed())
    {
      LOG.error("getCapContinuousRead: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    boolean bRet = scanner.getCapContinuousRead();
    LOG.trace("getCapContinuousRead (out): " + Boolean.toString(bRet));
    return bRet;
  }

  /**
   * Gets the capDisableTag value. <br>
   * If true, the device is capable of disabling a tag. If false, tag disabling is not supported.
   *
   * @return Boolean value of capDisableTag
   * @throws JposException Thrown if the device is not open
   */
  public boolean getCapDisableTag() throws JposException
  {
    LOG.trace("getCapDisableTag (in)");
    if (this.isClosed())
    {
      LOG.error("getCapDisableTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    boolean bRet = scanner.getCapDisableTag();
    LOG.trace("getCapDisableTag (out): " + Boolean.toString(bRet));
    return bRet;
  }

  /**
   * Gets the capLockTag value. <br>
   * If true, the device is capable of locking a tag. If false, tag locking is not supported.
   *
   * @return Boolean value of capLockTag
   * @throws JposException Thrown if the device is not open
   */
  public boolean getCapLockTag() throws JposException
  {
    LOG.trace("getCapLockTag (in)");
    if (this.isClosed())
    {
      LOG.error("getCapLockTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    boolean bRet = scanner.getCapLockTag();
    LOG.trace("getCapLockTag (out): " + Boolean.toString(bRet));
    return bRet;
  }

  /**
   * Gets the capMultipleProtocols property. <br>
   * This property specifies which tag protocols are supported.
   *
   * @return Integer
   * @throws JposException Thrown if the device is not open
   */
  public int getCapMultipleProtocols() throws JposException
  {
    LOG.trace("getCapMultipleProtocols (in)");
    if (this.isClosed())
    {
      LOG.error("getCapMultipleProtocols: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    int iRet = scanner.getCapMultipleProtocols();
    LOG.trace("getCapMultipleProtocols (out): " + Integer.toString(iRet));
    return iRet;
  }

  /**
   * Gets the capReadTimer property. <br>
   * If true, the device supports a read timer.
   *
   * @return Boolean
   * @throws JposException Thrown if the device is not open
   */
  public boolean getCapReadTimer() throws JposException
  {
    LOG.trace("getCapReadTimer (in)");
    if (this.isClosed())
    {
      LOG.error("getCapReadTimer: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    boolean bRet = scanner.getCapReadTimer();
    LOG.trace("getCapReadTimer (out): " + Boolean.toString(bRet));
    return bRet;
  }

  /**
   * Gets the capRealTimeData property. <br>
   * If true, the device is capable of receiving and reporting tag data in real time. If false, the device is not providing this
   * capability.
   *
   * @return Boolean
   * @throws JposException Thrown if the device is not open
   */
  public boolean getCapRealTimeData() throws JposException
  {
    LOG.trace("getCapRealTimeData (in)");
    if (this.isClosed())
    {
      LOG.error("getCapRealTimeData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    boolean bRet = scanner.getCapRealTimeData();
    LOG.trace("getCapRealTimeData (out): " + Boolean.toString(bRet));
    return bRet;
  }

  /**
   * Gets the capStatisticsReporting property. <br>
   * Statistics information is not provided, so this is always false.
   *
   * @return Boolean
   * @throws JposException Thrown if the device is not open
   */
  @Override
  public boolean getCapStatisticsReporting() throws JposException
  {
    LOG.trace("getCapStatisticsReporting (in)");
    if (this.isClosed())
    {
      LOG.error("getCapStatisticsReporting: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.trace("getCapStatisticsReporting (out): false");
    // Statistics are not supported
    return false;
  }

  /**
   * Gets the capWriteTag property. <br>
   * This property specifies which tag information can be written.
   *
   * @return Integer
   * @throws JposException Thrown if the device is not open
   */
  public int getCapWriteTag() throws JposException
  {
    LOG.trace("getCapWriteTag (in)");
    if (this.isClosed())
    {
      LOG.error("getCapWriteTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    int iRet = scanner.getCapWriteTag();
    LOG.trace("getCapWriteTag (out): " + Integer.toString(iRet));
    return iRet;
  }

  /**
   * Gets the continuousReadMode property. <br>
   * True while the scanner is in continuous read mode.
   *
   * @return Boolean
   * @throws JposException Thrown if the device is not open
   */
  public boolean getContinuousReadMode() throws JposException
  {
    LOG.trace("getContinuousReadMode (in)");
    if (this.isClosed())
    {
      LOG.error("getContinuousReadMode: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.trace("getContinuousReadMode (out): " + Boolean.toString(this.scanner.isContinuousReadModeRunning()));
    return this.scanner.isContinuousReadModeRunning();
  }

  /**
   * Gets the currentTagID property. <br>
   * This property returns the ID of the tag referenced to by the 'current' pointer.
   * This property will default to an empty byte array after open() or clearInputProperties() have been called.
   *
   * @return Byte array
   * @throws JposException
   */
  public byte[] getCurrentTagID() throws JposException
  {
    LOG.trace("getCurrentTagID (in)");
    if (this.isClosed())
    {
      LOG.error("getCurrentTagID: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.debug("getCurrentTagID: ID = " + new String(currentTagData.id));
    LOG.trace("getCurrentTagID (out)");
    // The stored array itself is returned, not a copy. Before any data event it is the empty
    // placeholder.
    return this.currentTagData.id;
  }

  /**
   * Gets the currentTagProtocol property. <br>
   * This property returns the protocol of the tag referenced to by the 'current' pointer.
   * This property will default to 0 after open() or clearInputProperties() have been called.
   *
   * @return Integer
   * @throws JposException
   */
  public int getCurrentTagProtocol() throws JposException
  {
    LOG.trace("getCurrentTagProtocol (in)");
    if (this.isClosed())
    {
      LOG.error("getCurrentTagProtocol: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.debug("getCurrentTagProtocol: User Data = " + Integer.toString(this.currentTagData.protocol));
    LOG.trace("getCurrentTagProtocol (out)");
    return this.currentTagData.protocol;
  }

  /**
   * Gets the currentTagUserData property. <br>
   * This property returns the user data of the tag referenced to by the 'current' pointer.
   * This property will default to an empty byte array after open() or clearInputProperties() have been called. <br>
   *
   * @return Byte array
   * @throws JposException
   */
  public byte[] getCurrentTagUserData() throws JposException
  {
    LOG.trace("getCurrentTagUserData (in)");
    if (this.isClosed())
    {
      LOG.error("getCurrentTagUserData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.debug("getCurrentTagUserData: User Data = " + new String(this.currentTagData.userData));
    LOG.trace("getCurrentTagUserData (out)");
    return this.currentTagData.userData;
  }

  /**
   * Gets the DataCount property. <br>
   *
   * @return Integer
   * @throws JposException Thrown if the device is not open
   */
  public int getDataCount() throws JposException
  {
    LOG.trace("getDataCount (in)");
    if (this.isClosed())
    {
      LOG.error("getDataCount: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    // This counts every pending event, output-complete and error events included, not just tag
    // data.
    int iRet = listData.size();
    LOG.trace("getDataCount (out): " + Integer.toString(iRet));
    return iRet;
  }

  /**
   * Gets the dataEventEnabled property. <br>
   *
   * @return Boolean
   * @throws JposException Thrown if the device is not open
   */
  public boolean getDataEventEnabled() throws JposException
  {
    LOG.trace("getDataEventEnabled (in)");
    if (this.isClosed())
    {
      LOG.error("getDataEventEnabled: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.trace("getDataEventEnabled (out): " + Boolean.toString(bDataEventEnabled));
    return bDataEventEnabled;
  }

  /**
   * Gets the OutputID property. <br>
   * Default = 0
   *
   * @return Integer
   * @throws JposException Thrown if the device is not open
   */
  public int getOutputID() throws JposException
  {
    LOG.trace("getOutputID (in)");
    if (this.isClosed())
    {
      LOG.error("getOutputID: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    int nRet;
    if (this.outputQueue.isEmpty())
    {
      nRet = this.outputID;
    }
    else
    {
      ArrayList<Object> tempList = outputQueue.peek();
      if (tempList != null)
      {
        nRet = ((Integer) tempList.get(0)).intValue() - 1;
      }
      else
      {
        nRet = this.outputID;
      }
    }
    LOG.trace("getOutputID (out): " + Integer.toString(this.outputID));
    return this.outputID;
  }

  /**
   * Gets the PowerState property. <br>
   *
   * @return Integer
   * @throws JposException This is thrown if the device is not claimed
   */
  @Override
  public int getPowerState() throws JposException
  {
    LOG.trace("getPowerState (in)");
    if (!this.getClaimed())
    {
      LOG.error("getPowerState: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    String sPNState; //USed only as a readability variable in the log files.
    // The switch only picks the log text; the stored value is returned unchanged.
    switch (this.nPowerState) // This is the best we can do, can't query the scanner
    {                  // Turn this into a string so that it's easier to read what's in the log file.
      case JPOS_PS_UNKNOWN:
        sPNState = "JPOS_PS_UNKNOWN";
        break;
      case JPOS_PS_ONLINE:
        sPNState = "JPOS_PS_ONLINE";
        break;
      case JPOS_PS_OFF:
        // Remapped JPOS_PS_OFF: JAVAPOS_SWCR_293 - Not Supported
        LOG.error("getPowerState() ERROR: JAVAPOS_SWCR_293 - JPOS_PS_OFF Not Supported - returned JPOS_PS_OFF_OFFLINE instead.");
        sPNState = "JPOS_PS_OFF_OFFLINE";
        break;
      case JPOS_PS_OFFLINE:
        // Remapped JPOS_PS_OFFLINE: JAVAPOS_SWCR_293 - Not Supported
        LOG.error("getPowerState() ERROR: JAVAPOS_SWCR_293 - JPOS_PS_OFFLINE Not Supported - returned JPOS_PS_OFF_OFFLINE instead.");
        sPNState = "JPOS_PS_OFF_OFFLINE";
        break;
      case JPOS_PS_OFF_OFFLINE:
        sPNState = "JPOS_PS_OFF_OFFLINE";
        break;
      default:
        sPNState = "JPOS_PS_UNKNOWN";
        break;
    }
    LOG.debug("getPowerState reports: " + sPNState);
    LOG.trace("getPowerState (out): " + Integer.toString(this.nPowerState));
    return nPowerState;
  }

  /**
   * Gets the protocolMask property. <br>
   * See the protocolMask setter method for a description of this property.
   *
   * @return Integer
   * @throws JposException This is thrown if the device is not open or not claimed
   */
  public int getProtocolMask() throws JposException
  {
    LOG.trace("getProtocolMask (in)");
    if (this.isClosed())
    {
      LOG.error("getProtocolMask: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("getProtocolMask: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    LOG.trace("getProtocolMask (out): " + Integer.toString(protocolMask));
    return this.protocolMask;
  }

  /**
   * Gets the readTimerInterval property. <br>
   * If the capReadTimer is false, this property always reports a value of 0. Otherwise the scanner's read timer is returned.
   *
   * @return Integer
   * @throws JposException This is thrown if the device is not open or not claimed
   */
  public int getReadTimerInterval() throws JposException
  {
    LOG.trace("getReadTimerInterval (in)");
    if (this.isClosed())
    {
      LOG.error("getReadTimerInterval: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("getReadTimerInterval: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    // Without a read timer the property reads 0 and the scanner is not asked.
    if (!getCapReadTimer())
    {
      LOG.debug("getReadTimeInterval: capReadTimer is false");
      LOG.trace("getReadTimerInterval (out): 0");
      return 0;
    }
    int timerInterval = this.scanner.getReadTimer();
    LOG.trace("getReadTimerInterval (out): " + Integer.toString(timerInterval));
    return timerInterval;
  }

  /**
   * Gets the tagCount property. <br>
   * The number of tags in the current tag list. <br>
   * If the count is zero, the tag list is empty
   *
   * @return Integer
   * @throws JposException Thrown if the device is not open
   */
  public int getTagCount() throws JposException
  {
    LOG.trace("getTagCount (in)");
    if (this.isClosed())
    {
      LOG.error("getTagCount: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    LOG.trace("getTagCount (out): " + Integer.toString(this.tagCount));
    return this.tagCount;
  }

  /**
   * Locks a tag so that it can't be written to.
   *
   * @param tagID
   * @param timeout Timeout in milliseconds.
   * @param password Password for the tag.
   * @throws JposException
   */
  public void lockTag(byte[] tagID, int timeout, byte[] password) throws JposException
  {

    LOG.trace("lockTag (in)");
    if (this.isClosed())
    {
      LOG.error("lockTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("lockTag: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("lockTag: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    if (!this.getCapLockTag())
    {
      LOG.error("lockTag: 106 Device operation not supported: capLockTag is false");
      throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported: capLockTag is false");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("lockTag: 111 Cannot complete as requested: Device in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Cannot complete as requested: Device in continuous read mode");
    }

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // The layout is output ID, 4001, tag ID, timeout, password.
    dtList.add(Integer.valueOf(++this.outputID));
    dtList.add(Integer.valueOf(4001));
    dtList.add(tagID);
    dtList.add(Integer.valueOf(timeout));
    dtList.add(password);
    if (!submitTask(dtList))
    {
      LOG.error("lockTag: Could not add command to output queue.");
    }
    
    LOG.trace("lockTag (out)");

  }

  /**
   * Moves the "current" pointer to the next tag in the input buffer.
   *
   * @throws JposException
   */
  public void nextTag() throws JposException
  {
    LOG.trace("nextTag (in)");
    if (this.isClosed())
    {
      LOG.error("nextTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.currentTagIterator.hasNext())
    {
      String e = this.currentTagList.isEmpty() ? "Empty list" : "End of list";
      LOG.error("nextTag: 111 " + e);
      throw new JposException(JPOS_E_FAILURE, e);
    }
    TagData temp = this.currentTagIterator.next();
    // The iterator may return the current element first (after a previous() call); skip it then.
    if (this.currentTagData == temp)
    {
      if (!this.currentTagIterator.hasNext())
      {
        // On failure the cursor is stepped back, so the cursor and the current tag stay in step
        // and a later previousTag still works.
        this.currentTagIterator.previous();
        LOG.error("nextTag: 111 End of list");
        throw new JposException(JPOS_E_FAILURE, "End of list");
      }
      this.currentTagData = this.currentTagIterator.next();
    }
    else
    {
      this.currentTagData = temp;
    }
    LOG.trace("nextTag (out)");
  }

  @Override
  public void onDeviceError(int deviceErrorCode)
  {
    //Set state to error until we can call clearInput
    LOG.trace("onDeviceError (in): " + Integer.toString(deviceErrorCode));
    DLSProperties oOptions = DLSProperties.getInstance();
    // With errors suppressed the state is not changed and no event is queued.
    if (oOptions.getSuppressErrors() == true)
    {
      LOG.warn("onDeviceError: Errors are being suppressed");
    }
    else
    {
      // The error state holds until the queued error event fires, and firing sets the state back
      // to idle on an open device.
      deviceState = JPOS_S_ERROR;
      switch (deviceErrorCode)
      {
        case -100:
          enqueueError(JPOS_E_ILLEGAL, -100, JPOS_EL_OUTPUT, JPOS_ER_RETRY);
          break;
        // Codes -102, -103, -105 and -122 are all reported with extended code -105, so only the
        // error code, locus and response tell them apart.
        case -102:
          enqueueError(JPOS_E_FAILURE, -105, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
          break;
        case -103:
          enqueueError(JPOS_E_FAILURE, -105, JPOS_EL_INPUT, JPOS_ER_CLEAR);
          break;
        case -105:
          enqueueError(JPOS_E_FAILURE, -105, JPOS_EL_INPUT, JPOS_ER_CLEAR);
          break;
        case -106:
          enqueueError(JPOS_E_ILLEGAL, -106, JPOS_EL_OUTPUT, JPOS_ER_RETRY);
          break;
        case -112:
          enqueueError(JPOS_E_BUSY, -112, JPOS_EL_INPUT, JPOS_ER_CLEAR);
          break;
        case -115:
          enqueueError(JPOS_E_ILLEGAL, -115, JPOS_EL_OUTPUT, JPOS_ER_RETRY);
          break;
        case -116: // Only post an error when removal events are posted.
          if (oOptions.getPostRemovalEvents())
          {
            enqueueError(JPOS_E_NOHARDWARE, -116, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            break;
          }
          deviceState = JPOS_S_IDLE;
          break;
        case -120: // Don't post an error when tag removed unless we're posting removal events.
          if (oOptions.getPostRemovalEvents())
          {
            enqueueError(JPOS_E_NOHARDWARE, -120, JPOS_EL_INPUT, JPOS_ER_CLEAR);
            break;
          }
          deviceState = JPOS_S_IDLE;
          break;
        case -122:
          enqueueError(JPOS_E_TIMEOUT, -105, JPOS_EL_INPUT, JPOS_ER_CLEAR);
          break;
        // Codes not listed here are not reported, and the state returns to idle at once.
        default:
          deviceState = JPOS_S_IDLE;
          break;
      }
    }
    LOG.trace("onDeviceError (out)");
  }

  @Override
  public void onDeviceStatus(int deviceStatusCode)
  {
    LOG.trace("onDeviceStatus (in): " + Integer.toString(deviceStatusCode));

    // Power Notification Event Support
    try
    {
      // The power state follows status codes only when notification and the device are both
      // enabled. If setPowerState throws because the device is not claimed, the failure is logged
      // and the status event still goes out.
      if (this.getPowerNotify() == JPOS_PN_ENABLED && this.getDeviceEnabled())
      {
        if (deviceStatusCode == JPOS_SUE_POWER_ONLINE)
        {
          this.setPowerState(JPOS_PS_ONLINE);
        }
        if (deviceStatusCode == JPOS_SUE_POWER_OFF_OFFLINE)
        {
          this.setPowerState(JPOS_PS_OFF_OFFLINE);
        }
      }
      else
      { // Power notification not active: power status codes are not reported.
        if (deviceStatusCode == JPOS_SUE_POWER_OFF_OFFLINE || deviceStatusCode == JPOS_SUE_POWER_ONLINE)
        {
          return;
        }
      }
    } catch (JposException ex)
    {
      LOG.error("Exception in onDeviceStatus() Power Notify:", ex);
    }

    if (!this.bFreezeEvents) // If events are frozen then no Status event
    {
      try
      {
        // Status events are not queued, so one raised while events are frozen is lost.
        evtCallback.fireStatusUpdateEvent(new StatusUpdateEvent(this, deviceStatusCode));
      } catch (Exception e)
      {
        LOG.error("Error firing status update: ", e);
      }
    }
    LOG.trace("onDeviceStatus (out)");
  }

  @Override
  public void onOutputReceived(int outputID)
  {
    LOG.trace("onOutputReceived (in): " + Integer.toString(outputID));
    // After clearOutput, completions that arrive are dropped until submitTask queues a new
    // command.
    if (!bOutputCleared)
    {
      // Output-complete events fire whatever DataEventEnabled is, but they still wait behind any
      // tag or error event at the head.
      synchronized (this.eventListLock)
      {
        this.listData.addLast(new OutputCompleteData(outputID));
      }
      this.sendDataEvent();
    }
    LOG.trace("onOutputReceived (out)");
  }

  @Override
  public void onTagReceived(DLRFIDTag[] tagInventory)
  {
    LOG.trace("onTagReceived (in)");
    ArrayList<TagData> eventList = new ArrayList<>();
    // Declared outside the loop, so a value the current selection does not read stays the empty
    // array for every tag of the batch.
    byte tID[] = new byte[0];
    byte tData[] = new byte[0];
    // Loop through all the read tags and load the main struct.
    for (DLRFIDTag tag : tagInventory)
    {
      int tProtocol = this.decodeTagProtocol(tag.GetType());
      byte[] tempID = tag.GetId();
      byte[] tempTID = null;
      // Read the tag data based on the current read command.
      
      switch (this.dataSelection)
      {
        case RFID_RT_FULLUSERDATA:
          LOG.debug("onTagReceived: cmd = RFID_RT_FULLUSERDATA");
          tData = this.scanner.readUserDataFull(tag, this.curPassword);
          break;
        case RFID_RT_PARTIALUSERDATA:
          LOG.debug("onTagReceived: cmd = RFID_RT_PARTIALUSERDATA");
          tData = this.scanner.readUserDataPart(tag, this.userDataStart, this.userDataLength, this.curPassword);
          break;
        case RFID_RT_ID:
          LOG.debug("onTagReceived: cmd = RFID_RT_ID");
          tID = parseID(tempID, tempTID);
          break;
        case RFID_RT_ID_FULLUSERDATA:
          LOG.debug("onTagReceived: cmd = RFID_RT_ID_FULLUSERDATA");
          tID = parseID(tempID, tempTID);
          tData = this.scanner.readUserDataFull(tag, this.curPassword);
          break;
        case RFID_RT_ID_PARTIALUSERDATA:
          LOG.debug("onTagReceived: cmd = RFID_RT_ID_PARTIALUSERDATA");
          tID = parseID(tempID, tempTID);
          tData = this.scanner.readUserDataPart(tag, this.userDataStart, this.userDataLength, this.curPassword);
          break;
        // An unknown selection still adds an entry for the tag, with an empty ID and empty data.
        default:
          LOG.error("onTagReceived: Unrecognized cmd value.");
      }

      LOG.debug("onTagReceived: Tag: " + FunctionLib.byteArrayToString(tID) + ", " + Integer.toString(tProtocol) + ", " + new String(tData));
      eventList.add(new TagData(tID, tProtocol, tData));
      
    }
    // One event is queued per batch. An empty inventory still queues a tag event; firing it gives
    // tagCount 0 and leaves the previous current tag in place.
    synchronized (this.eventListLock)
    {
      this.listData.addLast(new TagEventData(eventList, tagInventory.length));
    }
    // This is cleared after the batch is queued, so the next readTags is accepted.
    this.bWaitingForRead = false;
    this.sendDataEvent();
    LOG.trace("onTagReceived (out)");
  }

  /**
   * This is for signifying the open form
   *
   * @param sLName Logical device name
   * @param ceCB Event callback to return values
   * @throws JposException This is thrown if there is an initialization exception
   */
  @Override
  public void open
          (
            String sLName,
            EventCallbacks ceCB
          ) throws JposException
  {
    LOG.trace("open (in): " + sLName);
    super.open(sLName, ceCB);
    // Initialize data stuctures.
    this.bFreezeEvents = false;

    // A fresh queue is created on every open, so events from an earlier session are not kept.
    this.listData = new LinkedList<>();

    try
    {
      this.device = DLSObjectFactory.createRFIDScanner(sLName);
      this.scanner = (DLSRFIDScanner) this.device;
      LOG.debug("open: <-- Created in ScannerService.");

      device.open(sLName);
    } catch (DLSException de)
    {
      LOG.error("open: Error creating scanner object " + de.getMessage());
      // Any failure to create or open the device surfaces as error code 104; the library message
      // is only logged.
      throw new JposException(JPOS_E_NOSERVICE, "Service creation error");
    }
    // Set the default output ID.
    this.outputID = 0;
    // The queue is handed to the scanner, which takes the tasks built by the command methods.
    this.scanner.registerTaskQueue(this.outputQueue);
    this.currentTagList = new ArrayList<>();
    // An empty list and a placeholder tag let the tag getters and navigation work before the first
    // data event.
    this.currentTagIterator = this.currentTagList.listIterator();
    this.currentTagData = new TagData(new byte[0], 0, new byte[0]);

    // Read the current protocol mask.
    this.protocolMask = this.scanner.getCapMultipleProtocols();
    // Disable the readTimer
    this.scanner.setReadTimer(0);
    // Reset the tag count
    this.tagCount = 0;

    LOG.trace("open (out)");
  }

  private byte[] parseID(byte[] id, byte[] tid)
  {
    // Only the tag ID is used; the TID is ignored.
    return id;
  }

  /**
   * Moves the "current" pointer to the previous tag in the input buffer.
   *
   * @throws JposException
   */
  public void previousTag() throws JposException
  {
    LOG.trace("previousTag (in)");
    if (this.isClosed())
    {
      LOG.error("previousTag: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.currentTagIterator.hasPrevious())
    {
      String e = this.currentTagList.isEmpty() ? "Empty list" : "Beginning of list";
      LOG.error("previousTag: 111 " + e);
      throw new JposException(JPOS_E_FAILURE, e);
    }
    TagData temp = this.currentTagIterator.previous();
    // The iterator may return the current element first (after a next() call); skip it then.
    if (this.currentTagData == temp)
    {
      if (!this.currentTagIterator.hasPrevious())
      {
        // The cursor is stepped forward again, so a later nextTag still returns the element after
        // the current tag.
        this.currentTagIterator.next();
        LOG.error("previousTag: 111 Beginning of list");
        throw new JposException(JPOS_E_FAILURE, "Beginning of list");
      }
      this.currentTagData = this.currentTagIterator.previous();
    }
    else
    {
      this.currentTagData = temp;
    }
    LOG.trace("previousTag (out)");
  }

  /**
   * Queues a read of the tags in the RF field. <br>
   *
   * @param cmd Identifies the data to be read. Possible Values:
   * <ul>
   * <li>RFID_RT_FULLUSERDATA - the complete user data of the tag(s) read.</li>
   * <li>RFID_RT_PARTIALUSERDATA - part of the user data of the tag(s) read, selected by start and length.</li>
   * <li>RFID_RT_ID - the ID of the tag(s) read.</li>
   * <li>RFID_RT_ID_FULLUSERDATA - the ID and the complete user data of the tag(s) read.</li>
   * <li>RFID_RT_ID_PARTIALUSERDATA - the ID and part of the user data of the tag(s) read, selected by start and length.</li>
   * </ul>
   *
   * @param filterID ID (byte array) of the tag that needs to be read.
   * @param filtermask Defines which bits in filterID should be identical to the tag's ID in order to be read.
   * @param start Start position for reading user data. Has effect only when the read command is one of the following: PARTIALUSERDATA or
   * ID PARTIALUSERDATA.
   * @param length Length to read. Has effect only when the read command is one of the following: PARTIALUSERDATA or ID PARTIALUSERDATA.
   * @param nTimeout How long (in milliseconds) the read should run.
   * @param password Password to read the tag user data.
   * @throws JposException
   */
  public void readTags(int cmd, byte[] filterID, byte[] filtermask, int start, int length, int nTimeout, byte[] password) throws JposException
  {
    LOG.trace("readTags (in)");
    if (this.isClosed())
    {
      LOG.error("readTags: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("readTags: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("readTags: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("readTags: 111 Cannot complete as requested: Device in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Cannot complete as requested: Device in continuous read mode");
    }
    // Only one single-shot read may be outstanding; the flag clears when its tags or an error are
    // queued.
    if (this.bWaitingForRead)
    {
      LOG.error("readTags: 111 Cannot complete as requested: Waiting for data/error event for previous read request");
      throw new JposException(JPOS_E_FAILURE, "Cannot complete as requested: Waiting for data/error event for previous read request");
    }

    // Prepare the device for the read: set read command, set user data params, etc.
    this.dataSelection = cmd;
    // Start and length are narrowed to short for the per-tag reads in onTagReceived. For example,
    // 40000 becomes -25536 here while the queued task keeps the int value.
    this.userDataStart = (short) start;
    this.userDataLength = (short) length;
    this.curPassword = password;

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // Reads carry -1 instead of a new output ID. The layout is -1, 4002, cmd, filter ID, mask,
    // start, length, timeout, password.
    dtList.add(Integer.valueOf(-1));
    dtList.add(Integer.valueOf(4002));
    dtList.add(Integer.valueOf(cmd));
    dtList.add(filterID);
    dtList.add(filtermask);
    dtList.add(Integer.valueOf(start));
    dtList.add(Integer.valueOf(length));
    dtList.add(Integer.valueOf(nTimeout));
    dtList.add(password);
    // Set the appropriate flag.
    this.bWaitingForRead = true;
    if (!submitTask(dtList))
    {
      LOG.error("readTags: Could not add command to output queue.");
    }

    LOG.trace("readTags (out)");
  }

  @Override
  public void release() throws JposException
  {
    LOG.trace("release (in)");
    // De-register the event listeners and clear the command queue.
    this.scanner.removeOutputReceivedListener(this);
    this.scanner.removeTagReceivedListener(this);
    this.outputQueue.clear();

    /***
     * Set service's powerstate to off-line as needed.
     */
    boolean bCanNotifyPower = dlsConfig.getOptionAsBoolean("canNotifyPowerChange");
    // The power state is set before the base release, because setPowerState throws once the device
    // is no longer claimed.
    int myPowerNotify = this.getPowerNotify();
    int nCapPowerReporting = this.getCapPowerReporting();
    if ( bCanNotifyPower && nCapPowerReporting == JPOS_PR_STANDARD && myPowerNotify != JPOS_PN_DISABLED)
    {
      this.setPowerState(JPOS_PS_OFF_OFFLINE);
    }
    super.release();
    LOG.trace("release (out)");
  }

  @Override
  public void resetStatistics(String statisticsBuffer) throws JposException
  {
    LOG.error("resetStatistics: 106 Device operation not supported");
    throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
  }

  @Override
  public void retrieveStatistics(String[] statisticsBuffer) throws JposException
  {
    LOG.error("retrieveStatistics: 106 Device operation not supported");
    throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
  }

  /**
   * Fires at most the head event per call, so callers call it again after each enqueue and when
   * data events are re-enabled. Output-complete events fire whatever DataEventEnabled is, while
   * tag and error events need it true. A head event that cannot fire also holds back every event
   * behind it.
   */
  @Override
  protected void sendDataEvent()
  {
    LOG.trace("sendDataEvent (in)");
    synchronized (this.eventListLock)
    {

      if (!this.listData.isEmpty())
      {
        LOG.debug("sendDataEvent: Queue size = " + Integer.toString(this.listData.size()));
        // Frozen events stay queued and fire on a later call.
        if (!this.bFreezeEvents)
        {
          EventData ed = this.listData.getFirst();
          if (ed.nEventType == EventData.OUTPUT_COMPLETE_EVENT)
          {
            LOG.debug("sendDataEvent: Event Type = OUTPUT_COMPLETE_EVENT.");
            this.listData.removeFirst();
            OutputCompleteEvent oce = new OutputCompleteEvent(this.evtCallback.getEventSource(), ((OutputCompleteData) ed).nID);
            this.evtCallback.fireOutputCompleteEvent(oce);
          }
          else if (this.bDataEventEnabled)
          {
            if (ed.nEventType == EventData.TAG_EVENT)
            {
              // This is cleared before firing, so the application must set DataEventEnabled again
              // to get the next tag or error event. Firing an error event does not clear it.
              this.bDataEventEnabled = false;
              LOG.debug("sendDataEvent: Event Type = TAG_EVENT.");
              // Load the first pointer and fire a data event.
              this.currentTagList = ((TagEventData) ed).list;
              this.tagCount = this.currentTagList.size();
              this.currentTagIterator = this.currentTagList.listIterator();
              // With an empty list the previous current tag is kept.
              if (this.currentTagIterator.hasNext())
              {
                this.currentTagData = this.currentTagIterator.next();
              }
              this.listData.removeFirst();
              DataEvent de = new DataEvent(this.evtCallback.getEventSource(), 0);
              this.evtCallback.fireDataEvent(de);
            }
            else if (ed.nEventType == EventData.ERROR_EVENT)
            {
              LOG.debug("sendDataEvent: Event Type = ERROR_EVENT.");

              this.listData.removeFirst();
              ErrorData err = (ErrorData) ed;
              LOG.debug("sendDataEvent: firingErrorEvent: " + err.nCode);
              ErrorEvent errorEvent = new ErrorEvent(this, err.nCode, err.nExCode, err.nLocus, err.nResponse);
              this.evtCallback.fireErrorEvent(errorEvent);
              if (this.isClosed() == false)
              {
                // This ends the error state set by onDeviceError.
                this.deviceState = JPOS_S_IDLE;
              }
              // The response is read after the event has fired, so the value the application sets
              // in its handler decides. CLEAR drops every remaining event, while RETRY and
              // CONTINUEINPUT keep the queue.
              switch (errorEvent.getErrorResponse())
              {

                case JPOS_ER_RETRY:
                  LOG.info("sendDataEvent: Application error response: JPOS_ER_RETRY");
                  break;
                case JPOS_ER_CLEAR:
                  LOG.info("sendDataEvent: Application error response: JPOS_ER_CLEAR");
                  this.listData.clear();
                  break;
                case JPOS_ER_CONTINUEINPUT:
                  LOG.info("sendDataEvent: Application error response: JPOS_ER_CONTINUEINPUT");
                  break;
              }
            }
          }
        }

      }
    }
    LOG.trace("sendDataEvent (out)");
  }

  /**
   * Sets the autoDisable value. <br>
   * Default = false <br>
   *
   * @param autoDisable Boolean
   * @throws JposException Thrown if the device is not open
   */
  public void setAutoDisable(boolean autoDisable) throws JposException
  {
    LOG.trace("setAutoDisable (in): " + Boolean.toString(autoDisable));
    if (this.isClosed())
    {
      LOG.error("setAutoDisable: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    bAutoDisable = autoDisable;
    LOG.trace("setAutoDisable (out)");
  }

  /**
   * Sets the dataEventEnabled property. <br>
   * Default = true
   *
   * @param dataEventEnabled Boolean
   * @throws JposException Thrown if the device is not open
   */
  public void setDataEventEnabled(boolean dataEventEnabled) throws JposException
  {
    LOG.trace("setDataEventEnabled (in): " + Boolean.toString(dataEventEnabled));
    if (this.isClosed())
    {
      LOG.error("setDataEventEnabled: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    this.bDataEventEnabled = dataEventEnabled;
    // Enabling while claimed and not frozen fires the next pending event at once; disabling fires
    // nothing.
    if (dataEventEnabled && this.getClaimed() && !this.getFreezeEvents())
    {
      sendDataEvent();
    }
    LOG.trace("setDataEventEnabled (out)");
  }

  /**
   * Sets the PowerState property. <br>
   *
   * @param nPwrState Integer
   * @throws JposException This is thrown if the device is not claimed
   */
  public void setPowerState(int nPwrState) throws JposException
  {
    LOG.trace("setPowerState (in): " + Integer.toString(nPwrState));
    this.nPowerState = nPwrState;
    if (!this.getClaimed())
    {
      LOG.error("setPowerState: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }

    String sPNState; //USed only as a readability variable in the log files.
    switch (this.nPowerState) // Set local private var and set service base
    {                   // Turn this into a string so that it's easier to read what's in the log file.
      case JPOS_PS_UNKNOWN:
        sPNState = "JPOS_PS_UNKNOWN";
        break;
      case JPOS_PS_ONLINE:
        sPNState = "JPOS_PS_ONLINE";
        break;
      case JPOS_PS_OFF:
        // Remapped JPOS_PS_OFF: JAVAPOS_SWCR_293 - Not Supported
        LOG.error("setPowerState() ERROR: JAVAPOS_SWCR_293 - JPOS_PS_OFF Not Supported - returned JPOS_PS_OFF_OFFLINE instead.");
        sPNState = "JPOS_PS_OFF_OFFLINE";
        break;
      case JPOS_PS_OFFLINE:
        // Remapped JPOS_PS_OFFLINE: JAVAPOS_SWCR_293 - Not Supported
        LOG.error("setPowerState() ERROR: JAVAPOS_SWCR_293 - JPOS_PS_OFFLINE Not Supported - set to JPOS_PS_OFF_OFFLINE instead.");
        sPNState = "JPOS_PS_OFF_OFFLINE";
        break;
      case JPOS_PS_OFF_OFFLINE:
        sPNState = "JPOS_PS_OFF_OFFLINE";
        break;
      default:
        sPNState = "JPOS_PS_UNKNOWN";
        break;
    }
    // Both this class's and the base class's power state take the value passed in, without the
    // remapping named in the log text.
    super.nPwrState = this.nPowerState;
    LOG.debug("setPowerState reports: " + sPNState);
    LOG.trace("setPowerState (out)");
  }

  /**
   * Sets the protocolMask property. <br>
   * This property specifies which tag protocols the device should recognize. It cannot be changed while the device is in continuous
   * read mode.
   *
   * @param nProtocolMask Integer
   * @throws JposException
   */
  public void setProtocolMask(int nProtocolMask) throws JposException
  {
    LOG.trace("getProtocolMask (in): " + Integer.toString(nProtocolMask));
    if (this.isClosed())
    {
      LOG.error("getProtocolMask: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("getProtocolMask: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("getProtocolMask: 111 Unable to complete operation: device is in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, " Unable to complete operation: device is in continuous read mode");
    }
    // Only the stored property changes here; this method sends nothing to the scanner.
    this.protocolMask = nProtocolMask;
    LOG.trace("getProtocolMask (out)");
  }

  /**
   * Sets the readTimerInterval property. <br>
   * See the readTimerInterval property for an explanation of this property. <br>
   *
   * @param nTimerInterval Integer
   * @throws JposException This is thrown if the device is not open, not claimed, has no read timer or is in continuous read mode
   */
  public void setReadTimerInterval(int nTimerInterval) throws JposException
  {
    LOG.trace("setReadTimerInterval (in): " + Integer.toString(nTimerInterval));
    if (this.isClosed())
    {
      LOG.error("setReadTimerInterval: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("setReadTimerInterval: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!getCapReadTimer())
    {
      LOG.error("setReadTimerInterval: 106 Device operation not supported");
      throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("setReadTimerInterval: 111 Unable to complete operation - device is in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, " Unable to complete operation - device is in continuous read mode");
    }
    this.scanner.setReadTimer(nTimerInterval);
    LOG.trace("setReadTimerInterval (out)");
  }

  /**
   * Starts a continuous read cycle. <br>
   *
   * @param cmd Identifies the data to be read (user data, RFID ID)
   * @param filterID ID (byte array) of the tags that need to be read.
   * @param filtermask Defines which bits in filterID should be identical to the tag's ID in order to be read.
   * @param start Start position for reading user data.
   * @param length Length of the user data to read.
   * @param password Password to read the tag user data.
   * @throws JposException
   */
  public void startReadTags(int cmd, byte[] filterID, byte[] filtermask, int start, int length, byte[] password) throws JposException
  {
    LOG.trace("startReadTags (in)");
    if (this.isClosed())
    {
      LOG.error("startReadTags: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("startReadTags: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("startReadTags: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    if (!this.getCapContinuousRead())
    {
      LOG.error("disableTag: 106 Device operation not supported: capContinuousRead is false");
      throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported: capContinuousRead is false");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("startReadTags: 111 Device is already in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Device is already in continuous read mode");
    }

    // Prepare the device for the read: set read command, set user data params, etc.
    this.dataSelection = cmd;
    // Narrowed to short like in readTags, so a start of 40000 is applied to tag reads as -25536.
    this.userDataStart = (short) start;
    this.userDataLength = (short) length;
    this.curPassword = password;

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // The task has no timeout slot: -1, 4003, cmd, filter ID, mask, start, length, password.
    // bWaitingForRead is not set; a second start is refused through isContinuousReadModeRunning
    // instead.
    dtList.add(Integer.valueOf(-1));
    dtList.add(Integer.valueOf(4003));
    dtList.add(Integer.valueOf(cmd));
    dtList.add(filterID);
    dtList.add(filtermask);
    dtList.add(Integer.valueOf(start));
    dtList.add(Integer.valueOf(length));
    dtList.add(password);
    if (!submitTask(dtList))
    {
      LOG.error("startReadTags: Could not add command to output queue.");
    }
    
    LOG.trace("startReadTags (out)");
  }

  /**
   * Stops a continuous read cycle in continuous read mode.
   *
   * @param password Password for the tag.
   * @throws JposException
   */
  public void stopReadTags(byte[] password) throws JposException
  {
    LOG.trace("stopReadTags (in)");
    if (this.isClosed())
    {
      LOG.error("stopReadTags: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("stopReadTags: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("stopReadTags: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    if (!this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("startReadTags: 111 Device is not in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Device is not in continuous read mode");
    }

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // The layout is -1, 4004, password.
    dtList.add(Integer.valueOf(-1));
    dtList.add(Integer.valueOf(4004));
    dtList.add(password);
    if (!submitTask(dtList))
    {
      LOG.error("stopReadTags: Could not add command to output queue.");
    }

    LOG.trace("stopReadTags (out)");
  }

  /**
   * Adds a task to the output queue registered with the scanner.
   *
   * @param task An array list containing the task's data (command,
   * outputID, params, etc)
   * @return True if the task was queued
   */
  private boolean submitTask(ArrayList<Object> task)
  {
    // Queuing any command switches completion notices back on after clearOutput turned them off.
    this.bOutputCleared = false;
    return this.outputQueue.add(task);
  }

  /***
   * For updating firmware of a device
   *
   * @param sFirmwareFileName Firmware filename
   * @throws JposException Always, the operation is not supported
   */
  @Override
  public void updateFirmware
          (
                  String sFirmwareFileName
          ) throws JposException
  {
    LOG.error("updateFirmware: 106 Device operation not supported");
    throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
  }

  /**
   * For updating monitoring results
   *
   * @param sStatisticsBuffer Statistics buffer
   * @throws JposException Always, the operation is not supported
   */
  @Override
  public void updateStatistics
          (
                  String sStatisticsBuffer
          ) throws JposException
  {
    LOG.error("updateStatistics: 106 Device operation not supported");
    throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported");
  }

  /**
   * Writes data to a tag's user data area.
   *
   * @param tagID ID of the tag to write to.
   * @param userdata New user data byte array.
   * @param start Offset at which to begin writing user data.
   * @param timeout Write timeout in milliseconds.
   * @param password Password that allows write operations for the tag.
   * @throws JposException
   */
  public void writeTagData(byte[] tagID, byte[] userdata, int start, int timeout, byte[] password) throws JposException
  {
    LOG.trace("writeTagData (in)");
    if (this.isClosed())
    {
      LOG.error("writeTagData: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("writeTagData: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("writeTagData: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    // A capWriteTag of 2 or 3 allows user data writes. A value of 3 also passes the ID check in
    // writeTagID, while 1 passes only that one.
    if (this.getCapWriteTag() != RFID_CWT_ALL && this.getCapWriteTag() != RFID_CWT_USERDATA)
    {
      LOG.error("writeTagData: 106 Device operation not supported: capWriteTag does not include user data");
      throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported: capWriteTag does not include user data");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("writeTagData: 111 Cannot complete as requested: Device in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Cannot complete as requested: Device in continuous read mode");
    }

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // The layout is output ID, 4005, tag ID, user data, start, timeout, password.
    dtList.add(Integer.valueOf(++this.outputID));
    dtList.add(Integer.valueOf(4005));
    dtList.add(tagID);
    dtList.add(userdata);
    dtList.add(Integer.valueOf(start));
    dtList.add(Integer.valueOf(timeout));
    dtList.add(password);
    if (!submitTask(dtList))
    {
      LOG.error("writeTagData: Could not add command to output queue.");
    }
    LOG.trace("writeTagData (out)");
  }

  /**
   * Writes data to a tag's ID.
   *
   * @param sourceID ID of the tag to write to.
   * @param destID New ID to be written to the tag.
   * @param timeout Write timeout in milliseconds.
   * @param password Password that allows write operations for the tag.
   * @throws JposException
   */
  public void writeTagID(byte[] sourceID, byte[] destID, int timeout, byte[] password) throws JposException
  {
    LOG.trace("writeTagID (in)");
    if (this.isClosed())
    {
      LOG.error("writeTagID: 101 Device not open");
      throw new JposException(JPOS_E_CLOSED, "Device not open");
    }
    if (!this.getClaimed())
    {
      LOG.error("writeTagID: 103 Device not claimed");
      throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
    }
    if (!this.getDeviceEnabled())
    {
      LOG.error("writeTagID: 105 Device not enabled");
      throw new JposException(JPOS_E_DISABLED, " Device not enabled");
    }
    // A capWriteTag of 1 or 3 allows ID writes. A value of 2 passes only the user data check in
    // writeTagData.
    if (this.getCapWriteTag() != RFID_CWT_ALL && this.getCapWriteTag() != RFID_CWT_ID)
    {
      LOG.error("writeTagID: 106 Device operation not supported: capWriteTag does not include ID");
      throw new JposException(JPOS_E_ILLEGAL, "Device operation not supported: capWriteTag does not include ID");
    }
    if (this.scanner.isContinuousReadModeRunning())
    {
      LOG.error("writeTagID: 111 Cannot complete as requested: Device in continuous read mode");
      throw new JposException(JPOS_E_FAILURE, "Cannot complete as requested: Device in continuous read mode");
    }

    // Build the command ArrayList and add it to the output queue.
    ArrayList<Object> dtList = new ArrayList<>();
    // The layout is output ID, 4006, source ID, destination ID, timeout, password.
    dtList.add(Integer.valueOf(++this.outputID));
    dtList.add(Integer.valueOf(4006));
    dtList.add(sourceID);
    dtList.add(destID);
    dtList.add(Integer.valueOf(timeout));
    dtList.add(password);
    if (!submitTask(dtList))
    {
      LOG.error("writeTagID: Could not add command to output queue.");
    }
    LOG.trace("writeTagID (out)");
  }

  /**
   * This is the base of the queued events. nEventType selects the subclass that sendDataEvent
   * casts to, so every subclass must set it in its constructor.
   */
  class EventData
  {

    protected int nEventType;
    protected static final int ERROR_EVENT = 1;
    protected static final int TAG_EVENT = 2;
    protected static final int OUTPUT_COMPLETE_EVENT = 3;
  }

  /**
   * Holds the four ErrorEvent arguments in the order they are passed.
   */
  class ErrorData extends EventData
  {

    protected int nCode;
    protected int nExCode;
    protected int nLocus;
    protected int nResponse;

    public ErrorData(int code, int codeEx, int locus, int resp)
    {
      super();
      nCode = code;
      nExCode = codeEx;
      nLocus = locus;
      nResponse = resp;
      nEventType = EventData.ERROR_EVENT;
    }
  }

  class OutputCompleteData extends EventData
  {

    protected int nID;

    public OutputCompleteData(int id)
    {
      super();
      nID = id;
      nEventType = EventData.OUTPUT_COMPLETE_EVENT;
    }
  }

  /**
   * The arrays are stored by reference, not copied.
   */
  class TagData
  {

    protected byte[] id;
    protected int protocol;
    protected byte[] userData;

    public TagData(byte tagID[], int tagProtocol, byte tagUserData[])
    {
      id = tagID;
      protocol = tagProtocol;
      userData = tagUserData;
    }
  }

  /**
   * The list becomes currentTagList when the event fires. The count holds the inventory length
   * passed by onTagReceived.
   */
  class TagEventData extends EventData
  {

    protected ArrayList<TagData> list;
    protected int count;

    public TagEventData(ArrayList<TagData> tagList, int tagCount)
    {
      super();
      list = tagList;
      count = tagCount;
      nEventType = EventData.TAG_EVENT;
    }
  }
}
