/*
 * Locates, opens, writes to and reads from a serial port described by the device info, with
 * received bytes passed to DLSPort's listeners. On Windows, the port name becomes "COM" plus the
 * last run of digits in the configured name, and jSSC opens it at 9600 8N1 and registers this
 * object for receive events. Elsewhere, findPort resolves a CommPortIdentifier, optionally through
 * a symbolic link, while openPort opens nothing and only starts the inherited directory watcher
 * for scanner devices. openPort must succeed before sendData writes, and jSerialPort, bOpen and
 * strPort are shared across all these methods.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSProperties;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DLSBTSerialPort is an extension of DLSSerialPort.
 * On Windows the port is opened and written through jSSC; received bytes arrive via serialEvent.
 * The event notification logic is inherited from DLSPort.
 */

public class DLSBTSerialPort extends DLSSerialPort implements SerialPortEventListener {

    /**
     * Set by openPort on Windows and cleared by closePort; sendData's worker thread and
     * serialEvent both read it.
     */
    private SerialPort jSerialPort;
    /**
     * Static, so one cached pool serves every instance; it creates threads on demand and reuses
     * idle ones.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    final private static Logger LOG = LogManager.getLogger(DLSBTSerialPort.class);


    /**
     * Construct an DLSBTSerialPort instance with specified port.
     *
     * @param info
     */
	public DLSBTSerialPort(DLSDeviceInfo info) {
	    super(info);
    }


