/*
 * Connects to a host over a TCP socket and exchanges framed messages with it: each frame is a
 * one-byte type, a four-byte big-endian length and a body, carried as ISO-8859-1 chars so that
 * each char equals one byte. openPort reads the address and port from the device info and calls
 * hostConnect, which opens the socket and its streams and only then raises the running flag. A
 * reader thread started in the constructor loops in hostGetAll, sleeping while that flag is down
 * and otherwise decoding frames and passing them to the base class's data-received event. Frames
 * of type 'P' carry an image that is written to a file instead. The sendData overloads build
 * outgoing frames through hostSendIt, and closePort lowers the flags and closes the socket, which
 * ends the reader so that a later openPort starts a fresh one.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * TCP/IP port handler.
 */
public class DLSTCPIPPort extends DLSPort {

    /**
     * The input stream to read from.
     */
    protected InputStream inputStream = null;
    /**
     * The output stream to write to.
     */
    protected OutputStream outputStream = null;
    /**
     * Receive threshold.
     */
    protected static final int RECEIVE_THRESHOLD = 1;
    /**
     * Time to wait for data to be available when reading.
     */
    protected static final int RECEIVE_TIMEOUT = 40;
    /**
     * Reader thread started by startup(); the field is static, so this one slot is shared by every
     * port instance, apart from the per-instance tcpIPThread.
     */
    static tcpipThread tcpipT;
    /**
     * Read buffer.
     */
    protected byte[] readBuffer = new byte[2048];
    /**
     * Log data.
     */
    protected String logData = "";
    /**
     * The number of open ports
     */
    protected int nOpens = 0;
    /**
     * Port name string
     */
    public String strPort;
    /**
     * Port health string
     */
    public String strHealth;
    /**
     * Network TCP Socket data.
     */
    public Socket kkSocket;
    /**
     * Network TCP output buffer.
     */
    public BufferedWriter outw = null;
    /**
     * Network TCP input buffer.
     */
    public BufferedReader inr = null;
    /**
     * Network TCP input state.
     */
    stEnum inState = stEnum.ST_IDLE;
    /**
     * Chunk buffer for image bytes read from the socket; at most 32768 chars are read into it at a
     * time.
     */
    private final char[] fBuff = new char[65536];
    /**
     * Byte copy of each fBuff chunk, made so that the chunk can be written to the image file.
     */
    private final byte[] tBuff = new byte[65536];
    /**
     * Body of the current non-image frame, reallocated to exactly msgLen chars for each message.
     */
    char[] inCharArray;
    ByteBuffer bB;
    /**
     * Holds the last framed message handed to the data-received event; each received message
     * replaces it with a new array.
     */
    byte[] bytesRead = new byte[2 * 1024 * 1000];
    /**
     * Image file being written; it is open only while hostGetImageData copies one image, and is
     * set back to null afterwards.
     */
    public FileOutputStream fOutStream;
    /**
     * The IP address of the Host
     */
    public String ipAddr;
    /**
     * Gates the reader's inner loop: while it is false the reader only sleeps in half-second steps
     * and reads nothing.
     */
    private boolean hostThreadRunning;
    /**
     * Set by hostConnect and cleared by hostDisconnect; openPort skips connecting while it is
     * true.
     */
    private boolean hostConnected = false;
    // constant definitions
    public static final byte HTP_ENABLE = (byte) 'e';
    public static final byte HTP_DISABLE = (byte) 'd';
    public static final byte HTP_CONNECTED = (byte) 'a';
    public static final byte HTP_TEST = (byte) 'T';
    /**
     * The TCP/IP port number.
     */
    public int hostPortNum;
    /**
     * Set by hostConnect and cleared by closePort; the byte-array and string hostSendIt overloads
     * write only while it is true.
     */
    public boolean isOpen = false;
    /**
     * Ends the reader's outer loop at its next check; closePort and a failed openPort set it, and
     * hostConnect clears it.
     */
    protected boolean bShutDownThread = false;
    /**
     * Input Integer character array.
     */
    private final char[] inInt = new char[4];
    /**
     * Holds the four chars of an image frame's big-endian image ID.
     */
    private final char[] inInt2 = new char[4];
    /**
     * The TCP/IP Thread.
     */
    private Thread tcpIPThread;
    /**
     * Sent with the body "1" as the reply to each 'X' check-connection frame.
     */
    protected static final String HEARTBEAT_RESPONSE_CMD = "y";
    /**
     * Create Logger
     */
    private static final Logger LOG = LogManager.getLogger(DLSTCPIPPort.class);

