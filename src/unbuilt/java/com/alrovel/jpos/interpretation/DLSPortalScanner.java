/*
 * Drives a portal scanner over a port by sending short command strings and turning its replies
 * into statistics tables, label events and item events. Request methods clear a reply field or set
 * a flag, send, then wait on a monitor with a timeout. onDataReceived either completes a pending
 * sendRecord handshake on objWaitAck, or dispatches on the first byte of the buffer. Most
 * device-facing methods do nothing while log.getFWBusy() reports true. getStatistics runs three
 * request/reply rounds and caches the merged table in hTable, which returnStatistics hands back.
 */
package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * Implementing DLSJposConst lets that interface's constants be used here without qualification.
 */
public class DLSPortalScanner extends DLSScanner implements DLSJposConst
{
 // Commands to scanner device
  protected int CMD_POS = 0;
  /**
   * The second character is an octal escape, so this message is two characters long; disableCmd is
   * built the same way.
   */
  protected static final String enableCmd = "e\004";
  protected static final byte enableCmdByte = 'e';
  protected static final String enableBeepCmd = "b";
  protected static final String disableCmd = "d\001";
  protected static final byte disableCmdByte = 'd';
  protected static final String sleepCmd = "z";
  protected static final String shutdownCmd = "o";
  protected static final String posConnectedMessageCmd = "a" ;
  protected static final String playSoundCmd = "b" ;
  /**
   * writeConfigCmd, readConfigCmd and readConfigParamCmd share the byte 'c', and directIO frames
   * all three the same way, so only the payload tells them apart on the wire.
   */
  protected static final byte writeConfigCmd = 'c';
  protected static final byte readConfigCmd = 'c';
  protected static final byte readConfigParamCmd = 'c';
  protected static final String resetPortalScannerCmd = "r";
  protected static final String restartPortalScannerCmd = "u";
  protected static final String requestImageCmd = "q";
  protected static final String transactionStateCmd = "t";
  protected static final String signalItemCmd = "s";
  /**
   * Same letter as scannerIdentificationCmd: IDENTIFY_ITEM appends the caller's text, while
   * SCANNER_IDENTIFICATION sends the bare letter.
   */
  protected static final String identifyItemCmd = "k";
  protected static final String additionalItemScannedCmd = "x";
  protected static final String scannerIdentificationCmd = "k";
  protected static final String scannerHealthExtendedCmd = "g";
  protected static final String scannerHealthSummaryCmd = "h";
  protected static final String scannerStatisticsCmd = "n";
  protected static final String heartbeatResponseCmd = "y";
  /**
   * Appended to sleepCmd, so LIGHT_SLEEP sends "zLIGHTLY" and DEEP_SLEEP sends "zDEEPLY".
   */
  protected static final String lightlyCmd = "LIGHTLY";
  protected static final String deeplyCmd = "DEEPLY";

	  /**
	   * Inclusive bounds checked by the PLAY_SOUND case of directIO: 0 and 17 pass, 18 is
	   * rejected.
	   */
	  protected static final int MIN_SOUND_NUMBER = 0;
	  protected static final int MAX_SOUND_NUMBER = 17;


  protected int byte0=0;
  protected int byte1=0;
  protected int byte2=0;
  protected int byte3=0;
  protected int nWaitingOnEot = 0;
  /**
   * Reply buffer read by sendReceiveMsg and doSelfTest; both set it to null under objWaitSohBuf
   * before sending, so null after the wait means no reply was stored in time.
   */
  protected byte[] sohBuf;
  protected Object objWaitSohBuf = new Object();
  /**
   * Set by sendRecord so that the next buffer reaching onDataReceived is taken as its one-byte
   * answer; onDataReceived clears it again.
   */
  protected boolean bFirmware = false;
  /**
   * Records the last enable/disable call; it is set whatever sendMsg returned.
   */
  protected boolean bIsEnabled = false;  //indicates the device is enabled
  /**
   * True while getStatistics is between its requests; the early returns for busy firmware or no
   * statistics support leave it unchanged.
   */
  protected boolean bStatMessageSent = false;
  public int deviceNumber = 0;
  /**
   * Monitor for the sendRecord/onDataReceived handshake; nResponse and bFirmware are changed only
   * while it is held.
   */
  protected Object objWaitAck = new Object();

  protected int sendMsg(String msg)
  {
    // Returns whatever port.sendData reports, unchanged.
    return port.sendData(msg);
  }

  /**
   * Byte-array form, used where the message carries binary length fields, as in the config frames
   * and the connect reply.
   */
  protected int sendMsg( byte[] msg )
  {
      return port.sendData( msg );
  }

  /**
   * Sends through the same port call as sendMsg.
   */
  protected int sendMsgToDevice(String msg,int devNum)
  {
    return port.sendData(msg);
  }

  /**
   * Sends msg and blocks up to nTimeout for a reply in sohBuf, returning that buffer, or null if
   * none was stored before the wait ended.
   */
  protected byte[] sendReceiveMsg(String msg)
  {
		synchronized( objWaitSohBuf )
		{
			// Clearing first keeps a reply from an earlier request from being returned for this
			// one.
			sohBuf = null;
			sendMsg(msg);

    			try
    			{
      				// wait releases objWaitSohBuf, so another thread can take the monitor, store
      				// sohBuf and notify.
      				objWaitSohBuf.wait( nTimeout);
  			}
    			catch (InterruptedException ie)
    			{
      				// An interrupt is only logged; the method then returns sohBuf as it stands.
      				log.trace(this, "Interrupt exception " + ie);
    			}
    		}
    return sohBuf;
  }

