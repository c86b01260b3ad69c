package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrovel.jpos.TestHost;
import com.alrovel.stubs.PortalScannerDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.events.DataEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The portal scanner jobs through jpos.xml (entries PortalScanner and PortalAsScanner,
 * 127.0.0.1:26666), the factory, the service, DLSPortalScanner and DLSTCPIPPort, against the
 * stand-in portal scanner.
 */
class PortalScannerServiceTest {
    private PortalScannerDevice device;
    private TestHost host;

    @BeforeEach
    void startDevice() throws Exception {
        device = new PortalScannerDevice(26666);
    }

    @AfterEach
    void stop() throws Exception {
        try {
            if (host != null) {
                host.close();
            }
        } finally {
            device.close();
        }
    }

    private TestHost enabled(String logicalName) throws Exception {
        host = new TestHost(logicalName);
        host.service.claim(5000);
        host.service.setDeviceEnabled(true);
        return host;
    }

    private String directIO(int command, String text, int[] data) throws Exception {
        ByteArrayOutputStream obj = new ByteArrayOutputStream();
        obj.write(text.getBytes());
        host.service.directIO(command, data, obj);
        return obj.toString();
    }

    @Test
    void labelsAndItemsComeAsDataEventsUntilDisabled() throws Exception {
        DLSPortalScannerService svc = (DLSPortalScannerService) enabled("PortalScanner").service;
        assertEquals(0, svc.getScanDataLabel().length); // no label yet
        assertEquals(0, svc.getScanDataType());
        device.send("A012345678905");
        assertNotNull(host.next(DataEvent.class, 10));
        assertEquals("A012345678905", new String(svc.getScanData()));
        assertEquals("012345678905", new String(svc.getScanDataLabel()));
        assertEquals(ScannerConst.SCAN_SDT_UPCA, svc.getScanDataType());
        // DataEventEnabled went false with the event: the item waits until the application sets it
        String text = "weight=120g " + "x".repeat(1000000); // a body of many TCP segments
        device.send("item I " + text);
        assertNull(host.next(DataEvent.class, 2));
        assertEquals(1, svc.getDataCount());
        svc.setDataEventEnabled(true);
        assertNotNull(host.next(DataEvent.class, 10));
        assertEquals('I', svc.getItemData()[0]);
        assertTrue(new String(svc.getItemData()).endsWith(text));
        String label = "A" + "0123456789".repeat(13); // frame length 142: low byte above 0x7F
        svc.setDataEventEnabled(true);
        device.send(label);
        assertNotNull(host.next(DataEvent.class, 10));
        assertEquals(label, new String(svc.getScanData()));
        svc.setDeviceEnabled(false);
        assertTrue(device.received.contains("d\u0001"));
    }

    @Test
    void checkHealthInternalAndExternal() throws Exception {
        enabled("PortalScanner").service.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", host.service.getCheckHealthText());
        host.service.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("External HCheck: Successful", host.service.getCheckHealthText());
    }

    @Test
    void retrieveStatisticsHoldsIdentificationAndCounts() throws Exception {
        String[] buf = { "" };
        ((DLSPortalScannerService) enabled("PortalScanner").service).retrieveStatistics(buf);
        assertTrue(buf[0].contains("<ModelName>PORTAL-STANDIN</ModelName>"), buf[0]);
        assertTrue(buf[0].contains("<Name>MotorHealth</Name>"), buf[0]);
        assertTrue(buf[0].contains("<Name>GoodScanCount</Name>"), buf[0]);
    }

    @Test
    void directIOCommandsSendTheirFramesAndAnswerWithTheAck() throws Exception {
        DLSPortalScannerService svc = (DLSPortalScannerService) enabled("PortalScanner").service;
        int[] data = { 0 };
        assertEquals("", directIO(11, "", data));
        Object[][] commands = { { 360, "1,LANE1,POS-1.0" }, { 364, "0,LANE1,T100" }, { 366, "7,0,0,1,0" },
                { 368, "" }, { 370, "0,0" }, { 371, "3,50" }, { 375, "1,STORE1,USER7" }, { 363, "200" } };
        for (Object[] c : commands) {
            assertEquals("OK", directIO((Integer) c[0], (String) c[1], data), "directIO " + c[0]);
            assertEquals('A', data[0]);
        }
        StringBuilder sent = new StringBuilder();
        device.received.forEach(f -> sent.append(f.charAt(0)));
        assertTrue(sent.toString().endsWith("batiknbmq"), sent.toString());
        assertTrue(device.received.contains("b03050"));
        // the image comes after the acknowledgement; its DataEvent (the last) names the file written
        // (item 200: a byte above 0x7F goes out as it is)
        for (int i = 0; i < 3 && svc.getItemData()[0] != 'P'; i++) {
            svc.setDataEventEnabled(true);
            host.next(DataEvent.class, 10);
        }
        assertTrue(new String(svc.getItemData()).contains("ps200.jpg"));
        assertTrue(new File("ps200.jpg").delete());
    }

    @Test
    void unknownDirectIOCommandAnswersMinusTwo() throws Exception {
        int[] data = { 0 };
        enabled("PortalScanner");
        assertEquals("Unknown DirectIO Command", directIO(999, "", data));
        assertEquals(-2, data[0]);
    }

    @Test
    void tcpipEntryOpenedThroughScannerServiceScans() throws Exception {
        DLSScannerService svc = (DLSScannerService) enabled("PortalAsScanner").service;
        device.send("E0425261");
        assertNotNull(host.next(DataEvent.class, 10));
        assertEquals("04252614", new String(svc.getScanDataLabel()));
        assertEquals(ScannerConst.SCAN_SDT_UPCE, svc.getScanDataType());
    }

    @Test
    void enableThatTheScannerDoesNotAnswerFails() throws Exception {
        host = new TestHost("PortalScanner");
        host.service.claim(5000);
        device.close();
        assertThrows(JposException.class, () -> host.service.setDeviceEnabled(true));
        assertFalse(host.service.getDeviceEnabled());
        assertEquals(JposConst.JPOS_S_IDLE, host.service.getState());
    }

    @Test
    void claimWithNoServerListeningFails() throws Exception {
        device.close();
        host = new TestHost("PortalScanner");
        assertThrows(JposException.class, () -> host.service.claim(1000));
    }
}
