package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.Branding;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSRegistryAccess;
import com.alrovel.jpos.common.DirWatcher;
import com.alrovel.jpos.common.FunctionLib;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 DLSSerialPort

 Description:

 RXTX Serial Port class for JPOS

 */
public class DLSSerialPort extends DLSPort implements SerialPortEventListener {

    //////////////////////////////////////////////////
    /*    MEMBER VARIABLES                          */
    //////////////////////////////////////////////////
    protected InputStream inputStream = null;
    protected OutputStream outputStream = null;
    protected SerialPort serialPort = null;
    protected CommPortIdentifier portId = null;

    /**
     * With a threshold of 1 byte and a 50 millisecond timeout, a read returns as soon as one byte
     * arrives or after 50 ms without data.
     */
    protected static final int RECEIVE_THRESHOLD = 1;
    protected static final int RECEIVE_TIMEOUT = 50;

    /**
     * Chunk size for each read in serialEvent.
     */
    protected byte[] readBuffer = new byte[2048];
    protected byte[] localBuf = new byte[1];

    /**
     * When true, the next received batch is held in readBuffer instead of being delivered to
     * listeners.
     */
    protected boolean bAliveMessageSent = false;

    protected String logData = "";

    /**
     * Reported by getPortName only while the port is open, and compared with deleted /dev paths by
     * watchPort.
     */
    String myPortName = "";
    /**
     * Set once watchPort has started its timer, so openPort starts only one per instance.
     */
    boolean watcherIsRunning = false;
    /**
     * Overwritten by each search and open with the name currently being used.
     */
    public String strPort;

    protected DLSProperties options;

    // Get an instance of the logger for this class
    private static final Logger LOG = LogManager.getLogger(DLSSerialPort.class);

    //////////////////////////////////////////////////
    /*    CONSTRUCTORS                              */
    //////////////////////////////////////////////////

    public DLSSerialPort(DLSDeviceInfo info) {
        super(info);
    }

    //////////////////////////////////////////////////
    /*    PUBLIC METHODS                            */
    //////////////////////////////////////////////////

    @Override
    public void changeBaudRate(int nBaud) {
        // Applies the configured data bits, stop bits and parity with the given baud rate; the
        // port must be open, since serialPort is used directly.
        LOG.trace("changeBaudRate (in)");

        int nData = m_info.getDatabits();
        int nStop = m_info.getStopbits();

        int nParity = SerialPort.PARITY_NONE;
        int bData = SerialPort.DATABITS_8;
        int bStop = SerialPort.STOPBITS_1;

        // Send values to RXTX API
        String strParity = m_info.getParity();

        // Validate the parity
        char bParity = strParity.charAt(0);
        switch (bParity) {
            case 'N':
                // no parity
                nParity = SerialPort.PARITY_NONE;
                break;
            case 'O':
                // odd parity
                nParity = SerialPort.PARITY_ODD;
                break;
            case 'E':
                // even parity
                nParity = SerialPort.PARITY_EVEN;
                break;
            case 'M':
                // mark parity
                nParity = SerialPort.PARITY_MARK;
                break;
            case 'S':
                // space parity
                nParity = SerialPort.PARITY_SPACE;
                break;
            default:
                LOG.warn("changeBaudRate: Invalid parity value supplied, defaulting to NONE");
                break;
        }

        // Validate the data bits
        switch (nData) {
            case 8:
                bData = SerialPort.DATABITS_8;   // Always use the RXTX name for the values
                break;
            case 7:
                bData = SerialPort.DATABITS_7;   // Always use the RXTX name for the values
                break;
            case 6:
                bData = SerialPort.DATABITS_6;   // Always use the RXTX name for the values
                break;
            case 5:
                bData = SerialPort.DATABITS_5;   // Always use the RXTX name for the values
                break;
            default:
                LOG.warn("changeBaudRate: Invalid data bit value supplied, defaulting to 8");
                bData = SerialPort.DATABITS_8;   // Always use the RXTX name for the values
                break;
        }

        switch (nStop) {
            case 1:
                bStop = SerialPort.STOPBITS_1;   // Always use the RXTX name for the values
                break;
            case 2:
                bStop = SerialPort.STOPBITS_2;   // Always use the RXTX name for the values
                break;
            default:
                LOG.warn("changeBaudRate: Invalid stop bit value supplied, defaulting to 1");
                bStop = SerialPort.STOPBITS_1;   // Always use the RXTX name for the values
                break;
        }

        // Steps run in order and each failure returns at once, leaving the later threshold,
        // timeout and RTS settings unapplied.
        try {
            serialPort.setSerialPortParams(nBaud, bData, bStop, nParity);
        } catch (UnsupportedCommOperationException ucoe) {
            LOG.error("changeBaudRate: Unsupported Comm Operation setting Serial Port Parameters: ", ucoe);
            return;
        }

        try {
            serialPort.enableReceiveThreshold(RECEIVE_THRESHOLD);
        } catch (UnsupportedCommOperationException ucoe) {
            LOG.error("changeBaudRate: Unsupported Comm Operation enabling Receive Threshold: ", ucoe);
            return;
        }

        try {
            serialPort.enableReceiveTimeout(RECEIVE_TIMEOUT);
        } catch (UnsupportedCommOperationException ucoe) {
            LOG.error("changeBaudRate: Unsupported Comm Operation enabling Receive Timeout: ", ucoe);
            return;
        }

        serialPort.setRTS(true);

        LOG.trace("changeBaudRate (out)");

    } // changeBaudRate()