  /**
   * Sends one record and returns the first byte of the next received buffer. nResponse starts at
   * the sentinel 255, which a reply cannot produce because the byte is signed (a reply byte 0xFF
   * comes back as -1), so 255 means the wait ran out.
   */
  public int sendRecord(String sRecord)
  {
    log.in(this, "sendRecord");
		synchronized(objWaitAck)
		{
			// bFirmware is set while objWaitAck is held. onDataReceived must take the same monitor
			// before it can notify, so it cannot answer before this thread is waiting, and the
			// notify is not lost.
			bFirmware = true;
   	 		nResponse = 255;
			sendMsg(sRecord);

   			try
    			{
				objWaitAck.wait( nRecordTimeout);
 			}
    			catch (InterruptedException ie)
    			{
      				log.trace(this, "Interrupt exception " + ie);
    			}
    		}
    log.out(this, "sendRecord: " + nResponse);
    return nResponse;
  }

  /**
   * Sends the enable command unless the firmware-busy flag is set; in that case nothing is sent
   * and bIsEnabled stays unchanged.
   */
  public void enable() throws DLSException
  {
    if ( log.getFWBusy() )
    {
      return;
    }
    sendMsg(enableCmd);
    bIsEnabled = true;
  }

  /**
   * Mirror of enable with the disable command; skipped entirely while the firmware-busy flag is
   * set.
   */
  public void disable() throws DLSException
  {
    if ( log.getFWBusy() )
    {
      return;
    }
    sendMsg(disableCmd);
    bIsEnabled = false;
  }

    /**
     * Sends "r", the same command as the RESET_PORTAL_SCANNER case of directIO.
     */
    public void reset() throws DLSException
    {
        if ( log.getFWBusy() )
        {
            return;
        }
        sendMsg(resetPortalScannerCmd);
    }

    /**
     * Called by onDataReceived for 'X' messages; the body only checks the busy flag and sends
     * nothing.
     */
    public void heartBeatResponse() throws DLSException
    {
        if ( log.getFWBusy() )
        {
            return;
        }
    }

  /**
   * Sends "b", the same letter playSoundCmd uses, here without a sound number.
   */
  public void enableBeep()
    {
      if ( log.getFWBusy() )
      {
          return;
      }
      sendMsg(enableBeepCmd);
    }

  public void disableBeep()
  {
  }

    public void setDeviceNumber(int devNum)
    {
        deviceNumber = devNum;
    }

    public int getDeviceNumber()
        {
            return deviceNumber;
        }
    public boolean getDeleteImageFileAfterRead()
    {
        // Delegates to scannerConfig.
        return scannerConfig.getDeleteImageFileAfterRead();
    }

  /**
   * bAlive is set true first and turned false only when a statistics request gets no reply within
   * nTimeout. If the config does not accept that command, or the wait is interrupted, bAlive stays
   * true.
   */
  public void doSelfTest()
  {
    if ( log.getFWBusy() )
    {
      return;
    }
    bAlive = true;
    if (scannerConfig.getCanAcceptStatisticsCmd() )
    {
      synchronized( objWaitSohBuf )
      {
        sohBuf = null;
        sendMsg(scannerStatisticsCmd);

        try
        {
          objWaitSohBuf.wait( nTimeout);
          if( sohBuf == null )
          {
            bAlive = false;
            // Reports the missing reply with device error code -116.
            fireDeviceErrorEvent( -116 );
          }
        }
        catch (InterruptedException ie)
        {
        }
      }
    }
  }

    /**
     * Returns true without asking the device while the busy flag is set. Otherwise it sends the
     * health-summary command and passes the reply to logHealthCheck, whose DLSException reaches
     * the caller. It returns false only on a timeout.
     */
    public boolean doHealthCheck() throws DLSException
  {
    if ( log.getFWBusy() )
    {
      return true;
    }
    boolean bRc = true;
    byte[] buf = sendReceiveMsg(scannerHealthSummaryCmd);
    if( buf!= null )
    {
      try { logHealthCheck( buf ); }
      catch (DLSException dlse)
          {
          throw dlse;
          }
    }
    else
    {
      log.error( this, "Timeout on HealthCheck" );
      bRc = false;
    }

    return bRc;
  }

  /**
   * While the busy flag is set, it returns the last stored bAlive without a device round trip.
   * Otherwise doSelfTest runs first and may block for up to nTimeout.
   */
  public boolean isAlive()
  {
    //checks to see if the Device is working
    if ( log.getFWBusy() )
    {
      return bAlive;
    }
    doSelfTest();
    return bAlive;
  }

  public void setFirmwareBaudRate()
  {
    // Only logs entry and exit; no baud rate is changed. restoreBaudRate below does the same.
    log.in(this, "setFirmwareBaudRate");

    log.out(this, "setFirmwareBaudRate");
  }


  public void restoreBaudRate()
  {
    log.in(this, "restoreBaudRate");

    log.out(this, "restoreBaudRate");
  }

  public int sendJoin() { return 0;}
  public int sendReset() { return 0;}
  public void updateConfiguration() { }
  /**
   * Returns the scannerConfig field itself, so changes made by the caller act on this scanner's
   * config.
   */
  public DLSScannerConfig reportConfiguration() { return scannerConfig; }

