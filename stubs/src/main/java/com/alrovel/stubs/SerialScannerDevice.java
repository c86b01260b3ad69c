/*
 * Stand-in for an RS232 bar code scanner (a device; not rebuilt): it runs on the device end of a
 * socat pseudo-terminal pair and speaks the protocols of the four RS232 interpretations
 * (DLSSerialScanner, DLS8xxxScanner, DLS9xxxScanner, DLSSCSerialScanner), so the scanner service
 * can run without a scanner.
 */
package com.alrovel.stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * An RS232 scanner on the device end of a pty pair, for one protocol:
 * <pre>
 * serial, 8xxx, 9xxx  host commands are bytes as sent: 'E' enable, 'D' disable, 'R' reset,
 *                     'i' identification, 's' statistics, 'h' health; lines ending in CR:
 *                     '@' text (display), an S-record (firmware), "$S,...,Ar" (9xxx host command
 *                     switch, answered "$>" then ",>" per further field, CR), "#+..." and "$+..."
 *                     (no answer). Replies to i, s, h: SOH, per field STX id value ETX, EOT.
 *                     Firmware records are answered with one byte, ACK or NAK.
 * sc (single cable)   host messages end in CR: "01" enable, "02"/"06" disable, "00" reset,
 *                     "03" status (answer "301" enabled-digit "0"), "336" pacesetter status
 *                     (answer "36" enabled-digit), "32F"/"339" tone on/off, "334" beep,
 *                     "21" display text (answer "21"), "3p&lt;" identification, "3p=" health,
 *                     "3p&gt;" statistics (answer "Sp&lt;", per field SOH id value ETX EOT), "3p0"
 *                     S-record (answer "30" accepted or "31" send again). Every answer ends in CR.
 * </pre>
 * Fields: identification M model, S serial, A firmware, R revision (EC level); statistics L good
 * scans, P (8xxx, 9xxx: p) hours powered; health m motor, h and v lasers, OK or FAIL. Firmware
 * records are S-records whose checksum is checked; an S0 record may carry the header text
 * "App=xxxxxxxx EC=nnnn", which becomes the firmware and revision at the reset after an end
 * record (S7, S8 or S9).
 * <p>
 * Labels are framed as the interpretation reads them: identifier data CR (serial), identifier
 * data "%Q1%Q1.2%" return-type CR (8xxx, 9xxx), "08" identifier data CR (sc). The identifier of
 * the symbology is taken from LabelIdentifiers.csv for the decode type (system property
 * decodeType, default Standard); the 8xxx has its own identifiers. Labels are sent while the host
 * has the scanner enabled, queued until then.
 *
 * java -cp 'target/classes:target/lib/*' com.alrovel.stubs.SerialScannerDevice PROTOCOL DEVICE_END [LINE...]
 * Each argument and each standard input line is one of:
 *   SYMBOLOGY:DATA        a label, SYMBOLOGY as in jpos.ScannerConst SCAN_SDT_*, e.g. EAN13:4006381333931
 *                         (8xxx, 9xxx: a space and the return-type letter V, K, E, I or O may follow; V if not)
 *   fail ID | ok ID       set health component ID (m motor, h/v lasers) to FAIL or OK
 *   off | on              stop or resume answering the host (as when switched off)
 */
public class SerialScannerDevice {
    private static final Map<Integer, String> IDS_8XXX = Map.of(104, "A", 103, "B", 102, "C", 106, "I", 110, "K",
            109, "L", 108, "M", 107, "N", 120, "P", 131, "E");

    private final String protocol;
    private final InputStream in;
    private final OutputStream out;
    private final LinkedBlockingQueue<String> labels = new LinkedBlockingQueue<>();
    private final Map<Character, String> health = new LinkedHashMap<>(Map.of('m', "OK", 'h', "OK", 'v', "OK"));
    private final long started = System.currentTimeMillis();
    private long lastWrite;
    private boolean enabled;
    private boolean tone = true;
    private int goodScans;
    private int beeps;
    private String display = "";
    private String firmware = "DR940100";
    private String revision = "0001";
    private String newFirmware;
    private String newRevision;
    private boolean loaded;
    private boolean off;

