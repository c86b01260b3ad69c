package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alrovel.jpos.TestHost;
import com.alrovel.stubs.SerialScannerDevice;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jpos.events.DataEvent;
import jpos.services.ScannerService113;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ScannerScale MBean that ScannerScaleAgent registers on claim (MBeansEnabled in the SerialScanner entry). */
class ScannerMBeanTest {
    static Process socat;
    static SerialScannerDevice device;

    @BeforeAll
    static void start() throws Exception {
        socat = TestHost.ptyPair("/tmp/ttyV0", "/tmp/ttyV1");
        System.setProperty("gnu.io.rxtx.SerialPorts", "/tmp/ttyV0");
        device = new SerialScannerDevice("serial", "/tmp/ttyV1");
    }

    @AfterAll
    static void stop() {
        socat.destroy();
    }

    @Test
    void scannerMBeanShowsWhatTheScannerReported() throws Exception {
        // a session without JMX scans one label, so the scanner then reports a good scan count of 1
        device.send("EAN13:4006381333931");
        TestHost first = new TestHost("SerialScanner");
        first.service.claim(5000);
        first.service.setDeviceEnabled(true);
        ((ScannerService113) first.service).setDataEventEnabled(true);
        assertNotNull(first.next(DataEvent.class, 5));
        first.close();

        // as started with -Dcom.sun.management.jmxremote, which the service checks on claim
        System.setProperty("com.sun.management.jmxremote", "");
        TestHost host = new TestHost("SerialScanner");
        host.service.claim(5000);

        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("CIMV2:name=Scanner");
        // the stand-in's identification reply: model SERIAL-STANDIN, serial SNSERIAL0001
        assertEquals("SERIAL-STANDIN", mbs.getAttribute(name, "ModelName"));
        assertEquals("SNSERIAL0001", mbs.getAttribute(name, "SerialNumber"));
        assertEquals("RS232", mbs.getAttribute(name, "Bus"));
        assertEquals("1", mbs.getAttribute(name, "GoodScanCount"));
        host.close();
        assertFalse(mbs.isRegistered(name)); // release unregisters it
    }
}