    @Override
    public boolean closePort() {
        boolean result = true;
        LOG.trace("closePort (in)");

        // Closing twice is harmless and returns true.
        if (bOpen == false) {
            LOG.debug("closePort: port already closed.");
            return result;
        }

        if (serialPort == null) {
            LOG.debug("closePort: serial port instance is null.");
            bOpen = false;
            return result;
        }

        // Data notifications are turned off before the streams are closed, so no new
        // DATA_AVAILABLE event reads from a closed input stream.
        serialPort.notifyOnDataAvailable(false);

        try {
            inputStream.close();
        } catch (IOException ioe) {
            LOG.error("closePort: Exception closing input stream: ", ioe);
            // Returning here leaves bOpen true and serialPort set, so a later closePort call tries
            // the close again.
            return false;
        }

        try {
            outputStream.close();
        } catch (IOException ioe) {
            LOG.error("closePort: Exception closing output stream: ", ioe);
            return false;
        }
        // Outside Windows the listener is removed only through removeInternalListeners.
        if (FunctionLib.isWindows()) {
            serialPort.removeEventListener();
        }
        serialPort.close();

        // With portId cleared, the next openPort must run findPort again.
        serialPort = null;
        inputStream = null;
        outputStream = null;
        portId = null;

        bOpen = false;

        LOG.trace("closePort (out): " + Boolean.toString(result));

        return result;
    } // closePort()

