/*
 * Drives a USB scanner through a port that records the bytes sent to it and answers each send with
 * a status report. It then feeds two input reports holding one label in two pieces and checks the
 * joined label and its type.
 */
package com.alrovel.jpos.interpretation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.transport.DLSPort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jpos.ScannerConst;

import org.junit.jupiter.api.Test;

class DLSUSBScannerTest {

    /** A 64-byte input report: status RESP_ALIVE | RESP_ENABLED, the flags and the data. */
    static byte[] report(int flags, String data) {
        // Byte 1 holds the status 0x03, byte 3 the flags, byte 4 the data length, and the data
        // starts at byte 5, so at most 59 data bytes fit.
        byte[] rep = new byte[64];
        rep[1] = 0x03;
        rep[3] = (byte) flags;
        rep[4] = (byte) data.length();
        System.arraycopy(data.getBytes(), 0, rep, 5, data.length());
        return rep;
    }

    @Test
    void labelSplitOverTwoReportsComesOutAsUpcaLabel() throws Exception {
        DLSUSBScanner scanner = new DLSUSBScanner();
        scanner.info = new DLSDeviceInfo();
        scanner.info.setOption("dataPrefix", "00");
        scanner.info.setOption("dataSuffix", "00");
        scanner.info.setOption("decodeType", "Standard");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        scanner.port = new DLSPort(scanner.info) {
            public void changeBaudRate(int baudRate) { }
            public boolean closePort() { return true; }
            public boolean openPort() { return true; }
            // Each send is answered at once, on the same thread, with a report whose flags are
            // 0x02 and whose data is empty.
            public int sendData(byte[] buf, int len) {
                sent.write(buf, 0, len);
                // the scanner answers the enable command with its new status
                scanner.onDataReceived(report(0x02, ""), 64);
                return len;
            }
        };
        List<String> labels = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        scanner.addLabelReceivedListener((raw, label, type) -> { labels.add(new String(label)); types.add(type); });

        scanner.enable();
        scanner.onDataReceived(report(0x01, "A0123"), 64);
        // The pieces A0123 and 45678905 join to A012345678905; without the leading A, that is the
        // 12-digit UPC-A label asserted below.
        scanner.onDataReceived(report(0x03, "45678905"), 64);

        // The only bytes sent are those of enable: 0x11 followed by ten zeros.
        assertArrayEquals(new byte[] {0x11, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, sent.toByteArray());
        assertEquals(true, scanner.getDeviceEnabled());
        assertEquals(List.of("012345678905"), labels);
        assertEquals(List.of(ScannerConst.SCAN_SDT_UPCA), types);
    }
}
