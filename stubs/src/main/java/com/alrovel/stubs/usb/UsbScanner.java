/*
 * Stand-in for the scanner inside the USB device that UsbScannerServices presents (a device, not
 * rebuilt). It speaks the HID reports that DLSUSBScanner (interface 0) and DLSUSBFlash
 * (interface 1) describe in their top comments, answering from its own state:
 *   interface 0, 11-byte output reports: 0x00 0x20 status, 0x00 0x40 reset (restarts disabled),
 *     0x11 enable, 0x12 disable, 0x20 configure (nine bytes; a store-label security level above
 *     3 is coerced to 3), 0x21 report configuration, 0x30 0x00 0x74 PAGE information page
 *     (0 identification, 1 health, 2 statistics), 0x30 0x00 SUB VALUE a switch setting (SUB 0x70
 *     to 0x73, 0x78: taken). Any other command (the other pages, the OEMCommands entries whose
 *     meaning the interpretation's comment does not give) is answered RESP_DIO_UNDEFINED. Every
 *     reply is one message of 64-byte input reports: status word (low byte first), flags, count,
 *     data.
 *   Labels (identifier and data, e.g. A012345678905) wait until the scanner is enabled and then go
 *     out as label messages (flag 0x01), half a second apart at least; each counts as a good scan.
 *   interface 1: 0x00 0x01 ... starts flash mode (ACK); a record ending in CR LF is taken (ACK),
 *     any other NAK; a record outside flash mode CAN; four NULs end the file (ACK); 0x00 0x40 ...
 *     (not answered) installs the file: the App= and EC= fields of its first record become the
 *     firmware version and revision.
 */
package com.alrovel.stubs.usb;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

public class UsbScanner {

    static final int SCANNER = 0;
    static final int FLASHER = 1;
    /** HID usage of each interface, in its report descriptor. */
    static final int[] USAGES = {0x4A01, 0x4A02};
    /** Size of an input report: the endpoints' wMaxPacketSize. */
    static final int REPORT_SIZE = 64;