    private boolean findPortLinux() {
        int inPort = 0;
        boolean bFound = false;

        LOG.trace("findPortLinux (in)");

        options = DLSProperties.getInstance();
        int iSleep = options.getBluetoothWaitTime();

        strPort = m_info.getPortAsString();

        // Resolve the symbolic link if one exists
        if (m_info.getUseSymbolicLink()) {
            LOG.debug("findPortLinux: Checking for symbolic link...");

            // NOFOLLOW_LINKS makes the check look at the link itself; toRealPath then follows it
            // to the device node. If resolution fails, the configured name is used unchanged.
            Path symLink = new File(strPort).toPath();
            if (!Files.exists(symLink, LinkOption.NOFOLLOW_LINKS) || !Files.isSymbolicLink(symLink)) {
                LOG.warn("findPortLinux: Symbolic link does not exist: "
                        + strPort);
            } else {

                try {
                    strPort = symLink.toRealPath().toString();
                } catch (IOException ioe) {
                    LOG.error("findPortLinux: I/O Exception resolving "
                            + strPort + ": ", ioe);
                    strPort = m_info.getPortAsString();
                }
            }
        }

        // Get the port number, from the name if it contains COM
        if (strPort.contains("COM")) {
            inPort = parseComPort(strPort);
        } else {
            inPort = m_info.getPort();
        }

        // If there is a port already specified as a string, use it
        bFound = resolvePort(strPort);
        if (bFound) {
            LOG.info("findPortLinux: using port " + strPort);
        } // Auto search if so configured and we still have nothing yet
        else if (m_info.getAutoSearchComm()) {

            // Get the list of system peripherals
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();

            while (portList.hasMoreElements()) {

                // portId is reassigned on every pass, so after a failed search it holds the last
                // port enumerated; openPort uses it only when true is returned.
                portId = (CommPortIdentifier) portList.nextElement();

                // Sleep between ports when a Bluetooth dongle is in use
                if (m_info.getUseBluetoothDongle()) {
                    try {
                        LOG.debug("findPortLinux: Sleeping: " + iSleep + " milliseconds");
                        Thread.sleep(iSleep);
                    } catch (InterruptedException ex) {
                        LOG.error("findPortLinux: Sleep had an exception: ", ex);
                    }
                }

                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {

                    String portName = portId.getName();
                    LOG.info("findPort: portName: " + portName);

                    // ttyS ports are numbered from 0, configured ports from 1
                    if (portName.contains("ttyS") && portName.endsWith("ttyS" + (inPort - 1))) {
                        bFound = true;
                        break;
                    }
                    // With COMx naming on Linux, the first COM port enumerated is taken whatever
                    // its number.
                    if (m_info.getUseCOMxOnLinux() && portName.contains("COM")
                            && FunctionLib.isLinux()) {
                        bFound = true;
                        break;
                    }
                    // The first ACM port enumerated is taken whatever its number; myPortName gets
                    // the text after ACM, e.g. /dev/ttyACM0 gives 0, until openPort replaces it
                    // with the identifier's name.
                    if (portName.contains("ACM")
                            && m_info.getUseCOMxOnLinux() == false) {

                        String[] portStrings = portName.split("ACM");
                        if (portStrings.length > 1) {
                            myPortName = portStrings[1];
                        }

                        bFound = true;
                        break;
                    }
                }
            } // while more elements
        } // if autoSearch

        LOG.trace("findPortLinux (out): " + Boolean.toString(bFound));
        return bFound;

    } // findPortLinux()

    private boolean findPortWindows() {
        int inPort = 0;
        boolean bFound = false;

        LOG.trace("findPortWindows (in)");

        options = DLSProperties.getInstance();
        int iSleep = options.getBluetoothWaitTime();

        // Use a virtual port if so configured.
        if (m_info.getUseVirtualPort() == true) {

            // Get the USB-COM port from the registry
            strPort = DLSRegistryAccess.readRegistry("HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM", "Virtual");

            // If no virtual serial device found, strPort will be null
            if (strPort != null) {
                m_info.setPortAsString(strPort);    // Set the port to the one we've found
                inPort = parseComPort(strPort);     // Get the port number from the string we have
                m_info.setPort(inPort);
                LOG.info("findPortWindows: Located virtual port " + strPort + " in registry.");
            } else {
                // strPort stays null here, so resolvePort returns false and only auto search can
                // still find a port.
                LOG.warn("findPortWindows: Unable to locate a virtual port.  Device is being reset, or USB-COM driver is not installed.");
            }

        } else {    // Not using a virtual port
            // Get the port number, from the name if it contains COM
            strPort = m_info.getPortAsString();
            if (strPort != null) {
                if (!strPort.contains("COM")) {
                    inPort = m_info.getPort();
                } else {
                    inPort = parseComPort(strPort);
                }
            }
        }

        bFound = resolvePort(strPort);
        if (bFound) {
            LOG.info("findPortWindows: Using port " + strPort);
        } // Auto search if so configured and we still have nothing yet
        else if (m_info.getAutoSearchComm()) {
            LOG.debug("findPortWindows: Auto-searching for port.");

            // Get the list of system peripherals
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();

            while (portList.hasMoreElements()) {

                portId = (CommPortIdentifier) portList.nextElement();

                // Sleep between ports when a Bluetooth dongle is in use
                if (m_info.getUseBluetoothDongle()) {
                    try {
                        LOG.debug("findPortWindows: Sleeping: " + iSleep + " milliseconds");
                        Thread.sleep(iSleep);
                    } catch (InterruptedException ex) {
                        LOG.error("findPortWindows: Sleep had an exception: ", ex);
                    }
                }

                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {

                    String portName = portId.getName();
                    LOG.info("findPortWindows: portName: " + portName);

                    if (portName.contains("COM")) {

                        // Match the port number at the end of the name, e.g., COM1
                        if (portName.endsWith("COM" + inPort) == true) {
                            bFound = true;
                            break;
                        }
                    }
                }
            } // while more elements
        } // if auto search

        LOG.trace("findPortWindows (out): " + Boolean.toString(bFound));
        return bFound;

    } // findPortWindows()