  /**
   * Sends the command chosen by code (350 to 372) and reports back through data[0]: 0 for sent, -1
   * for rejected, -2 for unknown. The result text goes into object when it is a
   * ByteArrayOutputStream. Codes with no case, such as 354, reach default. Sleep, health and
   * config commands leave data[0] untouched. No case waits for a reply.
   */
  public void directIO(int command, int[] data, Object object) throws DLSException
  {
    if ( log.getFWBusy() )
    {
      return;
    }

    boolean bWhatState= bIsEnabled;
    log.in(this, "directIO");
    String strResult = "Invalid Command";
    // DirectIO command codes
    final int SCANNER_HEALTH = 350;
    final int LIGHT_SLEEP = 351;
    final int READ_CONFIG = 352;
    final int READ_CONFIG_PARAM = 353;
    final int WRITE_CONFIG = 356;
    final int ENABLE = 357;
    final int DISABLE = 358;
    final int SHUT_DOWN = 359;
    final int PORTAL_CONNECTED = 360;
    final int RESET_PORTAL_SCANNER = 361;
    final int RESTART_PORTAL_SCANNER = 362;
    final int REQUEST_IMAGE = 363;
    final int TRANSACTION_STATE = 364;
    final int SIGNAL_ITEM = 365;
    final int IDENTIFY_ITEM = 366;
    final int ADDITIONAL_ITEM = 367;
    final int SCANNER_IDENTIFICATION = 368;
    final int SCANNER_HEALTH_EXTENDED = 369;
    final int STATISTICS = 370;
    final int PLAY_SOUND = 371;
    final int DEEP_SLEEP = 372;
    int nResp = 0;
    // toString runs before the switch for every command, so object must be non-null even for
    // commands that ignore it.
    String objString = object.toString();

    int strLength;
    byte[] bytes;
    byte[] configBytes;

      switch(command)
      {
        case DEEP_SLEEP:
                sendMsg(sleepCmd+this.deeplyCmd);
                strResult = "Portal Scanner sent to sleep";
        break;

        case LIGHT_SLEEP:
                sendMsg(sleepCmd+this.lightlyCmd);
                strResult = "Portal Scanner sent to sleep";
        break;

        case TRANSACTION_STATE:
            // The caller's text is appended to the command letter: object "1" sends "t1". The next
            // four cases build their messages the same way.
            sendMsg(transactionStateCmd+objString);
            strResult = "Portal Scanner sent Transaction State";
            data[0] = 0;
        break;

        case SIGNAL_ITEM:
            sendMsg(signalItemCmd+objString);
            strResult = "Portal Scanner sent Signal Item";
            data[0] = 0;
        break;
      
        case IDENTIFY_ITEM:
            sendMsg(identifyItemCmd+objString);
            strResult = "Portal Scanner sent ID item";
            data[0] = 0;
        break;

        case REQUEST_IMAGE:
            sendMsg(requestImageCmd+objString);
            strResult = "Portal Scanner sent Request Image";
            data[0] = 0;
        break;

        case ADDITIONAL_ITEM:
            sendMsg(additionalItemScannedCmd+objString);
            strResult = "Portal Scanner sent add item";
            data[0] = 0;
        break;

        case SCANNER_IDENTIFICATION:
            sendMsg(scannerIdentificationCmd);
            strResult = "Portal Scanner sent identify";
            data[0] = 0;
        break;

        case STATISTICS:
            sendMsg(scannerStatisticsCmd);
            strResult = "Portal Scanner sent Statistics";
            data[0] = 0;
        break;

        case RESTART_PORTAL_SCANNER:
            sendMsg(restartPortalScannerCmd);
            strResult = "Portal Scanner sent Restart";
            data[0] = 0;
        break;

        case RESET_PORTAL_SCANNER:
            sendMsg(resetPortalScannerCmd);
            strResult = "Portal Scanner sent Reset";
            data[0] = 0;
        break;

        case PORTAL_CONNECTED:
            sendMsg(posConnectedMessageCmd);
            strResult = "Portal Scanner sent Connected";
            data[0] = 0;
        break;

        case SHUT_DOWN:
            sendMsg(shutdownCmd);
            strResult = "Portal Scanner sent Shutdown";
            data[0] = 0;
        break;

        // The health commands set an empty result text and do not wait, so a caller's stream is
        // left empty.
        case SCANNER_HEALTH:
            strResult = "";
            sendMsg(scannerHealthSummaryCmd);
        break;

        case SCANNER_HEALTH_EXTENDED:
            strResult = "";
            sendMsg(scannerHealthExtendedCmd);
        break;

        case ENABLE:
          strResult = "Portal Scanner: Enable command not implemented";
          // Once object is replaced by the string, the instanceof test below fails, so the
          // caller's stream is not written for this command; only data[0] = -1 reports the
          // outcome. DISABLE below behaves the same way.
          object = strResult;
          data[0] = -1;
        break;

        case DISABLE:
            strResult = "Portal Scanner: Enable command not implemented";
            object = strResult;
            data[0] = -1;
        break;

        case WRITE_CONFIG:
            // command byte, 4-byte big-endian length, then the payload
            String configString = (String) object;
            // object must be a String or this cast throws. Frame for "AB": 'c', 0, 0, 0, 2, 'A',
            // 'B', seven bytes in all, with the length written big-endian by ByteBuffer.
            strLength = configString.length();
            bytes = ByteBuffer.allocate(4).putInt(strLength).array();
            configBytes = new byte[1 + 4 +strLength];
            configBytes[0] = writeConfigCmd;
            System.arraycopy(bytes, 0, configBytes, 1, 4);
            System.arraycopy(configString.getBytes(), 0, configBytes, 5, strLength);
            sendMsg(configBytes);
            strResult = "Portal Scanner sent Configure";
        break;

        case READ_CONFIG:
            // Same frame layout as WRITE_CONFIG, with the config number as the payload.
            String configNumber = (String) object;
            strLength = configNumber.length();
            bytes = ByteBuffer.allocate(4).putInt(strLength).array();
            configBytes = new byte[1 + 4 +strLength];
            configBytes[0] = readConfigCmd;
            System.arraycopy(bytes, 0, configBytes, 1, 4);
            System.arraycopy(configNumber.getBytes(), 0, configBytes, 5, strLength);
            sendMsg(configBytes);
            strResult = "Portal Scanner sent read config item: " + configNumber;
        break;

    case READ_CONFIG_PARAM:
        // Same framing again; only the payload differs from READ_CONFIG, since both use the byte
        // 'c'.
        String configParamNumber = (String) object;
        strLength = configParamNumber.length();
        bytes = ByteBuffer.allocate(4).putInt(strLength).array();
        configBytes = new byte[1 + 4 +strLength];
        configBytes[0] = readConfigParamCmd;
        System.arraycopy(bytes, 0, configBytes, 1, 4);
        System.arraycopy(configParamNumber.getBytes(), 0, configBytes, 5, strLength);
        sendMsg(configBytes);
        strResult = "Portal Scanner sent read config item: " + configParamNumber;
    break;

    case PLAY_SOUND:
        String soundNumber = object.toString();
        // Non-numeric text throws NumberFormatException, which is not caught here. "18" is
        // rejected with -1 and nothing is sent. "05" passes the check and sends "b05", because the
        // original text is sent rather than the parsed number.
        int sndNumb = Integer.parseInt(soundNumber);
        if (sndNumb > MAX_SOUND_NUMBER || sndNumb < MIN_SOUND_NUMBER)  {
          strResult = "Invalid sound number";
          data[0] = -1;
        } else { 

          sendMsg(playSoundCmd + soundNumber);
          strResult = "Played Sound: " + soundNumber;
          data[0] = 0;
        }
    break;
        default :
          // Any code without a case, including 350 to 372 values not listed, reports -2.
          strResult = "Unknown DirectIO Command";
          data[0] = -2;
      }

        try
        {
          // Only a ByteArrayOutputStream receives the text; reset drops its earlier contents
          // first.
          if(object instanceof ByteArrayOutputStream)
          {
            ByteArrayOutputStream bsReturn = (ByteArrayOutputStream)object;
            bsReturn.reset();
            bsReturn.write(strResult.getBytes());
          }
          else
            object = strResult;
        }
        catch(Exception e)
        {
          // Any failure while writing is logged, and the method still returns normally.
          log.log(this, "Unable to return data to DIO caller - Are you passing in a ByteArrayOuputStream object?");
          object = strResult;
        }
    log.out(this, "directIO");
  }

public boolean hasStatisticsReporting()
{
  // Mirrors the config's statistics flag.
  if (!scannerConfig.getCanAcceptStatisticsCmd() )
  {
    return false;
  }
  return true;
}

/**
 * Table from the last getStatistics call that ran to the end; it stays null until one does.
 */
protected Hashtable hTable;

/**
 * Runs three rounds in this order: statistics, health summary, statistics again. Each reply is
 * split by splitMessage, cleaned of control characters and "Sp<", and each field's first character
 * picks the key while the rest is the value, so "A1.2" stores "1.2" as the firmware version. The
 * first and third rounds send the same command but read it with different tables; a field "E7" can
 * land under both the EAS version and the EAS deactivated key.
 */
public Hashtable getStatistics() throws DLSException
{
  log.in(this, "getStatistics");

    byte[] buf = null;
    String[] strInfo=null;
    String str=null;
    String logData="";
    int i = 0;
   Hashtable table = new Hashtable();
   // Seeds the good-scan count with "NA" so the key exists even on the early returns; an 'L' field
   // in the third round overwrites it.
   String tmp = (String)table.put(DLS_S_GOOD_SCAN_COUNT, "NA");
   if ( log.getFWBusy() )
   {
      return table;
   }

  if (!scannerConfig.getCanAcceptStatisticsCmd() )
  {
    return table;
  }

  log.log(this, "Getting idRequestCmd");
  bStatMessageSent = true;
  buf = sendReceiveMsg(scannerStatisticsCmd);
  if (buf == null)
  {
    // An empty array lets the logging below run on a timeout, recording "# bytes received[0]".
    buf = new byte[0];
  }
  logData = "";
  for ( i = 0; i < buf.length; i++)
  {
    // Masking with 0xff logs a byte 0xFF as "0xff" instead of the sign-extended "0xffffffff".
    logData += " 0x" + Integer.toHexString( buf[ i ] & 0xff );
  }
  log.log(this, "# bytes received[" + buf.length + "]" + logData);
  tmp = (String)table.put("RawInfo", "# bytes received[" + buf.length + "]" + logData);

  if (buf !=null && buf.length != 0)
  {
    strInfo = splitMessage(buf);
    for ( i=0 ; i<strInfo.length ; i++ )
            {
          str = strInfo[ i ];
          String str2 = str.replaceAll("\\p{Cntrl}","");
          String str3 = str2.replaceAll("Sp<", "");
      // Fields need at least two characters, a tag and a value; a lone tag letter is skipped.
      if (str3.length() > 1)
              switch (str3.charAt(0))
                   {
        case 'A':   tmp = (String)table.put(DLS_S_FIRMWARE_VERSION,str3.substring(1)); break;
        case 'B':   tmp = (String)table.put(DLS_S_SCANNER_BOOT_ROM_ID,str3.substring(1)); break;
        case 'C':   tmp = (String)table.put(DLS_S_SCANNER_CONFIG_FILE_ID,str3.substring(1)); break;
        case 'D':   tmp = (String)table.put(DLS_S_DISPLAY_VERSION,str3.substring(1)); break;
        case 'E':   tmp = (String)table.put(DLS_S_EAS_VERSION,str3.substring(1)); break;
        case 'H':   tmp = (String)table.put(DLS_S_HARDWARE_ID,str3.substring(1)); break;
        case 'I':   tmp = (String)table.put(DLS_S_SCANNER_INTERFACE,str3.substring(1)); break;
        case 'L':   tmp = (String)table.put(DLS_SECONDARY_RADIO_APP_VERSION,str3.substring(1)); break;
        case 'M':   tmp = (String)table.put(DLS_S_MODEL_NAME,str3.substring(1)); break;
		case 'R':   tmp = (String)table.put(DLS_S_SCANNER_REVISION,str3.substring(1)); break;
        case 'S':   tmp = (String)table.put(DLS_S_SERIAL_NUMBER,str3.substring(1));
                    tmp = (String)table.put(DLS_WMI_DEVICE_ID,str3.substring(1)); break;
        case 'U':   tmp = (String)table.put(DLS_S_UNIVERSAL_ROM_ID,str3.substring(1)); break;
        case 'u':   tmp = (String)table.put(DLS_S_UNIVERSAL_BOOT_ROM_ID,str3.substring(1)); break;
        case 'W':   tmp = (String)table.put(DLS_S_SCALE_INFO,str3.substring(1)); break;
        case 'X':   tmp = (String)table.put(DLS_SECONDARY_MODEL_NAME,str3.substring(1)); break;
        case 'b':   tmp = (String)table.put(DLS_SECONDARY_RADIO_BOOTLOADER_VERSION,str3.substring(1)); break;
        case 'r':   tmp = (String)table.put(DLS_SECONDARY_RADIO_VERSION,str3.substring(1)); break;

        case 'm':    tmp = (String)table.put(DLS_S_SCANNER_BOARD_SERIAL,str3.substring(1)); break;
            }
      }
    }

  log.log(this, "Getting scannerHealthSummaryCmd");
  bStatMessageSent = true;
  // Health-summary round; its letters map to component health keys, independent of the first
  // round's table.
  buf = sendReceiveMsg(scannerHealthSummaryCmd);
  if (buf == null)
  {
    buf = new byte[0];
  }
  logData = "";
  for ( i = 0; i < buf.length; i++)
  {
    logData += " 0x" + Integer.toHexString( buf[ i ] & 0xff );
  }
  log.log(this, "# bytes received[" + buf.length + "]" + logData);
  tmp = (String)table.put("RawHealth", "# bytes received[" + buf.length + "]" + logData);

  if (buf !=null && buf.length != 0)
  {
    strInfo = splitMessage(buf);
    for ( i=0 ; i<strInfo.length ; i++ )
            {
          str = strInfo[ i ];
          String str2 = str.replaceAll("\\p{Cntrl}","");
          String str3 = str2.replaceAll("Sp<", "");
      if (str3.length() > 1)
              switch (str3.charAt(0))
                    {
        case 'd':   tmp = (String)table.put(DLS_S_REMOTE_DISPLAY_HEALTH,str3.substring(1)); break;
        case 's':   tmp = (String)table.put(DLS_S_SCALE_HEALTH,str3.substring(1)); break;
        case 'r':   tmp = (String)table.put(DLS_HH_RADIO_HEALTH,str3.substring(1)); break;
        case 'e':   tmp = (String)table.put(DLS_S_EAS_HEALTH,str3.substring(1)); break;
        case 'm':   tmp = (String)table.put(DLS_S_MOTOR_HEALTH,str3.substring(1)); break;
        case 'c':   tmp = (String)table.put(DLS_S_CAMERA_HEALTH,str3.substring(1)); break;
        case 'v':   tmp = (String)table.put(DLS_S_H_LASER_HEALTH,str3.substring(1)); break;
        case 'h':   tmp = (String)table.put(DLS_S_V_LASER_HEALTH,str3.substring(1)); break;
            }
      }
    }

  log.log(this, "Getting statisticsCmd");
  bStatMessageSent = true;
  // Same command as the first round, parsed with the counter table.
  buf = sendReceiveMsg(scannerStatisticsCmd);
  if (buf == null)
  {
    buf = new byte[0];
  }
  logData = "";
  for ( i = 0; i < buf.length; i++)
  {
    logData += " 0x" + Integer.toHexString( buf[ i ] & 0xff );
  }
  log.log(this, "# bytes received[" + buf.length + "]" + logData);
  tmp = (String)table.put("RawStats", "# bytes received[" + buf.length + "]" + logData);

  if (buf !=null && buf.length != 0)
  {
    strInfo = splitMessage(buf);
    for ( i=0 ; i<strInfo.length ; i++ )
        {
          str = strInfo[ i ];
          String str2 = str.replaceAll("\\p{Cntrl}","");
          String str3 = str2.replaceAll("Sp<", "");
          if (str3.length() > 1)
          switch (str3.charAt(0))
            {
      case 'B':   tmp = (String)table.put(DLS_SECONDARY_BATTERY_CHG_CYCLES,str3.substring(1)); break;
      case 'E':   tmp = (String)table.put(DLS_S_EAS_DEACTIVATED,str3.substring(1)); break;
      case 'K':   tmp = (String)table.put(DLS_SECONDARY_KEY_PRESSES,str3.substring(1)); break;
      case 'L':   tmp = (String)table.put(DLS_S_GOOD_SCAN_COUNT,str3.substring(1)); break;
      case 'T':   tmp = (String)table.put(DLS_SECONDARY_TRIGGER_PULLS,str3.substring(1)); break;
      case 'P':   tmp = (String)table.put(DLS_S_HOURS_POWERED_COUNT,str3.substring(1)); break;
      case 'm':   tmp = (String)table.put(DLS_S_MOTOR_TIME,str3.substring(1)); break;
      case 'e':   tmp = (String)table.put(DLS_S_EAS_MANUAL,str3.substring(1)); break;
      case 'l':   tmp = (String)table.put(DLS_S_LASER_TIME,str3.substring(1)); break;
      case 'c':   tmp = (String)table.put(DLS_S_SCALE_CALS,str3.substring(1)); break;
      case 'z':   tmp = (String)table.put(DLS_S_SCALE_ZEROS,str3.substring(1)); break;
            }

      }
    }

      if( !table.contains(DLS_S_INTERFACE) )
      {
        tmp = (String)table.put(DLS_S_INTERFACE,"TCPIP");
      }
      // The manufacturer and category keys are always set last, overwriting any value a reply
      // supplied.
      tmp = (String)table.put(DLS_S_MANUFACTURE_NAME,"DLA");
      tmp = (String)table.put(DLS_S_DEVICE_CATEGORY,"Scanner");

      // Cleared only on this full path; the early returns above never reach it.
      bStatMessageSent = false;

      // Caches the full table for returnStatistics.
      hTable = table;

      return table;

    }

