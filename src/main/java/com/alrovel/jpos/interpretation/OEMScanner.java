package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.Branding;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;

import java.util.Hashtable;

/**
 * Builds fixed-length 11-byte commands for the scanner, using the same layout as the OEMCommands
 * table.
 */
public class OEMScanner extends DLSScanner implements DLSJposConst {

    OEMCommands commands = OEMCommands.getInstance();

    /**
     * These arrays are static final, but their contents can still be changed, and every instance
     * sees the change.
     */
    protected final static byte[] enableCmd = {0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    protected final static byte[] disableCmd = {0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    protected final static byte[] statusCmd = {0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    protected static final byte[] reportConfigCmd = {0x21, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Per instance rather than static, because updateConfiguration writes bytes 2 to 10 in place.
     * Bytes 0 and 1 keep 0x20, 0x00.
     */
    protected byte[] configCmd = {0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * Each RESP_ value is a distinct single bit, so one status word can carry several at once;
     * test them with &.
     */
    protected static final int RESP_FIRMWARE_FLASH = 0x00000001;
    protected static final int RESP_CONFIG_DATA = 0x00000002;
    protected static final int RESP_EANJANCONFIG_DATA = 0x00000004;
    protected static final int RESP_HARDWARE_ERROR = 0x00000020;
    protected static final int RESP_DIO_DATA = 0x00000040;
    protected static final int RESP_NOT_READY = 0x00000080;
    protected static final int RESP_ALIVE = 0x00000100;
    protected static final int RESP_ENABLED = 0x00000200;
    protected static final int RESP_CHECKDIGIT_ERROR = 0x00000400;
    protected static final int RESP_CMD_REJECT = 0x00008000;
    protected static final int RESP_CONFIG_SUCCESS = 0x00010000;
    protected static final int RESP_CONFIG_COERCED = 0x00020000;
    protected static final int RESP_EANJANCONFIG_SUCCESS = 0x00040000;
    protected static final int RESP_DIO_SUCCESS = 0x00080000;
    protected static final int RESP_DIO_NOT_ALLOWED = 0x00100000;
    protected static final int RESP_DIO_UNDEFINED = 0x00200000;

    protected boolean bLocalAlive = false;
    protected boolean bEnabled = false;
    protected boolean bRaiseBusy = true;
    protected boolean bInternalDIO = false;
    protected boolean bInternalDIOSuccess = false;
    protected boolean bEnableDisable = false;
    protected boolean bReattachPending = true;
    protected boolean bStatMessageSent = false;
    protected boolean notRun = true;

    protected final Object lock = new Object();
    protected byte[] response = null;
    protected int timeoutQuick, timeout;
    protected byte nStat1, nStat2, nStat3;

    protected final static int ACTION_TAG_DELAY = 4000;
    protected final static int RESET_TIMEOUT = 15000;

    protected Hashtable hTable;
    protected DLSProperties options;

    /**
     * Property keys are built from the branding prefix, e.g. prefix "dls" gives
     * "com.alrovel.jpos.service.Scanner.timeout". 100 and 1100 are passed as the defaults.
     */
    public OEMScanner() {

        // set timeout values
        Branding oBr = Branding.getInstance();
        String sPre = oBr.getBrandingPrefix();

        options = DLSProperties.getInstance();
        String sProp = "com." + sPre + ".jpos.service.Scanner.objWaitTime";
        timeoutQuick = options.get(sProp, 100);
        sProp = "com." + sPre + ".jpos.service.Scanner.timeout";
        timeout = options.get(sProp, 1100);
    }

    @Override
    public void enable() throws DLSException {

        // While log.getFWBusy() is true, this call and the others that check it return without
        // doing anything and without throwing.
        if (log.getFWBusy()) {
            return;
        }

        bEnableDisable = true;
    }

    @Override
    public void disable() throws DLSException {

        if (log.getFWBusy()) {
            return;
        }

        bEnableDisable = true;
    }

    @Override
    public boolean getDeviceEnabled() {

        return bEnabled;
    }

    @Override
    public int sendMessage(String sRecord) {
        // Always throws, so callers must not rely on this path.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void directIO(int command, int[] data, Object object) throws DLSException {
    }

    @Override
    public void reset() throws DLSException {

        if (log.getFWBusy()) {
            return;
        }

        log.in(this, "reset");

        // Only marks a reattach as pending; nothing is sent to the device here.
        bReattachPending = true;

        log.out(this, "reset");
    }

    @Override
    public void doSelfTest() {
    }

    @Override
    public boolean doHealthCheck() throws DLSException {
        return true;
    }

    @Override
    public int sendJoin() {
        return 0;
    }

    @Override
    public int sendReset() {
        return 0;
    }

    @Override
    public boolean isAlive() {
        // Reports the cached flag and does not query the device.
        return (bLocalAlive);
    }

    @Override
    public void enableBeep() {
    }

    @Override
    public void disableBeep() {
    }

    @Override
    public void updateConfiguration() throws DLSException {

        if (log.getFWBusy()) {
            return;
        }

        log.in(this, "updateConfiguration");

        // Logs the requested settings before they are packed into bytes.
        commands.logConfig(scannerConfig, " #---#");

        // The nine bytes go to configCmd[2] to configCmd[10]. cfg0 has one symbology per bit 0 to
        // 7, cfg1 uses bits 0 to 6, cfg2 uses bits 0 to 5.
        byte cfg0 = 0x00;  // config byte 1 of 9 (sym)
        byte cfg1 = 0x00;  // config byte 2 of 9 (sym)
        byte cfg2 = 0x00;  // config byte 3 of 9 (sym)
        byte cfg3 = 0x00;  // config byte 4 of 9 (miscellaneous)
        byte cfg4 = 0x00;  // config byte 5 of 9 (Timeouts)
        byte cfg5 = 0x00;  // config byte 6 of 9 (StoreLabelSecuritylevel)
        byte cfg6 = 0x00;  // config byte 7 of 9 (Itf)
        byte cfg7 = 0x00;  // config byte 8 of 9 (Itf)
        byte cfg8 = 0x00;  // config byte 9 of 9 (Misc2)

        // update configuration settings from the required state
        if (scannerConfig.getEnableUPCEAN()) { cfg0 |= 0x01;   // turn on bit 0 in the message byte
        }

        if (scannerConfig.getEnableUPCD1D5()) { cfg0 |= 0x02;   // turn on bit 1 in the message byte
        }

        if (scannerConfig.getEnableCode39()) { cfg0 |= 0x04;   // turn on bit 2 in the message byte
        }

        if (scannerConfig.getEnableInterleaved()) { cfg0 |= 0x08;   // turn on bit 3 in the message byte
        }

        if (scannerConfig.getEnableCodabar()) { cfg0 |= 0x10;   // turn on bit 4 in the message byte
        }

        if (scannerConfig.getEnableCode93()) { cfg0 |= 0x20;   // turn on bit 5 in the message byte
        }

        if (scannerConfig.getEnableCode128()) { cfg0 |= 0x40;   // turn on bit 6 in the message byte
        }

        if (scannerConfig.getEnableUCCEAN128()) { cfg0 |= 0x80;   // turn on bit 7 in the message byte
        }

        if (scannerConfig.getEnable2DigitSups()) { cfg1 |= 0x01;   // turn on bit 0 in the message byte
        }

        if (scannerConfig.getEnable5DigitSups()) { cfg1 |= 0x02;   // turn on bit 1 in the message byte
        }

        if (scannerConfig.getEnableCode128Sups()) { cfg1 |= 0x04;   // turn on bit 2 in the message byte
        }

        if (scannerConfig.getEnableUPCACheckDigit()) { cfg1 |= 0x08;   // turn on bit 3 in the message byte
        }

        if (scannerConfig.getEnableUPCECheckDigit()) { cfg1 |= 0x10;   // turn on bit 4 in the message byte
        }

        if (scannerConfig.getEnableCode39CheckDigit()) { cfg1 |= 0x20;   // turn on bit 5 in the message byte
        }

        if (scannerConfig.getEnableITFCheckDigit()) { cfg1 |= 0x40;   // turn on bit 6 in the message byte
        }

        if (scannerConfig.getEnableEANJAN2LabelDecode()) { cfg2 |= 0x01;   // turn on bit 0 in the message byte
        }

        if (scannerConfig.getEnableUPCAtoEAN13Expansion()) { cfg2 |= 0x02;

        }   // turn on bit 1 in the message byte
        if (scannerConfig.getEnableUPCEtoEAN13Expansion()) { cfg2 |= 0x04;

        }   // turn on bit 2 in the message byte
        if (scannerConfig.getEnableUPCEtoUPCAExpansion()) { cfg2 |= 0x08;

        }   // turn on bit 3 in the message byte
        if (scannerConfig.getEnable4DigitPriceCheckDigit()) { cfg2 |= 0x10;

        }   // turn on bit 4 in the message byte
        if (scannerConfig.getEnable5DigitPriceCheckDigit()) { cfg2 |= 0x20;

        }   // turn on bit 5 in the message byte
        // cfg3 layout: bit 0 is the good-read beep, volume is bits 1-2 (0-3), frequency bits 3-4
        // (0-3), duration bits 5-7 (0-7). Larger values spill into the next field. Example: beep
        // on, volume 2, frequency 1, duration 3 gives 0x01|0x04|0x08|0x60 = 0x6D.
        if (scannerConfig.getEnableGoodReadBeep()) { cfg3 |= 0x01;

        }   // turn on bit 0 in the message byte

        // copy in the Beep Volume virtual bitfield value
        cfg3 |= scannerConfig.getBeepVolume() << 1;

        // copy in the Beep Frequency virtual bitfield value
        cfg3 |= scannerConfig.getBeepFrequency() << 3;

        // copy in the Beep Duration virtual bitfield value
        cfg3 |= scannerConfig.getBeepDuration() << 5;

        // cfg4 layout: motor timeout is bits 0-2 (0-7), laser timeout bits 3-4 (0-3), double-read
        // timeout bits 5-7 (0-7). Example: 5, 2, 1 gives 0x05|0x10|0x20 = 0x35. Compound |=
        // narrows to byte, so bits above 7 are dropped.
        cfg4 |= scannerConfig.getMotorTimeout();
        cfg4 |= scannerConfig.getLaserTimeout() << 3;
        cfg4 |= scannerConfig.getDoubleReadTimeout() << 5;
        // The security level takes the whole byte.
        cfg5 |= scannerConfig.getStoreLabelSecurityLevel();

        // ITF length 1 should fit bits 0-5 (0-63), since bits 6 and 7 carry the two-lengths and
        // range flags. Example: length 14 with two lengths gives 0x0E|0x40 = 0x4E.
        cfg6 |= scannerConfig.getItfLength1();
        if (scannerConfig.getTwoItfs()) { cfg6 |= (byte) 0x40;

        }   // turn on bit 6 in the message byte
        if (scannerConfig.getItfRange()) { cfg6 |= (byte) 0x80;

        }   // turn on bit 7 in the message byte

        // copy in the ITF Length2 virtual bitfield value
        cfg7 |= scannerConfig.getItfLength2();

        // LED good-read duration should fit bits 0-1 (0-3). Bits 2, 3 and 4 are the programming,
        // laser-switch and volume-switch flags.
        cfg8 |= scannerConfig.getLEDGoodReadDuration();
        if (scannerConfig.getEnableBarCodeProgramming()) { cfg8 |= 4;

        }   // turn on bit 2 in the message byte
        if (scannerConfig.getEnableLaserOnOffSwitch()) { cfg8 |= 8;

        // turn on bit 3 in the message byte
        }
        if (scannerConfig.getEnableVolumeSwitch()) { cfg8 |= 16;

        // turn on bit 4 in the message byte
        }
        // copy the bit strings to the right place in the config string
        configCmd[2] = cfg0;
        configCmd[3] = cfg1;
        configCmd[4] = cfg2;
        configCmd[5] = cfg3;
        configCmd[6] = cfg4;
        configCmd[7] = cfg5;
        configCmd[8] = cfg6;
        configCmd[9] = cfg7;
        configCmd[10] = cfg8;

        // Returns with configCmd filled in. Nothing is sent from this method, so the bytes stay
        // until the next call overwrites them.
        return;
    }

    @Override
    public DLSScannerConfig reportConfiguration() throws DLSException {

        // Both paths return a newly constructed DLSScannerConfig. The busy check only changes
        // where the method returns.
        log.in(this, "reportConfiguration");

        DLSScannerConfig sConfig = new DLSScannerConfig();

        if (log.getFWBusy()) {
            return sConfig;
        }

        return sConfig;
    }

    @Override
    public int sendRecord(String sRecord) {
        // Always returns 0xFF (255).
        return NRESP;
    }

    @Override
    public void setFirmwareBaudRate() {
    }

    @Override
    public void restoreBaudRate() {
    }
}