    /**
     * Locate the USB - COM port specified in the configuration parameters.
     *
     * @return true for success
     */
    public boolean findPort() {
        LOG.trace("findPort (in)");
        boolean bFound = false;

        // Any platform other than Windows takes the Linux search path.
        if (FunctionLib.isWindows()) {
            bFound = findPortWindows();
        } else {
            bFound = findPortLinux();
        }

        LOG.trace("findPort (out): " + Boolean.toString(bFound));

        return bFound;
    } // findPort()

    public String getPortName() {
        // Returns an empty string while the port is closed.
        if (isOpen() == true) {
            return myPortName;
        }
        return "";
    }

    @Override
    public boolean isDSR() {
        // Requires an open port; serialPort is null after closePort.
        return serialPort.isDSR();
    }

    public void onDeviceReattached() {
        LOG.trace("onDeviceReattached (in)");

        fireDeviceReattachedEvent();

        LOG.trace("onDeviceReattached (out)");
    }

    public void onDeviceRemoved() {
        LOG.trace("onDeviceRemoved (in)");

        fireDeviceRemovedEvent();

        LOG.trace("onDeviceRemoved (out)");
    }

    @Override
    public boolean openPort() {
        LOG.trace("openPort (in)");

        int sleep_len = 5000; // Port open timeout in milliseconds
        String portName = "";
        strPort = m_info.getPortAsString();

        int iSleep;
        boolean bFound = false;

        Branding oBr = Branding.getInstance();
        String sPre = oBr.getBrandingPrefix();

        options = DLSProperties.getInstance();
        iSleep = options.getBluetoothWaitTime();

        LOG.info("openPort: " + strPort + ", reported from jpos.xml");

        // An open port is returned as is, without searching or reopening it.
        if (bOpen) {
            LOG.debug("openPort: Port already open");
            LOG.trace("openPort (out): true");
            return true;
        }

        bFound = findPort();
        if (bFound == true) {

            portName = portId.getName();
            // Falls back to the name the search stored when the identifier reports none.
            if (portName == null || portName.isEmpty()) {
                portName = myPortName;
            }

            LOG.info("openPort: Port: " + portName + ", as identified by ComPortIdentifier");

            // Open the port, using the branding prefix in the owner name
            String sPort = sPre.toUpperCase() + "SerialPort";
            try {
                // Waits up to sleep_len milliseconds for the port to become available; the owner
                // name is the upper-cased branding prefix plus SerialPort, e.g. prefix abc gives
                // ABCSerialPort.
                serialPort = (SerialPort) portId.open(sPort, sleep_len);
            } catch (PortInUseException piue) {
                LOG.error("openPort: Port in use. Cannot open. ", piue);
                return false;
            }

            // Sleep after opening as well
            if (m_info.getUseBluetoothDongle()) {
                try {
                    LOG.debug("openPort: Sleeping: " + iSleep + " milliseconds");
                    Thread.sleep(iSleep);
                } catch (InterruptedException ex) {
                    LOG.error("openPort: Sleep had an exception: ", ex);
                }
            }

            // Set serial port to specified baud rate and settings
            try {
                setSerialParms();
            } catch (UnsupportedCommOperationException ucoe) {
                LOG.error("openPort: Unsupported Comm Operation setting serial parameters: ", ucoe);
                serialPort.close();
                LOG.trace("openPort (out): false");
                return false;
            }

            // Open the input stream
            try {
                inputStream = serialPort.getInputStream();
            } catch (IOException ioe) {
                LOG.error("openPort: Exception obtaining input stream: ", ioe);
                serialPort.close();
                LOG.trace("openPort (out): false");
                return false;
            }

            // Open the output stream
            try {
                outputStream = serialPort.getOutputStream();
            } catch (IOException ioe) {
                LOG.error("openPort: Exception obtaining output stream: ", ioe);
                serialPort.close();
                LOG.trace("openPort (out): false");
                return false;
            }

            // Register for port events
            try {
                // Streams are obtained before the listener is registered and notifications
                // enabled, so serialEvent never runs with a null inputStream.
                serialPort.addEventListener(this);
            } catch (TooManyListenersException tmle) {
                LOG.error("openPort: Too many listeners on serial port: ", tmle);
                serialPort.close();
                LOG.trace("openPort (out): false");
                return false;
            }

            // Enable data notifications
            serialPort.notifyOnDataAvailable(true);

            // bOpen is set only after every step above has succeeded; an early return leaves it
            // false.
            myPortName = portName;
            bOpen = true;

        } else {
            LOG.error("openPort: Port: " + strPort + ", not found");
        }

        // Watch for scanner port removal and reattachment on Linux
        if (FunctionLib.isLinux()
                && (m_info.getDeviceCategory().contains("Scanner"))
                && watcherIsRunning == false) {

            int iRate = options.getPortPollRate();
            watchPort(iRate);
        }

        LOG.trace("openPort (out): " + bOpen);
        return bOpen;

    } // openPort

