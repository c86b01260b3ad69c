/*
 * Loads the JavaPOS service named by args[0] from jpos.xml, then opens, claims and enables it,
 * runs each "+"-separated command in order, and finally releases, closes and disconnects it. The
 * service is held in the static svc field that every method reads. Category-specific calls go
 * through call, which finds them by reflection, while RFID commands cast through rfid. The event
 * callbacks print each event and queue data, error, output-complete and status events on events,
 * which the commands poll to wait for results.
 */
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.RFIDScannerConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.services.RFIDScannerService114;

/**
 * Does the host's part for one JavaPOS service: finds it through jpos.xml, opens, claims and
 * enables it, runs one command, prints every event, then releases and closes it.
 *
 * java -cp 'target/classes:target/lib/*' examples/PosHost.java LOGICAL_NAME COMMAND [ARGS] [+ COMMAND [ARGS]]...
 *   scan N                    wait for N labels (or items) and print them
 *   checkHealth LEVEL         1 internal, 2 external, 3 interactive
 *   directIO CMD DATA [TEXT]  TEXT is handed in as the object; its reply is printed
 *   retrieveStatistics NAMES  "" for all
 *   compareFirmwareVersion FILE | updateFirmware FILE
 *   readTags TIMEOUT [CMD] | startReadTags SECONDS [CMD]   (RFID; the tags found are printed)
 *   writeTagData TAGID HEXDATA [PASSWORD] | writeTagID TAGID NEWID [PASSWORD]
 *   lockTag TAGID PASSWORD | disableTag TAGID PASSWORD
 *   wait SECONDS              only print events (labels included)
 */
public class PosHost {
    /**
     * Filled by the callbacks on the service's threads and drained by the commands on the main
     * thread, so a blocking queue with timed polls is used; DirectIOEvents are printed but never
     * queued.
     */
    static final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Set once in host before open; every other method reads it, so none of them can run before
     * host has set it.
     */
    static BaseService svc;

