/*
 * Opens a scanner on a port that is a link to one end of a pty pair, then deletes and re-creates
 * that link while the device is enabled. It checks the offline and online status updates, and that
 * a label read after the replug still arrives.
 */
package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alrovel.jpos.TestHost;
import com.alrovel.stubs.SerialScannerDevice;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScannerService113;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Unplug and replug: the ReplugScanner entry's port /dev/ttyACM7 is a link to the pty, which the
 * test removes and re-creates; DirWatcher (in DLSSerialPort) sees both and the scanner comes back.
 */
class ScannerReplugTest {
    static final Path PORT = Path.of("/dev/ttyACM7");
    static Process socat;
    static SerialScannerDevice device;

    @BeforeAll
    static void start() throws Exception {
        // NOFOLLOW_LINKS makes even a dangling link count as in use, so the test is skipped
        // instead of replacing it.
        Assumptions.assumeFalse(Files.exists(PORT, LinkOption.NOFOLLOW_LINKS), PORT + " is in use");
        socat = TestHost.ptyPair(PORT.toString(), "/tmp/ttyVACM7");
        // Set before the service is opened, so the serial library knows the port on its first use.
        System.setProperty("gnu.io.rxtx.SerialPorts", PORT.toString());
        device = new SerialScannerDevice("serial", "/tmp/ttyVACM7");
    }

    @AfterAll
    static void stop() throws Exception {
        // If the start was skipped before socat ran, socat is null and the existing port link
        // stays.
        if (socat != null) {
            socat.destroy();
            // Waits for socat to end before deleting; deleteIfExists also covers a link that socat
            // already removed.
            socat.waitFor();
            Files.deleteIfExists(PORT);
        }
    }

    @Test
    void unpluggedScannerComesBack() throws Exception {
        TestHost host = new TestHost("ReplugScanner");
        ScannerService113 scanner = (ScannerService113) host.service;
        scanner.claim(5000);
        scanner.setDeviceEnabled(true);
        scanner.setDataEventEnabled(true);

        // The target is read before deleting, so the same pty can be linked again.
        Path pty = Files.readSymbolicLink(PORT);
        Files.delete(PORT);
        assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, host.next(StatusUpdateEvent.class, 10).getStatus());
        Files.createSymbolicLink(PORT, pty);
        assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, host.next(StatusUpdateEvent.class, 10).getStatus());

        device.send("EAN13:4006381333931");
        assertNotNull(host.next(DataEvent.class, 10));
        assertEquals("4006381333931", new String(scanner.getScanDataLabel()));
        host.close();
    }
}
