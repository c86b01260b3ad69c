package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.DLSState;
import com.alrovel.jpos.common.DLSStatistics;
import com.alrovel.jpos.common.LabelRow;
import com.alrovel.jpos.transport.DLSSerialPort;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import jpos.JposConst;

/**
 * DLS implementation of jpos.BarcodeScanner for the plain RS232 scanner (bus RS232, no
 * single-cable, 8xxx or 9xxx flag).
 *
 * Wire format:
 * <pre>
 * Host to scanner: single ASCII command bytes, sent as they are (no prefix, trailer or BCC):
 *   'E' enable scanning          'D' disable scanning        'R' reset
 *   'i' identification request   's' statistics request      'h' health request
 *   '@' text CR                  display text (directIO 320 and 334); directIO 333 sends its
 *                                bytes unchanged
 *   firmware record              one line of the .S37 file followed by CR
 *
 * Scanner to host:
 *   reply to 'i', 's' and 'h':   SOH (0x01), then per field STX (0x02) id-char value ETX (0x03),
 *                                then EOT (0x04). The value may start with "Sp<". The id chars
 *                                are those of DLSStatistics: for 'i' e.g. M model, S serial,
 *                                A firmware; for 's' e.g. L good scans, P hours powered; for 'h'
 *                                e.g. m motor, h/v lasers, value "OK" or "FAIL" (a FAIL fails
 *                                checkHealth).
 *                                Example: 01 02 'L' '1' '2' 03 02 'P' '3' 03 04
 *   reply to a firmware record:  one byte, ACK 0x06 (accepted), NAK 0x15 (send again),
 *                                BEL 0x07 or CAN 0x18 (restart the file)
 *   label:                       [rxPrefix, only if configured non-zero] identifier data
 *                                rxTrailer (default CR 0x0D), one label per write. The
 *                                identifier is one of LabelIdentifiers.csv for the configured
 *                                decodeType, e.g. Standard: A UPC-A, E UPC-E, FF EAN-8,
 *                                F EAN-13, i ITF, % Codabar, * Code 39, &amp; Code 93, # Code 128.
 *                                Example: "A012345678905" CR is UPC-A label 012345678905. A UPC
 *                                or EAN label longer than its standard length carries a
 *                                supplement. Labels are reported only while enabled.
 * </pre>
 */
public class DLSSerialScanner extends DLSScanner implements DLSJposConst {

    protected static final String enableCmd = "E";
    protected static final String disableCmd = "D";
    protected static final String resetCmd = "R";
    protected static final String idRequestCmd = "i";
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
    protected final Object objWaitAck = new Object();

    protected int sendMsg(String msg) {
        return port.sendData(msg);
    }

    protected int sendMsg(byte[] buf) {
        return port.sendData(buf);
    }

    /**
     * Sends a request and waits for its SOH...EOT reply.
     *
     * @return the reply, or null when none arrived within the timeout
     */
    protected byte[] sendReceiveMsg(String msg, int timeout) {
        // The monitor is held from clearing sohBuf until wait releases it, so onDataReceived can
        // only store the reply after the request was sent.
        synchronized (objWaitSohBuf) {
            sohBuf = null;
            sendMsg(msg);
            try {
                objWaitSohBuf.wait(timeout);
            } catch (InterruptedException ie) {
                log.trace(this, "Interrupt exception " + ie);
            }
        }
        return sohBuf;
    }

    /**
     * Checks that the configured serial port is present.
     *
     * @return true if the port can be found
     */
    public boolean findPort() {
        if (port instanceof DLSSerialPort) {
            return ((DLSSerialPort) port).findPort();
        }
        return false;
    }

    /**
     * Sends a firmware record and waits for the one-byte reply.
     *
     * @return the reply byte, or 0xFF when none arrived
     */
    public int sendRecord(String sRecord) {
        log.in(this, "sendRecord");
        synchronized (objWaitAck) {
            bFirmware = true;
            nResponse = NRESP;
            sendMsg(sRecord);
            try {
                objWaitAck.wait(nRecordTimeout);
            } catch (InterruptedException ie) {
                log.trace(this, "Interrupt exception " + ie);
            }
            bFirmware = false;
        }
        log.out(this, "sendRecord: " + nResponse);
        return nResponse;
    }

