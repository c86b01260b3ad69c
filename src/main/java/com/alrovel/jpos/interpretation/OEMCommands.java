/*
 * Builds a table that maps integer command codes to 11-byte command messages, and writes a scanner
 * configuration to the log one setting per line. The table lives in the static commands map but is
 * filled only by the private constructor, so getInstance must be called at least once before the
 * map is read; until then every lookup finds nothing. Later getInstance calls return the same
 * object, so the table is built once per class load.
 */
package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSLogManager;
import com.alrovel.jpos.common.DLSScannerConfig;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OEMCommands implements DLSJposConst {

    private static volatile OEMCommands instance = null;
    DLSLogManager log = DLSLogManager.getInstance();
    /**
     * Shared by every caller because it is static and public; keys are command codes and values
     * are 11-byte arrays, or null for codes that are registered without a message.
     */
    public static HashMap<Integer, byte[]> commands = new HashMap<Integer, byte[]>();
    private final static Logger m_log = LogManager.getLogger(OEMCommands.class);

    /**
     * Creates the instance lazily on the first call; that first construction is what fills the
     * commands map as a side effect.
     */
    public static OEMCommands getInstance() {
        if (instance == null) {
            instance = new OEMCommands();
        }
        return instance;
    }

    /**
     * Re-running these puts would only overwrite each key with equal contents, since HashMap keeps
     * one value per key; the map would still hold the same 34 codes.
     */
    private OEMCommands() {

        // Each munge call returns a new array, so changing the bytes of one entry leaves every
        // other entry untouched, even where two codes hold equal contents.
        commands.put(7, munge(0x34, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(6, munge(0x23, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(2, munge(0x14, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(3, munge(0x18, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(377, munge(0x12, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(378, munge(0x11, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(4, munge(0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(5, munge(0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(8, munge(0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(9, munge(0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(10, munge(0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        // Codes 345 and 346 hold arrays with identical contents, but they are two separate
        // objects, so comparing them with == gives false while Arrays.equals gives true.
        commands.put(345, munge(0x30, 0x00, 0x74, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(346, munge(0x30, 0x00, 0x74, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(351, munge(0x30, 0x00, 0x74, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(347, munge(0x30, 0x00, 0x74, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(348, munge(0x30, 0x00, 0x74, 0x03, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(349, munge(0x30, 0x00, 0x74, 0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        // A null value is stored on purpose here and for 343, 344 and 41. get returns null both
        // for these codes and for unknown codes, so only containsKey tells them apart.
        commands.put(350, null);
        commands.put(352, munge(0x30, 0x00, 0x72, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(353, munge(0x30, 0x00, 0x73, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(342, munge(0x30, 0x00, 0x74, 0x09, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(343, null);
        commands.put(344, null);
        commands.put(373, munge(0x30, 0x00, 0x70, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(374, munge(0x30, 0x00, 0x70, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(375, munge(0x30, 0x00, 0x71, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(376, munge(0x30, 0x00, 0x71, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(379, munge(0x30, 0x00, 0x78, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(380, munge(0x30, 0x00, 0x78, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(11, munge(0x04, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(12, munge(0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(13, munge(0x05, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
        commands.put(41, null);
        commands.put(1, munge(0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00));
    }

    /**
     * Packs its eleven arguments, in order, into an 11-element array; byte 0 of the result is the
     * first argument.
     */
    private byte[] munge(int one, int two, int three, int four, int five, int six, int seven, int eight, int nine, int ten, int eleven) {
        // Each cast keeps only the low 8 bits of its int, so 0x74 stays 0x74, while 0x1FF would
        // become (byte) 0xFF, which is -1.
        byte[] munged = {(byte) one,
            (byte) two,
            (byte) three,
            (byte) four,
            (byte) five,
            (byte) six,
            (byte) seven,
            (byte) eight,
            (byte) nine,
            (byte) ten,
            (byte) eleven};

        return munged;
    }

    /**
     * Writes through the class's log4j logger at info level, not through the DLSLogManager field.
     * A null sConfig throws NullPointerException on the first getter, and a null strPrefix is
     * printed as the text "null".
     */
    public void logConfig(DLSScannerConfig sConfig, String strPrefix) {

        // The dot runs pad every label to the same width, so the values line up in one column in
        // the log output.
        m_log.info(strPrefix + " EnableUPCEAN: ................ " + sConfig.getEnableUPCEAN());
        m_log.info(strPrefix + " EnableUPCD1toD5: ............. " + sConfig.getEnableUPCD1D5());
        m_log.info(strPrefix + " EnableCode39: ................ " + sConfig.getEnableCode39());
        m_log.info(strPrefix + " EnableInterleaved: ........... " + sConfig.getEnableInterleaved());
        m_log.info(strPrefix + " EnableCodabar: ............... " + sConfig.getEnableCodabar());
        m_log.info(strPrefix + " EnableCode93: ................ " + sConfig.getEnableCode93());
        m_log.info(strPrefix + " EnableCode128: ............... " + sConfig.getEnableCode128());
        m_log.info(strPrefix + " EnableUCCEAN128: ............. " + sConfig.getEnableUCCEAN128());
        m_log.info(strPrefix + " Enable2DigitSups: ............ " + sConfig.getEnable2DigitSups());
        m_log.info(strPrefix + " Enable5DigitSups: ............ " + sConfig.getEnable5DigitSups());
        m_log.info(strPrefix + " EnableCode128Sups: ........... " + sConfig.getEnableCode128Sups());
        m_log.info(strPrefix + " EnableUPCACheckDigit: ........ " + sConfig.getEnableUPCACheckDigit());
        m_log.info(strPrefix + " EnableUPCECheckDigit: ........ " + sConfig.getEnableUPCECheckDigit());
        m_log.info(strPrefix + " EnableCode39CheckDigit: ...... " + sConfig.getEnableCode39CheckDigit());
        m_log.info(strPrefix + " EnableItfCheckDigit: ......... " + sConfig.getEnableITFCheckDigit());
        m_log.info(strPrefix + " EnableEANJAN2LabelDecode: .... " + sConfig.getEnableEANJAN2LabelDecode());
        m_log.info(strPrefix + " EnableUPCAtoEAN13Expansion: .. " + sConfig.getEnableUPCAtoEAN13Expansion());
        m_log.info(strPrefix + " EnableUPCEtoEAN13Expansion: .. " + sConfig.getEnableUPCEtoEAN13Expansion());
        m_log.info(strPrefix + " EnableUPCEtoUPCAExpansion: ... " + sConfig.getEnableUPCEtoUPCAExpansion());
        m_log.info(strPrefix + " Enable4DigitPriceCheckDigit: . " + sConfig.getEnable4DigitPriceCheckDigit());
        m_log.info(strPrefix + " Enable5DigitPriceCheckDigit: . " + sConfig.getEnable5DigitPriceCheckDigit());
        m_log.info(strPrefix + " EnableGoodReadBeep: .......... " + sConfig.getEnableGoodReadBeep());
        // From here on, numeric settings such as volume, frequency and timeouts are printed as
        // they are read from the getters, so the log shows the raw values.
        m_log.info(strPrefix + " BeepVolume: .................. " + sConfig.getBeepVolume());
        m_log.info(strPrefix + " BeepFrequency: ............... " + sConfig.getBeepFrequency());
        m_log.info(strPrefix + " BeepDuration: ................ " + sConfig.getBeepDuration());
        m_log.info(strPrefix + " MotorTimeout: ................ " + sConfig.getMotorTimeout());
        m_log.info(strPrefix + " LaserTimeout: ................ " + sConfig.getLaserTimeout());
        m_log.info(strPrefix + " DoubleReadTimeout: ........... " + sConfig.getDoubleReadTimeout());
        m_log.info(strPrefix + " StoreLabelSecurityLevel: ..... " + sConfig.getStoreLabelSecurityLevel());
        // These last four lines log the ITF length settings and the two related flags, each as
        // returned by its getter.
        m_log.info(strPrefix + " ITFLength1: .................. " + sConfig.getItfLength1());
        m_log.info(strPrefix + " ITFLength2: .................. " + sConfig.getItfLength2());
        m_log.info(strPrefix + " Two Itfs specified: .......... " + sConfig.getTwoItfs());
        m_log.info(strPrefix + " ITFisRange: .................. " + sConfig.getItfRange());
    }
}
