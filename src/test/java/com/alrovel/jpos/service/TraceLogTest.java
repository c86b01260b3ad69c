package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrovel.jpos.TestHost;
import com.alrovel.stubs.SerialScannerDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The trace log of DLSLogManager, written where alrovel.properties (read by DLSProperties) says. */
class TraceLogTest {
    static Process socat;
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        // a settings file in the first class path directory, where DLSResource.findResourceFile looks
        Files.writeString(dir.resolve("alrovel.properties"), "com.alrovel.jpos.common.LogManager.TraceLevel=2\n"
                + "com.alrovel.jpos.common.LogManager.LogFile=scanner.log\n"
                + "com.alrovel.jpos.common.LogManager.LogDir=" + dir + "\n");
        System.setProperty("java.class.path", dir + File.pathSeparator + System.getProperty("java.class.path"));
        // the log of an earlier run on the same day, as DLSLogManager starts a session
        Files.writeString(dir.resolve("scanner.log"), "    \r\n\r\n*****\r\n"
                + new SimpleDateFormat("MM/dd/yy HH:mm:ss.SSS").format(new Date()) + "     Start Of Session Log\r\n");
        socat = TestHost.ptyPair("/tmp/ttyV0", "/tmp/ttyV1");
        System.setProperty("gnu.io.rxtx.SerialPorts", "/tmp/ttyV0");
        new SerialScannerDevice("serial", "/tmp/ttyV1");
    }

    @AfterAll
    static void stop() {
        socat.destroy();
    }

    @Test
    void traceLogGoesWhereTheSettingsSay() throws Exception {
        TestHost host = new TestHost("SerialScanner");
        host.service.claim(5000);
        host.service.setDeviceEnabled(true);
        host.close();

        String log = Files.readString(dir.resolve("scanner.log"));
        // the same day's log is continued, not rotated away
        assertEquals(3, log.split("Start Of Session Log").length, log);
        assertFalse(Files.exists(dir.resolve("scanner1.log")));
        // level 2 (log) lines of the service are written, level 4 (method in/out) lines are not
        assertTrue(log.contains(" ^ ALROVELScannerService[") && log.contains(": jpos.xml entries"), log);
        assertTrue(log.lines().noneMatch(l -> l.matches("\\S+ \\S+ [+-] .*")), log);
    }
}