    public static void main(String[] args) {
        int status = 0;
        try {
            host(args);
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        System.exit(status); // the services' watcher timers and workers are not daemons
    }

    static void host(String[] args) throws Exception {
        // Keeps any SAX parser factory the caller already chose, and otherwise names the JDK's
        // built-in one for parsing jpos.xml.
        System.setProperty("javax.xml.parsers.SAXParserFactory",
                System.getProperty("javax.xml.parsers.SAXParserFactory",
                        "com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl"));
        JposServiceConnection conn = JposServiceLoader.findService(args[0]);
        conn.connect();
        svc = (BaseService) conn.getService();
        // Events need a source control but there is none, so this proxy answers toString with
        // "PosHost" and returns null for every other call.
        BaseControl source = (BaseControl) Proxy.newProxyInstance(PosHost.class.getClassLoader(),
                new Class<?>[] { BaseControl.class }, (p, m, a) -> m.getName().equals("toString") ? "PosHost" : null);
        svc.open(args[0], new EventCallbacks() {
            public void fireDataEvent(DataEvent e) {
                // printData runs before the event is queued, so the data properties are read while
                // they still belong to this event.
                printData();
                events.add(e);
            }
            public void fireDirectIOEvent(DirectIOEvent e) { print("DirectIOEvent " + e.getEventNumber() + " " + e.getData()); }
            public void fireErrorEvent(ErrorEvent e) {
                print("ErrorEvent code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended() + " locus=" + e.getErrorLocus());
                events.add(e);
            }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) { print("OutputCompleteEvent " + e.getOutputID()); events.add(e); }
            public void fireStatusUpdateEvent(StatusUpdateEvent e) { print("StatusUpdateEvent " + e.getStatus()); events.add(e); }
            public BaseControl getEventSource() { return source; }
        });
        try {
            // Waits up to 5000 ms for the claim; enabling the device has to come after a
            // successful claim.
            svc.claim(5000);
            svc.setDeviceEnabled(true);
            // Commands are separated by "+": lockTag ID 1234 + writeTagData ID 41424344 + readTags 1000
            for (int i = 1, j; i < args.length; i = j + 1) {
                for (j = i; j < args.length && !args[j].equals("+"); j++) {
                }
                run(args[i], Arrays.copyOfRange(args, i + 1, j));
            }
        } finally {
            // The claim may have failed, so release runs only when claimed, while close and
            // disconnect always run.
            if (svc.getClaimed()) {
                svc.release();
            }
            svc.close();
            conn.disconnect();
        }
    }

    /**
     * Arguments in a are indexed from zero; a missing one throws ArrayIndexOutOfBoundsException,
     * and numbers are parsed with Integer.parseInt.
     */
    static void run(String cmd, String[] a) throws Exception {
        if (svc instanceof RFIDScannerService114) {
            rfid().setDataEventEnabled(true); // tag and error events wait while it is off
        }
        switch (cmd) {
            case "scan":
                call("setDataEventEnabled", true);
                // Only DataEvents count toward N; error and status events are taken from the queue
                // without counting, and 60 s with no queued event of any kind throws.
                for (int n = 0; n < Integer.parseInt(a[0]);) {
                    Object e = events.poll(60, TimeUnit.SECONDS);
                    if (e == null) {
                        throw new IllegalStateException("no DataEvent");
                    }
                    n += e instanceof DataEvent ? 1 : 0;
                }
                break;
            case "checkHealth":
                svc.checkHealth(Integer.parseInt(a[0]));
                print("CheckHealthText=" + svc.getCheckHealthText());
                break;
            case "directIO":
                // data and obj are passed by reference, so the service may change data[0] and the
                // stream contents, and the values printed afterward are the ones it left there.
                int[] data = { Integer.parseInt(a[1]) };
                ByteArrayOutputStream obj = new ByteArrayOutputStream();
                obj.write((a.length > 2 ? a[2] : "").getBytes());
                svc.directIO(Integer.parseInt(a[0]), data, obj);
                print("data=" + data[0] + " object=" + obj);
                break;
            case "retrieveStatistics":
                // One-element array so the service can put its result in buf[0]; an empty string
                // asks for all statistics.
                String[] buf = { a.length > 0 ? a[0] : "" };
                // The cast passes the array as a single argument instead of spreading it as the
                // varargs array.
                call("retrieveStatistics", (Object) buf);
                print(buf[0]);
                break;
            case "compareFirmwareVersion":
                int[] result = new int[1];
                call("compareFirmwareVersion", a[0], result);
                print("result=" + result[0]);
                break;
            case "updateFirmware":
                call("updateFirmware", a[0]);
                // Each poll waits up to 600 s; the loop ends at a status at or above
                // JPOS_SUE_UF_COMPLETE, or when a poll times out and returns null.
                for (Object e; (e = events.poll(600, TimeUnit.SECONDS)) != null;) {
                    if (e instanceof StatusUpdateEvent && ((StatusUpdateEvent) e).getStatus() >= JposConst.JPOS_SUE_UF_COMPLETE) {
                        break;
                    }
                }
                break;
            case "readTags":
                // a[0] is the timeout and a[1] an optional command; the filter and mask are empty,
                // with start and length 0.
                rfid().readTags(a.length > 1 ? Integer.parseInt(a[1]) : RFIDScannerConst.RFID_RT_ID_FULLUSERDATA,
                        new byte[0], new byte[0], 0, 0, Integer.parseInt(a[0]), new byte[0]);
                printTags();
                break;
            case "startReadTags":
                rfid().startReadTags(a.length > 1 ? Integer.parseInt(a[1]) : RFIDScannerConst.RFID_RT_ID_FULLUSERDATA,
                        new byte[0], new byte[0], 0, 0, new byte[0]);
                // Multiplying by 1000L makes the milliseconds a long, so large second counts
                // cannot overflow int.
                Thread.sleep(Integer.parseInt(a[0]) * 1000L);
                rfid().stopReadTags(new byte[0]);
                printTags();
                break;
            case "writeTagData":
                // The tag ID and data are parsed from hex, the timeout is 5000, and the password
                // is the raw bytes of the text.
                rfid().writeTagData(hex(a[0]), hex(a[1]), 0, 5000, a.length > 2 ? a[2].getBytes() : new byte[0]);
                waitOutput();
                break;
            case "writeTagID":
                rfid().writeTagID(hex(a[0]), hex(a[1]), 5000, a.length > 2 ? a[2].getBytes() : new byte[0]);
                waitOutput();
                break;
            case "lockTag":
                rfid().lockTag(hex(a[0]), 5000, a[1].getBytes());
                waitOutput();
                break;
            case "disableTag":
                rfid().disableTag(hex(a[0]), 5000, a[1].getBytes());
                waitOutput();
                break;
            case "wait":
                call("setDataEventEnabled", true);
                Thread.sleep(Integer.parseInt(a[0]) * 1000L);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + cmd);
        }
    }