    /** Opens the device end of the pty and starts answering and sending labels. */
    public SerialScannerDevice(String protocol, String deviceEnd) throws IOException {
        this.protocol = protocol;
        in = new FileInputStream(deviceEnd);
        out = new FileOutputStream(deviceEnd);
        Thread reader = new Thread(this::read, "serial-device-" + protocol);
        reader.setDaemon(true);
        reader.start();
        Thread sender = new Thread(this::sendLabels, "serial-device-labels");
        sender.setDaemon(true);
        sender.start();
    }

    public static void main(String[] args) throws Exception {
        SerialScannerDevice device = new SerialScannerDevice(args[0], args[1]);
        System.out.println(args[0] + " scanner on " + args[1]);
        for (int i = 2; i < args.length; i++) {
            device.send(args[i]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            device.send(line);
        }
        Thread.currentThread().join();
    }

    /** Takes one line (see the class comment). */
    public synchronized void send(String line) {
        String[] w = line.trim().split(" ", 2);
        if ((w[0].equals("fail") || w[0].equals("ok")) && w.length == 2) {
            health.put(w[1].charAt(0), w[0].toUpperCase());
        } else if (w[0].equals("off") || w[0].equals("on")) {
            off = w[0].equals("off");
        } else if (line.contains(":")) {
            labels.add(line.trim());
        }
    }

    public synchronized int beeps() {
        return beeps;
    }

    public synchronized String display() {
        return display;
    }

    private void read() {
        try {
            for (int b; (b = in.read()) >= 0;) {
                if (!protocol.equals("sc") && "EDRish".indexOf(b) >= 0) {
                    command(String.valueOf((char) b));
                } else if (b != '\r' && b != '\n') {
                    command((char) b + line());
                }
            }
        } catch (IOException e) {
            // the pty pair went away
        }
    }

    private String line() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int b; (b = in.read()) >= 0 && b != '\r';) {
            sb.append((char) b);
        }
        return sb.toString();
    }

    private synchronized void command(String cmd) throws IOException {
        System.out.println("<- " + cmd);
        if (off) {
            return;
        }
        boolean sc = protocol.equals("sc");
        if (cmd.equals(sc ? "01" : "E")) {
            enabled = true;
            notifyAll();
        } else if (sc ? cmd.equals("02") || cmd.equals("06") : cmd.equals("D")) {
            enabled = false;
        } else if (cmd.equals(sc ? "00" : "R")) {
            reset();
        } else if (cmd.equals(sc ? "3p<" : "i")) {
            write(fields(Map.of('M', model(), 'S', "SN" + protocol.toUpperCase() + "0001", 'A', firmware, 'R', revision)));
        } else if (cmd.equals(sc ? "3p>" : "s")) {
            char hours = protocol.startsWith("8") || protocol.startsWith("9") ? 'p' : 'P';
            write(fields(Map.of('L', "" + goodScans, hours, "" + (System.currentTimeMillis() - started) / 3600000)));
        } else if (cmd.equals(sc ? "3p=" : "h")) {
            write(fields(health));
        } else if (cmd.startsWith(sc ? "3p0" : "S")) {
            boolean ok = record(sc ? cmd.substring(3) : cmd);
            write(sc ? (ok ? "30\r" : "31\r").getBytes() : new byte[] { (byte) (ok ? 0x06 : 0x15) });
        } else if (sc && cmd.equals("03")) {
            write(("301" + (enabled ? '1' : '0') + "0\r").getBytes());
        } else if (sc && cmd.equals("336")) {
            write(("36" + (enabled ? '1' : '0') + "\r").getBytes());
        } else if (sc && (cmd.equals("32F") || cmd.equals("339"))) {
            tone = cmd.equals("32F");
        } else if (sc && cmd.equals("334")) {
            beeps += tone ? 1 : 0;
            System.out.println("beep " + beeps);
        } else if (sc ? cmd.startsWith("21") : cmd.startsWith("@")) {
            display = cmd.substring(sc ? 2 : 1);
            System.out.println("display: " + display);
            if (sc) {
                write("21\r".getBytes());
            }
        } else if (!sc && cmd.startsWith("$S")) {
            write(("$>" + ",>".repeat(cmd.split(",").length - 1) + "\r").getBytes());
            if (cmd.endsWith(",Ar")) {
                reset();
            }
        }
    }

    /** A reset starts the firmware that was loaded completely. */
    private void reset() {
        if (loaded) {
            firmware = newFirmware;
            revision = newRevision;
            loaded = false;
            System.out.println("firmware now " + firmware + " " + revision);
        }
    }

    private String model() {
        return protocol.toUpperCase() + "-STANDIN";
    }

    /** Checks one S-record; the S0 header text may name the firmware it carries. */
    private boolean record(String rec) {
        if (rec.startsWith("S0") && rec.contains("App=")) {
            int a = rec.indexOf("App=") + 4;
            int e = rec.indexOf("EC=") + 3;
            newFirmware = rec.substring(a, Math.min(a + 8, rec.length()));
            newRevision = e > 2 ? rec.substring(e, Math.min(e + 4, rec.length())) : revision;
            return true;
        }
        if (rec.length() < 4 || (rec.length() % 2) != 0) {
            return false;
        }
        int sum = 0;
        try {
            for (int i = 2; i < rec.length(); i += 2) {
                sum += Integer.parseInt(rec.substring(i, i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        boolean ok = (sum & 0xFF) == 0xFF && Integer.parseInt(rec.substring(2, 4), 16) == rec.length() / 2 - 2;
        if (ok && "789".indexOf(rec.charAt(1)) >= 0 && newFirmware != null) {
            loaded = true;
        }
        return ok;
    }

    /** The fields of a reply to identification, statistics or health, framed for the protocol. */
    private byte[] fields(Map<Character, String> values) {
        StringBuilder sb = new StringBuilder();
        if (protocol.equals("sc")) {
            sb.append("Sp<");
            values.forEach((id, v) -> sb.append('\u0001').append(id).append(v).append("\u0003\u0004"));
            sb.append('\r');
        } else {
            sb.append('\u0001');
            values.forEach((id, v) -> sb.append('\u0002').append(id).append(v).append('\u0003'));
            sb.append('\u0004');
        }
        return sb.toString().getBytes();
    }

    /** Sends the queued labels, each once the host has enabled scanning. */
    private void sendLabels() {
        try {
            while (true) {
                String label = labels.take();
                synchronized (this) {
                    while (!enabled) {
                        wait();
                    }
                }
                // let the host finish its own enable before the label comes
                Thread.sleep(200);
                byte[] frame = frame(label);
                if (frame != null) {
                    synchronized (this) {
                        write(frame);
                        goodScans++;
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // stopped
        }
    }

    private byte[] frame(String label) {
        String returnType = "V";
        if (label.matches(".* [VKEIO]")) {
            returnType = label.substring(label.length() - 1);
            label = label.substring(0, label.length() - 2);
        }
        String[] w = label.split(":", 2);
        int type;
        try {
            type = jpos.ScannerConst.class.getField("SCAN_SDT_" + w[0]).getInt(null);
        } catch (ReflectiveOperationException e) {
            System.err.println("unknown symbology " + w[0]);
            return null;
        }
        String id = protocol.equals("8xxx") ? IDS_8XXX.get(type) : identifier(type);
        if (id == null) {
            System.err.println("no identifier for " + w[0]);
            return null;
        }
        switch (protocol) {
            case "sc": return ("08" + id + w[1] + "\r").getBytes();
            case "8xxx":
            case "9xxx": return (id + w[1] + "%Q1%Q1.2%" + returnType + "\r").getBytes();
            default: return (id + w[1] + "\r").getBytes();
        }
    }

    /** The identifier of the symbology in LabelIdentifiers.csv for the decode type. */
    private static String identifier(int type) {
        String decodeType = System.getProperty("decodeType", "Standard");
        Map<Integer, String> ids = new HashMap<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                SerialScannerDevice.class.getResourceAsStream("/LabelIdentifiers.csv")))) {
            for (String line; (line = r.readLine()) != null;) {
                String[] c = line.split(",");
                if (c.length == 3 && c[0].equals(decodeType)) {
                    ids.putIfAbsent(Integer.parseInt(c[2].trim()), c[1]);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return ids.get(type);
    }

    /** One frame per write, apart from the one before, so the host reads it as one piece. */
    private synchronized void write(byte[] frame) throws IOException {
        long wait = lastWrite + 50 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        out.write(frame);
        out.flush();
        lastWrite = System.currentTimeMillis();
        System.out.println("-> " + new String(frame).replaceAll("\\p{Cntrl}", "."));
    }
}
