package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * DLS implementation of jpos.BarcodeScanner for virtual serial scanner class.
 *
 */
public class DLSVirtualSerialScanner extends DLSScanner implements DLSJposConst {

    /**
     * This is the index of the two type bytes in a received message. onDataReceived sets it to 1
     * when the message starts with the configured Rx prefix.
     */
    protected int CMD_POS = 0;
    protected static final String healthRequestCmd = "h";
    protected static final String statisticsCmd = "s";
    /**
     * This counts the chunks received since an SOH-framed response began. A nonzero value keeps
     * routing input to the framed-response branch.
     */
    protected int nWaitingOnEot = 0;
    protected byte[] sohBuf;
    protected final Object objWaitSohBuf = new Object();
    protected boolean bFirmware = false;
    protected boolean bIsEnabled = false;
    protected final Object objWaitAck = new Object();
    public int returnType = 0;
    public int returnQty = 0;
    String decodeType = null;
    DataPumpThread dpt = new DataPumpThread();

    public DLSVirtualSerialScanner() {
        super();
        // pleaseWait is set before start, so the pump thread parks in its wait loop and sends no
        // sample labels until enable() clears the flag. As a daemon it does not keep the JVM alive.
        dpt.pleaseWait = true;
        dpt.setDaemon(true);
        dpt.start();
    }

    protected int sendMsg(String msg) {
        return 0;
    }

    protected int sendMsg(byte[] buf) {
        return 0;
    }

    protected byte[] sendReceiveMsg(String msg) {
        sohBuf = null;
        return sohBuf;
    }

    //----- DLS base class interface methods follow -----------------------------
    /**
     * Send information back to the hardware device.  The virtual device
     * does not transmit anything and always reports 0xFF.
     *
     * @param sRecord String which the device is expecting to receive on host request.
     * @return Response code.
     */
    public int sendRecord(String sRecord) {
        log.in(this, "sendRecord");
        // This arms onDataReceived to treat the next incoming chunk as the firmware reply.
        bFirmware = true;
        nResponse = NRESP;
        log.out(this, "sendRecord: " + nResponse);
        return nResponse;
    }

