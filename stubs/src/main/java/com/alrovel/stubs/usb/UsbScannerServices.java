/*
 * Stand-in for a javax.usb implementation with one USB HID scanner plugged in (the device is not
 * rebuilt). javax.usb.UsbHostManager creates it from the line
 *   javax.usb.services=com.alrovel.stubs.usb.UsbScannerServices
 * of a javax.usb.properties on the class path (stubs/usb/javax.usb.properties: runs and tests put
 * stubs/usb on their class path). Under the root hub sits one configured device, vendor 0x7A11,
 * product 0x0101, with two HID interfaces, each with one interrupt-IN endpoint (64 bytes):
 * interface 0 the scanner (usage 0x4A01), interface 1 its firmware flasher (usage 0x4A02). The
 * device answers the control requests of DLSUsbQuery (GET_DESCRIPTOR 0x81/0x06/0x2200: the report
 * descriptor, usage in bytes 4-5 low byte first) and DLSUsbJavax (SET_REPORT 0x21/0x09/0x0200: an
 * output report, handed to UsbScanner by interface number); the input reports come back through
 * the endpoints' UsbScannerPipe. Only the members that DLSUsbQuery and DLSUsbJavax call are
 * answered; any other member throws.
 *
 * Input: the device lives in the JVM that uses javax.usb, so it reads the file named by the
 * system property usb.scanner.input (e.g. /dev/stdin), a line at a time: "detach" unplugs the
 * device, "attach" plugs it in again, "fail X" / "ok X" sets health part X (h or v laser, m
 * motor) to FAIL or OK, any other line is a label (identifier and data, e.g. A012345678905 or
 * #ABC-123), read as soon as the scanner is enabled. Tests call scan, detach and
 * attach on (UsbScannerServices) UsbHostManager.getUsbServices().
 */
package com.alrovel.stubs.usb;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbServices;
import javax.usb.UsbStallException;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbControlIrp;

public class UsbScannerServices implements UsbServices {

    static final short VENDOR_ID = 0x7A11;
    static final short PRODUCT_ID = 0x0101;
    static final byte HID_CLASS = 3;

    private final CopyOnWriteArrayList<UsbServicesListener> servicesListeners = new CopyOnWriteArrayList<>();
    private final List<UsbDeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    private final List<UsbScannerPipe> pipes = new ArrayList<>();
    private final List<UsbInterface> interfaces = new ArrayList<>();
    private final boolean[] claimed = new boolean[2];
    private final UsbScanner scanner = new UsbScanner((function, report) -> pipes.get(function).deliver(report));
    private UsbDevice device;
    private UsbConfiguration configuration;
    private final UsbHub rootHub;
    private volatile boolean attached = true;

    /** Answers the members of one javax.usb part that the callers call. */
    interface Members {
        Object call(String name, Object[] args) throws Exception;
    }