    /**
     * Returns true when the port exists. On Windows it only checks the system port list, while
     * elsewhere it also stores the matching identifier in the inherited portId.
     */
    @Override
	public boolean findPort() {
        LOG.trace("findPort (in)");
		// strPort and options are inherited fields, rewritten on every call.
		strPort = m_info.getPortAsString();
		int inPort = 0;
		boolean bFound = false;
		options = DLSProperties.getInstance();

        // A name without "COM" starts from the numeric port in the device info; digits found in
        // the name on Windows then replace it.
        if (strPort != null && !strPort.contains("COM")) {
            inPort = m_info.getPort();
        }
        LOG.info("findPort: " + strPort + ", reported from jpos.xml");

        if (File.separatorChar == '\\') {
            LOG.debug("findPort: checking for exact match on windows");
            if (strPort != null) {
                // Each match overwrites inPort, so the last digit run wins: "COM12" gives 12 and
                // "port3a7" gives 7.
                Pattern p = Pattern.compile("[0-9]+");
                Matcher m = p.matcher(strPort);
                while (m.find()) {
                    inPort = Integer.parseInt(m.group());
                }
            }
            String[] ports = SerialPortList.getPortNames();
            for (String port : ports) {
                // Case is ignored, so a listed "com3" matches "COM3".
                if (port.equalsIgnoreCase("COM" + inPort)) {
                    bFound = true;
                    LOG.debug("findPort: found exact match on windows");
                    break;
                }
            }
            if (!bFound) {
                LOG.warn("findPort: " + strPort + " was not found: Make sure you have the correct value for portName in your jpos.xml file.");
            }
        } else {
            if (m_info.getUseCOMxOnLinux()) {
                strPort = m_info.getPortAsString();
            }
            try {
                // portId is assigned only when the lookup succeeds; on failure it keeps its
                // earlier value.
                portId = CommPortIdentifier.getPortIdentifier(strPort);
                bFound = true;
            } catch (NoSuchPortException nspe) {
                LOG.error("findPort: " + strPort + " was not found: Make sure you have the correct value for portName in your jpos.xml file.", nspe);
            }

            // The symbolic-link fallback runs only when the direct lookup failed and the device
            // info enables it.
            if (!bFound && m_info.getUseSymbolicLink()) {
                LOG.debug("findPort: Checking for symbolic link...");
                Path symLink = new File(strPort).toPath();
                // NOFOLLOW_LINKS tests the link itself, so a link whose target is gone still
                // passes this check.
                if (Files.exists(symLink,  LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(symLink)) {
                    String target = "";
                    try {
                        target = symLink.toRealPath().toString();
                    } catch(IOException ioe) {
                        LOG.error("findPort: ", ioe);
                    }
                    LOG.debug("findPort: Resolving symbolic link to --> " + target);
                    try {
                        portId = CommPortIdentifier.getPortIdentifier(target);
                        bFound = true;
                    } catch (NoSuchPortException nspe) {
                        LOG.warn(target + " was not found: Make sure you have the correct value for portName in your jpos.xml file.");
                    }
                } else {
                    LOG.warn("findPort: Symbolic link does not exist: " + strPort);
                }
            }
        }
        LOG.trace("findPort (out): " + Boolean.toString(bFound));
        return bFound;
    }

    /**
     * Close serial port.
     *
     * @return close result.
     */
	@Override
    public boolean closePort() {
        LOG.trace("closePort (in)");
		// Always true: jSSC errors are logged and not reported to the caller.
		boolean result = true;

		if (!bOpen) {
            LOG.debug("closePort: port already closed");
        } else {
		    if (jSerialPort != null) {
                LOG.debug("closePort: serialPort != null");
                try {
                    // Both calls share one try, so if removing the listener throws, the jSSC close
                    // is skipped, but the field is still cleared below.
                    jSerialPort.removeEventListener();
                    jSerialPort.closePort();
                } catch(SerialPortException ex) {
                    LOG.error("closePort: Serial Port Exception ", ex);
                }
                jSerialPort = null;
            }
            // Cleared even when jSerialPort was already null, so a later openPort starts again
            // from scratch.
            bOpen = false;
		}
        LOG.trace("closePort (out): " + Boolean.toString(result));
        return result;
	}
	
	/**
	 * Try to open specified com port and set initial params.
	 *
	 * @return result of opening selected com port - 'true' if opened successfully, 'false' otherwise.
	 */
	@Override
    public boolean openPort() {
        LOG.trace("openPort (in)");
		String portName = "";
		// Re-read on each call so a changed device info takes effect on the next open.
		strPort = m_info.getPortAsString();
		int inPort = 0;     		// Port number parsed from strPort (e.g., 3 for COM3)
        options = DLSProperties.getInstance();

        LOG.info("openPort: " + strPort + ", reported from jpos.xml");

        //Is the port already open?
		if (bOpen) {
            // Returns before building a new SerialPort, so the existing jSerialPort and its
            // listener stay in place.
            LOG.debug("openPort: Port already open");
            LOG.trace("openPort (out): true");
            return true;
		} else {
            if (File.separatorChar == '\\') {
                LOG.debug("openPort: checking for exact match on windows");
                if (strPort != null) {
                    Pattern p = Pattern.compile("[0-9]+");
                    Matcher m = p.matcher(strPort);
                    while (m.find()) {
                        inPort = Integer.parseInt(m.group());
                    }
                    // For example, "COM 3" becomes "COM3", and a name with no digits becomes
                    // "COM0".
                    portName = "COM" + inPort;
                }

                jSerialPort = new SerialPort(portName);
                LOG.info("Port: " + portName + ", as identified by ComPortIdentifier");

                try {
                    jSerialPort.openPort();
                    // Fixed at 9600 baud, 8 data bits, 1 stop bit and no parity; none of these
                    // come from the device info.
                    jSerialPort.setParams(SerialPort.BAUDRATE_9600,
                            SerialPort.DATABITS_8,
                            SerialPort.STOPBITS_1,
                            SerialPort.PARITY_NONE);
                    //Add an event listener
                    jSerialPort.addEventListener(this, SerialPort.MASK_RXCHAR);

                    // Reached only after open, setParams and addEventListener all succeed, so
                    // bOpen stays false when any of them throws.
                    myPortName = portName;
                    bOpen = true;
                } catch (SerialPortException ex) {
                    LOG.warn("openPort: " + strPort + " was not found: Make sure you have the correct value for portName in your jpos.xml file.");
                    LOG.error("openPort: Serial Port Exception ", ex);
                    // closePort skips a port that never became open, so a port opened before
                    // the failure is closed here.
                    if (jSerialPort.isOpened()) {
                        try {
                            jSerialPort.closePort();
                        } catch (SerialPortException cex) {
                            LOG.error("openPort: Serial Port Exception ", cex);
                        }
                    }
                }
            }
		}

        // Runs whether or not the port opened; the inherited watcherIsRunning flag keeps a second
        // watcher from starting.
        if (File.separatorChar != '\\' && m_info.getDeviceCategory().contains("Scanner")) {
            // if not windows and if we're not already watching for this device, then get the rate and start the port watcher
            if (!watcherIsRunning) {
                int iRate = options.getPortPollRate();
                super.watchPort(iRate);    // Start watching the serial port directory (i.e., /dev)
            }
        }
        LOG.trace("openPort (out): " + Boolean.toString(bOpen));
        // On non-Windows systems nothing above changes bOpen, so this returns whatever an earlier
        // call left.
        return bOpen;
	}

    /**
     * Write data to serial port.
     *
     * @param buf The buffer from which bytes are to be retrieved.
     * @param len The number of bytes to be sent.
     * @return Data sent in bytes.
     */
	@Override
	public int sendData(final byte[] buf, int len) {
        LOG.trace("sendData (in): " + Integer.toString(len));
        // i is the count returned, and it stays 0 unless the write reports success.
        int i = 0;

        // Don't go any further if the buf or len is zero
		if (buf == null || len == 0 || buf.length == 0) {
            LOG.debug("sendData: Empty or null buffer or zero length supplied.");
            LOG.trace("sendData (out): " + Integer.toString(i));
            return i;
        } else if (!bOpen) {
            // Checked after the empty-input test, so a null buffer on a closed port returns 0 with
            // no error logged.
            LOG.error("sendData: Port is closed.  Cannot write.");
            return 0;
        }

        LOG.debug("sendData: Trying to write buffer to port");
        // write in a separate thread so a blocked port cannot hang the caller

        boolean success = false;
        // The worker's own success variable shadows the outer one; its result comes back only
        // through the Future.
        Future<Boolean> future = EXECUTOR.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean success = false;
                try {
                    success = jSerialPort.writeBytes(buf);
                } catch(SerialPortException ex) {
                    LOG.error("sendData: Serial Port Exception ", ex);
                }
                return success;
            }
        });
        // If the write does not finish within 1000 ms, the task is not cancelled and keeps its
        // pool thread; success stays false and 0 is returned.
        try {
            //  wait for at most 1 second for the write to succeed
            success = future.get(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException oIe) {
            LOG.error("sendData: Interrupted waiting for bytes to be written", oIe);
        } catch (ExecutionException oEe) {
            LOG.error("sendData: Execution exception waiting for bytes to be written.", oEe);
        } catch (TimeoutException ex) {
            LOG.error("sendData: Timeout waiting for bytes to be written.", ex);
        }
        // On success the loop leaves i equal to len, which becomes the return value.
        if (success) {
            logData = "";
            for ( i = 0; i < len; i++)
            {
                // Each byte is logged as " 0xNN", so {0x02, 0x41} gives " 0x02 0x41"; logData is
                // an inherited field replaced on each send.
                String result = String.format(" 0x%02X", buf[i]);
                logData = logData + result;
            }
            LOG.debug("sendData: bytes sent[" + i + "]" + logData);
        }
		LOG.trace("sendData (out): " + Integer.toString(i));
		return i;
	}

    /**
     * Reads received bytes and passes them on to the listeners.
     *
     * @param se
     */
    @Override
    public void serialEvent(SerialPortEvent se) {
        LOG.trace("serialEvent (in)");

        // Only receive events are handled, matching the MASK_RXCHAR mask set in openPort.
        if (se.isRXCHAR()) {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            try {
                // The event value is the number of bytes waiting; when it is zero the stream stays
                // empty, and fireDataReceivedEvent logs and drops the empty array.
                if (se.getEventValue() > 0) {
                    byte[] ba = jSerialPort.readBytes(se.getEventValue());
                    bs.write(ba);
                }

                byte[] bytesRead = bs.toByteArray();
                // The inherited flag works one shot at a time: the first batch after it is set
                // goes to readBuffer instead of the listeners, and the flag is then cleared.
                if (bAliveMessageSent) {
                    bAliveMessageSent = false;
                    readBuffer = bytesRead;
                } else {
                    fireDataReceivedEvent(bytesRead, bytesRead.length);
                }
            } catch (SerialPortException ex) {
                LOG.error("Error in receiving data from COM-port: " + ex);
            } catch (IOException e) {
                LOG.error("IOException: ", e);
            } catch (RuntimeException run) {
                LOG.error("serialEvent: Runtime exception caught: ", run);
            }
        }
        LOG.trace("serialEvent (out)");
    }

}
