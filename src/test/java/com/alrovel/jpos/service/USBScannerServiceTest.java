package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrovel.jpos.TestHost;
import com.alrovel.stubs.usb.UsbScannerServices;

import java.io.ByteArrayOutputStream;

import javax.usb.UsbHostManager;

import jpos.JposConst;
import jpos.ScannerConst;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScannerService113;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The USBScanner entry of jpos.xml (DLSUSBScanner on DLSUsbJavax, flasher DLS-USB-Flash), claimed
 * and enabled once, on the stand-in USB scanner that javax.usb.properties (stubs/usb, on the test
 * class path) names.
 */
class USBScannerServiceTest {
    static TestHost host;
    static ScannerService113 scanner;
    static UsbScannerServices usb;

    @BeforeAll
    static void start() throws Exception {
        usb = (UsbScannerServices) UsbHostManager.getUsbServices();
        host = new TestHost("USBScanner");
        scanner = (ScannerService113) host.service;
        scanner.claim(5000);
        scanner.setDeviceEnabled(true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
    }

    /** The next label as "ScanDataLabel/ScanDataType"; data events are enabled again after it. */
    static String label() throws Exception {
        if (host.next(DataEvent.class, 5) == null) {
            return null;
        }
        String label = new String(scanner.getScanDataLabel()) + "/" + scanner.getScanDataType();
        scanner.setDataEventEnabled(true);
        return label;
    }

    @Test
    void labelsOfTwoSymbologiesArriveWithTheirLabelAndType() throws Exception {
        usb.scan("A012345678905");
        usb.scan("#ABC-123");
        assertEquals("012345678905/" + ScannerConst.SCAN_SDT_UPCA, label());
        assertEquals("ABC-123/" + ScannerConst.SCAN_SDT_Code128, label());
    }

    @Test
    void disabledScannerSendsNoLabelUntilEnabledAgain() throws Exception {
        scanner.setDeviceEnabled(false);
        usb.scan("A012345678905");
        assertNull(host.next(DataEvent.class, 2));
        scanner.setDeviceEnabled(true);
        assertEquals("012345678905/" + ScannerConst.SCAN_SDT_UPCA, label());
    }

    @Test
    void checkHealthInternalAndExternal() throws Exception {
        scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", scanner.getCheckHealthText());
        scanner.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("External HCheck: Successful", scanner.getCheckHealthText());
    }

    @Test
    void directIOCommandsAnswerDataTakeOrRefuse() throws Exception {
        // command, data[0] after, reply: an information page, a switch, a page and a command
        // the scanner does not know, a table entry without bytes
        Object[][] cases = {
            {351, 0, "\u0002hOK\u0003\u0002mOK\u0003\u0002vOK\u0003"},
            {373, 0, ""},
            {348, -1, "Command refused"},
            {2, -1, "Command refused"},
            {350, -1, "Invalid Command"}};
        for (Object[] c : cases) {
            int[] data = {0};
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            scanner.directIO((Integer) c[0], data, reply);
            assertEquals(c[1], data[0], "directIO " + c[0]);
            assertEquals(c[2], reply.toString(), "directIO " + c[0]);
        }
    }

    @Test
    void entryConfigurationIsSentOnClaim() {
        // the entry turns Code 93 (bit 5 of the first byte) off; the scanner had every symbology on
        assertEquals((byte) 0xDF, usb.configuration()[0]);
    }

    @Test
    void newerFirmwareFileIsComparedAndFlashed() throws Exception {
        int[] result = {0};
        scanner.compareFirmwareVersion("stubs/usb/scanner.DAT", result);
        assertEquals(JposConst.JPOS_CFV_FIRMWARE_NEWER, result[0]);

        scanner.updateFirmware("stubs/usb/scanner.DAT");
        StatusUpdateEvent e;
        while ((e = host.next(StatusUpdateEvent.class, 10)) != null && e.getStatus() < JposConst.JPOS_SUE_UF_COMPLETE) {
        }
        assertEquals(JposConst.JPOS_SUE_UF_COMPLETE, e.getStatus());
        ByteArrayOutputStream id = new ByteArrayOutputStream();
        scanner.directIO(345, new int[1], id);
        assertTrue(id.toString().contains("\u0002AAP010200\u0003\u0002R0004\u0003"), id.toString());
    }

    @Test
    void detachedAndAttachedScannerIsSeenAndScansAgain() throws Exception {
        host.events.clear();
        usb.detach();
        assertEquals(JposConst.JPOS_SUE_POWER_OFF_OFFLINE, host.next(StatusUpdateEvent.class, 5).getStatus());
        usb.attach();
        assertEquals(JposConst.JPOS_SUE_POWER_ONLINE, host.next(StatusUpdateEvent.class, 5).getStatus());
        usb.scan("#ABC-123");
        assertEquals("ABC-123/" + ScannerConst.SCAN_SDT_Code128, label());
    }
}