    /**
     * Extract the port number from a string containing COM, e.g., COM12
     * @param sPort String containing a port number
     * @return Zero for failure, greater than zero when successful.
     */
    private int parseComPort(String sPort) {
        int iIndex;
        int iPort = 0;
        String sNum;

        // Parses whatever follows the first COM, trimmed: COM12 gives 12, /dev/COM3 gives 3, while
        // COM alone or COMx gives 0.
        int offset = 3; // Length of "COM"
        iIndex = sPort.indexOf("COM");
        if (iIndex >= 0) {
            if (sPort.length() > iIndex + offset) {
                sNum = sPort.substring(iIndex + offset).trim();
                try {
                    iPort = Integer.parseInt(sNum);
                } catch (NumberFormatException nfe) {
                    LOG.error("parseComPort: Invalid number. ", nfe);
                }
            }
        }
        return iPort;
    }

    @Override
    public void removeInternalListeners() {
        LOG.trace("removeInternalListeners (in)");

        if (serialPort != null) {
            // Remove the event listeners from the serial port.
            serialPort.removeEventListener();
            LOG.debug("removeInternalListeners: Removed event listener.");
        }

        LOG.trace("removeInternalListeners (out)");
    }

    /**
     * Resolve port name as string, e.g., /dev/ttyACM0.
     * @param strName String containing the port name
     * @return true if port found, otherwise false
     */
    private boolean resolvePort(String strName) {

        boolean bFound;

        bFound = false;
        // Null or empty names are rejected before lookup; on failure portId keeps its previous
        // value.
        if (strName == null || strName.isEmpty()) {
            return bFound;
        }

        try {
            portId = CommPortIdentifier.getPortIdentifier(strName);
            bFound = true;
        } catch (NoSuchPortException nspe) {
            LOG.error("resolvePort: " + strName + " was not found: Make sure you have the correct value for portName in your jpos.xml file.", nspe);
        }

        return bFound;

    } // resolvePort()

