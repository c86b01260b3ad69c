package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrovel.jpos.TestHost;
import com.alrovel.jpos.common.DLSLogManager;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.stubs.SerialScannerDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.ScannerService113;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The scanner service over RS232, found through jpos.xml and the factory, on the four serial
 * interpretations, each against the serial scanner stand-in on a socat pty pair.
 */
class SerialScannerServiceTest {
    /**
     * Holds every pty pair process so stop can destroy them once all tests have run.
     */
    static final List<Process> socats = new ArrayList<>();
    /** logical name -> the stand-in on the other end of its entry's port */
    static final Map<String, SerialScannerDevice> devices = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        String[][] entries = { { "SerialScanner", "serial", "0" }, { "Scanner8xxx", "8xxx", "2" },
                { "Scanner9xxx", "9xxx", "4" }, { "SingleCableScanner", "sc", "6" } };
        List<String> ports = new ArrayList<>();
        for (String[] e : entries) {
            int n = Integer.parseInt(e[2]);
            socats.add(TestHost.ptyPair("/tmp/ttyV" + n, "/tmp/ttyV" + (n + 1)));
            ports.add("/tmp/ttyV" + n);
            devices.put(e[0], new SerialScannerDevice(e[1], "/tmp/ttyV" + (n + 1)));
        }
        // Set before any service opens, so RXTX knows the near ends as ports. The names are joined
        // with the platform path separator.
        System.setProperty("gnu.io.rxtx.SerialPorts", String.join(File.pathSeparator, ports));
    }

    @AfterAll
    static void stop() {
        socats.forEach(Process::destroy);
    }

    /** Opens the entry's service, claims and enables it. */
    static TestHost enabled(String logicalName) throws Exception {
        TestHost host = new TestHost(logicalName);
        // Waits at most 5000 ms for exclusive access.
        host.service.claim(5000);
        host.service.setDeviceEnabled(true);
        return host;
    }

    /** The 8xxx and 9xxx label is the first '%' field; the type is the return-type letter's (V 1, K 2). */
    @ParameterizedTest
    @CsvSource({ "SerialScanner, 4006381333931, 104, ABC-123, 110", "Scanner8xxx, A4006381333931, 1, KABC-123, 2",
            "Scanner9xxx, F4006381333931, 1, #ABC-123, 2", "SingleCableScanner, 4006381333931, 104, ABC-123, 110" })
    void labelsArriveAsDataEvents(String logicalName, String label1, int type1, String label2, int type2) throws Exception {
        // Both labels are queued before the service is claimed, so the test also checks that they
        // arrive in order.
        devices.get(logicalName).send("EAN13:4006381333931");
        devices.get(logicalName).send("Code128:ABC-123 K");
        TestHost host = enabled(logicalName);
        ScannerService113 scanner = (ScannerService113) host.service;

        scanner.setDataEventEnabled(true);
        assertNotNull(host.next(DataEvent.class, 20));
        assertEquals(label1, new String(scanner.getScanDataLabel()));
        assertEquals(type1, scanner.getScanDataType());
        // Delivering a DataEvent turns DataEventEnabled off again, so it must be set once more
        // before the second label can arrive.
        scanner.setDataEventEnabled(true);
        assertNotNull(host.next(DataEvent.class, 20));
        assertEquals(label2, new String(scanner.getScanDataLabel()));
        assertEquals(type2, scanner.getScanDataType());
        host.close();
    }

    /** An inquiry return type makes the label the word INQ. */
    @ParameterizedTest
    @ValueSource(strings = { "Scanner8xxx", "Scanner9xxx" })
    void inquiryLabelIsTheWord(String logicalName) throws Exception {
        devices.get(logicalName).send("Code128:ABC-123 I");
        TestHost host = enabled(logicalName);
        ScannerService113 scanner = (ScannerService113) host.service;
        scanner.setDataEventEnabled(true);
        assertNotNull(host.next(DataEvent.class, 20));
        assertEquals("INQ", new String(scanner.getScanDataLabel()));
        assertEquals(4, scanner.getScanDataType());
        host.close();
    }

    /** The 9xxx switches to host commands and back around its requests: each answer must be taken. */
    @ParameterizedTest
    @ValueSource(strings = { "SerialScanner", "Scanner9xxx" })
    void checkHealthInternalAndExternal(String logicalName) throws Exception {
        TestHost host = enabled(logicalName);
        // Internal and external checks run on the same claim. For the 9xxx every answer has to be
        // read, or the next request would get a stale one.
        host.service.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", host.service.getCheckHealthText());
        host.service.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        assertEquals("External HCheck: Successful", host.service.getCheckHealthText());
        host.close();
    }

    @Test
    void externalCheckHealthNamesTheFailingPart() throws Exception {
        devices.get("SingleCableScanner").send("fail m");
        TestHost host = enabled("SingleCableScanner");
        host.service.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        devices.get("SingleCableScanner").send("ok m");
        assertEquals("External HCheck: Not Successful: Scanner: motor", host.service.getCheckHealthText());
        // a scanner that does not answer
        devices.get("SingleCableScanner").send("off");
        host.service.checkHealth(JposConst.JPOS_CH_EXTERNAL);
        // Turns answering back on for the tests that follow.
        devices.get("SingleCableScanner").send("on");
        assertEquals("External HCheck: Not Successful", host.service.getCheckHealthText());
        host.close();
    }

    @Test
    void directIOBeepIdentificationHealthStatistics() throws Exception {
        SerialScannerDevice device = devices.get("SingleCableScanner");
        TestHost host = enabled("SingleCableScanner");
        // The count is read first, so the check after the identification counts only this test's
        // beep.
        int beeps = device.beeps();
        assertEquals("Scanner beep", directIO(host, 11, 0));
        assertEquals("Display data: Accepted", directIO(host, 8, 42));
        assertEquals("42", device.display());
        assertTrue(directIO(host, 20, 0).contains("MSC-STANDIN"));
        // the beep has no answer: the identification answered after it shows it was taken
        assertEquals(beeps + 1, device.beeps());
        assertTrue(directIO(host, 21, 0).contains("mOK"));
        assertTrue(directIO(host, 22, 0).matches(".*L\\d+.*"));
        host.close();
    }

    /**
     * Wraps the value in a one-element array. The reply bytes are decoded with the platform
     * default charset.
     */
    static String directIO(TestHost host, int command, int data) throws Exception {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        host.service.directIO(command, new int[] { data }, reply);
        return reply.toString();
    }

    @Test
    void retrieveStatisticsGivesUposXmlAndTheInfoFile() throws Exception {
        // Deleted first, so the later read shows that this enable wrote the file.
        File info = new File(DLSLogManager.getInstance().strLogFileDir, "Scanner_scannerinfo.txt");
        info.delete();
        TestHost host = enabled("SerialScanner");
        // A one-element array holding the empty string asks for every statistic.
        String[] stats = { "" };
        ((ScannerService113) host.service).retrieveStatistics(stats);
        assertTrue(stats[0].contains("<UPOSStat"));
        assertTrue(stats[0].contains("<ModelName>SERIAL-STANDIN</ModelName>"));
        assertTrue(stats[0].matches("(?s).*<Name>CapStatisticsReporting</Name>\\s*<Value>true</Value>.*"));
        assertTrue(Files.readString(info.toPath()).contains("ModelNumber = SERIAL-STANDIN"));
        // a later, other request gets its own answer: the UPOS items as XML, the usable list
        stats[0] = "U_";
        ((ScannerService113) host.service).retrieveStatistics(stats);
        assertTrue(stats[0].startsWith("<?xml"));
        assertFalse(stats[0].contains("<ManufacturerSpecific>"));
        // Only element 0 carries the request. The other 49 slots stay null.
        String[] usable = new String[50];
        usable[0] = "R_";
        ((ScannerService113) host.service).retrieveStatistics(usable);
        assertTrue(usable[0].contains("\t"));
        host.close();
    }

    /** With claim lock files on, release frees the device for the next claim. */
    @Test
    void claimAgainAfterReleaseWithLockFile() throws Exception {
        Properties props = DLSProperties.getInstance().getProps();
        // The props object is shared by every later test, so the finally block sets the flag back
        // to false even when the claim fails.
        props.setProperty("com.alrovel.jpos.service.ScannerService.useClaimLockFile", "true");
        try {
            TestHost host = enabled("SerialScanner");
            host.service.release();
            host.service.claim(5000);
            host.close();
        } finally {
            props.setProperty("com.alrovel.jpos.service.ScannerService.useClaimLockFile", "false");
        }
    }

    @Test
    void compareAndUpdateFirmware() throws Exception {
        String file = "src/test/resources/scanner_firmware.S37";
        TestHost host = enabled("SerialScanner");
        ScannerService113 scanner = (ScannerService113) host.service;
        int[] result = new int[1];
        // Opened while SerialScanner is still claimed; each entry has its own pty, so the two
        // claims do not conflict.
        TestHost host9xxx = enabled("Scanner9xxx"); // its statistics hold no scanner revision
        ((ScannerService113) host9xxx.service).compareFirmwareVersion(file, result);
        host9xxx.close();
        assertEquals(JposConst.JPOS_CFV_FIRMWARE_UNKNOWN, result[0]);
        scanner.compareFirmwareVersion(file, result);
        assertEquals(JposConst.JPOS_CFV_FIRMWARE_NEWER, result[0]);

        scanner.updateFirmware(file);
        List<Integer> progress = new ArrayList<>();
        // Collects statuses until COMPLETE has been recorded, or until next returns null because
        // no event arrived in time.
        for (StatusUpdateEvent e; progress.indexOf(JposConst.JPOS_SUE_UF_COMPLETE) < 0
                && (e = host.next(StatusUpdateEvent.class, 10)) != null;) {
            progress.add(e.getStatus());
        }
        // The first status recorded must be PROGRESS + 1, and the last one COMPLETE.
        assertEquals(JposConst.JPOS_SUE_UF_PROGRESS + 1, progress.get(0));
        assertEquals(JposConst.JPOS_SUE_UF_COMPLETE, progress.get(progress.size() - 1));
        // the scanner was reset into the firmware of the file
        scanner.compareFirmwareVersion(file, result);
        // SAME here also shows that the firmware level was read from the file rather than cached
        // from the earlier NEWER result.
        assertEquals(JposConst.JPOS_CFV_FIRMWARE_SAME, result[0]);
        // a data record may hold "EC": the level is the header's " EC="
        File ec = File.createTempFile("firmware", ".S37");
        Files.writeString(ec.toPath(), "S0HDFgen App=DR941234 EC=0002\nS30708000030EC00D4\n");
        // The data record holds the bytes "EC" too, so a SAME result shows the level comes from
        // the header's " EC=" and not from the first "EC" in the file.
        scanner.compareFirmwareVersion(ec.getPath(), result);
        assertEquals(JposConst.JPOS_CFV_FIRMWARE_SAME, result[0]);
        host.close();
    }
}
