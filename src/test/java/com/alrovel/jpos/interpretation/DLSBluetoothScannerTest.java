/*
 * Builds a Bluetooth scanner and its port through the factory and wires the port by hand to a pty
 * pair. It then checks that a label written at the far end reaches the scanner's label listener,
 * and that join, enable and disable write the expected bytes.
 */
package com.alrovel.jpos.interpretation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.alrovel.jpos.TestHost;
import com.alrovel.jpos.common.DLSObjectFactory;
import com.alrovel.jpos.transport.DLSBTSerialPort;
import com.alrovel.jpos.transport.DLSPort;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.ScannerConst;
import jssc.SerialPort;

import org.junit.jupiter.api.Test;

/**
 * The jpos.xml Bluetooth entry through the factory: DLSBluetoothScanner on DLSBTSerialPort. The
 * port opens only on Windows, so the test opens the jSSC port on a pty as that branch does; the
 * label then comes in through the port's own serialEvent listener.
 */
class DLSBluetoothScannerTest {

    @Test
    void bindsEnablesAndReceivesLabelsThroughTheBluetoothPort() throws Exception {
        Process socat = TestHost.ptyPair("/tmp/ttyV8", "/tmp/ttyV9");
        DLSScanner scanner = DLSObjectFactory.createScanner("BluetoothScanner");
        assertInstanceOf(DLSBluetoothScanner.class, scanner);
        scanner.open("BluetoothScanner");
        DLSPort port = DLSObjectFactory.createPort(scanner.getDeviceInfo());
        assertInstanceOf(DLSBTSerialPort.class, port);

        // Opens the service end at 9600 baud, 8 data bits, 1 stop bit and no parity. The port
        // itself is registered as the listener for received characters, so incoming bytes take the
        // port's own path.
        SerialPort jssc = new SerialPort("/tmp/ttyV8");
        jssc.openPort();
        jssc.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        jssc.addEventListener((DLSBTSerialPort) port, SerialPort.MASK_RXCHAR);
        set(DLSBTSerialPort.class, port, "jSerialPort", jssc);
        set(DLSPort.class, port, "bOpen", true);
        // The two reflective sets do what openPort would: they give the port its jSSC object and
        // mark it open. The scanner's port field is then set directly, and the scanner listens to
        // the port's data.
        scanner.port = port;
        port.addDataReceivedListener(scanner);
        LinkedBlockingQueue<String> labels = new LinkedBlockingQueue<>();
        scanner.addLabelReceivedListener((raw, label, type) -> labels.add(new String(label) + " " + type));

        // The device end is opened twice: fromHost reads what the scanner sends, and toHost writes
        // what it scans.
        try (FileInputStream fromHost = new FileInputStream("/tmp/ttyV9");
                FileOutputStream toHost = new FileOutputStream("/tmp/ttyV9")) {
            scanner.sendJoin();
            scanner.enable();
            // The leading F does not reach the label, and the type comes out as EAN-13, as the
            // assertion checks.
            toHost.write("F4006381333931\r".getBytes());
            assertEquals("4006381333931 " + ScannerConst.SCAN_SDT_EAN13, labels.poll(5, TimeUnit.SECONDS));
            scanner.disable();
            byte[] sent = new byte[12];
            // A read may return fewer bytes than asked, so the loop keeps reading until all 12
            // bytes written during join, enable and disable have come.
            for (int n = 0; n < sent.length;) {
                n += fromHost.read(sent, n, sent.length - n);
            }
            assertEquals("\r\r$+RN0$-\rED", new String(sent));
        } finally {
            jssc.closePort();
            socat.destroy();
        }
    }

    /**
     * Sets a private field declared on the given class, which need not be the object's runtime
     * class.
     */
    private static void set(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