    /**
     * Sends the byte array to the port.
     *
     * @param buf The byte[] array containing data to send
     * @param len The length of the data to log
     * @return Size in bytes of the data that was sent.
     */
    @Override
    public int sendData(byte[] buf, int len) {

        LOG.trace("sendData (in): " + len);
        String result = "";
        int i = 0;

        // Nothing to send if the buf is null or length is zero
        if (buf == null || len == 0 || buf.length == 0) {
            LOG.debug("sendData: Empty or null buffer or zero length supplied.");
            LOG.trace("sendData (out): " + Integer.toString(i));
            return i;
        }

        // Returns 0 when the port is not open.
        if (outputStream == null) {
            LOG.error("sendData: Output Stream is null.  Cannot write.");
            return 0;
        }

        LOG.debug("sendData: Trying to write buffer to output stream.");
        try {
            // The whole buf is written regardless of len; len limits only the hex dump and the
            // returned count.
            outputStream.write(buf);
            outputStream.flush();
        } catch (IOException e) {
            LOG.error("sendData: IOException: ", e);
            return 0;
        }

        // Dump data contents for debugging
        logData = "";
        for (i = 0; i < len; i++) {
            result = String.format(" 0x%02X", buf[i]);
            logData = logData + result;
        }
        LOG.debug("sendData: bytes sent[" + i + "]" + logData);
        LOG.trace("sendData (out): " + Integer.toString(i));
        return i;

    } // sendData()

    @Override
    public void serialEvent(SerialPortEvent event) {
        LOG.trace("serialEvent (in): " + event.getEventType() + ", " + event.getSource().toString());
        int numBytes;
        switch (event.getEventType()) {
            case SerialPortEvent.BI:
                LOG.debug("event.getEventType: BI");
                break;

            case SerialPortEvent.OE:
                LOG.debug("event.getEventType: OE");
                break;

            case SerialPortEvent.FE:
                LOG.debug("event.getEventType: FE");
                break;

            case SerialPortEvent.PE:
                LOG.debug("event.getEventType: PE");
                break;

            case SerialPortEvent.CD:
                LOG.debug("event.getEventType: CD");
                break;

            case SerialPortEvent.CTS:
                LOG.debug("event.getEventType: CTS");
                break;

            case SerialPortEvent.DSR:
                LOG.debug("event.getEventType: DSR");
                break;

            case SerialPortEvent.RI:
                LOG.debug("event.getEventType: RI");
                break;

            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                LOG.debug("event.getEventType: OUTPUT_BUFFER_EMPTY");
                break;

            case SerialPortEvent.DATA_AVAILABLE:

                ByteArrayOutputStream bs = new ByteArrayOutputStream();

                try {
                    // Read the data into the byte buffer
                    while (inputStream.available() > 0) {

                        numBytes = inputStream.read(readBuffer);
                        bs.write(readBuffer, 0, numBytes);
                    }
                } catch (IOException ioe) {
                    // On a read error the break skips delivery, so bytes already gathered in bs
                    // for this notification are dropped.
                    LOG.error("serialEvent: I/O Exception appending data to stream from read buffer: ", ioe);
                    break;
                }

                byte[] bytesRead = bs.toByteArray();

                if (bAliveMessageSent) {
                    bAliveMessageSent = false; // reset for next time
                    // While an alive message is outstanding, the next batch of received bytes is
                    // kept in readBuffer instead of being passed to listeners, and the flag is
                    // cleared so only one batch is held back.
                    readBuffer = Arrays.copyOf(bytesRead, Math.max(bytesRead.length, readBuffer.length)); // Put retrieved data back into the input buffer
                } else {
                    fireDataReceivedEvent(bytesRead, bytesRead.length);
                }

                break;

            default:
                break;
        }
        LOG.trace("serialEvent (out)");

    } // serialEvent()

    @Override
    public void setRTS(boolean bValue) {
        // Requires an open port; serialPort is null after closePort.
        serialPort.setRTS(bValue);
    }

