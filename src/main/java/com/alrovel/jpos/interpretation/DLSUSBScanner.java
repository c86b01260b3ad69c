package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.LabelRow;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import jpos.JposConst;

/**
 * Scanner on the USB HID OEM interface (bus USB or HID: DLSUsbJavax, DLSUsbWin32 on Windows). The
 * 11-byte commands, the RESP_ status bits and the configuration packing come from OEMScanner and
 * OEMCommands; this class sends them, waits for the replies and turns label reports into label
 * events.
 *
 * Wire format.
 * Output reports (host to device): one HID SET_REPORT (Output, report ID 0) per command, 11 bytes:
 *   byte 0      command: 0x11 enable, 0x12 disable, 0x20 configure, 0x21 report configuration,
 *               0x30 request with a subcode, or the other first bytes of the OEMCommands table
 *   byte 1      with byte 0 = 0x00: 0x20 status request, 0x40 reset
 *   bytes 2-10  arguments: for 0x20 the nine configuration bytes packed by
 *               OEMScanner.updateConfiguration; for 0x30 the subcode (byte 2) and its value (byte 3)
 * Input reports (device to host), interrupt IN, L bytes (the endpoint's wMaxPacketSize, L >= 6):
 *   bytes 0-2   status word, low byte first: the OEMScanner RESP_ bits. Every report carries the
 *               current RESP_ALIVE and RESP_ENABLED (set while the scanner is enabled); an error bit
 *               (RESP_HARDWARE_ERROR, RESP_NOT_READY, RESP_CHECKDIGIT_ERROR) raises an error event
 *               (-113, -111, -105) in the report where it first appears
 *   byte 3      flags: 0x01 the data is label data, 0x02 last report of the message
 *   byte 4      n, the number of data bytes in this report (0 .. L-5)
 *   bytes 5..   the n data bytes; the rest of the report is padding
 * A message is the data of the reports up to and including the one with flag 0x02 (a message
 * with no data is one report with flags 0x02 and n = 0).
 * A label message (flag 0x01) is the label identifier followed by the label, e.g. "A012345678905"
 * (UPC-A); the identifiers are those of the label identifiers file for the entry's decodeType.
 * Any other message is the reply to the command last sent; the device answers every command,
 * reset included, with one reply (status word plus data):
 *   status request 0x00 0x20   no data
 *   enable 0x11, disable 0x12  the status after the change; no data
 *   configure 0x20             RESP_CONFIG_SUCCESS, or RESP_CONFIG_COERCED when it changed values
 *   report config 0x21         RESP_CONFIG_DATA, data: the nine configuration bytes
 *   0x30 0x00 0x74 page        page 0 identification, 1 health, 2 statistics: RESP_DIO_SUCCESS |
 *                              RESP_DIO_DATA, data: fields STX letter value ETX, e.g.
 *                              "\u0002mOK\u0003\u0002hOK\u0003". Letters: identification A
 *                              firmware version, R revision, C config file id, M model, S serial;
 *                              health c camera, d display, e EAS, h horizontal laser, m motor,
 *                              s scale, v vertical laser (value OK or FAIL); statistics L good
 *                              scans, P hours powered, l laser time, m motor time
 *   other directIO commands    RESP_DIO_SUCCESS, with RESP_DIO_DATA and data when there are any;
 *                              RESP_CMD_REJECT, RESP_DIO_NOT_ALLOWED or RESP_DIO_UNDEFINED when
 *                              refused
 */
public class DLSUSBScanner extends OEMScanner {

    /** The information requests of OEMCommands: identification, health and statistics pages. */
    protected static final int INFO_ID = 345;
    protected static final int INFO_HEALTH = 351;
    protected static final int INFO_STATS = 347;

