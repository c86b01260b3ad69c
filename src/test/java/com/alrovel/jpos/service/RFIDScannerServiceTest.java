/*
 * Claims and enables one RFID scanner service on a pty pair for the whole class, then runs ordered
 * tests that read, write, lock and disable the reader's tags. Results are checked through the tag
 * cursor and the queued events. Each test leaves state that later ones see: tag 1's user data and
 * removal, tag 2's new ID and tag 3's lock, so the last test expects only two tags. The host
 * subclass can make one nested read from inside the DataEvent callback.
 */
package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrovel.jpos.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import jpos.JposConst;
import jpos.JposException;
import jpos.RFIDScannerConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.services.RFIDScannerService114;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The RFIDScanner entry of jpos.xml, claimed and enabled once, on the stand-in reader library.
 * Its three tags live in static memory for the whole JVM, so the tests run in order and each
 * changes its own tag (1 data, 2 ID, 3 lock; disable then removes tag 1).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RFIDScannerServiceTest {
    static Process socat;
    static TestHost host;
    static RFIDScannerService114 rfid;
    /** Set by a test: the host's DataEvent callback then reads again at once, as an application may. */
    static volatile boolean readOnData;

    @BeforeAll
    static void start() throws Exception {
        socat = TestHost.ptyPair("/tmp/ttyV10", "/tmp/ttyV11");
        // Set after the pty exists and before the service is opened, so the serial library sees
        // this port on its first use.
        System.setProperty("gnu.io.rxtx.SerialPorts", "/tmp/ttyV10");
        host = new TestHost("RFIDScanner") {
            @Override
            public void fireDataEvent(DataEvent e) {
                // checked before the event is handed on: the test sets the flag only after it got the one before
                if (readOnData) {
                    readOnData = false;
                    try {
                        // A failure of the nested read is queued with the events instead of being
                        // thrown into the service's event delivery.
                        rfid.readTags(RFIDScannerConst.RFID_RT_ID, new byte[0], new byte[0], 0, 0, 1000, new byte[0]);
                    } catch (JposException x) {
                        events.add(x);
                    }
                }
                super.fireDataEvent(e);
            }
        };
        rfid = (RFIDScannerService114) host.service;
        rfid.claim(5000);
        rfid.setDeviceEnabled(true);
    }

    @AfterAll
    static void stop() throws Exception {
        host.close();
        socat.destroy();
    }

    static byte[] tag(int n) {
        // 23 hex digits plus n give 24 digits, a 12-byte ID; for example, tag(2) is
        // 300000000000000000000002. An n of 10 or more gives an odd count, which parseHex rejects.
        return HexFormat.of().parseHex("30000000000000000000000" + n);
    }

    /** Reads the tags (ID and full user data) and returns their IDs in cursor order. */
    static List<String> read(byte[] filter, int timeout) throws Exception {
        // DataEventEnabled is set again for each read, so that read's DataEvent is delivered.
        rfid.setDataEventEnabled(true);
        byte[] mask = new byte[filter.length];
        // The mask is as long as the filter and all ones, so the filter must match whole. An empty
        // filter gets an empty mask, and test 1 shows that it selects every tag.
        Arrays.fill(mask, (byte) 0xFF);
        rfid.readTags(RFIDScannerConst.RFID_RT_ID_FULLUSERDATA, filter, mask, 0, 0, timeout, new byte[0]);
        assertNotNull(host.next(DataEvent.class, 10));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rfid.getTagCount(); i++) {
            // The cursor starts with firstTag and moves with nextTag, so the IDs come in cursor
            // order and the cursor ends on the last tag.
            if (i == 0) {
                rfid.firstTag();
            } else {
                rfid.nextTag();
            }
            ids.add(HexFormat.of().formatHex(rfid.getCurrentTagID()));
        }
        return ids;
    }

    static void output(Class<?> event) throws Exception {
        assertNotNull(host.next(event, 10));
    }

    @Test
    @Order(1)
    void readTagsWalksTheTagCursor() throws Exception {
        assertEquals(List.of("300000000000000000000001", "300000000000000000000002", "300000000000000000000003"),
                read(new byte[0], 1000));
        // After read, the cursor is on the third and last tag, so nextTag has nowhere to go.
        assertThrows(JposException.class, rfid::nextTag);
        rfid.previousTag();
        assertArrayEquals(tag(2), rfid.getCurrentTagID());
        assertEquals("user data of tag 2", new String(rfid.getCurrentTagUserData()).trim());
        assertEquals(RFIDScannerConst.RFID_PR_EPC1G2, rfid.getCurrentTagProtocol());
        // A timeout of -1 still returns all three tags.
        assertEquals(3, read(new byte[0], -1).size());
        // The next read's DataEvent triggers one more readTags inside the callback, and the flag
        // clears itself there.
        readOnData = true;
        read(new byte[0], 1000);
        // Set again so that the DataEvent of the read made inside the callback is delivered.
        rfid.setDataEventEnabled(true);
        assertNotNull(host.next(DataEvent.class, 10), "the read made in the DataEvent gives its own DataEvent");
    }

    @Test
    @Order(2)
    void writeTagDataShowsInTheNextRead() throws Exception {
        rfid.writeTagData(tag(1), "ABCD".getBytes(), 0, 5000, new byte[0]);
        output(OutputCompleteEvent.class);
        assertEquals(List.of("300000000000000000000001"), read(tag(1), 1000));
        // ABCD written at offset 0 replaces the first four characters of "user data of tag 1".
        assertEquals("ABCD data of tag 1", new String(rfid.getCurrentTagUserData()).trim());
    }

    @Test
    @Order(3)
    void writeTagIdShowsInTheNextRead() throws Exception {
        rfid.writeTagID(tag(2), HexFormat.of().parseHex("3000000000000000000000aa"), 5000, new byte[0]);
        output(OutputCompleteEvent.class);
        // Tag 2 keeps its place in the cursor order under its new ID.
        assertEquals(List.of("300000000000000000000001", "3000000000000000000000aa", "300000000000000000000003"),
                read(new byte[0], 1000));
    }

    @Test
    @Order(4)
    void writeWithoutPasswordAfterLockFails() throws Exception {
        // Locks tag 3 with password 1234. The later write gives no password, so it ends in an
        // ErrorEvent instead of an OutputCompleteEvent.
        rfid.lockTag(tag(3), 5000, "1234".getBytes());
        output(OutputCompleteEvent.class);
        rfid.setDataEventEnabled(true);
        rfid.writeTagData(tag(3), "ABCD".getBytes(), 0, 5000, new byte[0]);
        ErrorEvent e = host.next(ErrorEvent.class, 10);
        assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
        assertEquals(JposConst.JPOS_EL_OUTPUT, e.getErrorLocus());
    }

    @Test
    @Order(5)
    void disabledTagIsGoneFromTheNextRead() throws Exception {
        // Tag 1 is then left out of every later read, including the continuous read of the last
        // test.
        rfid.disableTag(tag(1), 5000, "0".getBytes());
        output(OutputCompleteEvent.class);
        assertFalse(read(new byte[0], 1000).contains("300000000000000000000001"));
    }

    @Test
    @Order(6)
    void checkHealthInternal() throws Exception {
        rfid.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Internal HCheck: Successful", rfid.getCheckHealthText());
    }

    @Test
    @Order(7)
    void refusedCommandsThrow() {
        // directIO and retrieveStatistics are both refused with JPOS_E_ILLEGAL for this device.
        assertEquals(JposConst.JPOS_E_ILLEGAL, assertThrows(JposException.class,
                () -> rfid.directIO(1, new int[1], null)).getErrorCode());
        assertEquals(JposConst.JPOS_E_ILLEGAL, assertThrows(JposException.class,
                () -> rfid.retrieveStatistics(new String[] { "" })).getErrorCode());
    }

    @Test
    @Order(8)
    void startReadTagsGivesDataUntilStopped() throws Exception {
        rfid.setDataEventEnabled(true);
        rfid.startReadTags(RFIDScannerConst.RFID_RT_ID, new byte[0], new byte[0], 0, 0, new byte[0]);
        assertNotNull(host.next(DataEvent.class, 10));
        // the mode is recorded after the scheduling returned, which may be after the first read
        for (int i = 0; i < 100 && !rfid.getContinuousReadMode(); i++) {
            // Polls up to 100 times at 20 ms each, about 2 seconds, for the mode flag to change.
            Thread.sleep(20);
        }
        assertTrue(rfid.getContinuousReadMode());
        // There are two tags because tag 1 was disabled in test 5.
        assertEquals(2, rfid.getTagCount());
        rfid.stopReadTags(new byte[0]);
        for (int i = 0; i < 100 && rfid.getContinuousReadMode(); i++) {
            Thread.sleep(20);
        }
        assertFalse(rfid.getContinuousReadMode());
    }
}