    //returns the statistics gathered by the last getStatistics call
    public Hashtable returnStatistics()  throws DLSException
    {
      // Early-returning getStatistics calls do not replace this value.
      return hTable;
    }

  /**
   * Appends bytes to bs across calls; each endChar closes a message, endChar included, and adds it
   * to msgList. With ';' as endChar, "ab;c" adds "ab;" and keeps "c" in bs for the next call.
   */
  protected void parseReadConfigMessages(byte[] inBuf, byte endChar)
  {
      for( int i = 0; i < inBuf.length; i++ )
      {
          bs.write( inBuf[ i ] );

          if( inBuf[ i ] == endChar )
          {
              msgList.add(bs.toByteArray());
              bs.reset();
          }
      }

  }

    /**
     * inBuf must hold at least one byte. Each buffer either answers a pending sendRecord or is
     * dispatched on its first byte. Only the local inState and the 'X' check at the end decide
     * whether an item event fires.
     */
    public void onDataReceived(byte[] inBuf, int inLen)
    {
      stEnum inState = stEnum.ST_IDLE; // current parser state
      int nType = 0;
      byte[] scanData = null;
      byte[] scanDataLabel = null;
      DLSProperties options = null;
      String labelStr = "";
      int msgLen = 0;

      // This branch takes precedence, so while sendRecord waits, any buffer, whatever its first
      // byte, is consumed as its answer.
      if (bFirmware)
      {
        // we are trying to update the firmware
        log.in(this, "onDataReceived");
        synchronized(objWaitAck)
        {
          // The byte is widened with its sign, so 0xFF becomes -1.
          nResponse = inBuf[0];
          bFirmware = false;
          log.out(this, "onDataReceived:" + nResponse);
          // Wakes the thread waiting in sendRecord.
          objWaitAck.notify();
        }
        return;
      }

      switch (inBuf[0])
      {
        case 'A':
          // Ack
          inState = stEnum.ST_ACK;
          break;

        case 'L':
          // Location Data
          inState = stEnum.ST_LOC;
          break;
        case 'U':
        case 'O':
          // Update Item
          inState = stEnum.ST_UPDATE_ITEM;
          break;
        case 'T':
          // Total Volume
          inState = stEnum.ST_VOL;
          break;
        case 'V':
          // Item Verification
          inState = stEnum.ST_VOL;
          break;
        // Layout: byte 0 'B', bytes 1-4 message length, 5-8 item id, 9-12 image id, 13 label
        // format, 14-15 label length, then the label from byte 16. Every early break leaves
        // inState at ST_LABEL, so the raw buffer still goes out as an item event but no label
        // event fires.
        case 'B':
          inState = stEnum.ST_LABEL;

          if (inBuf.length < 16)
          {
            log.trace(this, "label header: too short");
            break;
          }

          // The four length bytes are most significant first, and each is taken as 0..255; bytes
          // 00 00 01 02 give 258.
          msgLen = inBuf[1] & 0xFF;  //MSB 8 bits of message length
          msgLen = (msgLen*256) + (inBuf[2] & 0xFF);  //next 8 bits
          msgLen = (msgLen*256) + (inBuf[3] & 0xFF);
          msgLen = (msgLen*256) + (inBuf[4] & 0xFF);

          // Bytes 80 00 00 00 overflow the int to a negative value, which this check rejects as
          // well as oversized lengths.
          if (msgLen >1312788 || msgLen < 0)
          {
            log.trace(this, "msgLen: out of bounds");
            break;
          }

          // The item id is used only in the log line below.
          int itemID = inBuf[5] & 0xFF;  // process first 4 index bytes
          itemID = (itemID*256) + inBuf[6];
          itemID = (itemID*256) + inBuf[7];
          itemID = (itemID*256) + inBuf[8];

          int imageID = inBuf[9] & 0xFF;   // process next 4 index bytes
          imageID = (imageID*256) + inBuf[10];
          imageID = (imageID*256) + inBuf[11];
          imageID = (imageID*256) + inBuf[12];

          int labelFormat = inBuf[13];

          int labelLength = inBuf[14] & 0xFF;
          labelLength = (labelLength*256) + (inBuf[15] & 0xFF);

          // The first three label bytes are identifier bytes: two feed the type and all three are
          // dropped. So fewer than three bytes, or a buffer that cannot hold the whole label,
          // stops the decode.
          if (labelLength < 3 || inBuf.length < labelLength + 16) { //label occupies indexes 16 to 16+labelLength-1
            break;
          }  

          scanData = new byte[labelLength];
          System.arraycopy(inBuf, 16, scanData, 0, labelLength);

          // The type is taken from the second and third label bytes.
          nType = extractBarcodeType(scanData[1], scanData[2]);

          labelStr = new String(scanData);
 
          // IDLE is not ACK, so a decoded label fires both the label event and the item event at
          // the end.
          inState = stEnum.ST_IDLE;

          log.log( this, "Label Data: "+ itemID + "  Format:" + labelFormat + "  Len:" + labelLength + "  Data:" + labelStr );
          byte[] byteArray = new byte[labelLength-3];
          System.arraycopy(scanData, 3, byteArray, 0, labelLength-3);  //drop the three leading identifier bytes
          scanDataLabel = byteArray;

          // Format 0 refines the type from the length of the stripped label, which is labelLength
          // - 3 bytes; a 16-byte label gives 13, so type 101 becomes 111.
          if (labelFormat == 0) {  //Symbology Type
              //refine the type from the label length
              switch(nType)
              {
              case SCAN_SDT_UPCA:
                    if (scanDataLabel.length > 12) {
                      nType = SCAN_SDT_UPCA_S;
                    }
                      break;
              // The checks run in order and later ones override earlier ones: length 9 first
              // becomes UPCE_S, then EAN8, and length 13 first becomes UPCE_S, then UPCA.
              case SCAN_SDT_UPCE:
                    if (scanDataLabel.length > 8) {
                      nType = SCAN_SDT_UPCE_S;
                    }
                    if (scanDataLabel.length == 8) {
                      nType = SCAN_SDT_EAN8;
                    }
                    if (scanDataLabel.length == 9) {
                      nType = SCAN_SDT_EAN8;
                    }
                    if (scanDataLabel.length == 12) {
                      nType = SCAN_SDT_UPCA;
                    }
                    if (scanDataLabel.length == 13) {
                      nType = SCAN_SDT_UPCA;
                    }
                    if (scanDataLabel.length == 14) {
                      nType = SCAN_SDT_EAN13;
                    }
                      break;
              case SCAN_SDT_EAN8:
                    if (scanDataLabel.length > 8) {
                      nType = SCAN_SDT_EAN8_S;
                    }
                      break;
              case SCAN_SDT_EAN13:
                    if (scanDataLabel.length > 13) {
                      nType = SCAN_SDT_EAN13_S;
                    }
                      break;
              default:    //other types keep their value
                      break;
              }
          }
          // Format 1 sets the type to 0 whatever the identifier bytes gave.
          if (labelFormat == 1)
          {
            nType = 0;
          }

          options = DLSProperties.getInstance();
          // Read on every label, with default false. When it is true, both event arguments are the
          // stripped label; otherwise the second keeps the three identifier bytes.
          bSendCookedData = options.get("com.alrovel.jpos.service.ScannerService.sendCookedData", false);
          if( bSendCookedData )
          {
            scanData = scanDataLabel;
          }

          fireLabelReceivedEvent(scanDataLabel, scanData, nType);
        break;

        case 'P':
          // Picture
          inState = stEnum.ST_PIC;
          break;

        case 'I':
            inState = stEnum.ST_ITEM;
            // Item messages shorter than nine bytes skip the id; nType is -1 in both cases.
            if (inBuf.length >= 9)
            {
              itemID = inBuf[5] & 0xFF;  // process first 4 index bytes
              itemID = (itemID*256) + inBuf[6];
              itemID = (itemID*256) + inBuf[7];
              itemID = (itemID*256) + inBuf[8];
            }
            nType = -1;
            break;
        case 'C':
            inState = stEnum.ST_CONNECTED;
            // Uses the 'C' buffer to build the 'a' reply from deviceInfo values. parseInt throws
            // on a non-numeric image-buffer count.
            String strConnect = hostGetConnect(inBuf);

            //reply format: 'a' <image buffers> <lane id length> <lane id> <version length> <version>

            String connectStr = new String(inBuf);
            String ibuf = deviceInfo.getImageBuffers();
            String lbuf = deviceInfo.getLaneNumber();

            String jbuf = deviceInfo.getJposVersion();
            String servVer = deviceInfo.getServiceVersion();
            String sSoftwareVersion = "JposVersion: "+ jbuf + " Service Version: " + servVer;
            byte iSoftwareVersionLength = (byte)sSoftwareVersion.length();
            byte nLaneIDLength = (byte)lbuf.length();
            log.log(this, "Service Version: "+servVer+"  Jpos Version: "+jbuf+" Lane Number: "+lbuf+" Image Buffers: "+ibuf);

            byte[] bVersion = sSoftwareVersion.getBytes();
            // Four fixed bytes (opcode, buffer count and two lengths) plus both strings. Lane "07"
            // with an N-byte version string gives 6 + N bytes: 'a', count, 2, '0', '7', N, then
            // the version.
            int iMessageLen = 1+1+1+1+nLaneIDLength+iSoftwareVersionLength;
            

            byte[] bMessage = new byte[iMessageLen];
            
            bMessage[0] = 'a';
            bMessage[1] = (byte)Integer.parseInt(ibuf);
            bMessage[2] = nLaneIDLength;
            int i=0;
            byte[] lbufByteArray = lbuf.getBytes();
            for (i = 0; i < lbuf.length(); i++)
            {
              bMessage[i+3] = lbufByteArray[i];
            }
            // After the loop, i equals the lane id length, so i + 3 is the version-length slot and
            // 4 + i is where the version starts.
            bMessage[i+3] = iSoftwareVersionLength;
            System.arraycopy(bVersion, 0, bMessage, 4+i, iSoftwareVersionLength);


            sendMsg(bMessage);
          break;

          case 'G':
          // Extended Health item Received
              inState = stEnum.ST_HEALTH_EXTENDED;
              break;

          case 'H':
          // Health Summary item Received
              inState = stEnum.ST_HEALTH_SUMMARY;
            break;
        // Health, fault and picture messages only set a state and are forwarded whole through the
        // item event below.
        case 'F':
            inState = stEnum.ST_FAULT;
            break;
        case 'X':
            inState = stEnum.ST_CHECKCONN;
            // Answers the connection check; a DLSException is only printed to standard error.
            try {heartBeatResponse();}
            catch(DLSException ex)
            {System.err.println("stEnum.ST_CHECKCONN");}
             break;
        default:
          // Idle
          inState = stEnum.ST_IDLE;
          break;
      }

      // Acks and 'X' heartbeats are the only messages not forwarded; every other buffer, including
      // labels and connect messages, fires an item event.
      if( inState != stEnum.ST_ACK && inBuf[0] != 'X' )
      {
        fireItemReceivedEvent(inBuf );
      }
  }
    //encodes each char as two bytes, high byte first
    public static byte[] stringToBytesUTFCustom(String str) {
      char[] buffer = str.toCharArray();
      // Two bytes per char, high byte first, so "A" gives 0x00 0x41 and an n-char string gives 2n
      // bytes.
      byte[] b = new byte[buffer.length << 1];
      for(int i = 0; i < buffer.length; i++) {
          int bpos = i << 1;
          b[bpos] = (byte) ((buffer[i]&0xFF00)>>8);
          b[bpos + 1] = (byte) (buffer[i]&0x00FF);
      }
      return b;
    }

