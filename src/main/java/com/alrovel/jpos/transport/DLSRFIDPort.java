package com.alrovel.jpos.transport;

import com.datalogic.DLRFIDLibrary.DLRFIDException;
import com.datalogic.DLRFIDLibrary.DLRFIDPort;
import com.datalogic.DLRFIDLibrary.DLRFIDReader;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSRegistryAccess;
import com.alrovel.jpos.common.DirWatcher;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Port wrapper for an RFID reader. Opening connects the reader, and nothing is ever sent through
 * sendData.
 */
public class DLSRFIDPort extends DLSPort {
	private DLRFIDReader reader = null;
	/**
	 * Set once watchPort schedules its timer and never reset, so each instance starts at most one
	 * watcher through openPort.
	 */
	private boolean watcherIsRunning = false;
	/**
	 * Filled by openPort from findPort. The watcher compares deleted file paths against it, so
	 * removal is reported only when it holds a full path such as /dev/ttyUSB0.
	 */
	private String m_portName = "";

	final private static Logger LOG = LogManager.getLogger(DLSRFIDPort.class);

	/**
	 * Constructs a DLSRFIDPort without a reader; set it with setReader.
	 * @param info 
	 */	
	public DLSRFIDPort(DLSDeviceInfo info) {
		super(info);
	}

	/**
	 * Constructs a DLSRFIDPort for the given reader.
	 *
	 * @param info
	 * @param r
     */
	public DLSRFIDPort(DLSDeviceInfo info, DLRFIDReader r) {
		super(info);
		this.reader = r;
	}

	public void changeBaudRate(int nBaud) {
		// Not supported for the RFID reader
	}

	/**
	 * Close RFIDport
	 *
	 * @return close result
	 */
	@Override
    public boolean closePort() {
		LOG.trace("closePort (in)");
        boolean result = true;
		// If Disconnect throws, bOpen stays true and false is returned, so a later close can try
		// again. reader must be non-null whenever bOpen is true.
		if (!bOpen) {
            LOG.debug("closePort: port already closed");
        } else {
            try {
                reader.Disconnect();
                bOpen = false;
            } catch (DLRFIDException ex) {
                LOG.error("release: Unable to release the device, ", ex);
                result = false;
            }
        }
        LOG.trace("closePort (out): " + Boolean.toString(result));
        return result;
	}

    /**
	 * Finds the name of the com port the reader is attached to.
	 *
	 * @return the port name, or an empty string if no port was found.
	 */
	public String findPort() {
		// Tries each way in turn and stops at the first hit: the Windows registry virtual port,
		// then, off Windows, a direct lookup and a symbolic link. An auto search on any system
		// comes last.
		LOG.trace("findPort (in)");
		String portName = "";

		DLSDeviceInfo deviceInfo = getDeviceInfo();  // Generic getDeviceInfo
        String strPort = deviceInfo.getPortAsString();
		int inPort = 0;     		// Input port address to convert (e.g., ttyUSB1)
		boolean bFound = false;

        // A name containing "COM" leaves inPort at 0, so the auto search then only matches "COM"
        // names ending in "0".
        if (strPort != null && !strPort.contains("COM")) {
            inPort = deviceInfo.getPort();
        }
        LOG.info("findPort: " + strPort + ", reported from jpos.xml");

		if (File.separatorChar == '\\') {
            if (deviceInfo.getUseVirtualPort()) {
				// A value found in the registry is written back into the device info, and bFound
				// skips the auto search.
				strPort = DLSRegistryAccess.readRegistry("HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM", "VCP");
                if (strPort != null) {
                    deviceInfo.setPortAsString(strPort);
                    portName = strPort;
                    bFound = true;
                }
            } else {
                strPort = deviceInfo.getPortAsString();
            }
		} else {
            if (deviceInfo.getUseCOMxOnLinux()) {
                strPort = deviceInfo.getPortAsString();
            }
        }

		if (File.separatorChar != '\\') {
            /*
             * The next try block is for serial port discovery. It can also detect virtual serial port devices and /dev/ttyXXX symbolic links
			 */
            try {
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(strPort);
                portName = portId.getName();
                bFound = true;
            } catch (NoSuchPortException nspe) {
                LOG.warn("findPort: " + strPort + " was not found: Make sure you have the correct value for portName in your jpos.xml file. Searching for USB-COM device...");
            }

            if (!bFound && m_info.getUseSymbolicLink()) {
                LOG.debug("findPort: Checking for symbolic link...");
                Path symLink = new File(strPort).toPath();
                if (Files.exists(symLink, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(symLink)) {
                    String target = "";
                    try {
                        target = symLink.toRealPath().toString();
                    } catch (IOException ioe) {
                        LOG.error("findPort: IOException dereferencing link, ", ioe);
                    }
                    // An empty target means the link could not be resolved, so no lookup is made.
                    if (!target.isEmpty()) {
                                LOG.debug("findPort: Resolving symbolic link to --> " + target);
                        try {
                            CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(target);
                            portName = portId.getName();
                            bFound = true;
                        } catch (NoSuchPortException nspe) {
                            LOG.warn("findPort: " + target + " was not found: Make sure you have the correct value for portName in your jpos.xml file.");
                        }
                    }
                } else {
                    LOG.warn("findPort: Symbolic link does not exist: " + strPort);
                }
            }
        }

        // If we didn't find the port yet, search the serial ports by name

        if (!bFound && m_info.getAutoSearchComm()) {
                LOG.debug("findPort: Searching for COM device...");
                Enumeration portList = CommPortIdentifier.getPortIdentifiers();
                while (portList.hasMoreElements()) {
                    CommPortIdentifier portId = (CommPortIdentifier) portList.nextElement();
                    if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                        portName = portId.getName();
                        LOG.info("portName: " + portName);
                        if (portName.contains("ttyUSB") && !deviceInfo.getUseCOMxOnLinux()) {
                            //Found the virtual port, Use it.
                            bFound = true;
                            break;
                        } else if (portName.contains("COM") && portName.endsWith(String.valueOf(inPort))) {
                            bFound = true;
                            break;
                        } else if (portName.contains("ttyS") && portName.endsWith(String.valueOf(inPort - 1))) {
                            // Native serial ports are zero based, so they will
                            // differ by one (i.e., COM4 --> /dev/ttyS3).
                            bFound = true;
                            break;
                        } else if (portName.contains("ACM") && !deviceInfo.getUseCOMxOnLinux()) {
                            bFound = true;
                            break;
                        }
                    }
                }
        }

        if (bFound) {
            LOG.info("Port: " + portName + ", as identified by PortIdentifier");
        } else {
            LOG.error("Port: " + strPort + ", not found");
            // Cleared because the search loop leaves the last enumerated name in portName.
            portName = "";
        }
        LOG.trace("findPort (out): " + portName);
		return portName;
    }

