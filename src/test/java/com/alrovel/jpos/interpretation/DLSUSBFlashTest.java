package com.alrovel.jpos.interpretation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrovel.jpos.transport.DLSPort;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.List;

import org.junit.jupiter.api.Test;

class DLSUSBFlashTest {

    @Test
    void recordIsAcknowledgedByTheFirstByteOfTheReply() {
        DLSUSBFlash flash = new DLSUSBFlash();
        ArrayDeque<Integer> replies = new ArrayDeque<>(List.of(0x06, 0x15, 0x06));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        flash.port = new DLSPort(null) {
            public void changeBaudRate(int baudRate) { }
            public boolean closePort() { return true; }
            public boolean openPort() { return true; }
            public int sendData(byte[] buf, int len) {
                sent.write(buf, 0, len);
                flash.onDataReceived(new byte[] {replies.remove().byteValue(), 0, 0, 0}, 4);
                return len;
            }
        };

        assertEquals(DLSScanner.ACK, flash.startCommand());
        assertEquals(DLSScanner.NAK, flash.sendRecord("S00600004844521B\r\n"));
        assertEquals(DLSScanner.ACK, flash.sendRecord("S00600004844521B\r\n"));
        assertEquals(11 + 2 * 18, sent.size());
    }
}