    // status word bits (OEMScanner's RESP_ values)
    static final int CONFIG_DATA = 0x2;
    static final int DIO_DATA = 0x40;
    static final int ALIVE = 0x100;
    static final int ENABLED = 0x200;
    static final int CONFIG_SUCCESS = 0x10000;
    static final int CONFIG_COERCED = 0x20000;
    static final int DIO_SUCCESS = 0x80000;
    static final int DIO_UNDEFINED = 0x200000;

    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte CAN = 0x18;
    static final byte[] FLASH_START = {0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte[] FLASH_RESET = {0x00, 0x40, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte[] FLASH_END = {0, 0, 0, 0};

    /** Sends an input report on the endpoint of an interface. */
    private final BiConsumer<Integer, byte[]> reports;
    private final LinkedBlockingQueue<String> labels = new LinkedBlockingQueue<>();

    private boolean enabled = false;
    /** The nine configuration bytes, as packed by OEMScanner.updateConfiguration. */
    private byte[] config = {(byte) 0xFF, 0x00, 0x00, 0x35, 0x49, 0x00, 0x00, 0x00, 0x1D};
    private String firmware = "AP010150";
    private String revision = "0003";
    /** Each health part (h and v lasers, m motor): OK or FAIL. */
    private final Map<Character, String> health = new TreeMap<>(Map.of('h', "OK", 'm', "OK", 'v', "OK"));
    private int goodScans = 0;
    private long enabledMillis = 0;
    private long enabledSince = 0;
    private final long poweredSince = System.currentTimeMillis();

    private boolean flashing = false;
    private boolean flashed = false;
    private String firstRecord = null;

    UsbScanner(BiConsumer<Integer, byte[]> reports) {
        this.reports = reports;
        Thread t = new Thread(this::scanLabels, "usb scanner labels");
        t.setDaemon(true);
        t.start();
    }

    /** A label put in front of the scanner; it is read once the scanner is enabled. */
    void scan(String label) {
        labels.add(label);
    }

    /** Sets a health part (h or v laser, m motor) to OK or FAIL. */
    synchronized void health(char part, String state) {
        health.put(part, state);
    }

    /** The nine configuration bytes in use. */
    synchronized byte[] configuration() {
        return config.clone();
    }

    /** Power loss or reset: the scanner starts disabled and out of flash mode. */
    synchronized void restart() {
        setEnabled(false);
        flashing = false;
    }

    /** The HID report descriptor of an interface: a vendor collection with the interface's usage. */
    byte[] reportDescriptor(int function) {
        int usage = USAGES[function];
        int outLen = (function == SCANNER) ? 11 : REPORT_SIZE;
        return new byte[] {
            0x06, 0x00, (byte) 0xFF,                                      // Usage Page (vendor 0xFF00)
            0x0A, (byte) usage, (byte) (usage >> 8),                      // Usage
            (byte) 0xA1, 0x01,                                            // Collection (Application)
            0x15, 0x00, 0x26, (byte) 0xFF, 0x00, 0x75, 0x08,              // bytes 0..255, 8 bits
            (byte) 0x95, REPORT_SIZE, 0x09, 0x01, (byte) 0x81, 0x02,      // input report
            (byte) 0x95, (byte) outLen, 0x09, 0x02, (byte) 0x91, 0x02,    // output report
            (byte) 0xC0};                                                 // End Collection
    }

    /** An output report (SET_REPORT) sent to an interface. */
    synchronized void output(int function, byte[] report) {
        if (function == FLASHER) {
            flash(report);
            return;
        }
        int status = 0;
        byte[] data = new byte[0];
        switch (report[0]) {
            case 0x00:
                if (report[1] == 0x40) {
                    restart();
                } else if (report[1] != 0x20) {
                    status = DIO_UNDEFINED;
                }
                break;
            case 0x11:
                setEnabled(true);
                break;
            case 0x12:
                setEnabled(false);
                break;
            case 0x20:
                byte[] asked = Arrays.copyOfRange(report, 2, 11);
                config = asked.clone();
                config[5] = (byte) Math.min(config[5] & 0xFF, 3);
                status = Arrays.equals(config, asked) ? CONFIG_SUCCESS : CONFIG_COERCED;
                break;
            case 0x21:
                status = CONFIG_DATA;
                data = config.clone();
                break;
            case 0x30:
                int sub = report[2] & 0xFF;
                String text = (sub == 0x74) ? page(report[3]) : null;
                if (text != null) {
                    status = DIO_SUCCESS | DIO_DATA;
                    data = text.getBytes();
                } else if ((sub >= 0x70 && sub <= 0x73) || sub == 0x78) {
                    // a switch setting: taken, nothing to report
                    status = DIO_SUCCESS;
                } else {
                    status = DIO_UNDEFINED;
                }
                break;
            default:
                status = DIO_UNDEFINED;
                break;
        }
        send(0, status, data);
    }

    /** An information page: fields STX letter value ETX. */
    private String page(int page) {
        switch (page) {
            case 0:
                return field('A', firmware) + field('R', revision) + field('C', "CFG00001")
                        + field('M', "SU-0101") + field('S', "000000001");
            case 1:
                StringBuilder parts = new StringBuilder();
                health.forEach((part, state) -> parts.append(field(part, state)));
                return parts.toString();
            case 2:
                long laser = (enabledMillis + (enabled ? System.currentTimeMillis() - enabledSince : 0)) / 60000;
                return field('L', "" + goodScans) + field('P', "" + (System.currentTimeMillis() - poweredSince) / 3600000)
                        + field('l', "" + laser) + field('m', "" + laser);
            default:
                return null;
        }
    }

    private static String field(char letter, String value) {
        return "\u0002" + letter + value + "\u0003";
    }

    private void setEnabled(boolean on) {
        if (on && !enabled) {
            enabledSince = System.currentTimeMillis();
        } else if (!on && enabled) {
            enabledMillis += System.currentTimeMillis() - enabledSince;
        }
        enabled = on;
        notifyAll();
    }

    /** Sends one message on interface 0, split into input reports; the last one has flag 0x02. */
    private void send(int flags, int status, byte[] data) {
        int word = status | ALIVE | (enabled ? ENABLED : 0);
        int room = REPORT_SIZE - 5;
        for (int off = 0; off == 0 || off < data.length; off += room) {
            int n = Math.min(room, data.length - off);
            byte[] r = new byte[REPORT_SIZE];
            r[0] = (byte) word;
            r[1] = (byte) (word >> 8);
            r[2] = (byte) (word >> 16);
            r[3] = (byte) (flags | (off + n == data.length ? 0x02 : 0));
            r[4] = (byte) n;
            System.arraycopy(data, off, r, 5, n);
            reports.accept(SCANNER, r);
        }
    }

    /** Reads each label once the scanner is enabled, one every half second at most. */
    private void scanLabels() {
        try {
            while (true) {
                String label = labels.take();
                synchronized (this) {
                    while (!enabled) {
                        wait();
                    }
                    goodScans++;
                    send(0x01, 0, label.getBytes());
                }
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
    }

    private void flash(byte[] report) {
        byte answer;
        if (Arrays.equals(report, FLASH_START)) {
            flashing = true;
            flashed = false;
            firstRecord = null;
            answer = ACK;
        } else if (Arrays.equals(report, FLASH_RESET)) {
            if (flashing && flashed) {
                install();
            }
            flashing = false;
            return;
        } else if (!flashing) {
            answer = CAN;
        } else if (Arrays.equals(report, FLASH_END)) {
            flashed = firstRecord != null;
            answer = ACK;
        } else if (new String(report).endsWith("\r\n")) {
            if (firstRecord == null) {
                firstRecord = new String(report);
            }
            answer = ACK;
        } else {
            answer = NAK;
        }
        byte[] r = new byte[REPORT_SIZE];
        r[0] = answer;
        reports.accept(FLASHER, r);
    }

    /** Takes the version fields of the file's first record. */
    private void install() {
        int app = firstRecord.indexOf(" App=");
        int ec = firstRecord.indexOf(" EC=");
        if (app >= 0 && app + 13 <= firstRecord.length()) {
            firmware = firstRecord.substring(app + 5, app + 13);
        }
        if (ec >= 0 && ec + 8 <= firstRecord.length()) {
            revision = firstRecord.substring(ec + 4, ec + 8);
        }
    }
}