    //////////////////////////////////////////////////
    /*    PROTECTED METHODS                         */
    //////////////////////////////////////////////////
    protected void setSerialParms() throws UnsupportedCommOperationException {

        // Same mapping as changeBaudRate, but failures are thrown rather than logged, so openPort
        // stops at the first unsupported setting.
        int nBaud = 0;
        int nData = 0;
        int nStop = 0;
        int nParity = 0;

        // Get values from configuration
        nBaud = m_info.getBaud();
        nData = m_info.getDatabits();
        nStop = m_info.getStopbits();

        // Send values to RXTX API
        String strParity = m_info.getParity();

        // Validate the parity
        char bParity = strParity.charAt(0);
        switch (bParity) {
            case 'N':
                // no parity
                nParity = SerialPort.PARITY_NONE;
                break;
            case 'O':
                // odd parity
                nParity = SerialPort.PARITY_ODD;
                break;
            case 'E':
                // even parity
                nParity = SerialPort.PARITY_EVEN;
                break;
            case 'M':
                // mark parity
                nParity = SerialPort.PARITY_MARK;
                break;
            case 'S':
                // space parity
                nParity = SerialPort.PARITY_SPACE;
                break;
            default:
                // nParity keeps its initial 0 in this case.
                LOG.warn("setSerialParams: Invalid parity value supplied, defaulting to NONE");
                break;
        }

        // Validate the data bits
        switch (nData) {
            case 8:
                nData = SerialPort.DATABITS_8;   // Always use the RXTX name for the values
                break;
            case 7:
                nData = SerialPort.DATABITS_7;   // Always use the RXTX name for the values
                break;
            case 6:
                nData = SerialPort.DATABITS_6;   // Always use the RXTX name for the values
                break;
            case 5:
                nData = SerialPort.DATABITS_5;   // Always use the RXTX name for the values
                break;
            default:
                LOG.warn("setSerialParams: Invalid data bit value supplied, defaulting to 8");
                nData = SerialPort.DATABITS_8;   // Always use the RXTX name for the values
                break;
        }

        switch (nStop) {
            case 1:
                nStop = SerialPort.STOPBITS_1;   // Always use the RXTX name for the values
                break;
            case 2:
                nStop = SerialPort.STOPBITS_2;   // Always use the RXTX name for the values
                break;
            default:
                LOG.warn("setSerialParams: Invalid stop bit value supplied, defaulting to 1");
                nStop = SerialPort.STOPBITS_1;   // Always use the RXTX name for the values
                break;
        }

        // Set the parameters of the connection.
        serialPort.setSerialPortParams(nBaud, nData, nStop, nParity);

        // Enable the receive threshold
        serialPort.enableReceiveThreshold(RECEIVE_THRESHOLD);

        // Set the read timeout value
        serialPort.enableReceiveTimeout(RECEIVE_TIMEOUT);

        // Set RTS
        serialPort.setRTS(true);

    } // setSerialParms()

    void watchPort(int portPollRate) {

        TimerTask task1 = new DirWatcher("/dev", "ACM") {
            @Override
            protected void onChange(File file, String action) {
                // React to ACM device files being added or deleted
                LOG.debug("watchPort.onChange: File " + file.getAbsolutePath() + " action: " + action);
                if (action.contains("delete")) {

                    // A deletion counts only when the deleted file's absolute path equals
                    // myPortName, ignoring case, so myPortName must hold the full device path for
                    // removal to be reported.
                    if (file.getAbsolutePath().equalsIgnoreCase(myPortName)) {
                        fireDeviceRemovedEvent();
                    } else {
                        LOG.debug("watchPort.onChange: Port name mismatch, file deletion not relevant");
                    }
                } else if (action.contains("add")) {

                    // Any ACM entry added while the port is closed fires a reattach event,
                    // whatever its name; while open, additions are ignored.
                    if (bOpen == true) {
                        LOG.debug("watchPort.onChange: Port already open, file addition not relevant");
                    } else {
                        fireDeviceReattachedEvent();
                    }
                }
            }
        };

        // Sets up a timer to execute the task every X milliseconds; a daemon, so that it does not
        // keep the host's JVM running after the host is done.
        Timer timer = new Timer(true);
        // The first check runs at once and then repeats every portPollRate milliseconds;
        // Timer.schedule throws IllegalArgumentException for a period of zero or less.
        timer.schedule(task1, new Date(), portPollRate);

        watcherIsRunning = true;
    } // watchPort()
} // class DLSSerialPort