    /**
     * The reader thread starts here, before any socket exists; it is safe only because the running
     * flag is false, so it sleeps until hostConnect raises the flag.
     */
    public DLSTCPIPPort(DLSDeviceInfo info) {

        super(info);
        hostThreadRunning = false;
        tcpIPThread = new tcpipThread();
        initialize();
    }

    /**
     * Changing the baud rate is not supported on TCP/IP.
     */
    @Override
    public void changeBaudRate(int nBaud) {
        // TCP has no baud rate, so every call fails with this exception.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * closePort()
     */
    @Override
    public boolean closePort() {
        boolean result = true;
        LOG.trace("closePort (in)");
        try {
            LOG.debug("closePort: nOpens = " + nOpens);
            // Each successful open counts once, so only the first close after an open disconnects;
            // a second close leaves the connection state alone.
            if (nOpens > 0) {
                nOpens--;
                LOG.debug("closePort: TCPPort");
                result = hostDisconnect();
                bOpen = false;
                isOpen = false;
            }
        } catch (Exception e) {
            LOG.error("closePort: Exception. ", e);
            result = false;
        }

        // Set even when nothing was open, so the reader thread leaves its outer loop after its
        // current pass; openPort then sees the thread is not alive and starts a new one.
        bShutDownThread = true;
        LOG.trace("closePort (out): " + Boolean.toString(result));
        return result;
    }

    /**
     * Return a port name string.
     */
    public String getPortName() {
        return strPort;
    }

    /**
     * Connecting to a host.
     */
    public boolean hostConnect() {
        LOG.trace("hostConnect (in)");
        boolean bConnect = true;
        try {
            // host connect
            kkSocket = new Socket(ipAddr, hostPortNum);
            // Arguments weigh connection time, latency and bandwidth; connection time gets the
            // least weight and the other two get equal weight.
            kkSocket.setPerformancePreferences(0, 1, 1);
            // ISO-8859-1 maps each byte to one char from 0 to 255, which the reader relies on when
            // it turns four chars into a length.
            inr = new BufferedReader(new InputStreamReader(
                    kkSocket.getInputStream(), "ISO-8859-1"));
            outw = new BufferedWriter(new OutputStreamWriter(
                    kkSocket.getOutputStream(), "ISO-8859-1"));
            this.setHostConnected(true);
            // Disables Nagle's algorithm so that small frames, such as heartbeat replies, are sent
            // at once instead of being held back.
            kkSocket.setTcpNoDelay(true);
            isOpen = true;
            bShutDownThread = false;

            // Raised only after inr and outw exist, so the reader never reads from a null stream.
            this.setHostThreadRunning(true);
        } catch (UnknownHostException e) {
            LOG.error("hostConnect: Unknown Host. ", e);
            bConnect = false;

        } catch (IOException e) {
            LOG.error("hostConnect: IO Exception. ", e);
            bConnect = false;
        }
        LOG.trace("hostConnect (out): " + Boolean.toString(bConnect));
        return bConnect;
    }

    /**
     * Disconnect from the host
     */
    public boolean hostDisconnect() {
        boolean result = true;
        LOG.trace("hostDisconnect (in)");
        try {
            LOG.debug("hostDisconnect: Bypass Host monitor thread...");
            // Lowered first so that the reader, once closing the socket ends its blocked read,
            // stops reading instead of retrying.
            this.setHostThreadRunning(false);
            LOG.debug("hostDisconnect: Closing Socket...");
            this.setHostConnected(false);
            if (outw != null) {
                LOG.debug("hostDisconnect: Closing out...");
                // Flushed before closing so that any buffered outgoing frame still reaches the
                // host.
                outw.flush();
                outw.close();
            }
            if (inr != null) {
                LOG.debug("hostDisconnect: Closing in...");
                inr.close();
            }
            if (kkSocket != null) {
                LOG.debug("hostDisconnect: Closing kksocket...");
                // Closing the socket also releases a reader blocked in inr.read, which then throws
                // or returns end of stream.
                kkSocket.close();
            }
        } catch (UnknownHostException e) {
            LOG.error("hostDisconnect: Unknown Host. ", e);
            result = false;
        } catch (IOException e) {
            LOG.error("hostDisconnect: IO Exception. ", e);
            result = false;
        }
        LOG.trace("hostDisconnect (out): " + Boolean.toString(result));
        return result;
    }

    /**
     * Simple get routine for Networking
     */
    private void hostGetAll() {
        int rawMsgLen = 0;
        LOG.trace("hostGetAll (in)");
        char inChar;
        readLoop:
        do {
            try {
                while (this.isHostThreadRunning()) {
                    // At end of stream read() returns -1, which casts to 0xFFFF; that matches no
                    // case and is not 'P', so the length read below meets the end of stream and
                    // stops the loop.
                    inChar = (char) inr.read();
                    switch (inChar) {
                        case 'C':
                            LOG.debug("hostGetAll: Got Connected Message");
                            break;
                        case 'W':
                            LOG.debug("hostGetAll: Configuration Item Value Message");
                            break;
                        case 'X':
                            LOG.debug("hostGetAll: Got Check Connection Message");
                            // Replies with frame 'y' and body "1"; the 'X' frame's own length and
                            // body are then still read below like any other frame.
                            sendData(this.HEARTBEAT_RESPONSE_CMD + "1");
                            break;
                        case 'Y':
                            LOG.debug("hostGetAll: Configuration Item Params Message");
                            break;
                    }

                    if (inChar == 'P') { // Image message
                        // A false result means the image length was out of range; the loop goes
                        // back for the next type char.
                        if (!this.hostGetImageData(inChar)) {
                            continue;
                        }
                        // The whole array is reported, including any zero padding that
                        // hostGetImageData left after the file name.
                        rawMsgLen = bytesRead.length;
                    } else {
                        //
                        // Not an image message: read the length-prefixed body.
                        //
                        LOG.debug("hostGetAll: inChar =  " + inChar);
                        int byteRead = inr.read(inInt, 0, 4);
                        LOG.debug("hostGetAll: bytesRead  =  " + byteRead);
                        if (byteRead == -1) {
                            LOG.debug("hostGetAll: EOF on read.");
                            // Stream closed: stop the reader.
                            break readLoop;
                        }
                        // get the message length
                        int msgLen = (int) inInt[0];
                        // Big-endian decode: chars 0, 0, 1, 2 give ((0*256+0)*256+1)*256+2 = 258.
                        msgLen = msgLen * 256 + inInt[1];
                        msgLen = msgLen * 256 + inInt[2];
                        msgLen = msgLen * 256 + inInt[3];
                        // A high first char overflows the int to a negative value, so both bounds
                        // are checked; an out-of-range frame is dropped without consuming its
                        // body.
                        if (msgLen > 1312788 || msgLen < 0) {
                            LOG.debug("hostGetAll: msgLen: out of bounds");
                            continue;
                        }
                        LOG.debug("hostGetAll: msgLen: " + msgLen);
                        inCharArray = new char[msgLen];
                        // A body can come in several segments: read until all msgLen chars are in.
                        int got = 0;
                        while (got < msgLen && (byteRead = inr.read(inCharArray, got, msgLen - got)) != -1) {
                            got += byteRead;
                        }
                        LOG.debug("hostGetAll: bytesRead  =  " + byteRead);
                        // The message is still passed on after an end of stream; positions never
                        // read keep their zero value.
                        if (byteRead == -1) {
                            LOG.debug("hostGetAll: EOF on read.");
                        }
                        // The event gets the whole frame: type char, four length chars and the
                        // body, so a 258-char body gives 263 bytes.
                        rawMsgLen = msgLen + 5;
                        bytesRead = new byte[rawMsgLen];

                        // Each char is at most 255 under ISO-8859-1, so masking to a byte keeps
                        // the received value exactly.
                        bytesRead[0] = (byte) (inChar & 0xFF);
                        bytesRead[1] = (byte) (inInt[0] & 0xFF);
                        bytesRead[2] = (byte) (inInt[1] & 0xFF);
                        bytesRead[3] = (byte) (inInt[2] & 0xFF);
                        bytesRead[4] = (byte) (inInt[3] & 0xFF);

                        int i;
                        for (i = 0; i < msgLen; i++) {
                            bytesRead[i + 5] = (byte) (inCharArray[i] & 0xFF);
                        }

                        logData = "";
                        // The log line stops after index 50, so at most 51 chars are shown for any
                        // message size.
                        for (i = 0; i < msgLen; i++) {
                            String result = String.format(" %c", inCharArray[i]);
                            logData += result;
                            if (i == 50) {
                                break;
                            }
                        }
                        LOG.debug("hostGetAll: inCharArray bytes received[" + msgLen + "] " + logData);

                        logData = "";
                        for (i = 0; i < rawMsgLen; i++) {
                            String result = String.format(" 0x%02X", bytesRead[i]);
                            logData += result;
                            if (i == 50) {
                                break;
                            }
                        }
                        LOG.debug("hostGetAll: bytes received[" + rawMsgLen + "] " + logData);
                    }
                    // The framed message is passed with its length to the data-received event that
                    // this class inherits.
                    fireDataReceivedEvent(bytesRead, rawMsgLen);
                    // The labeled continue re-checks bShutDownThread before the next frame is
                    // read.
                    continue readLoop;
                }
                try {
                    // The reader waits here while the running flag is down, polling every half
                    // second until hostConnect raises it.
                    Thread.sleep(500); // Wait .5 seconds
                } catch (InterruptedException ex) {
                    LOG.error("hostGetAll: Interrupted. ", ex);
                }
            } catch (IOException e) {
                LOG.error("hostGetAll: IO Exception. ", e);
                // The connection failed: wait, as when not running, until the port is opened again.
                this.setHostThreadRunning(false);
            }
        } while (!bShutDownThread);

        LOG.trace("hostGetAll (out)");
    }

    /**
     * Reads the rest of a 'P' frame after its type char. The four length chars cover the image ID,
     * orientation, format and image bytes. It builds in bytesRead a short header naming the file
     * and streams the image bits into "ps<ID>.jpg" in the configured directory. It returns false
     * only when the length is out of range, and then nothing after the length has been read.
     */
    protected boolean hostGetImageData(char inChar) throws IOException {
        DLSProperties oProps = DLSProperties.getInstance();

        int bRead = inr.read(inInt, 0, 4);
        LOG.debug("hostGetImageData: bytesRead  =  " + bRead);
        if (bRead == -1) {
            LOG.debug("hostGetImageData: EOF on read.");
        }
        // get the message length
        int msgLen = (int) inInt[0];
        // Same big-endian decode as in hostGetAll; chars 0, 1, 0, 6 give 65542.
        msgLen = 256 * msgLen + inInt[1];
        msgLen = 256 * msgLen + inInt[2];
        msgLen = 256 * msgLen + inInt[3];
        if (msgLen > 1312788 || msgLen < 0) {
            LOG.debug("hostGetImageData: msgLen - out of bounds");
            return false;
        }

        bRead = inr.read(inInt2, 0, 4);
        LOG.debug("hostGetImageData: bytesRead  =  " + bRead);
        if (bRead == -1) {
            LOG.debug("hostGetImageData: EOF on read.");
        }
        // get the img ID
        int imageID = inInt2[0];
        // Chars 0, 0, 0, 7 give image ID 7 and the file name "ps7.jpg".
        imageID = 256 * imageID + inInt2[1];
        imageID = 256 * imageID + inInt2[2];
        imageID = 256 * imageID + inInt2[3];

        //get the orientation
        int imgOrientation = inr.read();

        //get the format
        int imgFormat = inr.read();

        String fname = "ps" + imageID + ".jpg";

        // Reuses the last length char to hold the file-name length plus six; for "ps7.jpg" that is
        // 7 + 4 + 2 = 13.
        inInt[3] = (char) (fname.length() + inInt2.length + 2);

        char[] fnameCharArray = fname.toCharArray();

        // For "ps7.jpg" the array has 13 * 2 + 10 = 36 bytes, of which the header and name fill
        // the first 18 and the rest stay zero.
        bytesRead = new byte[inInt[3] * 2 + 10];
        bytesRead[0] = (byte) inChar;
        bytesRead[1] = (byte) (inInt[0] & 0xFF);
        bytesRead[2] = (byte) (inInt[1] & 0xFF);
        bytesRead[3] = (byte) (inInt[2] & 0xFF);
        bytesRead[4] = (byte) (inInt[3] & 0xFF);
        bytesRead[5] = (byte) (inInt2[0] & 0xFF);
        bytesRead[6] = (byte) (inInt2[1] & 0xFF);
        bytesRead[7] = (byte) (inInt2[2] & 0xFF);
        bytesRead[8] = (byte) (inInt2[3] & 0xFF);
        // Orientation and format are single reads, stored as the low byte of the returned int.
        bytesRead[9] = (byte) (imgOrientation);
        bytesRead[10] = (byte) (imgFormat);

        int i;
        for (i = 0; i < fnameCharArray.length; i++) {
            bytesRead[i + 11] = (byte) fnameCharArray[i];
        }
        // After the loop i equals the name length, so byte 1 gets the name length plus six (13 for
        // "ps7.jpg") and bytes 2 to 4 are cleared.
        bytesRead[1] = (byte) ((i + 6) & 0xFF);
        bytesRead[2] = 0;
        bytesRead[3] = 0;
        bytesRead[4] = 0;

        // Read image bits from input stream. 
        boolean done = false;
        int total = 0;
        inChar = 0;
        // The image ID (four chars), orientation and format take 6 of the counted chars, so 65542
        // leaves 65536 image bytes.
        int imgLength = msgLen - 6;

        String sDest = oProps.getImageDestination();

        // An empty destination means the file name is used on its own, relative to the working
        // directory.
        if (!sDest.equals("")) {
            // Verify that sDest ends with either "\" or "/"
            if (!(sDest.endsWith("/") || sDest.endsWith("\\"))) {
                sDest += File.separator;
            }

            File oFile = new File(sDest);
            // A path that is not a directory, or that cannot be written, falls back to the empty
            // destination instead of failing.
            if (!oFile.isDirectory()) {
                LOG.error("hostGetImageData: Invalid image destination specified: " + sDest + " is not a valid directory, resetting.");
                sDest = "";
            }

            if (!oFile.canWrite()) { // Can't write to the specified destination
                LOG.error("hostGetImageData: Image destination " + sDest + " cannot be written.  Resetting.");
                sDest = "";
            }
        }

        sDest += "ps" + imageID + ".jpg";
        // An existing file with the same name is overwritten; a failure to create the file
        // propagates as an IOException to hostGetAll.
        fOutStream = new FileOutputStream(sDest);
        while (!done) {
            // Reads at most 32 K per call; 70000 bytes take reads of 32768, 32768 and 4464, or
            // more calls if the stream returns less.
            if (imgLength - total >= 32768) { // read 32 K at a time
                inChar = (char) inr.read(fBuff, 0, 32768);
            } else if (imgLength - total > 0) { // Read whatever is left
                inChar = (char) inr.read(fBuff, 0, imgLength - total);
            }

            // The count returned by read is kept in inChar; when imgLength is zero or below, no
            // read happens, the count stays 0 and the loop ends at once with an empty file.
            for (i = 0; i < inChar; i++) {
                tBuff[i] = (byte) fBuff[i];
            }
            fOutStream.write(tBuff, 0, inChar);

            total += inChar;
            // Ends when the running total reaches the length the header announced.
            if (total >= imgLength) {
                done = true;
            }
        }
        fOutStream.close();
        // Resets the state field to idle once the image is stored.
        inState = stEnum.ST_IDLE;
        fOutStream = null;
        return true;
    }

    /**
     * Send/recv data
     */
    private synchronized void hostSendIt(byte mtype, byte[] abPacket) {

        // Collects a hex trace of every byte written, for the debug line at the end.
        StringBuilder oSb = new StringBuilder();
        LOG.trace("hostSendIt (in): " + Byte.toString(mtype));
        // Nothing is sent while no open is counted, even if the socket still exists.
        if (nOpens == 0) {
            LOG.debug("hostSendIt: port closed");
            LOG.trace("hostSendIt (out)");
            return;
        }
        if (isOpen) {
            try {
                outw.write(mtype);
                oSb.append(String.format("0x%02X ", mtype));
                // The length field is the full packet length; the type byte is not counted.
                int TBsize = abPacket.length;
                // Big-endian split: a 300-byte packet gives 0x00, 0x00, 0x01, 0x2C.
                byte tLen = (byte) (0xFF & (TBsize / 256 / 256 / 256));
                outw.write(tLen);
                oSb.append(String.format("0x%02X", tLen));
                tLen = (byte) (0xFF & (TBsize / 256 / 256));
                outw.write(tLen);
                oSb.append(String.format("%02X", tLen));
                tLen = (byte) (0xFF & (TBsize / 256));
                outw.write(tLen);
                oSb.append(String.format("%02X", tLen));
                tLen = (byte) (0xFF & (TBsize % 256));
                outw.write(tLen);
                oSb.append(String.format("%02X ", tLen));
                for (int i = 0; i < TBsize; i++) {
                    // Masking gives 0 to 255, which ISO-8859-1 writes back as the same single
                    // byte.
                    outw.write(abPacket[i] & 0xff);
                    oSb.append(String.format("0x%02X ", abPacket[i]));
                }
                // The BufferedWriter holds the whole frame until this flush, so the frame leaves
                // in one piece.
                outw.flush();
            } catch (IOException oEx) {
                LOG.error("hostSendIt: I/O Exception, ", oEx);
            } catch (java.lang.NullPointerException oNp) {
                // Caught when outw is null, that is, when isOpen is set but hostConnect has not
                // made the streams.
                LOG.error("hostSendIt: Null Pointer, ", oNp);
            }
        }
        // The trace is logged even when isOpen was false and nothing was written.
        LOG.debug("hostSendIt: Bytes sent to port: " + oSb.toString());
        LOG.trace("hostSendIt (out)");
    }

    /**
     * Send/recv data
     */
    private synchronized void hostSendIt(byte mtype, String mbody) {

        StringBuilder oSb = new StringBuilder();

        LOG.trace("hostSendIt (in): " + Byte.toString(mtype) + ", " + mbody);
        // Same guards as the byte-array overload: no open counted means no frame.
        if (nOpens == 0) {
            LOG.debug("hostSendIt: port closed");
            LOG.trace("hostSendIt (out)");
            return;
        }
        if (isOpen) {
            try {
                outw.write(mtype);
                oSb.append(String.format("0x%02X ", mtype));
                // Length is the body's char count; under ISO-8859-1 each char from 0 to 255 is one
                // byte on the wire.
                int strLen = mbody.length();
                // Each length char is a value from 0 to 255; a 300-char body gives 0, 0, 1, 44.
                char len = (char) ((strLen / 256 / 256 / 256) % 256);
                outw.write(len);
                oSb.append(String.format("0x%02X", (byte) len));
                len = (char) ((strLen / 256 / 256) % 256);
                outw.write(len);
                oSb.append(String.format("%02X", (byte) len));
                len = (char) ((strLen / 256) % 256);
                outw.write(len);
                oSb.append(String.format("%02X", (byte) len));
                len = (char) (strLen % 256);
                outw.write(len);
                oSb.append(String.format("%02X ", (byte) len));
                // Chars are written as they are, so a body built from ISO-8859-1 bytes goes out
                // byte for byte.
                for (int i = 0; i < (mbody.length()); i++) {
                    outw.write(mbody.charAt(i));
                    oSb.append(String.format("0x%02X ", (byte) mbody.charAt(i)));
                }
                // Flushing here sends the frame at once instead of leaving it in the writer's
                // buffer.
                outw.flush();
            } catch (IOException ex) {
                LOG.error("hostSendIt: IO Exception. ", ex);
            } catch (java.lang.NullPointerException e) {
                LOG.error("hostSendIt: Null Pointer. ", e);
            }
        }
        LOG.debug("hostSendIt: bytes sent to port: " + oSb.toString());
        LOG.trace("hostSendIt (out)");
    }

    /**
     * Send/recv data.
     */
    private synchronized void hostSendIt2(byte mtype, String mbody) {

        // Differs from hostSendIt(byte, String) in that it does not check isOpen and logs no byte
        // trace.
        LOG.trace("hostSendIt2 (in): " + Byte.toString(mtype) + ", " + mbody);
        if (nOpens == 0) {
            LOG.debug("hostSendIt2: port closed");
            LOG.trace("hostSendIt2 (out)");
            return;
        }
        try {
            outw.write(mtype);
            int strLen = mbody.length();
            // Big-endian split of the body length, each part masked to one byte.
            byte len = (byte) ((0xFF & (strLen / 256 / 256 / 256)));
            outw.write(len);
            len = (byte) ((0xFF & (strLen / 256 / 256)));
            outw.write(len);
            len = (byte) ((0xFF & (strLen / 256)));
            outw.write(len);
            len = (byte) (0xFF & (strLen));
            outw.write(len);
            for (int i = 0; i < (mbody.length()); i++) {
                outw.write(mbody.charAt(i));
            }
            outw.flush();
        } catch (IOException ex) {
            LOG.error("hostSendIt2: IO Exception. ", ex);
        }
        LOG.trace("hostSendIt2 (out)");
    }

    private void initialize() {
        // Starts the reader created in the constructor; it idles until a connection is made.
        tcpIPThread.start();
    }

    /**
     * Is the host connected
     */
    public boolean isHostConnected() {
        return hostConnected;
    }

    /**
     * Is the host thread running
     */
    public boolean isHostThreadRunning() {
        return hostThreadRunning;
    }

    /**
     * Open a port for conversation.
     */
    @Override
    public boolean openPort() {
        LOG.trace("openPort (in)");

        String ipPortNum = m_info.getIPPort();
        // The port text comes from the device info; a non-numeric value throws
        // NumberFormatException before any state changes.
        hostPortNum = Integer.parseInt(ipPortNum);
        ipAddr = m_info.getIPAddress();
        LOG.debug("openPort: IP Address: " + ipAddr);
        LOG.debug("openPort: Port: " + hostPortNum + ", reported from jpos.xml");

        bOpen = false;
        // Only one open is allowed at a time; a second call logs an error and returns false.
        if (nOpens == 0) {
            nOpens++;
            bOpen = true;
            // If a connection already exists it is kept and the open succeeds without
            // reconnecting.
            if (!this.isHostConnected()) {
                bOpen = hostConnect();
                bShutDownThread = !bOpen; // no connection: let the reader thread end
                if (bOpen && !tcpIPThread.isAlive()) {
                    // the reader thread ended at an earlier close: start a new one
                    tcpIPThread = new tcpipThread();
                    tcpIPThread.start();
                }
            }
            LOG.trace("openPort (out): " + Boolean.toString(bOpen));
            return bOpen;
        } else {
            LOG.error("openPort: Port: " + strPort + ", not found");
            LOG.trace("openPort (out): " + Boolean.toString(bOpen));
        }
        return bOpen;
    }

    /**
     * Synchronized network send.
     */
    @Override
    public synchronized int sendData(byte[] buf, int len) {
        // No open counted means nothing is sent and 0 is returned.
        if (nOpens == 0) {
            return 0;
        }
        // The whole array is sent and counted; its length, not len, sets the frame size.
        int nBytes = buf.length;

        logData = "";
        for (int i = 0; i < nBytes; i++) {
            // Build the actual string
            String result = String.format(" 0x%02X", buf[i]);
            logData += result;
        }

        LOG.debug("sendData: bytes sent[" + nBytes + "] " + logData);

        // The first byte becomes the frame type and the rest the body: {0x41, 0x42, 0x43} goes out
        // as 41 00 00 00 02 42 43. An empty array throws here.
        String sendBuff = new String(buf, StandardCharsets.ISO_8859_1).substring(1);
        hostSendIt(buf[0], sendBuff);

        // The count includes the type byte, so three bytes in returns 3.
        return nBytes;
    }

    /**
     * Send a command byte followed by a string body.
     */
    public synchronized int sendData(byte cmd, String inStr) {
        if (nOpens == 0) {
            return 0;
        }
        // The returned count is the body length only; the type byte and the length field are not
        // included.
        int nBytes = inStr.length();
        logData = inStr;

        LOG.debug("sendData: bytes sent[" + nBytes + "]" + logData);
        hostSendIt(cmd, inStr);
        return nBytes;
    }

    /**
     * send a string.
     */
    @Override
    public synchronized int sendData(String buf) {
        // Returns 0 without sending when no open is counted.
        if (nOpens == 0) {
            return 0;
        }
        byte[] byteBuf;

        // The count includes the leading type char; "y1" returns 2.
        int nBytes = buf.length();

        logData = "";
        LOG.debug("sendData(String): bytes sent[" + nBytes + "]" + buf);
        byteBuf = buf.getBytes(StandardCharsets.ISO_8859_1);

        // The first char is the frame type and the rest the body: "y1" goes out as 'y', 00 00 00
        // 01, '1'. An empty string has no first byte and throws here.
        hostSendIt(byteBuf[0], buf.substring(1));
        return nBytes;
    }

    /**
     * Set the host connected flag
     */
    public void setHostConnected(boolean bConnected) {
        hostConnected = bConnected;
    }

    /**
     * Set the host thread running flag
     */
    public void setHostThreadRunning(boolean bRunning) {
        this.hostThreadRunning = bRunning;
    }

    /**
     * Parse a dotted IP address string into four bytes.
     */
    public static byte[] setIPAddress(String str) {
        byte[] lIPAddr = new byte[4];

        String[] ipSplit = str.split("\\x2E");

        for (int i = 0; i < 4; i++) {
            // Values above 127 wrap when cast, so 192 is stored as -64. Fewer than four parts
            // throw ArrayIndexOutOfBoundsException, and a non-numeric part throws
            // NumberFormatException.
            lIPAddr[i] = (byte) Integer.parseInt(ipSplit[i]);
        }

        return lIPAddr;
    }

    /**
     * Lowers the running flag and starts a further reader thread held in the static slot, so this
     * thread also sleeps until a connection raises the flag.
     */
    protected void startup() {
        this.setHostThreadRunning(false);
        this.tcpipT = new tcpipThread();
        this.tcpipT.start();
    }

    /**
     * Reads raw bytes from inputStream with no framing and hands them all to the data-received
     * event as one block.
     */
    private void tcpRead() {

        byte[] akRead;

        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        try {
            int numBytes;
            // Drains only what is already buffered; if nothing is available, an empty array is
            // still passed on.
            while (this.inputStream.available() > 0) {
                numBytes = this.inputStream.read(readBuffer);
                bs.write(readBuffer, 0, numBytes);
            }
            akRead = bs.toByteArray();

            logData = "";
            // Builds a hex string of at most the first 51 bytes; only the byte count reaches the
            // log.
            for (int i = 0; i < akRead.length; i++) {
                String result = String.format(" 0x%02X", akRead[i]);
                logData += result;
                if (i == 50) {
                    break;
                }
            }
            LOG.debug("tcpRead: bytes received[" + akRead.length + "]");
            // Failures are logged only; the event is not fired when a read throws.
            fireDataReceivedEvent(akRead, akRead.length);

        } catch (IOException e) {
            LOG.error("tcpRead: IO Exception. ", e);
        }
    }

    // Enumerated states for state machine
    enum stEnum {

        /**
         * Named states for the input state field; in this class it is only ever set to ST_IDLE.
         */
        ST_IDLE, ST_SIG1, ST_ACK, ST_ITEM, ST_PIC, ST_LABEL, ST_LOC, ST_VOL,
        ST_TRACKING, ST_FAULT, ST_CONNECTED, ST_UPDATE_ITEM,
        ST_LABEL_CHOICE, ST_OTHER

    }

    // Thread that reads messages from the host.
    public class tcpipThread extends Thread {

        /**
         * Inner class, so each thread drives hostGetAll of the port that created it.
         */
        @Override
        public void run() {

            // Returns only when hostGetAll's outer loop ends, after bShutDownThread is set or at
            // an end of stream.
            hostGetAll();

        }
    }
}