    /**
     * Enable the device so it will report data on a hardware barcode event.
     *
     * @throws DLSException
     */
    public void enable() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        bIsEnabled = true;
        // The flag is changed and notify is called under the thread's own monitor. This way the
        // pump thread cannot miss the wakeup between checking pleaseWait and calling wait().
        synchronized (dpt) {
            dpt.pleaseWait = false;
            dpt.notify();
        }
    }

    /**
     * Disable the device. Disabled causes it not to report data.  Does not power down.
     *
     * @throws DLSException
     */
    public void disable() throws DLSException
    {
        if (log.getFWBusy())
        {
            return;
        }

        dpt.bNotAllDone = false;
        bIsEnabled = false;
        synchronized (dpt)
        {
            // The pump thread checks pleaseWait only before each one-second sleep. A sample
            // already in that sleep is still delivered once after disable() returns.
            dpt.pleaseWait =  true;
        }
    }

    /**
     * Reset the device.
     *
     * @throws DLSException
     */
    public void reset() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
    }

    /** Enable beeper feedback on good scan. */
    public void enableBeep() {
        if (log.getFWBusy()) {
            return;
        }
    }

    /** Disable beeper feedback on good scan. */
    public void disableBeep() {
    }

    /** Issue an internal self-test.
     * Called by {@link #isAlive}.
     */
    public void doSelfTest() {
        if (log.getFWBusy()) {
            return;
        }

        // bAlive starts out true. Only a statistics-capable configuration that gets no reply in
        // time can make it false.
        bAlive = true;

        if (scannerConfig.getCanAcceptStatisticsCmd()) {
            // The monitor is held while sohBuf is cleared and during the wait. wait releases the
            // monitor, so onDataReceived can enter, set sohBuf and call notifyAll. Clearing it
            // first keeps an old frame from counting as the reply.
            synchronized (objWaitSohBuf) {
                sohBuf = null;

                int[] tempBuf = {0x0001, 0x0002, 0x0050, 0x0031, 0x0032, 0x0003, 0x0002,
                    0x004C, 0x0031, 0x0003, 0x0002, 0x0043, 0x00FF, 0x00FF, 0x00FF,
                    0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF,
                    0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF,
                    0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x00FF, 0x0003, 0x0004};

                ByteBuffer byteBuffer = ByteBuffer.allocate(4 * tempBuf.length);
                IntBuffer intBuffer = byteBuffer.asIntBuffer();
                intBuffer.put(tempBuf);

                byteBuffer.array();

                // The virtual device answers at once: the frame, one byte per entry, comes in
                // through the wire path as a reply would, which sets sohBuf.
                byte[] frame = new byte[tempBuf.length];
                for (int i = 0; i < tempBuf.length; i++) {
                    frame[i] = (byte) tempBuf[i];
                }
                onDataReceived(frame, frame.length);

                try {
                    // A timeout of 0 waits with no limit. If the thread is interrupted, bAlive
                    // stays true and no error event is fired.
                    if (sohBuf == null) {
                        objWaitSohBuf.wait(nTimeout);
                    }
                    if (sohBuf == null) {
                        bAlive = false;
                        // device response timeout
                        fireDeviceErrorEvent(-116);
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    /**
     * Health check; the virtual device always reports healthy.
     *
     * @throws DLSException
     */
    public boolean doHealthCheck() throws DLSException {
        if (log.getFWBusy()) {
            return true;
        }

        return (true);
    }

    /**
     * Check if the device is alive.
     *
     * @return Boolean indicating device is alive.
     */
    public boolean isAlive() {
        // While the firmware is busy, no self-test runs and the last known state is returned.
        if (log.getFWBusy()) {
            return bAlive;
        }

        doSelfTest();
        return bAlive;
    }

    /**
     * Sets the firmware baud rate; nothing to send for the virtual device.
     *
     */
    public void setFirmwareBaudRate() {
        log.in(this, "setFirmwareBaudRate");

        log.out(this, "setFirmwareBaudRate");
    }

    /**
     * Restores the baud rate; nothing to send for the virtual device.
     *
     */
    public void restoreBaudRate() {
        log.in(this, "restoreBaudRate");

        log.out(this, "restoreBaudRate");
    }

    /**
     * Updates the device configuration; nothing to send for the virtual device.
     *
     */
    public void updateConfiguration() {
        log.in(this, "updateConfiguration");

        log.out(this, "updateConfiguration");
    }

    /**
     * Read basic scanner configuration settings.
     *
     * @return DLSScannerConfig object that contains the basic
     * scanner configuration information.
     */
    public DLSScannerConfig reportConfiguration() {
        log.in(this, "reportConfiguration");
        log.out(this, "reportConfiguration");
        return scannerConfig;
    }

    /**
     * Performs a device-specific action on the virtual scanner device.
     */
    public void directIO(int command, int[] data, Object object) throws DLSException {
        if (log.getFWBusy()) {
            return;
        }

        String strResult = "Invalid Command";

        // Commands 331, 332 and 335 write to data[0], so data needs at least one element. Command
        // 320 expects a String, 333 a byte[], and 334 an array whose runtime type is String[] with
        // at least two entries. Unknown commands are ignored without error.
        switch (command) {
            case 320:

                String sDispOne = (String) object;
                sendMsg("@" + sDispOne + "\r");
                strResult = "Single Line";
                break;

            case 331:
                data[0] = this.returnQty;
                break;

            case 332:
                data[0] = this.returnType;
                break;

            case 333:

                byte[] outBuf = (byte[]) object;
                sendMsg(outBuf);
                strResult = "Display Data";
                break;
            case 334:

                Object[] inObject = (Object[]) object;

                String[] inStringArray = (String[]) inObject;
                // The two lines are joined with no separator; for example, "AB" and "CD" become
                // "@ABCD\r".
                sendMsg("@" + inStringArray[0] + inStringArray[1] + "\r");
                strResult = "Double Line";
                break;

            case 335:
                data[0] = this.returnType;
                strResult = "Return Data";
                break;

            default:
                break;
        }
    }

    /**
     * Determines if the device (scanner, cc talk, etc) supports the 's'(statistics).
     *
     * @return boolean true if the device supports getting Statistics, otherwise false.
     */
    public boolean hasStatisticsReporting() {
        if (!scannerConfig.getCanAcceptStatisticsCmd()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns simulated statistics for the virtual device.
     *
     * @return Hashtable of statistic names to values.
     */
    public Hashtable getStatistics() throws DLSException {
        // load a hashtable
        Hashtable table = new Hashtable();
        // This entry is always present, holding "NA" when the firmware is busy or statistics are
        // not supported. Later puts with the same key replace it.
        Object put = table.put(DLS_S_GOOD_SCAN_COUNT, "NA");

        if (log.getFWBusy()) {
            return table;
        }

        if (this.scannerConfig.getCanAcceptStatisticsCmd()) {

            String[] strInfo = null;
            String str = null;
            String truncated = null;
            int i = 0;

            put = table.put(DLS_HH_RADIO_VERSION, "R96-0000");
            put = table.put(DLS_HH_RADIO_APP_VERSION, "R96-0001");
            put = table.put(DLS_S_MODEL_NAME, "1234-567-890");
            put = table.put(DLS_S_SCANNER_BOARD_SERIAL, "SN00011122233");
            put = table.put(DLS_HH_MODEL_NAME, "VirtualSerialScanner");
            put = table.put(DLS_HH_BASE_SERIAL_NUMBER, "SN00011122232");
            put = table.put(DLS_HH_BASE_APP_VERSION, "R96-0002");
            put = table.put(DLS_HH_BATTERY_CHG_CYCLES, "24");
            put = table.put(DLS_HH_TRIGGER_PULLS, "100");
            put = table.put(DLS_HH_KEY_PRESSES, "32");
            put = table.put(DLS_HH_LASER_ON_TIME, "45");
            put = table.put(DLS_S_GOOD_SCAN_COUNT, "123");
            put = table.put(DLS_HH_BASE_HOURS_POWERED_COUNT, "123");

            // These puts replace values set above: the model name ends as "VirtualSerialScanner",
            // the board serial as "SN00011122230", and the good scan count as "1234".
            put = table.put(DLS_S_MODEL_NAME, "VirtualSerialScanner");
            put = table.put(DLS_S_SERIAL_NUMBER, "SN00011122231");
            put = table.put(DLS_S_SCANNER_BOARD_SERIAL, "SN00011122230");
            put = table.put(DLS_S_FIRMWARE_VERSION, "R96-0003");
            put = table.put(DLS_S_SCANNER_REVISION, "1.23");
            put = table.put(DLS_S_SCANNER_CONFIG_FILE_ID, "R96-0004");

            put = table.put(DLS_S_SCANNER_BOOT_ROM_ID, "R96-0005");
            put = table.put(DLS_S_UNIVERSAL_ROM_ID, "R96-0006");
            put = table.put(DLS_S_UNIVERSAL_BOOT_ROM_ID, "R96-0006");
            put = table.put(DLS_S_SCALE_INFO, "ScaleInfo");
            put = table.put(DLS_S_DISPLAY_VERSION, "R96-0007");
            put = table.put(DLS_S_EAS_VERSION, "2.34");
            put = table.put(DLS_S_SCANNER_INTERFACE, "VIRTUAL");

            put = table.put(DLS_S_SCANNER_TIME, "101");
            put = table.put(DLS_S_HOURS_POWERED_COUNT, "122");
            put = table.put(DLS_S_LASER_TIME, "66");
            put = table.put(DLS_S_GOOD_SCAN_COUNT, "1234");
            put = table.put(DLS_S_SCALE_ZEROS, "9");
            put = table.put(DLS_S_SCALE_CALS, "5");
            put = table.put(DLS_S_SCALE_CAL_TIME, "223");
            put = table.put(DLS_S_EAS_DEACTIVATED, "44");
            put = table.put(DLS_S_EAS_MANUAL, "22");

            put = table.put(DLS_S_MOTOR_HEALTH, "OK");        // motor health
            put = table.put(DLS_S_V_LASER_HEALTH, "OK");        // laser health
            put = table.put(DLS_S_H_LASER_HEALTH, "OK");        // laser health
            put = table.put(DLS_S_SCALE_HEALTH, "NA");        // scale health
            put = table.put(DLS_S_REMOTE_DISPLAY_HEALTH, "NA");        // remote display health
            put = table.put(DLS_S_EAS_HEALTH, "OK");        // eas health
            put = table.put(DLS_S_CAMERA_HEALTH, "OK");        // camera health
            put = table.put(DLS_HH_RADIO_HEALTH, "OK");        // radio health

            // device specific fields
            put = table.put(DLS_S_DEVICE_CATEGORY, "Scanner");

            put = table.put(DLS_S_INTERFACE, "VIRTUAL");

            // log the statistics when scanning for scanner info
            scannerInfo(table);
        }

        return table;
    }

    /**
     * Method <code>onDataReceived</code> is called when data has been
     * sucked in by derivatives of many that can sniff wire data
     *
     * @param inBuf a <code>byte[]</code> value
     * @param inLen an <code>int</code> value
     */
    public void onDataReceived(byte[] inBuf, int inLen) {
        // The order of the routes matters. While sendRecord has armed bFirmware, the next chunk is
        // taken as a one-byte reply and is never parsed as a label or an SOH frame.
        if (this.bFirmware) {
            log.in(this, "onDataReceived");
            synchronized (objWaitAck) {
                // The first byte is read as a signed Java byte, so any reply of 0x80 or above
                // becomes negative; for example, 0xFF arrives as -1, not 255.
                nResponse = (int) inBuf[0];
                bFirmware = false;
                log.out(this, "onDataReceived:" + nResponse);
                objWaitAck.notify();
            }
        } else if ((bs.size() == 0 && inBuf[0] == 1) || nWaitingOnEot > 0) {
            // SOH-framed response, collected until EOT
            synchronized (objWaitSohBuf) {
                nWaitingOnEot++;
                // Byte 4 (EOT) ends a framed response.
                parseMessages(inBuf, (byte) 4);
                if (msgList.size() > 0) {
                    nWaitingOnEot = 0;
                    // Only the first completed frame is kept; any further frames in msgList are
                    // dropped.
                    sohBuf = (byte[]) msgList.get(0);
                    msgList.clear();
                    objWaitSohBuf.notifyAll();
                } else {
                    // After 31 chunks with no EOT, the partial frame is discarded so later input
                    // is not treated as framed forever. A waiter in doSelfTest then ends by its
                    // own timeout.
                    if (nWaitingOnEot > 30) {
                        nWaitingOnEot = 0;
                        bs.reset();
                        msgList.clear();
                    }
                }
            }
        } else {
            // just a basic barcode over the wire
            parseMessages(inBuf, deviceInfo.getRxTrailer());
            if (!bIsEnabled)
            { // ignore a bogus input barcode
                if (!msgList.isEmpty()) {
                    sohBuf = (byte[]) msgList.get(0);
                }
                msgList.clear();
                return;
            }
            decodeType = deviceInfo.getDecodingType();
            Iterator it = msgList.iterator();
            while (it.hasNext()) {
                byte[] tmpBuf = (byte[]) it.next();
                byte pre = deviceInfo.getRxPrefix();
                // Messages of two bytes or fewer are skipped, since the type needs two bytes.
                if (tmpBuf.length > 2) {
                    if (pre == tmpBuf[0]) {
                        CMD_POS = 1;
                    }

                    // With a prefix present, the type bytes move one place right.
                    int nType = extractBarcodeType(tmpBuf[CMD_POS], tmpBuf[CMD_POS + 1]);
                    byte[] barcode = extractBarcodeLabel(tmpBuf, 0);

                     // Check for supplemental
                    switch (nType)
                    {
                        case SCAN_SDT_UPCA:
                            // UPC-A, supplemental 5 or 2 digits
                            if (barcode.length > 12)
                            {
                                nType = SCAN_SDT_UPCA_S;
                                log.log(this,"bar code type = SCAN_SDT_UPCA_S");
                            }
                            break;
                        case SCAN_SDT_UPCE:
                            // UPC-E, supplemental 5 or 2 digits
                            if (barcode.length > 8)
                            {
                                nType = SCAN_SDT_UPCE_S;
                                log.log(this,"bar code type = SCAN_SDT_UPCE_S");
                            }
                            break;
                        case SCAN_SDT_EAN8:
                            // EAN-8, supplemental 5 or 2 digits
                            if (barcode.length > 8)
                            {
                                nType = SCAN_SDT_EAN8_S;
                                log.log(this,"bar code type = SCAN_SDT_EAN8_S");
                            }
                            break;
                        case SCAN_SDT_EAN13:
                            // EAN-13, supplemental 5 or 2 digits
                            if (barcode.length > 13)
                            {
                                nType = SCAN_SDT_EAN13_S;
                                log.log(this,"bar code type = SCAN_SDT_EAN13_S");
                            }
                            break;
                        default: break;
                    }
                          // check if they want all data or just the encoded data
                    DLSProperties options = DLSProperties.getInstance();
                    // This defaults to true. In that case the raw buffer is replaced by the
                    // decoded label, so both event arguments are the same array.
                    boolean bSendCookedData = options.get ("com.alrovel.jpos.service.ScannerService.sendCookedData", true);

                    if (bSendCookedData)
                    {
                        tmpBuf = barcode;
                    }

                    // tmpBuf - raw - suitable to send to the driver host application
                    // barcode - cooked - a pure decoded barcode_data
                    this.fireLabelReceivedEvent(tmpBuf, barcode, nType);
                }
            }
            // msgList is cleared so the next call does not fire these labels again.
            msgList.clear();
        }
    }
//===========================================================================

    private int extractLocalBarcodeType(byte b1, byte b2) {
        int nType = 0;

        switch ((char) b1) {
            case 'A':
                nType = 104;
                log.log(this, "bar code type = SCAN_SDT_EAN13");
                break;
            case 'B':
                nType = 103;
                log.log(this, "bar code type = SCAN_SDT_EAN8");
                break;
            case 'C':
                nType = 102;
                log.log(this, "bar code type = SCAN_SDT_UPCE");
                break;
            case 'E':
                nType = 131;
                log.log(this, "bar code type = SCAN_SDT_GS1DATABAR");
                break;
            case 'H':
                nType = 105;
                log.log(this, "bar code type = SCAN_SDT_TF");
                break;
            case 'I':
                nType = 106;
                log.log(this, "bar code type = SCAN_SDT_ITF");
                break;
            case 'K':
                nType = 110;
                log.log(this, "bar code type = SCAN_SDT_Code128");
                break;
            case 'L':
                nType = 109;
                log.log(this, "bar code type = SCAN_SDT_Code93");
                break;
            case 'M':
                nType = 108;
                log.log(this, "bar code type = SCAN_SDT_Code39");
                break;
            case 'N':
                nType = 107;
                log.log(this, "bar code type = SCAN_SDT_Codabar");
                break;
            case 'O':
                nType = 501;
                log.log(this, "bar code type = SCAN_SDT_OTHER");
                break;
            case 'P':
                nType = 120;
                log.log(this, "bar code type = SCAN_SDT_EAN128");
                break;
            default:
                break;
        }
        // Letters not listed return 0.
        return nType;
    }

    private byte[] extractLocalBarcodeLabel(byte[] inBuf, int offset) {
        // The identifier is one byte, or two for 'B', "FF" and 'R'. The last byte is always
        // dropped; for example, "A123\r" (5 bytes, start 1) yields "123". inBuf must be longer
        // than start + offset, or the array size goes negative.
        int start = 1;
        switch ((char) inBuf[offset]) {
            case 'B':
                start = 2;
                break;
            case 'F':
                if ((char) inBuf[offset + 1] == 'F') {
                    start = 2;
                } else {
                    start = 1;
                }
                break;

            case 'R':
                start = 2;
                break;
            default:
                start = 1;
        }

        byte[] buf = new byte[inBuf.length - 1 - (start + offset)]; // dont want trailing CR
        int j = 0;
        for (int i = start + offset; i < inBuf.length - 1; i++) {
            buf[j++] = inBuf[i];
        }

        return buf;
    }

//===========================================================================
    /**
     * Formats the statistics as key = value lines, appends a creation date
     * and writes the result to the scanner info file.
     *
     * @param scanHT statistics table.
     * @return String in key=value pairs separated by "\r\n"  e.g. "key" + " = " +  value + "\r\n"
     * @invariant scanHT should not be null.
     */
    public String scannerInfo(Hashtable scanHT) {
        String msg = new String();

        String[] stats = new String[reqStatsHH.length];
        System.arraycopy(reqStatsHH, 0, stats, 0, reqStatsHH.length);

        String pad = new String(" = ");

        // and use them in the order needed
        int sortIndex = 0;
        boolean testIt = false;

// get value from the look-up table
        for (sortIndex = 0; sortIndex < sStatsList.length; sortIndex++) {
            testIt = scanHT.containsKey(sStatsList[sortIndex]);
            if (testIt) {
                msg += sStatsList[sortIndex] + pad + ((String) scanHT.get(sStatsList[sortIndex])) + "\r\n";
            }
        }

        DateFormat fDateFormat =
                DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM,
                DateFormat.MEDIUM);
        Date now = new Date();
        String date_out = fDateFormat.format(now);
        msg += "\r\nCreation date: \t" + date_out + "\r\n";

        try {
            DLSProperties options = DLSProperties.getInstance();
            String scannerInfoFilename = options.get("com.alrovel.jpos.common.ScannerService.ScannerInfoFilename", "scannerinfo.txt");

            File scannerInfoFile = new File(scannerInfoFilename);
            // The FileWriter overwrites any existing content. A relative name resolves against the
            // working directory.
            scannerInfoFile.createNewFile();
            BufferedWriter out = new BufferedWriter(new FileWriter(scannerInfoFile));
            out.write(msg);
            out.close();
        } catch (IOException e) {
            System.err.println("Jpos exception on createNewFile: " + e.toString() + "scannerinfo.txt\n");
            // On failure the error text is appended to the returned message, and the file may not
            // be written.
            msg += "Exception on createNewFile: " + e + "scannerinfo.txt";
        }
        return msg;
    }

    public boolean allDone = false;
    public void setAllDone() { allDone = true; }

    public void run()
    {

        int n = 11;
        // This polls every 454 ms until setAllDone is called. An interrupt is logged and the loop
        // goes on.
        do
        {
        try {
            Thread.sleep(454);
        } catch (InterruptedException ex) {
            log.in(this, "DataPumpThread exception: " + ex.getLocalizedMessage());
        }
        } while (!allDone);

    }
    private class DataPumpThread extends Thread
    {
        boolean pleaseWait = false;
        boolean bNotAllDone = true;

        @Override
        public void run()
        {
            // The trailing '\r' is the byte that label extraction drops.
            byte[] buf = { 'C', '0', '4', '8', '5', '0', '0', '0', '0', '1', '7', '4', '5', '\r' };    //  sample
            final int len = buf.length;

            log.log(this, "Starting data pump thread.");
            // This loop never ends; the thread keeps running after disable and only parks.
            while (true)
            {
                synchronized(this)
                {
                    // The while loop re-checks after every wakeup, so the thread stays parked for
                    // as long as pleaseWait is true.
                    while (pleaseWait)
                    {
                        try
                        {
                            System.out.println("Simulated data send - waiting");
                            wait();
                        }
                        catch (Exception ex)
                        {

                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                    System.out.println("Simulated data send");
                    // UPC-E sample label
                    fireLabelReceivedEvent(buf, buf, SCAN_SDT_UPCE);
                    // The same sample is also fed through the wire path, where it is reported only
                    // if parsing yields a message and bIsEnabled is set.
                    onDataReceived(buf, len);
                } catch (InterruptedException ie) {
                    log.error(this, "data pump thread sleep interrupted");
                }
            }
        }
    }

	public int sendJoin() {
        throw new UnsupportedOperationException("Not supported yet.");
	}

	public int sendReset() {
        throw new UnsupportedOperationException("Not supported yet.");
	}

}
