package com.alrovel.jpos.interpretation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.transport.DLSPort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import jpos.ScannerConst;

import org.junit.jupiter.api.Test;

class DLSSerialScannerTest {

    @Test
    void labelFrameComesOutAsUpcaLabel() throws Exception {
        DLSSerialScanner scanner = new DLSSerialScanner();
        scanner.info = new DLSDeviceInfo();
        scanner.info.setOption("rxPrefix", "00");
        scanner.info.setOption("rxTrailer", "0D");
        scanner.info.setOption("dataPrefix", "00");
        scanner.info.setOption("dataSuffix", "00");
        scanner.info.setOption("decodeType", "Standard");
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        scanner.port = new DLSPort(scanner.info) {
            public void changeBaudRate(int baudRate) { }
            public boolean closePort() { return true; }
            public boolean openPort() { return true; }
            public int sendData(byte[] buf, int len) { sent.write(buf, 0, len); return len; }
        };
        List<String> labels = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        scanner.addLabelReceivedListener((raw, label, type) -> { labels.add(new String(label)); types.add(type); });

        scanner.enable();
        byte[] frame = "A012345678905\r".getBytes();
        scanner.onDataReceived(frame, frame.length);

        assertEquals("E", sent.toString());
        assertEquals(List.of("012345678905"), labels);
        assertEquals(List.of(ScannerConst.SCAN_SDT_UPCA), types);
    }
}
