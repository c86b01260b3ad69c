/*
 * Builds transport ports and scanner objects from a device configuration, picking the concrete
 * class from the configured bus string. createScanner loads a DLSDeviceInfo for a logical name and
 * maps the bus plus model flags to a scanner type, while createPort maps the bus and host platform
 * to a port type. Single-cable serial ports are shared through a static map keyed by port name,
 * paired with a static counter. Each cleanPort of a shared port lowers that counter, and the map
 * empties once the count drops below one.
 */
package com.alrovel.jpos.common;

import com.datalogic.DLRFIDLibrary.DLRFIDReader;
import com.alrovel.jpos.interpretation.DLS8xxxScanner;
import com.alrovel.jpos.interpretation.DLS9xxxScanner;
import com.alrovel.jpos.interpretation.DLSBluetoothScanner;
import com.alrovel.jpos.interpretation.DLSPortalScanner;
import com.alrovel.jpos.interpretation.DLSRFIDScanner;
import com.alrovel.jpos.interpretation.DLSSCSerialScanner;
import com.alrovel.jpos.interpretation.DLSScanner;
import com.alrovel.jpos.interpretation.DLSSerialScanner;
import com.alrovel.jpos.interpretation.DLSUSBScanner;
import com.alrovel.jpos.transport.DLSBTSerialPort;
import com.alrovel.jpos.transport.DLSPort;
import com.alrovel.jpos.transport.DLSRFIDPort;
import com.alrovel.jpos.transport.DLSSerialPort;
import com.alrovel.jpos.transport.DLSTCPIPPort;
import com.alrovel.jpos.transport.DLSUsbJavax;
import com.alrovel.jpos.transport.DLSUsbWin32;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DLSObjectFactory
{
    /**
     * Maps info.getPort() values to the DLSSerialPort instances shared by single-cable devices;
     * only createPort adds entries and only cleanPort clears them.
     */
    static private final HashMap<Object, Object> HASHPORTS = new HashMap<>();

    public static final String TCPIP_DEVICE_BUS = "TCPIP";
    public static final String BT_DEVICE_BUS = "Bluetooth";

    /**
     * Counts single-cable createPort calls across all ports, not per port; cleanPort decrements
     * it.
     */
    private static final AtomicInteger singleCableCount = new AtomicInteger();

    private static final Logger LOG = LogManager.getLogger(DLSObjectFactory.class);
    public static DLSPort createPort(DLSDeviceInfo info) throws DLSException
    {
        DLSPort p;

        LOG.trace("createPort (in)");

        String bus = info.getDeviceBus();
        // A switch on a String throws NullPointerException if getDeviceBus() returns null.
        switch (bus)
        {
            case "USB":
            case "HID":
                // A usage id of zero leaves the USB entry unusable, so creation fails with an
                // exception instead of returning a port.
                if (info.getUsage() != 0)
                {
                    // A backslash file separator is taken to mean Windows, which selects the Win32
                    // USB transport; every other platform gets the javax USB transport.
                    if (File.separatorChar == '\\')
                    {
                        LOG.trace("createPort (out) - WindowsUSB");
                        p = new DLSUsbWin32(info);
                    }
                    else
                    {
                        LOG.debug("createPort (out) - LinuxUSB");
                        p = new DLSUsbJavax(info);
                    }
                }
                else
                {
                    LOG.error("USB defined, but no USAGE ID available - createPort() error.");
                    throw new DLSException(-2147483645, "Error creating port");
                }
                break;
            case TCPIP_DEVICE_BUS:
                LOG.debug("createPort (out) - TCPIP");
                p = new DLSTCPIPPort(info);
                break;
            case BT_DEVICE_BUS:
                LOG.debug("createPort (out) - Bluetooth");
                p = new DLSBTSerialPort(info);
                break;
            // Every bus other than USB, HID, TCPIP and Bluetooth lands here, so RS232 and
            // unrecognised names alike get a serial port.
            default:
                if (info.getSingleCable())
                {
                    // The counter rises even when an existing port is reused. For example, two
                    // single-cable devices on the same port leave a count of 2 but only one map
                    // entry.
                    singleCableCount.incrementAndGet();
                    if (HASHPORTS.containsKey(info.getPort()))
                    {
                        p = (DLSSerialPort) HASHPORTS.get(info.getPort());
                    }
                    else
                    {
                        p = new DLSSerialPort(info);
                        HASHPORTS.put(info.getPort(), p);
                    }
                }
                else
                {
                    p = new DLSSerialPort(info);
                }
                LOG.debug("createPort() - SerialPortRXTX");
                LOG.trace("createPort (out) - Serialport");
                break;
        }
        return (p);
    }

    public static DLSRFIDPort createRFIDPort(DLSDeviceInfo info, DLRFIDReader reader) throws DLSException
    {
        DLSRFIDPort p;

        LOG.trace("createPort (in)");

        p = new DLSRFIDPort(info, reader);

        LOG.trace("createPort (out) - RFIDPort");
        return p;
    }

    public static DLSRFIDScanner createRFIDScanner(String strLogicalName) throws DLSException
    {
        DLSRFIDScanner scanner;

        LOG.trace("createRFIDScanner (in): " + strLogicalName);

        scanner = new DLSRFIDScanner();

        LOG.trace("createRFIDScanner (out)");

        return scanner;
    }

    /**
     * Each call reloads configuration for the logical name; the DLSDeviceInfo is used only to
     * choose the class and is not passed to the scanner.
     */
    public static DLSScanner createScanner(String strLogicalName) throws DLSException
    {
        DLSScanner scanner;

        LOG.trace("createScanner (in): " + strLogicalName);
        LOG.debug("createScanner: Creating DeviceInfo object for instantiation of scanner.");

        DLSDeviceInfo info = new DLSDeviceInfo();

        LOG.debug("createScanner: calling info.loadConfiguration() to populate values.");
        info.loadConfiguration(strLogicalName);

        LOG.debug("createScanner: testing USB bus type");
        // Unlike createPort, only the exact string "RS232" reaches the serial scanners; any other
        // unknown bus throws here.
        switch (info.getDeviceBus())
        {
            case "USB":
            case "HID":
                LOG.info("createScanner: create DLSUSBScanner()");
                scanner = new DLSUSBScanner();
                break;
            case "Bluetooth":
                LOG.info("createScanner: create DLSBluetoothScanner()");
                scanner = new DLSBluetoothScanner();
                break;
            case "RS232":
                // The branch order sets precedence: the single-cable flag wins over the 8xxx flag,
                // and 8xxx wins over 9xxx.
                if (info.getSingleCable())
                {
                    LOG.info("createScanner: create DLSSCSerialScanner()");
                    scanner = new DLSSCSerialScanner();
                }
                else if (info.get8xxx())
                {
                    LOG.info("createScanner: create DLS8xxxScanner()");
                    scanner = new DLS8xxxScanner();
                }
                else if (info.get9xxx())
                {
                    LOG.info("createScanner: create DLS9xxxScanner()");
                    scanner = new DLS9xxxScanner();
                }
                else
                {
                    LOG.info("createScanner: create DLSSerialScanner()");
                    scanner = new DLSSerialScanner();
                }
                break;
            case TCPIP_DEVICE_BUS:
                LOG.info("createScanner: create DLSPortalScanner()");
                scanner = new DLSPortalScanner();
                break;
            default:
                LOG.info("createScanner: Unable to detect scanner connect type.  Configuration ERROR in jpos.xml");
                throw new DLSException(-2147483643, "jpos.xml config error");                
        }

        LOG.trace("createScanner (out)");

        return scanner;
    }

    /**
     * Trace: two devices share a port, so the count is 2. The first cleanPort lowers it to 1 and
     * keeps the map; the second lowers it to 0, which clears the map and resets the counter.
     * Non-serial ports, and serial ports never placed in the map, are ignored.
     */
    public static void cleanPort(DLSPort dp)
    {
        if (dp instanceof DLSSerialPort)
        {

            // containsValue scans every map value using equals, so the cost grows with the number
            // of shared ports.
            if (HASHPORTS.containsValue(dp))
            {
                if (singleCableCount.decrementAndGet() < 1)
                {
                    HASHPORTS.clear();
                    // Resetting to zero also pulls back any negative count left by extra cleanPort
                    // calls.
                    singleCableCount.set(0);
                }
            }
        }
    }
}