    /** A javax.usb part of the given type answering the given members; any other member throws. */
    static <T> T part(Class<T> type, Members members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            switch (m.getName()) {
                case "equals":
                    return proxy == a[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return type.getSimpleName();
                default:
                    return members.call(m.getName(), a);
            }
        }));
    }

    /** A descriptor holding the given fields. */
    static <T> T descriptor(Class<T> type, Map<String, Object> fields) {
        return part(type, (name, a) -> {
            if (!fields.containsKey(name)) {
                throw new UnsupportedOperationException(name);
            }
            return fields.get(name);
        });
    }

    public UsbScannerServices() {
        UsbDeviceDescriptor deviceDescriptor = descriptor(UsbDeviceDescriptor.class,
                Map.of("idVendor", VENDOR_ID, "idProduct", PRODUCT_ID));
        device = part(UsbDevice.class, (name, a) -> switch (name) {
            case "isConfigured" -> true;
            case "isUsbHub" -> false;
            case "getUsbDeviceDescriptor" -> deviceDescriptor;
            case "getActiveUsbConfiguration" -> configuration;
            case "createUsbControlIrp" -> new DefaultUsbControlIrp((Byte) a[0], (Byte) a[1], (Short) a[2], (Short) a[3]);
            case "syncSubmit", "asyncSubmit" -> control((UsbControlIrp) a[0]);
            case "addUsbDeviceListener" -> deviceListeners.add((UsbDeviceListener) a[0]);
            case "removeUsbDeviceListener" -> deviceListeners.remove(a[0]);
            default -> throw new UnsupportedOperationException(name);
        });
        configuration = part(UsbConfiguration.class, (name, a) -> switch (name) {
            case "getUsbInterfaces" -> interfaces;
            case "getUsbDevice" -> device;
            default -> throw new UnsupportedOperationException(name);
        });
        interfaces.add(hidInterface(UsbScanner.SCANNER, "Scanner"));
        interfaces.add(hidInterface(UsbScanner.FLASHER, "Firmware flash"));
        rootHub = part(UsbHub.class, (name, a) -> switch (name) {
            // the virtual root hub itself is not matched, only the devices below it
            case "isConfigured" -> false;
            case "isUsbHub" -> true;
            case "getAttachedUsbDevices" -> attached ? List.of(device) : List.of();
            default -> throw new UnsupportedOperationException(name);
        });

        String input = System.getProperty("usb.scanner.input");
        if (input != null) {
            Thread t = new Thread(() -> read(input), "usb scanner input");
            t.setDaemon(true);
            t.start();
        }
    }

    /** A HID interface with one interrupt-IN endpoint and its pipe. */
    private UsbInterface hidInterface(int number, String text) {
        UsbScannerPipe[] pipe = new UsbScannerPipe[1];
        UsbEndpointDescriptor endpointDescriptor = descriptor(UsbEndpointDescriptor.class,
                Map.of("wMaxPacketSize", (short) UsbScanner.REPORT_SIZE));
        UsbEndpoint endpoint = part(UsbEndpoint.class, (name, a) -> switch (name) {
            case "getType" -> UsbConst.ENDPOINT_TYPE_INTERRUPT;
            case "getDirection" -> UsbConst.ENDPOINT_DIRECTION_IN;
            case "getUsbEndpointDescriptor" -> endpointDescriptor;
            case "getUsbPipe" -> pipe[0];
            default -> throw new UnsupportedOperationException(name);
        });
        pipe[0] = new UsbScannerPipe(endpoint);
        pipes.add(pipe[0]);
        UsbInterfaceDescriptor interfaceDescriptor = descriptor(UsbInterfaceDescriptor.class,
                Map.of("bInterfaceNumber", (byte) number, "bInterfaceClass", HID_CLASS));
        return part(UsbInterface.class, (name, a) -> switch (name) {
            case "getInterfaceString" -> text;
            case "getUsbInterfaceDescriptor" -> interfaceDescriptor;
            case "getUsbConfiguration" -> configuration;
            case "getUsbEndpoints" -> List.of(endpoint);
            case "isClaimed" -> claimed[number];
            case "claim" -> claim(number, a == null ? null : (UsbInterfacePolicy) a[0]);
            case "release" -> claimed[number] = false;
            default -> throw new UnsupportedOperationException(name);
        });
    }

    /** Claims an interface; a claimed one only when the policy forces it. */
    private synchronized Object claim(int number, UsbInterfacePolicy policy) throws UsbClaimException {
        if (claimed[number] && (policy == null || !policy.forceClaim(interfaces.get(number)))) {
            throw new UsbClaimException("interface " + number + " is already claimed");
        }
        claimed[number] = true;
        return null;
    }

    /** The control requests: the report descriptor of an interface, or an output report to it. */
    private Object control(UsbControlIrp irp) throws UsbException {
        if (!attached) {
            throw new UsbException("device detached");
        }
        int number = irp.wIndex();
        if (irp.bmRequestType() == (byte) 0x81 && irp.bRequest() == 0x06 && irp.wValue() == 0x2200) {
            byte[] descriptor = scanner.reportDescriptor(number);
            int n = Math.min(descriptor.length, irp.getLength());
            System.arraycopy(descriptor, 0, irp.getData(), irp.getOffset(), n);
            irp.setActualLength(n);
        } else if (irp.bmRequestType() == 0x21 && irp.bRequest() == 0x09 && irp.wValue() == 0x0200) {
            irp.setActualLength(irp.getLength());
            scanner.output(number, Arrays.copyOfRange(irp.getData(), irp.getOffset(), irp.getOffset() + irp.getLength()));
        } else {
            throw new UsbStallException("request not supported");
        }
        irp.complete();
        return null;
    }

    /** Puts a label in front of the scanner. */
    public void scan(String label) {
        scanner.scan(label);
    }

    /** The nine configuration bytes the scanner uses. */
    public byte[] configuration() {
        return scanner.configuration();
    }

    /**
     * Unplugs the device: the device's listeners are told, the reads in progress fail, the
     * services' listeners are told, and the scanner loses power.
     */
    public void detach() {
        attached = false;
        scanner.restart();
        for (UsbDeviceListener l : deviceListeners) {
            l.usbDeviceDetached(new UsbDeviceEvent(device));
        }
        for (UsbScannerPipe p : pipes) {
            p.disconnect();
        }
        Arrays.fill(claimed, false);
        for (UsbServicesListener l : servicesListeners) {
            l.usbDeviceDetached(new UsbServicesEvent(this, device));
        }
    }

    /** Plugs the device in again; the services' listeners are told. */
    public void attach() {
        attached = true;
        for (UsbServicesListener l : servicesListeners) {
            l.usbDeviceAttached(new UsbServicesEvent(this, device));
        }
    }

    private void read(String input) {
        try (BufferedReader in = new BufferedReader(new FileReader(input))) {
            for (String line; (line = in.readLine()) != null;) {
                switch (line.trim()) {
                    case "detach" -> detach();
                    case "attach" -> attach();
                    case "" -> { }
                    default -> {
                        String[] w = line.trim().split(" ");
                        if (w.length == 2 && (w[0].equals("fail") || w[0].equals("ok"))) {
                            scanner.health(w[1].charAt(0), w[0].toUpperCase());
                        } else {
                            scan(line.trim());
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("usb.scanner.input: " + e.getMessage());
        }
    }

    @Override
    public UsbHub getRootUsbHub() {
        return rootHub;
    }

    @Override
    public void addUsbServicesListener(UsbServicesListener listener) {
        servicesListeners.addIfAbsent(listener);
    }

    @Override
    public void removeUsbServicesListener(UsbServicesListener listener) {
        servicesListeners.remove(listener);
    }

    // not called

    @Override
    public String getApiVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getImpVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getImpDescription() {
        throw new UnsupportedOperationException();
    }
}