    /** Option names of the symbology bits in configuration bytes 1 to 3, bit 0 first. */
    protected static final String[][] CFG_BITS = {
        {"enableUPCEAN", "enableUPCD1D5", "enableCode39", "enableInterleaved", "enableCodabar",
            "enableCode93", "enableCode128", "enableUCCEAN128"},
        {"enable2DigitSups", "enable5DigitSups", "enableCode128Sups", "enableUPCACheckDigit",
            "enableUPCECheckDigit", "enableCode39CheckDigit", "enableITFCheckDigit"},
        {"enableEANJAN2LabelDecode", "enableUPCAtoEAN13Expansion", "enableUPCEtoEAN13Expansion",
            "enableUPCEtoUPCAExpansion", "enable4DigitPriceCheckDigit", "enable5DigitPriceCheckDigit"}};

    /** Status word of the reply in response. */
    protected int nReplyStatus = 0;

    /**
     * Sends an 11-byte command and waits up to nWait ms for its reply message.
     *
     * @return the reply's data, or null when no reply came
     */
    protected byte[] sendReceive(byte[] cmd, int nWait) {
        synchronized (lock) {
            response = null;
            port.sendData(cmd);
            try {
                if (response == null) {
                    lock.wait(nWait);
                }
            } catch (InterruptedException ie) {
                log.trace(this, "Interrupt exception " + ie);
            }
            return response;
        }
    }

    protected int status() {
        return (nStat1 & 0xFF) | (nStat2 & 0xFF) << 8 | (nStat3 & 0xFF) << 16;
    }

    @Override
    protected void internalClaim() {
        // learn the alive and enabled state
        doSelfTest();
    }

