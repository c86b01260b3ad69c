package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.DLSState;
import com.alrovel.jpos.common.DLSStatistics;
import com.alrovel.jpos.service.DLSScannerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class Name: DLS8xxxScanner
 * Description: This class implements the DLS specific interpretation of the 8xxx Scanner data/commands.
 *
 * Example commands:
 * E (enable device)
 * D (disable device)
 * R (reset device)
 */
public class DLS8xxxScanner extends DLSScanner {
    /**
     * Field Name: private int CMD_POS
     * Description: Various commands come back with different formats, so this keeps track of the 
     * current layout.
     */
    private int CMD_POS = 0;

    /**
     * Field Name: private static final String ENABLE_CMD
     * Description: Enable Scanner.
     */
    private static final String ENABLE_CMD = "E";

    /**
     * Field Name: private static final String DISABLE_CMD
     * Description: Disable Scanner.
     */
    private static final String DISABLE_CMD = "D";

    /**
     * Field Name: private static final String RESET_CMD
     * Description: Reset Scanner.
     */
    private static final String RESET_CMD = "R";

    /**
     * Field Name: private static final String INFO_CMD
     * Description: Request for device information.
     */
    private static final String INFO_CMD = "i";

    /**
     * Field Name: private static final String HEALTH_CMD
     * Description: Request for health check.
     */
    private static final String HEALTH_CMD = "h";

    /**
     * Field Name: private static final String STATISTICS_CMD
     * Description: Request for device statistics.
     */
    private static final String STATISTICS_CMD = "s";

    /**
     * Field Name: private static final String BATTERY_INFO_CMD
     * Description: Request battery information
     */
    private static final String BATTERY_INFO_CMD = "#+OWI0\r\n";

    /**
     * Field Name: private static final String BIND_CMD
     * Description: Command to link scanner to base station
     */
    private static final String BIND_CMD = "\r\r$+RN0$-\r";

    /** -- Start of update variables -- **/
    // Response buffer filled by onDataReceived for the waiting sender.
    private byte[] sohBuf;
    
    // Empty byte array used to reset the response buffer.
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
    
    // Lock object to use with wait/notify (for mutual exclusion), along with the flag to let us know things are ready.
    private final Object objWaitSohBuf = new Object(); 
    private volatile boolean bFirmware = false;
    boolean bBatteryInfo = false;
    private volatile boolean SendingMessage = false;
    private final Object objWaitAck = new Object();

    public int returnType = 0;
    public int returnQty = 1;
    // -- End of update variables -- //

    /**
     * Field Name: private static final Logger LOG
     * Description: The logger.
     */
    private static final Logger LOG = LogManager.getLogger(DLS8xxxScanner.class);

    /**
     * Method Name: changeBaudRate
     * Description: This method will change the received baud rate on the scanner.
     * @param newBaud
     */
    @Override
    public void changeBaudRate(int newBaud) {
        // Do nothing
    }

    /**
     * Method Name: detectResetFinish
     * Description: Reset finish detected?
     * @return 
     */
    @Override
    public boolean detectResetFinish() {
        return true;
    }

    /**
     * Method Name: directIO
     * Description: This method performs the specific directIO functions.
     * @param command
     * @param data
     * @param object
     * @throws DLSException 
     */
    @Override
    public void directIO(int command, int[] data, Object object) throws DLSException {
        // Ignore directIO while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return;
        }
        String strResult = "Invalid Command";
        switch (command) {
            case -7:
                ((DLSScannerService) object).setScanner(this);
                LOG.trace("directIO (out)");
                return;
            case 320: {
                String sDispOne = (String) object;
                sendMsg("@" + sDispOne + "\r");
                strResult = "Single Line";
                }
                break;
            case 331:
                data[0] = returnQty;
                strResult = Integer.toString(returnQty);
                // reset returnQty
                returnQty = 1;
                break;
            case 332:
                data[0] = returnType;
                strResult = Integer.toString(returnType);
                break;
            case 333: {
                byte[] outBuf = (byte[]) object;
                sendMsg(outBuf);
                data[0] = 0;
                strResult = "Display Data";
                }
                break;
            case 334: {
                String sLabelData = object.toString();
                sendMsg("@" + sLabelData + "\r");
                strResult = "Response Sent";
                }
                break;
            case 335:
                data[0] = returnType;
                strResult = "Return Data";
                break;
            case 336:
                sendMsg(BATTERY_INFO_CMD);
                strResult = "Return Battery Data";
                break;
            default:
                break;
        }
        