  private String hostGetConnect(byte[] inBuf)
  {
    if (inBuf.length < 10)  {
      return "Not Connected Message";
    }
    // Each header byte is combined with its sign, unlike the masked label header in
    // onDataReceived.
    int msgLen = inBuf[1];  //Header is 5 bytes
    msgLen = (msgLen*256) + inBuf[2];
    msgLen = (msgLen*256) + inBuf[3];
    msgLen = (msgLen*256) + inBuf[4];
    
    if (msgLen <0 || msgLen >1312788)  {
      return "Not Connected Message";
    }
    int arrayLen = msgLen + 1;
    int protMajor = inBuf[5];
    int protMinor = inBuf[6];
    int currState = inBuf[7];
    int connectedDataLength = inBuf[8];
    connectedDataLength = (connectedDataLength*256) + inBuf[9];
    // Keeps the copy loop inside both the output array and inBuf.
    if (connectedDataLength < 0 || connectedDataLength > arrayLen || connectedDataLength + 9 > inBuf.length)  {
      return "Not Connected Message";
    }
    char[] convertedChar = new char[arrayLen];
    for (int i = 0; i < connectedDataLength; i++)
    {
       convertedChar[i] = (char) inBuf[i+9];
    }       
    return String.copyValueOf(convertedChar);
  }

  private static void hostGetLabel(byte[] inBuf)
  {
    String labelStr = "";
  }


  private static void hostGetLabelChoice()
  {
    String labelStr = "";
  }


  /**
   * Parser states chosen by onDataReceived from the first byte; of these, only ST_ACK changes what
   * that method does afterwards.
   */
  enum stEnum
  {
      ST_IDLE,
      ST_SIG1,
      ST_ACK,
      ST_ITEM,
      ST_PIC,
      ST_LABEL,
      ST_LOC,
      ST_VOL,
      ST_TRACKING,
      ST_FAULT,
      ST_CONNECTED,
      ST_CHECKCONN,
      ST_UPDATE_ITEM,
      ST_LABEL_CHOICE,
      ST_HEALTH_SUMMARY,
      ST_HEALTH_EXTENDED,
      ST_IDENTIFICATION,
      ST_STATISTICS,
      ST_OTHER
   }
   String decodeType = null;
}
