package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLSTCPIPPort extends DLSPort {

   protected InputStream inputStream = null;
   protected OutputStream outputStream = null;
   protected static final int RECEIVE_THRESHOLD = 1; // Receive threshold of 1 character
   protected static final int RECEIVE_TIMEOUT = 40; // Receive timeout of 40 mS
   protected byte[] readBuffer = new byte[2048]; // Read buffer
   protected String logData = ""; // data written to the log
   protected int nOpens = 0;

   public String strPort; // Name of the COM or TTY port
   public String strHealth; // Health status

   public static Socket kkSocket; // TCP/IP Socket used for communication with PS host
   public static BufferedWriter outw = null;
   public static BufferedReader inr = null;

   protected static OutputStreamWriter osw; // Data traffic to CueConsole & verifystation
   protected static InputStreamReader isr;
   public static String inMsg; // Input from CueConsole & verifystation
   static stEnum inState = stEnum.ST_IDLE;


   public static char fBuff[] = new char[65536];  // Verifystation image buffer
   public static byte tBuff[] = new byte[65536];  // Verifystation image buffer

   char inCharArray[];
   ByteBuffer bB;
   byte bytesRead[] = new byte[2048000]; // byte array used to send message body to the Main form (size 2048000)

   public static FileOutputStream fOutStream; // image file 

   public static String ipAddr; // Host IP address

   /*************  HeartBeat support  *****************/
   private static boolean hostThreadRunning; // Heartbeat thread running status
   private static boolean hostConnected = false; // Host Connected status
   /*************  end HeartBeat support  *****************/

   public static byte htpEnable = 'e';
   public static byte htpDisable = 'd';
   public static byte htpConnected = 'a';
   public static byte htpTest = 'T';


   public static int hostPortNum;  // Host port number

   public static String logFileName = "ps-log.txt";
   public static FileWriter logFile = null; // Output log file
   public static boolean loggingEnabled = false;

   public static boolean saveImageFiles = false; // Flag for saving captured image files

   public static boolean isOpen = false; // Indicates that the port has been opened

   // when a subscriber requests that the port should be closed, this is set to true
   protected static boolean bShutDownThread = false;

   public static char inInt[] = new char[4]; // param from socket -- 4 chars, 32-bit int 
   public static char inInt2[] = new char[4]; // param from socket -- 4 chars, 32-bit int 

   public static int extraMsgType[] = new int[6]; // array to hold extra HTPMT messages TBD: this may not BE NEEDED
   public static int extraMsgNum[] = new int[6]; // array to hold extra HTPMT messages legnth. TBD: this may not BE NEEDED

   private Thread tcpIPThread; // the new thread that communicates with the port 

   protected static final String heartbeatResponseCmd = "y"; // 'y' response to a check-connection message

   static tcpipThread tcpipT; // runnable

/***********************************************************************************/
// class primary methods

   public DLSTCPIPPort(DLSDeviceInfo my_info) {
       super(my_info);
       hostThreadRunning = false;

       // create the thread prior to opening the port so it can be ready to communicate
       tcpIPThread = new tcpipThread();
       tcpIPThread.start();
   }
   public boolean openPort() {
      log.in(this, "openPort");

      // Host port
      String ipPortNum = info.getIPPort();

      hostPortNum = Integer.parseInt(ipPortNum);
      ipAddr = info.getIPAddress();

      log.trace(this, "IP Address: " + ipAddr);
      log.trace(this, "Port: " + hostPortNum + ", reported from jpos.xml");

      bOpen = false;

      if (nOpens == 0) {
         nOpens++;
         bOpen = true;

         // Do the connecting only if the hostThread isn't already running
         if (!hostConnected) {
             bOpen = hostConnect();
         }
         log.out(this, "openPort: " + bOpen + ", nOpens=" + nOpens);
         return bOpen;
      }

      log.error(this,"Port: " + strPort + ", not found");

      return bOpen;
   }

    /**
     * Connect to the socket.  It is okay to do it here because there is no
     *     way to continue until the connection is made
     */
   public boolean hostConnect() {
      log.in(this, "hostConnect()");
      boolean bConnect = true;

      try {
         kkSocket = new Socket(ipAddr, hostPortNum);
         inr = new BufferedReader(new InputStreamReader(kkSocket.getInputStream(), "ISO-8859-1"));
         outw = new BufferedWriter(new OutputStreamWriter(kkSocket.getOutputStream(), "ISO-8859-1"));
      
         hostConnected = true;
         kkSocket.setTcpNoDelay(true);
         isOpen = true; // Set the flag that indicates the port is open
         bShutDownThread = false; // Haven't asked to shut it down yet
         hostThreadRunning = true; 
         
      } catch (UnknownHostException e) {
         log.error(this, "Unknown Host: " + e.getMessage());
         bConnect = false;
      } catch (IOException e) {
         log.error(this, "Connection Error: " + e.getMessage());
         bConnect = false;
      }
      return bConnect;
   }

   public String getPortName() {
      return strPort;
   }


   
   /**
    * Close the port associated with the device
    * @return true if close succeeded; otherwise false if close fails due to exception
    */
   public boolean closePort() {
      boolean result = true;
      log.in(this, "closePort");
      try {
         log.log(this, "closePort: nOpens = " + nOpens);
         nOpens--;
         
         if (nOpens >= 0) {
               log.log(this, "closePort: TCPPort");
               result = hostDisconnect();
               bOpen = false;
               isOpen = false;
         }

      } catch (Exception e) {

           log.error(this, "Error closing port: " + e.getMessage());
          
           result = false; 
      }

      // Tell the thread monitoring the port that we want it to shut down
       bShutDownThread = true;
      log.out(this, "closePort");

      return result;
   }

    /**
     * Disconnect from the host
     * @return true if operation succeeded
     */
   public boolean hostDisconnect() {
      boolean result = true;
      log.in(this, "hostDisconnect");

      try {
         log.log(this, "Bypass Host monitor thread...");
         hostThreadRunning = false;
         log.log(this, "Closing Socket...");
         hostConnected = false;

         if (outw != null) {
            log.log(this, "Closing out...");
            outw.flush();
            outw.close();
         }
         if (inr != null) {
            log.log(this, "Closing in...");
            inr.close();
         }

         if (kkSocket != null) {
            log.log(this, "Closing kksocket...");
            kkSocket.close();
         }
      } catch (UnknownHostException e) {
         log.error(this, "Unknown Host: " + e.getMessage());
         result = false;
      } catch (IOException e) {
         log.error(this, "Connection Error: " + e.getMessage());
         result = false;
      }

      log.out(this,"hostDisconnect");

      return result;
   }

/* Write a sequence of bytes to the port.
    * @param buf The bytes to be converted into a string and written to the port
    * @param len The number of bytes to be written
    * @return Number of bytes written
    */
   public int sendData(byte[] buf, int len) {
       if (this.nOpens == 0) {
           return 0;
       }

       int nBytes = len;

       logData = "";

       for (int i = 0; i < nBytes; i++) {

           String result = String.format(" 0x%02X", new Byte(buf[i]));
           logData = logData + result;
       }
           log.trace(this, "bytes sent[" + nBytes + "] " + logData);
           String sendBuff = new String(buf, 0, nBytes, StandardCharsets.ISO_8859_1).substring(1); // remove the 1st byte
           if (!hostSendIt(buf[0],sendBuff)) { // for the PS tcpip port, the 1st byte is sent separately
               return 0;
           }

       return nBytes;
   }

    /**
     * Write a message to the port.
     * @param cmd The message type byte
     * @param inStr The message body
     * @return int Number of bytes written
     */
    public int sendData(byte cmd, String inStr) {
        if (this.nOpens == 0) {
            return 0;
        }

        int nBytes = inStr.length();

        logData = inStr;

        log.trace(this, "bytes sent[" + nBytes + "]" + logData);

        if (!hostSendIt(cmd, inStr)) { // where we actually send the message
            return 0;
        }

        return nBytes;
    }

   public int sendData(String buf){
       int nBytes;
      if (this.nOpens == 0) {
          return 0;
      }
      else nBytes = buf.length();
      logData = "";
      log.trace(this, "bytes sent[" + nBytes + "]" + buf);
      byte[] byteBuf = buf.getBytes(StandardCharsets.ISO_8859_1);
      if (!hostSendIt(byteBuf[0],buf.substring(1))) {
          return 0;
      }
      return nBytes;
  }

   public void changeBaudRate(int nBaud) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public boolean startLiveWeight(byte[] buf, int len, int rate) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public void stopLiveWeight() {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   /**
    * @return true if the message was written to the socket
    */
   public boolean hostSendIt(byte msgtype, String msgout) {
       log.in(this, "hostSendIt");

       //Bypass check for Connection
       if (this.nOpens == 0) {
           log.log(this, "port closed");
           log.out(this, "hostSendIt");
           return false;
       }

       int len;
       String outputString = "";
       boolean bSent = false;

       //Write the message to the connected socket
       if (isOpen) {
           try {
               outw.write(msgtype & 0xff);
               outputString = String.format("0x%02X ", new Byte(msgtype));

               len = msgout.length();
               byte msgLen = (byte) (0xff & (len / 16777216));
               outw.write(msgLen & 0xff); // 1st byte of body len
               outputString += String.format("0x%02X", new Byte(msgLen));

               msgLen = (byte) (0xff & (len / 65536));
               outw.write(msgLen & 0xff); // 2nd byte of body len
               outputString += String.format("%02X", new Byte(msgLen));

               msgLen = (byte) (0xff & (len / 256));
               outw.write(msgLen & 0xff); // 3rd byte of body len
               outputString += String.format("%02X", new Byte(msgLen));


               msgLen = (byte) (len % 256);  // 4th byte of body len
               outw.write(msgLen & 0xff);
               outputString += String.format("%02X ", new Byte(msgLen));

               for (int i = 0; i < msgout.length(); i++) {
                   outw.write(msgout.charAt(i));
                   outputString += String.format("0x%02X ", new Byte((byte) msgout.charAt(i)));
               }

               outw.flush();
               bSent = true;
           } catch (IOException ex) {
               log.error(this, "Send Error: " + ex.getMessage());
           } catch (NullPointerException e) {
               log.error(this, "Send Error: not connected");
           }
       }
       log.log(this, "bytes sent to port: " + outputString); // log all messages

       log.out(this,"hostSendIt");
       return bSent;
   }


   public void hostSendIt2(byte msgtype, String msgout){
     int len;

     log.in(this,"hostSendIt2");
     //Bypass check for Connection
     if (this.nOpens == 0) {
         log.log(this,"port closed");
         log.out(this,"hostSendIt");
          return;
     }

     //Write the message to the connected socket
     try {
         outw.write(msgtype & 0xff);
         len = msgout.length();
         byte msgLen = (byte) (0xff & (len /16777216)) ;
         outw.write(msgLen & 0xff); // 1st byte of body len
         msgLen = (byte) (0xff & (len /65536)) ;
         outw.write(msgLen & 0xff); // 2nd byte of body len
         msgLen = (byte) (0xff & (len /256) );
         outw.write(msgLen & 0xff); // 3rd byte of body len
         msgLen = (byte) (0xff & len );
         outw.write(msgLen & 0xff);  // 4th byte of body len
         for (int i=0; i<msgout.length(); i++) {
             outw.write(msgout.charAt(i));
         }
        outw.flush();
        log.out(this,"hostSendIt2");
     } catch (IOException ex) {
         Logger.getLogger(DLSTCPIPPort.class.getName()).log(Level.SEVERE, null, ex);
     }
   }

    /**
     * Thread monitors the data from a connection to the IP address and port
     */
    public void hostGetAll() {
       int  rawMsgLen = 0;

       log.in(this,"hostGetAll");
       boolean bNotFound = false;

       readLoop:
       do {
       try {

          while (hostThreadRunning) {
            int nChar = inr.read();
            if (nChar == -1) {
                throw new EOFException("Host closed the connection");
            }
            char inChar = (char) nChar;

            switch(inChar) {
            case 'C':
                log.trace(this, "Got Connected Message");
                break;
            case 'X':
                log.trace(this, "Got Check Connection Message");
                // The Host is starting to monitor the connection to this device.
                // We respond by sending a message
                sendData(heartbeatResponseCmd+"1");
                break;
            case 'W':
                log.trace(this, "Configuration Item Value Message");
                break;
            case 'Y':
                log.trace(this, "Configuration Item Params Message");
                break;
           }

            if (inChar != 'P') {
	        log.trace(this, "inChar =  " + inChar);

                int byteRead = inr.read(inInt, 0, 4); // get the next 4 bytes, representing a 32 bit int
                log.trace(this, "bytesRead  =  " + byteRead);

                int msgLen = inInt[0]; // set the message length
                msgLen = (msgLen * 256) + inInt[1];
                msgLen = (msgLen * 256) + inInt[2];
                msgLen = (msgLen * 256) + inInt[3];

                if (msgLen > 1312788 || msgLen < 0)   { // bound check on message size
                    log.trace(this, "msgLen: out of bounds");
                    continue;  // throw away the rest of this loop, and Continue on to next read
                }

                log.trace(this, "msgLen: " + msgLen);
                inCharArray = new char[msgLen];

                int nRead = 0;
                while (nRead < msgLen) { // Read the message body, which may arrive in several segments
                    byteRead = inr.read(inCharArray, nRead, msgLen - nRead);
                    if (byteRead == -1) {
                        throw new EOFException("Host closed the connection");
                    }
                    nRead += byteRead;
                }

                rawMsgLen = msgLen + 5; // message body (msgLen) + 5 message prefix bytes

                bytesRead = new byte[rawMsgLen]; // length = message body + 5 prefix bytes
                bytesRead[0] = (byte) (inChar & 0xff);  // 1st byte of prefix (message type)
                bytesRead[1] = (byte) (inInt[0] & 0xff);  // 2nd byte of prefix (body length)
                bytesRead[2] = (byte) (inInt[1] & 0xff);  // 3rd byte of prefix (body length)
                bytesRead[3] = (byte) (inInt[2] & 0xff);  // 4th byte of prefix (body length)
                bytesRead[4] = (byte) (inInt[3] & 0xff);  // 5th byte of prefix (body length)

                int i;
                for (i = 0; i < msgLen; i++) {
                    bytesRead[i + 5] = (byte) (inCharArray[i] & 0xff);
                }

                logData = "";
                for (i = 0; i < msgLen; i++) {
                    String result = String.format(" %c", new Character(inCharArray[i]));
                    logData = logData + result;
                    if (i == 50) {
                        break;
                    } // log at most the first 51 characters
                }
                log.trace(this, "(hostGetAll) inCharArray bytes received[" + msgLen + "] " + logData);

                logData = "";
                for (i = 0; i < rawMsgLen; i++) {
                    String result = String.format(" 0x%02X", new Byte(bytesRead[i]));
                    logData = logData + result;
                    if (i == 50) {
                        break;
                    } // log at most the first 51 bytes
                }
                log.trace(this, "(hostGetAll) bytes received[" + rawMsgLen + "] " + logData);
            }
            else {
                                
                int msgLen;
                int total = 0;

                inr.read(inInt, 0, 4);
                msgLen = inInt[0];
                msgLen = (msgLen * 256) + inInt[1];
                msgLen = (msgLen * 256) + inInt[2];
                msgLen = (msgLen * 256) + inInt[3];

                if (msgLen > 1312788 || msgLen < 0)   { // bound check on message size
                    log.trace(this, "msgLen: out of bounds");
                    continue;  // throw away the rest of this loop, and Continue on to next read
                }
                
                // get the image ID
                inr.read(inInt2, 0, 4);
                int imageID = inInt2[0];
                imageID = (imageID * 256) + inInt2[1];
                imageID = (imageID * 256) + inInt2[2];
                imageID = (imageID * 256) + inInt2[3];

                // get the orientation, and format from the stream
                int imgOrientation = inr.read();
                int imgFormat = inr.read();

                String fname = "ps" + imageID + ".jpg";
                inInt[3] = (char)(fname.length() + inInt2.length + 2); // new file name length

                char fnameCharArray[] = fname.toCharArray();

                bytesRead = new byte[(inInt[3]*2 + 10)];
                bytesRead[0] = (byte)inChar;
                bytesRead[1] = (byte) (inInt[0] & 0xff);  // 2nd byte of prefix (body length)
                bytesRead[2] = (byte) (inInt[1] & 0xff);  // 3rd byte of prefix (body length)
                bytesRead[3] = (byte) (inInt[2] & 0xff);  // 4th byte of prefix (body length)
                bytesRead[4] = (byte) (inInt[3] & 0xff);  // 5th byte of prefix (body length)

                bytesRead[5] = (byte) (inInt2[0] & 0xff);
                bytesRead[6] = (byte) (inInt2[1] & 0xff);
                bytesRead[7] = (byte) (inInt2[2] & 0xff);
                bytesRead[8] = (byte) (inInt2[3] & 0xff);
                bytesRead[9] = (byte) imgOrientation;
                bytesRead[10] = (byte) imgFormat;

                int i;
                for (i = 0; i < fnameCharArray.length; i++) {
                    bytesRead[i + 11] = (byte) fnameCharArray[i];
                }
                bytesRead[1] = (byte) ((i + 6) & 0xff);  // 2nd byte of prefix (body length)
                bytesRead[2] = (byte) 0x00;  // 3rd byte of prefix (body length)
                bytesRead[3] = (byte) 0x00;  // 4th byte of prefix (body length)
                bytesRead[4] = (byte) 0x00;  // 5th byte of prefix (body length)
                rawMsgLen = i + 11; // message body (i + 6) + 5 message prefix bytes

                boolean done = false;
                total = 0;
                inChar = 0;
                int imgLength = msgLen-6;           // set the number of bytes expected
                fOutStream = new FileOutputStream("ps" + imageID + ".jpg");
                while (!done){
                    if ((imgLength - total) >= 32768) {
                        inChar = (char) inr.read(fBuff, 0, 32768);
                    }
                   else {
                        if (imgLength - total > 0) {
                            inChar = (char) inr.read(fBuff, 0, imgLength - total);
                        }
                    }
                    if (inChar == (char) -1) {
                        fOutStream.close();
                        throw new EOFException("Host closed the connection");
                    }

                    for (i = 0; i < inChar; i++) {
                        tBuff[i] = (byte) fBuff[i];
                    }
                    fOutStream.write(tBuff, 0, inChar);
                    total += inChar;
                    if (total >= imgLength) {
                        done = true;
                    }
                }
                fOutStream.close();
                inState = stEnum.ST_IDLE;
                fOutStream = null;
            }
            fireDataReceivedEvent(bytesRead, rawMsgLen);
            continue readLoop; // check the shutdown flag before reading the next message
          }

          try {
              // Pause before checking the connection state again
              Thread.currentThread().sleep(500); // 500 mS wait
          } catch (Exception e){
          }

       } catch (IOException ex) {
           if (hostThreadRunning) { // not the read that hostDisconnect ends by closing the socket
               log.error(this, "Read Error: " + ex.getMessage());
               hostThreadRunning = false; // stop reading the failed connection; the loop then only pauses until closed
           }
       }
       } while (!bShutDownThread);

}

    /**
     * Read all bytes currently available on the input stream and pass them on.
     */
    public void tcpRead() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        try {
            int numBytes = 0;
            while (inputStream.available() > 0) {
                numBytes = inputStream.read(readBuffer);
                bs.write(readBuffer, 0, numBytes);
            }

            byte[] bytesRead = bs.toByteArray();

            // Output the bytes that we just read
            logData = "";
            for (int i = 0; i < bytesRead.length; i++) {
                String result = String.format(" 0x%02X", new Byte(bytesRead[i]));
                logData = logData + result;
                if (i == 50) {
                    break;
                } // log at most the first 51 bytes
            }
            log.trace(this, "(tcpRead)bytes received[" + bytesRead.length + "]");

            fireDataReceivedEvent(bytesRead, bytesRead.length);
        } catch (IOException e) {
            log.error(this, "IOException: " + e.getMessage());
        }
    }



    public class tcpipThread extends Thread {
        public tcpipThread() {
            super();
        }
            public void run() {
                hostGetAll();
            }
    }

    enum stEnum { // used to manage the state of the input stream coming from HandPunch
        ST_IDLE,
        ST_SIG1,
        ST_ACK,
        ST_ITEM,
        ST_PIC,
        ST_LABEL,
        ST_LOC,
        ST_VOL,
        ST_TRACKING,
        ST_FAULT,
        ST_CONNECTED,
        ST_UPDATE_ITEM,
        ST_LABEL_CHOICE,
        ST_OTHER,
    };

    public static byte[] setIPAddress(String ipString) {
        String ipSplit[] = new String[5];
        byte lIPAddr[] = new byte[10];
        int temp;

        ipSplit = ipString.split("\\x2E");
        temp = Integer.valueOf(ipSplit[0]).intValue();
        lIPAddr[0] = (byte) temp;
        temp = Integer.valueOf(ipSplit[1]).intValue();
        lIPAddr[1] = (byte) temp;
        temp = Integer.valueOf(ipSplit[2]).intValue();
        lIPAddr[2] = (byte) temp;
        temp = Integer.valueOf(ipSplit[3]).intValue();
        lIPAddr[3] = (byte) temp;
        return lIPAddr;
    }

    protected void startup() {

        // create the thread prior to opening the port so it can be ready to communicate
        hostThreadRunning = false;
        this.tcpipT = new tcpipThread();
        this.tcpipT.start();
    }

}