    /** Prints a label or item as the DataEvent comes, then takes the next one (scanners and portals). */
    static void printData() {
        try {
            if (svc instanceof RFIDScannerService114) {
                return;
            }
            // Only services whose class simple name contains "Portal" are asked for item data; for
            // the others the empty array sends control to the scan-data branch.
            byte[] item = svc.getClass().getSimpleName().contains("Portal") ? (byte[]) call("getItemData") : new byte[0];
            if (item.length > 0 && item[0] != 'B') { // a portal's item; 'B' frames are labels
                // Each character outside printable ASCII is shown as '.'.
                print("ItemData=" + new String(item).replaceAll("[^ -~]", "."));
            } else {
                print("ScanData=" + new String((byte[]) call("getScanData")) + " ScanDataLabel="
                        + new String((byte[]) call("getScanDataLabel")) + " ScanDataType=" + call("getScanDataType"));
            }
            // The JavaPOS standard turns DataEventEnabled off after each DataEvent, so it is
            // turned back on here to let the next one arrive.
            call("setDataEventEnabled", true);
        } catch (Exception e) {
            print("cannot read the data: " + e);
        }
    }

    static RFIDScannerService114 rfid() {
        return (RFIDScannerService114) svc;
    }

    static void printTags() throws Exception {
        // Waits up to 30 s for the next queued event, but prints the tags whether or not one came,
        // noting only when it was a DataEvent.
        Object e = events.poll(30, TimeUnit.SECONDS);
        print("TagCount=" + rfid().getTagCount() + (e instanceof DataEvent ? " after a DataEvent" : ""));
        if (rfid().getTagCount() > 0) {
            rfid().firstTag();
            // Starts from firstTag and calls nextTag only between tags, so with three tags nextTag
            // runs twice.
            for (int i = 0; i < rfid().getTagCount(); i++) {
                print("CurrentTagID=" + HexFormat.of().formatHex(rfid().getCurrentTagID()) + " CurrentTagUserData="
                        + HexFormat.of().formatHex(rfid().getCurrentTagUserData()) + " CurrentTagProtocol="
                        + rfid().getCurrentTagProtocol());
                if (i + 1 < rfid().getTagCount()) {
                    rfid().nextTag();
                }
            }
        }
    }

    /** Waits for the OutputCompleteEvent or ErrorEvent that ends an RFID output command. */
    static void waitOutput() throws InterruptedException {
        // Returns after the first queued event of any kind, or after 30 s, without looking at the
        // event.
        events.poll(30, TimeUnit.SECONDS);
    }

    static byte[] hex(String s) {
        // "41424344" gives four bytes; an odd length or a non-hex character throws
        // IllegalArgumentException.
        return HexFormat.of().parseHex(s);
    }

    /** Calls a method that the service's category declares, found by its name. */
    static Object call(String name, Object... args) throws Exception {
        // The first public method with a matching name and argument count is used, so overloads
        // with the same count are not told apart by type; the target's own exception is unwrapped
        // and rethrown.
        for (java.lang.reflect.Method m : svc.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(svc, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void print(String s) {
        System.out.println(s);
    }
}
