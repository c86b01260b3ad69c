/*
 * Drives a serial scanner by sending short ASCII command strings through the inherited sendMsg and
 * by sorting incoming frames in onDataReceived. Commands that need an answer go through
 * sendSpecialMsg or sendRecord, which clear specialBuf, send, and wait on objSpecial until
 * onDataReceived stores a reply frame and calls notifyAll, or until the timeout passes. The frame
 * offsets DST_POS, CMD_POS and RSP_POS are chosen in open from whether a receive prefix byte is
 * configured, so open must run before any reply is parsed. Label frames become a symbology type
 * plus label bytes for fireLabelReceivedEvent, and getStatistics builds a table from the
 * identification, health and statistics replies that returnStatistics later hands back. Many
 * public operations skip the device while log.getFWBusy() is true.
 */
package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.LabelRow;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Implementing DLSJposConst lets the SCAN_SDT_ and DLS_ keys and the ACK, NAK, BEL, UNKWN and
 * NRESP codes be used unqualified.
 */
public class DLSSCSerialScanner extends DLSScanner implements DLSJposConst {

    /**
     * These offsets are static, so every instance shares them and the values set by the most
     * recent open apply to all.
     */
    protected static int DST_POS = 1;					//! Message Offset to Device ID
    protected static int CMD_POS = 2;					//! Message Offset to DLS Command ID
    protected static int RSP_POS = 2;					//! Message Offset to DLS Response ID

    /**
     * Plain scanner commands, passed to sendMsg exactly as written here.
     */
    protected static final String enableCmd = "01";					// Enable scan engine
    protected static final String disableCmd = "02";					// Disable scan engine
    protected static final String hardResetCmd = "00";					// Hard reset
    protected static final String statusCmd = "03";					// Return Scanner Status
    protected static final String switchReadCmd = "04";					// Read Scanner Switch
    protected static final String disableLED = "06";					// Disable scan engine LED


    // Scanner Pacesetter Protocols
    protected static final String spDisplayData = "21";				//! Pacesetter Display data Commmand
    protected static final String spDisplayStatus = "23";				//! Pacesetter Display status Commmand
    protected static final String spScannerNotOnFile = "33F";			//! Pacesetter Not on file command
    protected static final String spSoftResetCmd =  "320";				//! Pacesetter Soft Reset command
    protected static final String spSetDefaultsCmd = "32C";	  		//! Pacesetter Set Defaults command
    protected static final String spEnableToneCmd = "32F";				//! Pacesetter enable tone
    protected static final String spBeepGoodToneCmd = "334";			//! Pacesetter tone good beep
    protected static final String spShutDownCmd = "335";				//! Pacesetter Shut Down command
    protected static final String spStatusCmd = "336";					//! Pacesetter Status command
    /**
     * Replies to this command and the next one are split into lettered fields by getStatistics and
     * joined into text by directIO.
     */
    protected static final String spHealthCmd = "3p=";					//! Pacesetter Health Rqst Command
    protected static final String spIdentificationCmd = "3p<";			//! Pacesetter Identification/Revision Command
    protected static final String spStatisticsCmd = "3p>";				//! Pacesetter Statistics Command
    /**
     * sendRecord puts this prefix in front of each firmware record it sends.
     */
    protected static final String spFirmwareUpdateCmd = "3p0";			//! Pacesetter Firmware Update Command
    protected static final String spSaveAndResetCmd = "337";			//! Pacesetter Save and Reset   Command
    protected static final String spDisableToneCmd = "339";				//! Pacesetter disable tone command
    protected static final String spEnterToadModeCmd = "33A";			//! Pacesetter enter toad mode command 
    protected static final String spReadPacesetterCmd = "3=2";			//! Pacesetter read command
    protected static final String spResetPacesetterCmd = "3=<";			//! Pacesetter Reset
    protected static final String spEnablePacesetterPlusTrailerCmd = "3=>>";  //! enable pacesetter plus message trailer
    protected static final String spDisablePacesetterPlusTrailerCmd = "3=??"; //! disable pacesetter plus message trailer
    /**
     * Monitor that guards specialBuf: senders wait on it, and onDataReceived stores a reply and
     * notifies under it.
     */
    protected Object objSpecial = new Object();
    /**
     * Null means no reply has arrived since the last send; each sender resets it to null first, so
     * an older reply is never returned as the new one.
     */
    protected byte[] specialBuf = null;
    /**
     * Table from the last getStatistics run that reached the device; null until such a run.
     */
    protected Hashtable hTable;


