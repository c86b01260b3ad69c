package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrovel.jpos.TestHost;
import com.alrovel.stubs.SerialScannerDevice;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ScannerScale MBean that ScannerScaleAgent registers on claim (MBeansEnabled in the SerialScanner entry). */
class ScannerMBeanTest {
    static Process socat;

    @BeforeAll
    static void start() throws Exception {
        socat = TestHost.ptyPair("/tmp/ttyV0", "/tmp/ttyV1");
        System.setProperty("gnu.io.rxtx.SerialPorts", "/tmp/ttyV0");
        new SerialScannerDevice("serial", "/tmp/ttyV1");
        // as started with -Dcom.sun.management.jmxremote, which the service checks on claim
        System.setProperty("com.sun.management.jmxremote", "");
    }

    @AfterAll
    static void stop() {
        socat.destroy();
    }

    @Test
    void scannerMBeanShowsWhatTheScannerReported() throws Exception {
        TestHost host = new TestHost("SerialScanner");
        host.service.claim(5000);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("CIMV2:name=Scanner");
        // the stand-in's identification reply: model SERIAL-STANDIN, serial SNSERIAL0001
        assertEquals("SERIAL-STANDIN", mbs.getAttribute(name, "ModelName"));
        assertEquals("SNSERIAL0001", mbs.getAttribute(name, "SerialNumber"));
        assertEquals("RS232", mbs.getAttribute(name, "Bus"));
        host.close();
    }
}