	/**
	 * Connects the reader on the port found by findPort.
	 * @return true if open successful
	 */
	@Override
    public boolean openPort() {
		LOG.trace("openPort (in)");
		m_portName = findPort();
		try {
            if (!m_portName.isEmpty()) {
                LOG.debug("openPort: Opening port " + m_portName);
                // reader must already be set, through the constructor or setReader.
                reader.Connect(DLRFIDPort.DLRFID_RS232, m_portName);
                // The serial number is discarded; the call matters only for the exception it may
                // throw, which leaves the port closed.
                reader.GetReaderInfo().GetSerialNumber();
                bOpen = true;
            } else {
                LOG.error("openPort: could not find port");
                bOpen = false;
            }
		} catch (DLRFIDException ex) {
			LOG.error("openPort: Could not connect to device, ", ex);
            bOpen = false;
        }

		// Unlike the Bluetooth serial port, the watcher here starts only after a successful open.
		if (File.separatorChar != '\\' && bOpen && m_info.getDeviceCategory().contains("Scanner")) {
			// If not windows, then it is linux, then get the rate and start the directory watcher
            if (!watcherIsRunning) {
                int iRate = DLSProperties.getInstance().getPortPollRate();
                watchPort(iRate);
            }
        }

		LOG.trace("openPort (out): " + Boolean.toString(bOpen));
		return bOpen;
	}

	/**
	 * Always 0, so every sendData overload on this port reports failure.
	 */
	@Override
	public int sendData(byte[] buf, int len) {
		// Do nothing.  We don't send data to the RFID reader on com ports.
		return 0;
    }

	/**
	 * Set RFID Reader Object
	 *
	 * @param r RFID Reader
	 */
	public void setReader(DLRFIDReader r) {
		reader = r;
	}

	/**
	 * Sets up a watcher on the serial port directory.
	 *
	 * @param portPollRate Number of milliseconds between port scans
	 */
    private void watchPort(int portPollRate) {
        // onChange runs on the Timer thread, so the removed and reattached listeners are called
        // from that thread.
        TimerTask task1 = new DirWatcher("/dev", "ttyUSB") {
            // Here we process the file name extensions in the directory
            @Override
            protected void onChange(File file, String action) {
                LOG.debug("watchPort.onChange: File " + file.getAbsolutePath() + " action: " + action);
                if (action.contains("delete")) {
                    // Deletions of other ttyUSB files are ignored. Additions of any file trigger a
                    // reattach event, but only while the port is closed.
                    if (file.getAbsolutePath().equalsIgnoreCase(m_portName)) {
                        fireDeviceRemovedEvent();
                    } else {
                        LOG.debug("watchPort.onChange: Port name mismatch, file deletion not relevant");
                    }
                } else if (action.contains("add")) {
                    if (bOpen) {
                        LOG.debug("watchPort.onChange: Port already open, file addition not relevant");
                    } else {
                        fireDeviceReattachedEvent();
                    }
                }
            }
        };

        // The timer thread is non-daemon and is never cancelled, so it keeps polling for the life
        // of the process. The first scan runs at once, then every portPollRate ms.
        Timer timer = new Timer();
        timer.schedule(task1, new Date(), portPollRate);
        watcherIsRunning = true;
    }
}