    @Override
    public void enable() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        log.in(this, "enable");
        if (sendReceive(enableCmd, timeout) == null || !bEnabled) {
            throw new DLSException(-116, "Scanner did not enable");
        }
        log.out(this, "enable");
    }

    @Override
    public void disable() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        log.in(this, "disable");
        if (sendReceive(disableCmd, timeout) == null || bEnabled) {
            throw new DLSException(-116, "Scanner did not disable");
        }
        log.out(this, "disable");
    }

    @Override
    public void doSelfTest() {
        if (log.getFWBusy()) {
            return;
        }
        if (sendReceive(statusCmd, timeout) == null) {
            bLocalAlive = false;
            fireDeviceErrorEvent(-116);
        }
    }

    @Override
    public boolean doHealthCheck() throws DLSException {
        return doHealthCheck(timeout);
    }

    /**
     * Asks for the health page; false when the scanner does not answer within nTimeout ms.
     *
     * @throws DLSException when a part reports FAIL
     */
    @Override
    public boolean doHealthCheck(int nTimeout) throws DLSException {
        if (log.getFWBusy()) {
            return true;
        }
        byte[] buf = sendReceive(OEMCommands.commands.get(INFO_HEALTH), nTimeout);
        if (buf == null) {
            log.error(this, "Timeout on HealthCheck");
            return false;
        }
        logHealthCheck(buf);
        return true;
    }

    @Override
    public void updateConfiguration() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        // packs configCmd
        super.updateConfiguration();
        if (sendReceive(configCmd, timeout) == null) {
            throw new DLSException(-116, "No reply to the configuration");
        }
        if ((nReplyStatus & RESP_CONFIG_COERCED) != 0) {
            log.log(this, "updateConfiguration: scanner coerced some values");
        } else if ((nReplyStatus & RESP_CONFIG_SUCCESS) == 0) {
            throw new DLSException(-100, "Configuration rejected");
        }
        log.out(this, "updateConfiguration");
    }

    @Override
    public DLSScannerConfig reportConfiguration() throws DLSException {
        if (log.getFWBusy()) {
            return super.reportConfiguration();
        }
        log.in(this, "reportConfiguration");
        byte[] cfg = sendReceive(reportConfigCmd, timeout);
        if (cfg == null || (nReplyStatus & RESP_CONFIG_DATA) == 0 || cfg.length < 9) {
            throw new DLSException(-116, "No configuration reported");
        }
        // the entry's settings, overwritten with the scanner's nine bytes (see updateConfiguration)
        DLSScannerConfig sConfig = new DLSScannerConfig();
        sConfig.loadConfiguration(strLogicalName);
        for (int i = 0; i < CFG_BITS.length; i++) {
            for (int j = 0; j < CFG_BITS[i].length; j++) {
                sConfig.setOption(CFG_BITS[i][j], (cfg[i] >> j & 1) != 0);
            }
        }
        sConfig.setOption("enableGoodReadBeep", (cfg[3] & 0x01) != 0);
        sConfig.setOption("beepVolume", cfg[3] >> 1 & 3);
        sConfig.setOption("beepFrequency", cfg[3] >> 3 & 3);
        sConfig.setOption("beepDuration", cfg[3] >> 5 & 7);
        sConfig.setOption("motorTimeout", cfg[4] & 7);
        sConfig.setOption("laserTimeout", cfg[4] >> 3 & 3);
        sConfig.setOption("doubleReadTimeout", cfg[4] >> 5 & 7);
        sConfig.setOption("storeLabelSecurityLevel", cfg[5] & 0xFF);
        sConfig.setOption("itfLength1", cfg[6] & 0x3F);
        sConfig.setOption("twoItfs", (cfg[6] & 0x40) != 0);
        sConfig.setOption("itfRange", (cfg[6] & 0x80) != 0);
        sConfig.setOption("itfLength2", cfg[7] & 0xFF);
        sConfig.setOption("ledGoodReadDuration", cfg[8] & 3);
        sConfig.setOption("enableBarCodeProgramming", (cfg[8] & 4) != 0);
        sConfig.setOption("enableLaserOnOffSwitch", (cfg[8] & 8) != 0);
        sConfig.setOption("enableVolumeSwitch", (cfg[8] & 16) != 0);
        commands.logConfig(sConfig, " #<--#");
        log.out(this, "reportConfiguration");
        return sConfig;
    }

    /**
     * Sends the OEMCommands entry of the command and waits for its reply. data[0] gets 0 when the
     * scanner took it and -1 otherwise; a ByteArrayOutputStream object gets the reply's data, or
     * the reason of the failure.
     */
    @Override
    public void directIO(int command, int[] data, Object object) throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        log.in(this, "directIO: " + command);
        byte[] cmd = OEMCommands.commands.get(command);
        byte[] result = "Invalid Command".getBytes();
        int nRc = -1;
        if (cmd != null) {
            byte[] buf = sendReceive(cmd, timeout);
            if (buf == null) {
                result = "No response".getBytes();
            } else if ((nReplyStatus & (RESP_CMD_REJECT | RESP_DIO_NOT_ALLOWED | RESP_DIO_UNDEFINED)) != 0) {
                result = "Command refused".getBytes();
            } else {
                result = buf;
                nRc = 0;
            }
        }
        if (data != null && data.length > 0) {
            data[0] = nRc;
        }
        if (object instanceof ByteArrayOutputStream) {
            try {
                ((ByteArrayOutputStream) object).write(result);
            } catch (IOException e) {
                log.error(this, "directIO: " + e.getMessage());
            }
        }
        log.out(this, "directIO");
    }

    @Override
    public boolean hasStatisticsReporting() {
        return scannerConfig.getCanAcceptStatisticsCmd();
    }

    @Override
    public Hashtable getStatistics() throws DLSException {
        Hashtable table = new Hashtable();
        if (log.getFWBusy() || !hasStatisticsReporting()) {
            return table;
        }
        putFields(table, INFO_ID, "ARCMS", DLS_S_FIRMWARE_VERSION, DLS_S_SCANNER_REVISION,
                DLS_S_SCANNER_CONFIG_FILE_ID, DLS_S_MODEL_NAME, DLS_S_SERIAL_NUMBER);
        putFields(table, INFO_HEALTH, "cdehmsv", DLS_S_CAMERA_HEALTH, DLS_S_REMOTE_DISPLAY_HEALTH,
                DLS_S_EAS_HEALTH, DLS_S_H_LASER_HEALTH, DLS_S_MOTOR_HEALTH, DLS_S_SCALE_HEALTH,
                DLS_S_V_LASER_HEALTH);
        putFields(table, INFO_STATS, "LPlm", DLS_S_GOOD_SCAN_COUNT, DLS_S_HOURS_POWERED_COUNT,
                DLS_S_LASER_TIME, DLS_S_MOTOR_TIME);
        table.put(DLS_S_DEVICE_CATEGORY, "Scanner");
        table.put(DLS_S_INTERFACE, "USB-OEM");
        // kept for returnStatistics
        hTable = table;
        return table;
    }

    @Override
    public Hashtable returnStatistics() throws DLSException {
        return hTable;
    }

    /**
     * Requests one information page and stores each field whose letter is in letters under the
     * key at the same position.
     */
    protected void putFields(Hashtable table, int nRequest, String letters, String... keys) {
        byte[] buf = sendReceive(OEMCommands.commands.get(nRequest), timeout);
        if (buf == null) {
            return;
        }
        for (String field : new String(buf).split("\u0003")) {
            field = field.replaceAll("\\p{Cntrl}", "");
            int i = field.isEmpty() ? -1 : letters.indexOf(field.charAt(0));
            if (i >= 0) {
                table.put(keys[i], field.substring(1));
            }
        }
    }

    @Override
    public void onDataReceived(byte[] inBuf, int len) {
        int nPrev = status();
        nStat1 = inBuf[0];
        nStat2 = inBuf[1];
        nStat3 = inBuf[2];
        int nStatus = status();
        bLocalAlive = (nStatus & RESP_ALIVE) != 0;
        bEnabled = (nStatus & RESP_ENABLED) != 0;

        int nNew = nStatus & ~nPrev;
        if ((nNew & RESP_HARDWARE_ERROR) != 0) {
            fireDeviceErrorEvent(-113);
        }
        if ((nNew & RESP_CHECKDIGIT_ERROR) != 0) {
            fireDeviceErrorEvent(-105);
        }
        if ((nNew & RESP_NOT_READY) != 0 && bRaiseBusy) {
            fireDeviceErrorEvent(-111);
        }

        concatUSBMessages(Arrays.copyOfRange(inBuf, 5, 5 + (inBuf[4] & 0xFF)), (inBuf[3] & 0x02) != 0);
        if (msgList.isEmpty()) {
            return;
        }
        byte[] msg = (byte[]) msgList.remove(0);
        if ((inBuf[3] & 0x01) != 0) {
            if (msg.length > 0) {
                labelReceived(msg);
            }
        } else {
            synchronized (lock) {
                response = msg;
                nReplyStatus = nStatus;
                lock.notifyAll();
            }
        }
    }

    /** Splits the identifier off a label message and fires the label with its UPOS type. */
    protected void labelReceived(byte[] msg) {
        LabelRow row = extractBarcodeType(Arrays.copyOf(msg, Math.min(3, msg.length)));
        int nType = (row == null) ? SCAN_SDT_UNKNOWN : row.getUPOSID();
        byte[] barcode = Arrays.copyOfRange(msg, (row == null) ? 0 : row.getIdentifierLength(), msg.length);

        nType = supplementType(nType, barcode.length);
        bSendCookedData = DLSProperties.getInstance().get("com.alrovel.jpos.service.ScannerService.sendCookedData", false);
        fireLabelReceivedEvent(bSendCookedData ? barcode : msg, barcode, nType);
    }

    @Override
    public void onDeviceRemoved() {
        bLocalAlive = false;
        // a message cut off by the removal is dropped
        bs.reset();
        // power off/offline
        fireDeviceStatusEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
    }

    @Override
    public void onDeviceReattached() {
        if (!port.openPort()) {
            fireDeviceErrorEvent(-120);
            return;
        }
        bReattachPending = false;
        boolean bWasEnabled = bEnabled;
        doSelfTest();
        if (bWasEnabled && !bEnabled) {
            try {
                enable();
            } catch (DLSException e) {
                log.error(this, "onDeviceReattached: " + e.getMessage());
            }
        }
        // power online
        fireDeviceStatusEvent(JposConst.JPOS_SUE_POWER_ONLINE);
    }
}