    public void open(String strLogicalName) throws DLSException {
        try {
            super.open(strLogicalName);
            // A prefix byte of 0 means frames start directly with the device ID. Example: with a
            // prefix, index 0 holds the prefix, the device ID is at 1, the command at 2 and a
            // response value at 3; without one, the device ID is at 0 and both the command and the
            // response are at 1.
            byte b = deviceInfo.getRxPrefix();
            if (b == 0) // no prefix byte
            {
                CMD_POS = 1;
                DST_POS = 0;
                RSP_POS = 1;
            } else  // prefix byte present
            {
                CMD_POS = 2;
                DST_POS = 1;
                RSP_POS = 3;
            }
        } catch (DLSException pe) {
            throw pe;
        }
    }

    /**
     * Returns the reply frame, or null when none arrived within nTimeout ms. sendMsg and wait run
     * while objSpecial is held, and onDataReceived needs that same lock to store a frame, so a
     * reply that comes back quickly cannot be stored before wait releases the lock. Any frame
     * routed to specialBuf wakes the caller, whatever command it answers.
     */
    public byte[] sendSpecialMsg(String strMsg)
    {
        log.in(this, "sendSpecialMsg: "+strMsg);
        int iSent = 0;
        synchronized (objSpecial) {
            specialBuf = null;
            iSent = sendMsg(strMsg);
            try {
                objSpecial.wait(nTimeout);
            }
            catch (InterruptedException ie) {
                log.trace(this, "Interrupt exception "+ie);
            }
        }
        log.out(this, "sendSpecialMsg: "+iSent);
        return specialBuf;
    }

    /**
     * Sends one firmware record and reduces the reply to a single code, which it also leaves in
     * the nResponse field. The byte at RSP_POS decides: '0' gives ACK, '1' gives NAK, '2' or '3'
     * gives BEL, and anything else gives UNKWN. No reply within nRecordTimeout leaves NRESP.
     * Example: with a prefix byte, RSP_POS is 3, so a reply whose fourth byte is '1' gives NAK.
     */
    public int sendRecord(String sRecord)
    {
        log.in(this, "sendRecord");
        synchronized(objSpecial) {
            nResponse = NRESP;
            specialBuf = null;
            sendMsg(spFirmwareUpdateCmd+sRecord);
            try {
                objSpecial.wait(nRecordTimeout);
                if (specialBuf != null) {
                    if (specialBuf[RSP_POS] == 0x30) {
                        nResponse = ACK;
                    } else if (specialBuf[RSP_POS] == 0x31) {
                        nResponse = NAK;
                    } else if (specialBuf[RSP_POS] == 0x32) {
                        nResponse = BEL;
                    } else if (specialBuf[RSP_POS] == 0x33) {
                        nResponse = BEL;
                    } else {
                        nResponse = UNKWN;
                    }
                }
            }
            catch(InterruptedException ie) {
                nResponse = NRESP;
            }
        }
        log.out(this, "sendRecord");
        return nResponse;
    }