        // if using a ByteArrayOutputStream, send decoded data
        if (object instanceof ByteArrayOutputStream) {
            try {
                ByteArrayOutputStream oBs = (ByteArrayOutputStream) object;
                oBs.reset();
                oBs.write(strResult.getBytes());
            } catch (IOException e) {
                LOG.error("Unable to return data to DIO caller - Are you passing in a ByteArrayOuputStream object?");
                LOG.error("directIO: ByteArrayOutputStream object write exception: ", e);
            } catch (ClassCastException ex) {
                LOG.error("directIO: Unable to return data to DIO caller - Are you passing in a ByteArrayOuputStream object?");
                LOG.error("directIO: Exception caught: ", ex);
            }
        }
    }

    /**
     * Method Name: disable
     * Description: This method disables the reading of data from the comm port.
     * @throws DLSException 
     */
    @Override
    public void disable() throws DLSException {
        // Do nothing while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return;
        }
        // Send the disable command (which doesn't generate a return).
        sendMsg(DISABLE_CMD);
        setState(DLSState.DISABLED);
    }

    /**
     * Method Name: disableBeep
     * Description: This method disables beeps on the DLS specific devices that support it.
     */
    @Override
    public void disableBeep() {
        // Do nothing.  This device does not support disabling beeps.
    }

    /**
     * Method Name: doHealthCheck
     * Description: This method performs the device Health Check.
     * @param timeout
     * @return 
     */
    @Override
    public boolean doHealthCheck(int timeout) throws DLSException {
        // Report healthy while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return true;
        }
        // Send the Heath Check command (which generates a health check data record).
        boolean bRc = true;
        byte[] buf = sendReceiveMsg(HEALTH_CMD, timeout);
        if (buf.length != 0)
        {
            logHealthCheck(buf);
        } else {
            LOG.error("Timeout on HealthCheck");
            bRc = false;
        }
        return bRc;
    }

    /**
     * Method Name: doSelfTest
     * Description: This method pulls a status.
     */
    @Override
    public void doSelfTest() {
        // Do nothing while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return;
        }
        bAlive = true;
        // Best way to detect if the device is still alive is to query
        // for its status. This is accomplished by sending a STATISTICS_CMD
        // request and then waiting for the response in the onDataReceived method.
        
        // Only devices that accept STATISTICS_CMD take part in self test
        if (scannerConfig.getCanAcceptStatisticsCmd()) {
            long elapsed = 0;
            synchronized (objWaitSohBuf) {
                
                sohBuf = EMPTY_BYTE_ARRAY;
                
                SendingMessage = true;
                sendMsg(STATISTICS_CMD); // Send request for statistics data.
                
                long start = System.nanoTime();
                try {
                    // The loop below mimics the Object.wait() call for the timeout duration,
                    // but it also returns early when SendingMessage == false.
                    do {
                        if (SendingMessage == false) {
                            break;
                        }
                        objWaitSohBuf.wait(nTimeout - elapsed);
                        elapsed = (System.nanoTime() - start) / 1000000;
                        
                    } while (elapsed < nTimeout);
                    
                } catch (InterruptedException ie) {
                    LOG.error("doSelfTest: Interrupted exception, ", ie);
                }
                
                // If an empty buffer is returned, then mark the device dead and fire a device error event.
                if (sohBuf.length == 0) {
                    bAlive = false;
                    fireDeviceErrorEvent(-116);
                }
            }
        }
    }

    /**
     * Method Name: enable
     * Description: This method enables the reading of data from the comm port.
     * @throws DLSException 
     */
    @Override
    public void enable() throws DLSException {
        // Do nothing while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return;
        }
        // Send the enable command (which doesn't generate a return).
        sendMsg(ENABLE_CMD);
        setState(DLSState.ENABLED);
    }

    /**
     * Method: enableBeep
     * Description: This method enables beeps on the DLS specific devices that support it.
     */
    @Override
    public void enableBeep() {
        // Do nothing.  This device does not support enabling beeps.
    }

    /**
     * Method Name: extractLocalBarcodeLabel
     * Description: This method extracts the barcode label inside of the data packet.
     * @param inBuf
     * @param offset
     * @return 
     */
    private byte[] extractLocalBarcodeLabel(byte[] inBuf, int offset) {
        int start = 1;
        switch (inBuf[offset]) {
            case 'F':
                if (inBuf[offset + 1] == 'F') {
                    start = 2; // Skip past second character.
                }
                break;
            case 'R':
                start = 2; // Raw: skip past second character
                break;
            case 'B':
                start = 2; // Raw: skip past second character
                break;
        }
        byte[] buf = new byte[inBuf.length - 1 - (start + offset)];
        int j = 0;
        for (int i = (start + offset); i < (inBuf.length - 1); i++) {
            buf[j++] = inBuf[i];
        }
        return buf;
    }

    /**
     * Method Name: extractLocalBarcodeType
     * Description: This method converts the barcode type byte into an int.
     * @param b1
     * @param b2
     * @return 
     */
    private int extractLocalBarcodeType(byte b1, byte b2) {
        int nType = 0;
        switch (b1) {
            case 'A':
                nType = 104;
                break;
            case 'B':
                nType = 103;
                break;
            case 'C':
                nType = 102;
                break;
            case 'E':
                nType = 131;
                break;
            case 'H':
                nType = 105;
                break;
            case 'I':
                nType = 106;
                break;
            case 'K':
                nType = 110;
                break;
            case 'L':
                nType = 109;
                break;
            case 'M':
                nType = 108;
                break;
            case 'N':
                nType = 107;
                break;
            case 'O':
                nType = 501;
                break;
            case 'P':
                nType = 120;
                break;
        }
        return nType;
    }

    /**
     * Method Name: getStatistics
     * Description: This method pulls the status, health, and device
     * statistics, which is saved into the statistics class variable 
     * for retrieval in the DLSService class.
     * @return
     * @throws DLSException 
     */
    @Override
    public HashMap<String, Object> getStatistics() throws DLSException {
        LOG.trace("getStatistics (in)");
        // Initialize where we save our statistics until we pass it to the DLS Service class.
        HashMap<String, Object> table = new HashMap<String, Object>();
        
        // Return an empty table while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            LOG.warn("Firmware update in progress. Cannot pull i-h-s during firmware update.");
            LOG.trace("getStatistics (out)");
            return table;
        }
        
        // Only devices that accept STATISTICS_CMD take part in doc type data
        if (!scannerConfig.getCanAcceptStatisticsCmd()) {
            LOG.warn("Scanner does not support i-h-s data.");
            LOG.trace("getStatistics (out)");
            return table;
        }
        
        // Get an instance of our statistics class.  This will be
        // used to parse the raw data and retrieve the statistics.
        DLSStatistics stats = DLSStatistics.getInstance();
        
        // Save the current state of the scanner, so we can return to it
        // after gathering the device information.
        DLSState startingState = getState();
        if (startingState != DLSState.ENABLED) {
            enable();
        }
        byte[] buf;
        String strInfoString;
        String[] strInfo;
        
        // Send an information command
        buf = sendReceiveMsg(INFO_CMD);
        if (buf.length == 0) {
            throw new DLSException(-2147483640, "Error retrieving Information");
        }
        
        // The data is returned to us in a string table.  We get the entire
        // packet back and then break it up into a more useful array
        strInfoString = new String(buf);
        strInfo = strInfoString.split("\u0003");
        
        // Parse each element of the string to determine the various states.
        String str, truncated, truncated2;
        for (int i = 0; i < strInfo.length; i++) {
            str = strInfo[i];
            // First we remove all control characters
            truncated = str.replaceAll("\\p{Cntrl}", "");
            // Then we remove the prefix string (just in case)
            truncated2 = truncated.replaceAll("Sp<", "");
            
            if (truncated2.length() > 1) {
                stats.parseInfo(table, truncated2.substring(0, 1), truncated2.substring(1));
            }
        }
        
        // Send a statistics command
        buf = sendReceiveMsg(STATISTICS_CMD);
        if (buf.length == 0) {
            throw new DLSException(-2147483640, "Error retrieving Statistics");
        }
        
        // The data is returned to us in a string table.  We get the entire
        // packet back and then break it up into a more useful array
        strInfoString = new String(buf);
        strInfo = strInfoString.split("\u0003");
        
        // Parse each element of the string to determine the various states.
        for (int i = 0; i < strInfo.length; i++) {
            str = strInfo[i];
            // First we remove all control characters
            truncated = str.replaceAll("\\p{Cntrl}", "");
            // Then we remove the prefix string (just in case)
            truncated2 = truncated.replaceAll("Sp<", "");
            
            if (truncated2.length() > 1) {
                stats.parseStatistic(table, truncated2.substring(0, 1), truncated2.substring(1));
            }
        }
        
        // Send a health check command
        buf = sendReceiveMsg(HEALTH_CMD);
        if (buf.length == 0) {
            throw new DLSException(-2147483640, "Error retrieving Health");
        }
        
        // The data is returned to us in a string table.  We get the entire
        // packet back and then break it up into a more useful array
        strInfoString = new String(buf);
        strInfo = strInfoString.split("\u0003");
        
        // Parse each element of the string to determine the various states.
        for (int i = 0; i < strInfo.length; i++) {
            str = strInfo[i];
            // First we remove all control characters
            truncated = str.replaceAll("\\p{Cntrl}", "");
            // Then we remove the prefix string (just in case)
            truncated2 = truncated.replaceAll("Sp<", "");
            
            if (truncated2.length() > 1) {
                stats.parseHealth(table, truncated2.substring(0, 1), truncated2.substring(1));
            }
        }
          
        table.put("DeviceCategory", "Scanner");
        table.put("Interface", "RS232");
        
        // Save our local buffer to the global variable.
        statistics = table;
        
        // Restores the scanner to its original state.
        if (startingState != DLSState.ENABLED) {
            disable(); // Original state was disabled
        }
        LOG.trace("getStatistics (out)");
        return table;
    }

    /**
     * Method Name: hasStatisticsReporting
     * @return 
     */
    @Override
    public boolean hasStatisticsReporting() {
        return scannerConfig.getCanAcceptStatisticsCmd();
    }

    /**
     * Method Name: isAlive
     * Description: If a device is alive and well.
     * @return 
     */
    @Override
    public boolean isAlive() {
        // Skip the self test while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return bAlive;
        }
        doSelfTest();
        return bAlive;
    }

    /**
     * Method Name: onDataReceived
     * Description: This method is called once the read thread receives data 
     * from the comm port.  The method will parse the data and fire
     * the appropriate DLS events.
     * @param inBuf
     * @param inLen
     */
    @Override
    public void onDataReceived(byte[] inBuf, int inLen) {
        LOG.trace("onDataReceived (in): " + inLen);
        // Validate params.  The combination of a valid buffer AND
        // non-zero length must be received for any further processing.
        DLSDeviceInfo oInfo = getDeviceInfo();
        if (inBuf == null || inLen == 0) {
            // Null or empty buffer received.  Log it and stop further processing.
            LOG.error("onDataReceived called with null or empty buffer.");
            LOG.trace("onDataReceived (out)");
            return;
        }
        LOG.debug("onDataReceived: inBuf = " + new String(inBuf));
        // First check to see if "firmware" is true.  If it
        // is then this data must be an ACK or NAK, so handle
        // the data here
        if (bFirmware) {
            synchronized(objWaitAck) {
                nResponse = inBuf[0];

                bFirmware = false;
                objWaitAck.notifyAll(); // Notifies sendRecord that the ACK/NAK has arrived.
                LOG.trace("onDataReceived (out)");
                return;
            }
        } 
        // convert message to string and parse for commands and labels
        String value;
        value = new String(inBuf);
        
        if (bBatteryInfo) {
            // Log message cleanly to server
            LOG.debug("onDataReceived battery stats: " + sep + value);
        }
        
        LOG.debug("onDataReceived:" + value);
        
        if (SendingMessage) {
            synchronized(objWaitSohBuf) {
                SendingMessage = false;
                sohBuf = Arrays.copyOf(inBuf, inBuf.length);
                
                // Sends a signal that the command expecting a response has been fulfilled.
                objWaitSohBuf.notifyAll();
            }
            
            // Stop processing if this was an Ack from a send command
            if (inBuf[0] == 0x01) {
                LOG.trace("onDataReceived (out)");
                return;
            }
        }
        
        // Process as a label.
        byte[] tmpBuf = inBuf;
        byte pre = oInfo.getRxPrefix();
        if (tmpBuf.length > 2) {
            if (pre == tmpBuf[0]) {
                CMD_POS = 1;
            }
            
            // parse label information for devices type and quantity
            String str = new String(tmpBuf);
            String[] pieces = str.split("%");
            if (pieces.length > 2 && pieces[2].contains("Q1.2")) {
                try {
                    returnQty = Integer.parseInt(pieces[1].substring(1));
                } catch (NumberFormatException e) {
                    returnQty = 0;
                }
            } else {
                returnQty = 0;
            }
            
            switch (pieces[pieces.length - 1].charAt(0)) {
                case 'E':
                    returnType = 3;
                    // Replace barcode input with ESC
                    str = "ESC";
                    tmpBuf = str.getBytes();
                    pieces = new String[] { str };
                    break;
                case 'I':
                    returnType = 4;
                    // Replace barcode input with INQ
                    str = "INQ";
                    tmpBuf = str.getBytes();
                    pieces = new String[] { str };
                    break;
                case 'V':
                    returnType = 1;
                    break;
                case 'O':
                    returnType = 5;
                    break;
                case 'K':
                    returnType = 2;
                    break;
                default:
                    break;
            }
            
            DLSProperties options = DLSProperties.getInstance();
            
            bSendCookedData = options.getSendCookedData();
            if (bSendCookedData) {
                tmpBuf = pieces[0].getBytes();
            }
            
            // tmpBuf now contains the label data
            // pieces[0] now contains the decoded label
            
            int nType = returnType;

            String strTmpBuf = new String(tmpBuf);
            LOG.debug("onDataReceived (Label):" + strTmpBuf);
            if (strTmpBuf.contains("INQ") || strTmpBuf.contains("ESC")) {
                LOG.debug("onDataReceived: found INQ or ESC in label data");
                fireLabelReceivedEvent(tmpBuf, tmpBuf, nType);
            } else {
                fireLabelReceivedEvent(tmpBuf, pieces[0].getBytes(), nType);
            }
        }
        
        msgList.clear();
        LOG.trace("onDataReceived (out)");
    }

    /**
     * Method Name: reportConfiguration
     * Description: This method is called to retrieve the scanner configuration.
     * @return 
     */
    @Override
    public DLSScannerConfig reportConfiguration() {
        LOG.trace("reportConfiguration (in)");
        LOG.trace("reportConfiguration (out)");
        return scannerConfig;
    }

    /**
     * Method Name: reset
     * Description: This method sends a reset command to the device.
     * @throws DLSException 
     */
    @Override
    public void reset() throws DLSException {
        // Do nothing while a firmware update is in progress.
        if (DLSJposConst.updateInProgress) {
            return;
        }
        // Send the reset command to the device
        sendMsg(RESET_CMD);
    }

    /**
     * Method Name: sendJoin
     * Description: This method sends the bind command to the device.
     * @return 
     */
    @Override
    public int sendJoin() {
        LOG.trace("sendJoin (in)");
        int sentBytes = sendMsg(BIND_CMD);
        LOG.trace("sendJoin (out): " + sentBytes);
        return sentBytes;
    }

    /**
     * Method Name: sendMessage
     * Description: This method is not supported by this device.
     * @return 
     */
    @Override
    public int sendMessage(String sMsg) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Method Name: sendMsg
     * Description: This method sends the messages to the device.
     * All sends go through this method so that we can perform
     * pre/post send processing.
     * @param msg
     * @return 
     */
    @Override
    protected int sendMsg(String msg) {
        return port.sendData(msg);
    }
    
    /**
     * Method Name: sendMsg
     * Description: This method sends the messages to the device.
     * All sends go through this method so that we can perform
     * pre/post send processing.
     * @param buf
     * @return 
     */
    protected int sendMsg(byte[] buf) {
        return port.sendData(buf);
    }

    /**
     * Method Name: sendReceiveMsg
     * Description: This method will send a message to the device and wait for a response.
     * @param msg 
     */
    protected byte[] sendReceiveMsg(String msg) {
        return sendReceiveMsg(msg, nTimeout);
    }
    
    /**
     * Method Name: sendReceiveMsg
     * Description: This method will send a message to the device and wait for a response.
     * @param msg
     * @param timeout 
     */
    protected byte[] sendReceiveMsg(String msg, int timeout) {
        long elapsed = 0; // Total time elapsed in milliseconds
        synchronized (objWaitSohBuf) {
            
            sohBuf = EMPTY_BYTE_ARRAY;
            
            SendingMessage = true;
            sendMsg(msg); // Send the request.
            
            long start = System.nanoTime();
            try {
                // The loop below mimics the Object.wait() call for the timeout duration,
                // but it also returns early when SendingMessage == false.
                do {
                    if (SendingMessage == false) {
                        break;
                    }
                    objWaitSohBuf.wait(timeout - elapsed);
                    elapsed = (System.nanoTime() - start) / 1000000;
                    
                } while (elapsed < timeout);
                
            } catch (InterruptedException ie) {
                LOG.error("sendReceiveMsg: Interrupted exception, ", ie);
            }
            return Arrays.copyOf(sohBuf, sohBuf.length);
        }
    }

    /**
     * Method Name: sendRecord
     * Description: This method sends a record and waits for it to be ACK/NACKED
     * @param sRecord
     * @return 
     */
    @Override
    public int sendRecord(String sRecord) {
        LOG.trace("sendRecord (in): " + sRecord);
        long timeout = getRecordTimeout();
        long elapsed = 0; // Total time elapsed in milliseconds
        int resp;
        synchronized (objWaitAck) {
            bFirmware = true;
            nResponse = NRESP;
            sendMsg(sRecord);
            long start = System.nanoTime();
            try {
                // The loop below mimics the Object.wait() call for the timeout duration,
                // but it also returns early when bFirmware == false.
                do {
                    if (bFirmware == false) {
                        break;
                    }
                    objWaitAck.wait(timeout - elapsed);
                    elapsed = (System.nanoTime() - start) / 1000000;
                } while (elapsed < timeout);
            } catch (InterruptedException ie) {
                LOG.error("sendRecord: Interrupted exception, ", ie);
            }
            resp = nResponse;
        }
        LOG.trace("sendRecord (out): " + resp);
        return resp;
    }

    /**
     * Method Name: updateConfiguration
     * Description: This method will send commands to the device to update the configuration.
     */
    @Override
    public void updateConfiguration() {
        // Nothing to do.
    }

}
