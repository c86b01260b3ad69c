package com.alrovel.jpos.interpretation;

/**
 * DLS implementation of jpos.BarcodeScanner for the Bluetooth scanner (bus Bluetooth). The
 * factory gives it a DLSBTSerialPort, which opens a port only on Windows (a COM port through
 * jSSC at 9600 8N1); elsewhere claim fails with "Port open error".
 *
 * Wire format: the same as {@link DLSSerialScanner} (single-byte commands 'E', 'D', 'R', 'i',
 * 's', 'h'; SOH ... EOT replies of STX id value ETX fields; labels [rxPrefix] identifier data
 * rxTrailer; one-byte ACK/NAK replies to firmware records), plus:
 * <pre>
 *   bind (sendJoin):  CR CR "$+RN0$-" CR    links the scanner to its base; no reply
 * </pre>
 */
public class DLSBluetoothScanner extends DLSSerialScanner {

    protected static final String joinCmd = "\r\r$+RN0$-\r";

    public int sendJoin() {
        return sendMsg(joinCmd);
    }
}