    public void enable() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        sendMsg(enableCmd);
        setState(DLSState.ENABLED);
    }

    public void disable() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        setState(DLSState.DISABLED);
        sendMsg(disableCmd);
    }

    public void reset() throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        sendMsg(resetCmd);
    }

    /** The scanner has no beep command. */
    public void enableBeep() {
    }

    /** The scanner has no beep command. */
    public void disableBeep() {
    }

    /**
     * Asks for statistics and marks the scanner dead when no reply comes.
     * Called by {@link #isAlive}.
     */
    public void doSelfTest() {
        if (log.getFWBusy()) {
            return;
        }
        bAlive = true;
        if (scannerConfig.getCanAcceptStatisticsCmd()) {
            if (sendReceiveMsg(statisticsCmd, nTimeout) == null) {
                bAlive = false;
                // device response timeout
                fireDeviceErrorEvent(-116);
            }
        }
    }

    /**
     * Requests the health reply and passes it to logHealthCheck, which throws on a FAIL entry.
     *
     * @return false when no reply came within the timeout
     */
    public boolean doHealthCheck(int timeout) throws DLSException {
        if (log.getFWBusy()) {
            return true;
        }
        byte[] buf = sendReceiveMsg(healthRequestCmd, timeout);
        if (buf == null) {
            log.error(this, "Timeout on HealthCheck");
            return false;
        }
        logHealthCheck(buf);
        return true;
    }

    public boolean isAlive() {
        if (log.getFWBusy()) {
            return bAlive;
        }
        doSelfTest();
        return bAlive;
    }

    /** A plain serial scanner has no base to join. */
    public int sendJoin() {
        return 0;
    }

    public void updateConfiguration() {
        log.in(this, "updateConfiguration");
        log.out(this, "updateConfiguration");
    }

    public DLSScannerConfig reportConfiguration() {
        log.in(this, "reportConfiguration");
        log.out(this, "reportConfiguration");
        return scannerConfig;
    }

    /**
     * Passes display data to the scanner: 320 sends the String object as one line, 334 the two
     * entries of a String[] as one line, 333 the byte[] object unchanged. Other commands are
     * ignored.
     */
    public void directIO(int command, int[] data, Object object) throws DLSException {
        if (log.getFWBusy()) {
            return;
        }
        switch (command) {
            case 320:
                sendMsg("@" + object + "\r");
                break;
            case 333:
                sendMsg((byte[]) object);
                break;
            case 334:
                String[] lines = (String[]) object;
                sendMsg("@" + lines[0] + lines[1] + "\r");
                break;
            default:
                break;
        }
    }

    public boolean hasStatisticsReporting() {
        return scannerConfig.getCanAcceptStatisticsCmd();
    }

    /**
     * Sends 'i', 's' and 'h' and files each reply field under the DLSStatistics label of its id.
     */
    public Hashtable getStatistics() throws DLSException {
        Hashtable table = new Hashtable();
        if (log.getFWBusy()) {
            return table;
        }
        if (scannerConfig.getCanAcceptStatisticsCmd()) {
            DLSStatistics stats = DLSStatistics.getInstance();
            putFields(table, sendReceiveMsg(idRequestCmd, nTimeout), stats.infoIdToLabel);
            putFields(table, sendReceiveMsg(statisticsCmd, nTimeout), stats.statIdToLabel);
            putFields(table, sendReceiveMsg(healthRequestCmd, nTimeout), stats.healthIdToLabel);
        }
        table.put(DLS_S_DEVICE_CATEGORY, "Scanner");
        table.put(DLS_S_INTERFACE, info.getDeviceBus());
        return table;
    }

    private void putFields(Hashtable table, byte[] buf, HashMap<Character, String> idToLabel) {
        if (buf == null) {
            return;
        }
        for (String field : new String(buf).split("\u0003")) {
            String str = field.replaceAll("\\p{Cntrl}", "").replaceAll("Sp<", "");
            if (str.length() > 1 && idToLabel.containsKey(str.charAt(0))) {
                table.put(idToLabel.get(str.charAt(0)), str.substring(1));
            }
        }
    }

    /**
     * Routes received bytes: the reply to a firmware record, an SOH...EOT reply, or labels.
     */
    public void onDataReceived(byte[] inBuf, int inLen) {
        if (bFirmware) {
            synchronized (objWaitAck) {
                nResponse = inBuf[0];
                bFirmware = false;
                objWaitAck.notify();
            }
        } else if ((bs.size() == 0 && inBuf[0] == 1) || nWaitingOnEot > 0) {
            // SOH-framed response, collected until EOT
            synchronized (objWaitSohBuf) {
                nWaitingOnEot++;
                parseMessages(inBuf, (byte) 4);
                if (msgList.size() > 0) {
                    nWaitingOnEot = 0;
                    sohBuf = (byte[]) msgList.get(0);
                    msgList.clear();
                    objWaitSohBuf.notifyAll();
                } else if (nWaitingOnEot > 30) {
                    // Give up on a frame that never ends, so later labels are parsed again.
                    nWaitingOnEot = 0;
                    bs.reset();
                    msgList.clear();
                }
            }
        } else {
            parseMessages(inBuf, info.getRxTrailer());
            Iterator it = msgList.iterator();
            // Labels that arrive while disabled are dropped.
            while (getDeviceEnabled() && it.hasNext()) {
                byte[] tmpBuf = (byte[]) it.next();
                // Messages of two bytes or fewer hold no identifier and data.
                if (tmpBuf.length > 2) {
                    int pos = (info.getRxPrefix() != 0 && tmpBuf[0] == info.getRxPrefix()) ? 1 : 0;
                    // Identifiers are at most three bytes; the trailer is never part of one.
                    byte[] identifier = Arrays.copyOfRange(tmpBuf, pos, Math.min(pos + 3, tmpBuf.length - 1));
                    LabelRow labelRow = extractBarcodeType(identifier);
                    int nType = SCAN_SDT_UNKNOWN;
                    if (labelRow != null) {
                        nType = labelRow.getUPOSID();
                        pos += labelRow.getIdentifierLength();
                    }
                    byte[] barcode = extractBarcodeLabel(tmpBuf, pos);

                    nType = supplementType(nType, barcode.length);
                    // tmpBuf - raw - the whole message; barcode - cooked - the label alone
                    if (DLSProperties.getInstance().getSendCookedData()) {
                        tmpBuf = barcode;
                    }
                    fireLabelReceivedEvent(tmpBuf, barcode, nType);
                }
            }
            msgList.clear();
        }
    }

    /**
     * The port watcher saw the device node go away: close the port and report power off.
     */
    public void onDeviceRemoved() {
        log.log(this, "onDeviceRemoved");
        port.closePort();
        fireDeviceStatusEvent(JposConst.JPOS_SUE_POWER_OFF_OFFLINE);
    }

    /**
     * The device node is back: reopen the port, restore the enabled state and report power on.
     */
    public void onDeviceReattached() {
        log.log(this, "onDeviceReattached");
        if (port.openPort()) {
            if (getDeviceEnabled()) {
                sendMsg(enableCmd);
            }
            fireDeviceStatusEvent(JposConst.JPOS_SUE_POWER_ONLINE);
        }
    }
}