    /**
     * Fire-and-forget: no reply is awaited, and the value returned by sendMsg is dropped.
     */
    public void enable() throws DLSException {
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "enable");
        sendMsg(enableCmd);
        log.out(this, "enable");
    }

    /**
     * Sends the disableLED code, not disableCmd; directIO command 5 sends the same code.
     */
    public void disable() throws DLSException {
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "disable");
        sendMsg(disableLED);
        log.out(this, "disable");
    }

    /**
     * Same hard reset code as directIO commands 1 and 502.
     */
    public void reset() throws DLSException{
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "reset");
        sendMsg(hardResetCmd);
        log.out(this, "reset");
    }

    public void enableBeep()
    {
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "enableBeep");
        sendMsg(spEnableToneCmd);
        log.out(this, "enableBeep");
    }

    public void disableBeep()
    {
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "disableBeep");
        sendMsg(spDisableToneCmd);
        log.out(this, "disableBeep");
    }


    /**
     * Returns 0 without sending anything; sendReset below does the same.
     */
    public int sendJoin()
    {
        return 0;
    }

    public int sendReset()
    {
        return 0;
    }

    /**
     * Treats any reply to spStatusCmd as proof of life without reading its contents. Only a
     * timeout sets bAlive to false and raises the device error event with the fixed code.
     */
    public void doSelfTest(){
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "doSelfTest");
        bAlive = true;
        byte[] buf  = sendSpecialMsg(spStatusCmd);
        if (buf == null) {
            bAlive = false;
            fireDeviceErrorEvent(-2147483638);
        }
        log.out(this, "doSelfTest");
    }

    /**
     * Returns true without querying while the firmware flag is set, false when the health query
     * gets no reply, and true after the reply is logged. Any DLSException from logHealthCheck is
     * logged and rethrown.
     */
    public boolean doHealthCheck() throws DLSException {
        if (log.getFWBusy())
        {
            return true;
        }
        log.in(this, "doHealthCheck");
        boolean bRc = true;

        byte[] buf = sendSpecialMsg(spHealthCmd);
        if (buf == null) {
            log.out(this, "doHealthCheck");
            return false;
        }

        // map control bytes 1 -> 2 and 4 -> 3 before logging
        for (int i=0; i<buf.length; i++) {
            if (buf[i] == 1) buf[i] = 2;
            if (buf[i] == 4) buf[i] = 3;
        }

        try {
            logHealthCheck(buf);
        } catch (DLSException psce) {
            log.error(this, "doHealthCheck: "+psce.getMessage());
            throw psce;
        }

        log.out(this, "doHealthCheck");
        return bRc;
    }

    /**
     * While the firmware flag is set, this returns the stored bAlive and does not query the
     * scanner.
     */
    public boolean isAlive(){
        if (log.getFWBusy())
        {
            return bAlive;
        }
        log.in(this, "isAlive");
        doSelfTest();
        log.out(this, "isAlive");
        return bAlive;
    }

    /**
     * Raises the port rate only when the configured update rate is higher than the device rate,
     * then checks the link with a status query. Example: device 9600, update 115200: the port
     * switches to 115200 and goes back to 9600 if the query gets no reply. If log.getFWBusy() is
     * already true, isAlive reuses the earlier bAlive rather than testing the new rate.
     */
    public void setFirmwareBaudRate()
    {
        log.in(this, "setFirmwareBaudRate");
        int nOrigBaud = deviceInfo.getBaud();
        int nBaud = scannerConfig.getUpdateBaudRate(); 
        if (nBaud > nOrigBaud)
        {
            port.changeBaudRate(nBaud);	
            if (!isAlive())
            {
                port.changeBaudRate(nOrigBaud);
            }
        }
        log.out(this, "setFirmwareBaudRate");
    }

    /**
     * Sets the device rate whenever it differs from the update rate. This includes cases where
     * setFirmwareBaudRate left the port alone, such as a lower update rate or a failed check, and
     * then the port is set to the rate it already uses.
     */
    public void restoreBaudRate()
    {
        log.in(this, "restoreBaudRate");
        int nOrigBaud = deviceInfo.getBaud();
        int nBaud = scannerConfig.getUpdateBaudRate();
        if (nBaud != nOrigBaud)
        {
            port.changeBaudRate(nOrigBaud);	
        }
        log.out(this, "restoreBaudRate");
    }

    /**
     * Only writes entry and exit log lines; nothing is sent or changed.
     */
    public void updateConfiguration()
    {
        log.in(this, "updateConfiguration");

        log.out(this, "updateConfiguration");
    }

    /**
     * Returns the scannerConfig object itself, so changes made by the caller affect this instance.
     */
    public DLSScannerConfig reportConfiguration()
    {
        log.in(this, "reportConfiguration");
        log.out(this, "reportConfiguration");
        return scannerConfig;
    }


    /**
     * Runs one numbered operation and writes a result text into object. Codes with no case keep
     * "Invalid Command".
     */
    public void directIO(int command, int [] data, Object object) throws DLSException {
        if (log.getFWBusy())
        {
            return;
        }
        log.in(this, "directIO");
        byte [] buf = null;
        String tempStr;
        String [] strInfo = null;
        String str = null;
        String strResult = "Invalid Command";

        // Several operations accept two codes, 1/502, 2/503, 4/508, 11/501 and 15/506, and each
        // pair runs the same branch.
        switch (command)
        {
            case 1:
            case 502:
                sendMsg(hardResetCmd);	
                strResult = "Scanner reset";
                break;
            case 2:
            case 503:
                buf = sendSpecialMsg(statusCmd);	
                strResult = "Scanner status: ";
                // Expects the ASCII bytes '0', '1', state, '0' starting at RSP_POS. Example: with
                // no prefix byte, bytes 1 to 4 reading '0','1','1','0' give "Scanner status:
                // Enabled", and a state of '0' gives "Disabled".
                if (buf != null && buf.length >= 4) {
                    if (buf[RSP_POS] == '0' && buf[RSP_POS+1] == '1' && buf[RSP_POS+3] == '0')
                    {
                        switch (buf[RSP_POS+2])
                        {
                            case '0':
                                strResult+="Disabled";
                                break;
                            case '1':
                                strResult+="Enabled";
                                break;
                            default:
                                strResult+="unknown";
                                break;
                        }
                    }
                    else
                    {
                        strResult+="unknown";
                    }
                } 
                else 
                {
                    strResult+="Failed";
                }
                break;
            case 3:
                sendMsg(switchReadCmd);	
                strResult = "Scanner switch read";
                break;
            case 4:
            case 508:
                sendMsg(spScannerNotOnFile);	
                strResult = "Scanner Not on File";
                break;
            case 5:
                sendMsg(disableLED);	
                strResult = "Disable with Red Light flashing";
                break;
            case 8:
                // data must have at least one element, and data[0] is appended as decimal text.
                // Example: 5 sends "215". Any reply counts as accepted.
                buf = sendSpecialMsg(spDisplayData+data[0]);	
                strResult = "Display data: ";
                if (buf != null) {
                    strResult+="Accepted";
                } else {
                    strResult+="Failed";
                }
                break;
            case 9:
                buf = sendSpecialMsg(spDisplayStatus);	
                strResult = "Display status: ";
                if (buf != null) {
                    // Only the single ASCII digit at RSP_POS selects the text.
                    switch (buf[RSP_POS])
                    {
                        case '0':
                            strResult+="Price and Weight";
                            break;
                        case '1':
                            strResult+="Weight Only";
                            break;
                        case '2':
                            strResult+="Alpha Numeric (unsupported)";
                            break;
                        default:
                            strResult+="unknown";
                            break;
                    }
                } 
                else
                {
                    strResult+="Failed";
                }
                break;
            case 10:
                sendMsg(spEnableToneCmd);	
                strResult = "Enable tone";
                break;
            case 11:
            case 501:
                sendMsg(spBeepGoodToneCmd);	
                strResult = "Scanner beep";
                break;
            case 12:
                sendMsg(spShutDownCmd);	
                strResult = "Soft Power down";
                break;
            case 13:
                sendMsg(spDisableToneCmd);	
                strResult = "Scanner disable tone";
                break;
            case 14:
                sendMsg(spEnterToadModeCmd);	
                strResult = "Enter Tode";
                break;
            case 15:
            case 506:
                // data[0] is appended as text here too. Example: 2 sends "3=22".
                sendMsg(spReadPacesetterCmd + data[0]);	
                strResult = "Read Pacesetter";
                break;
            case 16:
                sendMsg(spResetPacesetterCmd);	
                strResult = "Reset Pacesetter";
                break;
            case 17:
                sendMsg(spEnablePacesetterPlusTrailerCmd);	
                strResult = "Enable Pacesetter"; 
                break;
            case 18:
                sendMsg(spDisablePacesetterPlusTrailerCmd);	
                strResult = "Disable Pacesetter";
                break;
            case 19:
                sendMsg(spSoftResetCmd);		
                strResult = "Scanner Soft Reset";
                break;
            case 20:
                buf = sendSpecialMsg(spIdentificationCmd);	
                strResult = "";
                if (buf == null) {
                    strResult = "Identification Failed";
                } else {
                    // Splits on \003, removes every control character left in a piece (\004
                    // included), drops each "Sp<", and joins the pieces with a trailing space.
                    // Example: "Sp<A1.0\003Sp<B2\003" gives "A1.0 B2 ". getStatistics splits these
                    // same replies on \004.
                    tempStr = new String(buf);
                    strInfo = tempStr.split("\003");
                    for (int i = 0; i < strInfo.length; i++) 
                    {
                        str = strInfo[i];			// grab next token
                        str = str.replaceAll("\\p{Cntrl}", "");	// remove non printables
                        str = str.replaceAll("Sp<", "");	// remove response prefix
                        strResult += str;		// and stash it
                        strResult += " ";		// separate fields with space
                    }
                }
                break;
            case 21:
                buf = sendSpecialMsg(spHealthCmd);	
                strResult = "";
                if (buf == null) {
                    strResult = "Health Failed";
                } else {
                    tempStr = new String(buf);
                    strInfo = tempStr.split("\003");
                    for (int i = 0; i < strInfo.length; i++) 
                    {
                        str = strInfo[i];
                        str = str.replaceAll("\\p{Cntrl}", "");	
                        str = str.replaceAll("Sp<", "");	
                        strResult += str;
                        strResult += " ";
                    }
                }
                break;
            case 22:
                buf = sendSpecialMsg(spStatisticsCmd);	
                strResult = "";
                if (buf == null) {
                    strResult = "Statistics Failed";
                } else {
                    tempStr = new String(buf);
                    strInfo = tempStr.split("\003");
                    for (int i = 0; i < strInfo.length; i++) 
                    {
                        str = strInfo[i];
                        str = str.replaceAll("\\p{Cntrl}", "");	
                        str = str.replaceAll("Sp<", "");	
                        strResult += str;
                        strResult += " ";
                    }
                }
                break;
        }	
        try {
            // A null object passes the cast but fails instanceof, so nothing is written. Any other
            // type throws ClassCastException, which is caught and logged. Bytes are appended after
            // anything already in the stream, using the platform default charset.
            ByteArrayOutputStream bs = (ByteArrayOutputStream)object;
            if ( bs instanceof ByteArrayOutputStream) {
                bs.write(strResult.getBytes());
            }
        } catch (Exception e) {
            log.error(this, "Unable to return data to DIO caller - Are you passing in a ByteArrayOuputStream object?");
        }
        log.out(this, "directIO");
    }

    /**
     * Asks the superclass first, and only when it returns 0 maps 'B' followed by '1', '2' or '3'
     * to Code39, ITF or Code128. Example: 'B','3' gives SCAN_SDT_Code128, and 'B','9' stays 0.
     */
    protected int extractBarcodeType( byte b1, byte b2) {
        int nType = super.extractBarcodeType(b1, b2);
        if (nType == 0 ) {
            if ( b1 == 0x42 ) {
                switch (b2) {
                    case '1':
                        nType = SCAN_SDT_Code39;
                        break;
                    case '2':
                        nType = SCAN_SDT_ITF;
                        break;
                    case '3':
                        nType = SCAN_SDT_Code128;
                        break;
                }
            }
        }
        return nType;
    }

    public boolean hasStatisticsReporting() {
        if( ! scannerConfig.getCanAcceptStatisticsCmd() ) {
            return false;
        }
        return true;
    }

    /**
     * The table starts with DLS_S_GOOD_SCAN_COUNT set to "NA". That entry survives unless the
     * statistics reply carries an 'L' field. The two early returns below hand back only that
     * entry, leave out the category and interface entries, and leave hTable unchanged.
     */
    public Hashtable getStatistics() throws DLSException{
        log.in (this, "getStatistics");
        // Fill the table with placeholders
        Hashtable table = new Hashtable();
        Object put = table.put (DLS_S_GOOD_SCAN_COUNT,"NA");


        if (log.getFWBusy())
        {

            return table;
        }
        if( ! scannerConfig.getCanAcceptStatisticsCmd() ) {
            return table;
        }

        String logData;

        byte [] data;

        // parse out stats here
        String [] strInfo = null;
        String str = null;
        int i = 0;

        // This reads the same flag tested just above, so here the branch is always taken.
        if (hasStatisticsReporting()) {
            log.log(this, "Getting identificationCmd");
            data = sendSpecialMsg(spIdentificationCmd);
            if (data != null) {
                logData = "";
                // Builds a hex dump without zero padding. Example: bytes 0x02, 0x41 give "# bytes
                // received[2] 0x2 0x41". The dump is both logged and stored under RawInfo.
                for (i=0; i<data.length; i++) logData += " 0x" + Integer.toHexString(((int)data[i])&0xFF);
                log.log(this,"# bytes received["+data.length+"]"+logData);
                put = table.put("RawInfo","# bytes received["+data.length+"]"+logData);
            }

            // nothing received
            if (data == null || data.length == 0) {

            } else {
                String tempStr = new String(data);
                // Each piece between \004 bytes is cleaned, its first character picks the key, and
                // the rest becomes the value. Example: "Sp<A1.23" becomes "A1.23", which stores
                // "1.23" under DLS_S_FIRMWARE_VERSION. Unknown letters are ignored, and a repeated
                // letter overwrites the earlier value.
                strInfo = tempStr.split("\004");
                for (i = 0; i < strInfo.length; i++) {
                    String v;
                    str = strInfo[i];			// grab next token
                    str = str.replaceAll("\\p{Cntrl}", "");	// remove non printables
                    str = str.replaceAll("Sp<", "");	// remove response prefix
                    if (!(str.equals(""))) {
                        switch (str.charAt(0)) {
                            case 'A': v=str.substring(1); put = table.put (DLS_S_FIRMWARE_VERSION, v); break;
                            case 'B': v=str.substring(1); put = table.put (DLS_S_SCANNER_BOOT_ROM_ID, v);break;
                            case 'C': v=str.substring(1); put = table.put (DLS_S_SCANNER_CONFIG_FILE_ID, v);break;
                            case 'D': v=str.substring(1); put = table.put (DLS_S_DISPLAY_VERSION, v);break;
                            case 'E': v=str.substring(1); put = table.put (DLS_S_EAS_VERSION, v);break;
                            case 'F': v=str.substring(1); put = table.put (DLS_S_FPGA_VERSION, v);break;
                            case 'I': v=str.substring(1); put = table.put (DLS_S_SCANNER_INTERFACE, v);break;
                            case 'L': v=str.substring(1); put = table.put (DLS_S_USB_LOADER_VERSION, v);break;
                            case 'M': v=str.substring(1); put = table.put (DLS_S_MODEL_NAME, v);break;
                            case 'P': v=str.substring(1); put = table.put (DLS_S_IPE_APP_VERSION, v);break;
                            case 'Q': v=str.substring(1); put = table.put (DLS_S_SDRAM_CFG_VERSION, v);break;
                            case 'R': v=str.substring(1); put = table.put (DLS_S_SCANNER_REVISION, v);break;
                            // The serial number is stored under two keys.
                            case 'S': v=str.substring(1); put = table.put (DLS_S_SERIAL_NUMBER, v); put = table.put (DLS_WMI_DEVICE_ID, v); break;
                            case 'U': v=str.substring(1); put = table.put (DLS_S_UNIVERSAL_ROM_ID, v);break;
                            case 'W': v=str.substring(1); put = table.put (DLS_S_SCALE_INFO, v);break;
                            case 'b': v=str.substring(1); put = table.put (DLS_HH_RADIO_BOOTLOADER_VERSION, v);break;
                            case 'm': v=str.substring(1); put = table.put (DLS_S_SCANNER_BOARD_SERIAL, v);break;
                            case 'r': v=str.substring(1); put = table.put (DLS_HH_RADIO_VERSION, v);break;
                            case 'u': v=str.substring(1); put = table.put (DLS_S_UNIVERSAL_BOOT_ROM_ID, v);break;
                            case 'x': v=str.substring(1); put = table.put (DLS_HH_MODEL_NAME, v);break;
                        }
                    }
                }
            }


            // The same letter means different keys in different replies. For example, 'm' is the
            // board serial in the identification reply but motor health here, so each reply keeps
            // its own switch.
            data = sendSpecialMsg(spHealthCmd);
            if (data != null) {
                logData = "";
                for (i=0; i<data.length; i++) logData += " 0x" + Integer.toHexString(((int)data[i])&0xFF);
                log.log(this,"# bytes received["+data.length+"]"+logData);
                put = table.put("RawHealth","# bytes received["+data.length+"]"+logData);
            }

            if (data == null || data.length == 0) {

            } else {
                String temp1 = new String(data);
                strInfo = temp1.split("\004");
                for ( i = 0; i < strInfo.length; i++) {
                    String v;
                    str = strInfo[i];		// grab next token
                    str = str.replaceAll("\\p{Cntrl}", "");	// remove non printables
                    str = str.replaceAll("Sp<", "");	// remove response prefix
                    if (!(str.equals(""))) {
                        switch (str.charAt(0))  {
                            case 'c': v=str.substring(1); put = table.put (DLS_S_CAMERA_HEALTH, v);break;
                            case 'd': v=str.substring(1); put = table.put (DLS_S_REMOTE_DISPLAY_HEALTH, v);break;
                            case 'e': v=str.substring(1); put = table.put (DLS_S_EAS_HEALTH, v);break;
                            case 'h': v=str.substring(1); put = table.put (DLS_S_V_LASER_HEALTH, v);break;
                            case 'm': v=str.substring(1); put = table.put (DLS_S_MOTOR_HEALTH, v);break;
                            case 'r': v=str.substring(1); put = table.put (DLS_HH_RADIO_HEALTH, v);break;
                            case 's': v=str.substring(1);  put = table.put (DLS_S_SCALE_HEALTH, v);break;
                            case 'v': v=str.substring(1); put = table.put (DLS_S_H_LASER_HEALTH, v);break;
                        }
                    }
                }
            }


            // The last query. Its 'L' field is the only source that replaces the "NA" placeholder.
            data = sendSpecialMsg(spStatisticsCmd);
            if (data != null) {
                logData = "";
                for (i=0; i<data.length; i++) logData += " 0x" + Integer.toHexString(((int)data[i])&0xFF);
                log.log(this,"# bytes received["+data.length+"]"+logData);
                put = table.put("RawStats","# bytes received["+data.length+"]"+logData);
            }
            if (data == null || data.length == 0) {

            } else {

                String temp2 = new String(data);
                strInfo = temp2.split("\004");
                for ( i = 0; i < strInfo.length; i++) {
                    String v;
                    str = strInfo[i];		// grab next token
                    str = str.replaceAll("\\p{Cntrl}", "");	// remove non printables
                    str = str.replaceAll("Sp<", "");	// remove response prefix
                    if (!str.equals("")) {
                        switch (str.charAt(0)) {
                            case 'B': v=str.substring(1); put = table.put (DLS_HH_BATTERY_CHG_CYCLES, v); break;
                            case 'C': v=str.substring(1); put = table.put (DLS_S_SCALE_CAL_TIME, v); break;
                            case 'E': v=str.substring(1); put = table.put (DLS_S_EAS_DEACTIVATED, v); break;
                            case 'K': v=str.substring(1); put = table.put (DLS_HH_KEY_PRESSES, v); break;
                            case 'L': v=str.substring(1); put = table.put (DLS_S_GOOD_SCAN_COUNT, v); break;
                            case 'P': v=str.substring(1); put = table.put (DLS_S_HOURS_POWERED_COUNT, v); break;
                            case 'T': v=str.substring(1); put = table.put (DLS_HH_TRIGGER_PULLS, v); break;
                            case 'c': v=str.substring(1); put = table.put (DLS_S_SCALE_CALS, v); break;
                            case 'e': v=str.substring(1); put = table.put (DLS_S_EAS_MANUAL, v); break;
                            case 'l': v=str.substring(1); put = table.put (DLS_S_LASER_TIME, v); break;
                            case 'm': v=str.substring(1); put = table.put (DLS_S_MOTOR_TIME, v); break;
                            case 'z': v=str.substring(1); put = table.put (DLS_S_SCALE_ZEROS, v); break;
                        }
                    }
                }
            }
        }
        // These two fixed entries are added only on the path that queried the device.
        put = table.put(DLS_S_DEVICE_CATEGORY, "Scanner");
        put = table.put(DLS_S_INTERFACE, "RS232-SC");

        // The table is kept for returnStatistics, which reads it without any device traffic.
        hTable = table;
        log.out(this, "getStatistics");
        return table;
    }

    /**
     * Returns the table from the last getStatistics run that queried the device, or null before
     * any such run.
     */
    public Hashtable returnStatistics() throws DLSException
    {
        return hTable;
    }

    public void onDataReceived(byte [] inBuf, int inLen)
    {
        byte [] inBufData = null;
        byte [] bBuf = null;
        log.in(this, "onDataReceived");
        // parseMessages splits inBuf into frames in msgList using the configured receive trailer
        // and BCC setting.
        parseMessages(inBuf, deviceInfo.getRxTrailer(), deviceInfo.getUseBCC());
        deviceInfo.getDecodingType();
        Iterator it = msgList.iterator();
        while (it.hasNext())
        {
            byte [] tmpBuf = (byte [])it.next() ;
            // Frames no longer than CMD_POS are skipped, which keeps the fixed index reads below
            // inside the array.
            if (tmpBuf.length > CMD_POS)
            {
                // Frames addressed '3' or '2', or with 'p' at index 1, count as replies and wake
                // any thread waiting in sendSpecialMsg or sendRecord.
                if (tmpBuf[DST_POS]== '3' || tmpBuf[DST_POS]== '2' || tmpBuf[1] == 'p') {
                    synchronized (objSpecial) {
                        specialBuf = tmpBuf;
                        objSpecial.notifyAll();
                    }
                } else if (tmpBuf[DST_POS] == '0') {
                    switch (tmpBuf[CMD_POS])
                    {
                        case 0x33:
                            synchronized (objSpecial) {
                                specialBuf = tmpBuf;
                                objSpecial.notifyAll();
                            }
                            break;
                        case 0x38:
                            // A label frame must hold two identifier bytes after the command byte.
                            // Example: with no prefix, CMD_POS is 1, so the frame needs at least 4
                            // bytes.
                            if (tmpBuf.length < CMD_POS+3) break;
                            int type = extractBarcodeType(tmpBuf[CMD_POS+1], tmpBuf[CMD_POS+2]);
                            // the label follows its identifier (two bytes for the 'B' cases of this class)
                            LabelRow row = extractBarcodeType(new byte[] { tmpBuf[CMD_POS+1], tmpBuf[CMD_POS+2] });
                            // The label starts after the identifier length from the LabelRow
                            // lookup, or after 2 bytes when only the type lookup matched, or right
                            // after the command byte when neither did. Example: CMD_POS 1, 'B','3'
                            // and no row gives a label starting at index 4.
                            bBuf = extractBarcodeLabel(tmpBuf, CMD_POS+1 + (row != null ? row.getIdentifierLength() : type != 0 ? 2 : 0));
                            // longer labels map to the extended symbology type
                            switch (type) {
                             case SCAN_SDT_UPCA:
                                // Example: a 13-byte UPC-A label exceeds 12, so it is reported as
                                // SCAN_SDT_UPCA_S.
                                if (bBuf.length > 12) type = SCAN_SDT_UPCA_S;
                                break;
                             case SCAN_SDT_UPCE:
                                if (bBuf.length > 8) type = SCAN_SDT_UPCE_S;
                                break;
                             case SCAN_SDT_EAN8:
                                if (bBuf.length > 8) type = SCAN_SDT_EAN8_S;
                                break;
                             case SCAN_SDT_EAN13:
                                if (bBuf.length > 13) type = SCAN_SDT_EAN13_S;
                                break;
                            }
                            // deliver only the label when cooked data is configured
                            inBufData = tmpBuf;
                            // The property is read for every label and also overwrites the
                            // bSendCookedData field, so a change applies to the next label. With
                            // the default false, the whole frame goes out as the first argument.
                            DLSProperties options = DLSProperties.getInstance();
                            bSendCookedData = options.get("com.alrovel.jpos.service.ScannerService.sendCookedData", false);
                            if (bSendCookedData) {
                                inBufData = bBuf;
                            }
                            fireLabelReceivedEvent(inBufData, bBuf, type);
                            break;
                    }
                }
            }
        }
        // Clearing after the loop means the next call starts with only the frames parsed from its
        // own input.
        msgList.clear();
    }

}
