package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSRegistryAccess;
import com.alrovel.jpos.common.DirWatcher;

import gnu.io.CommPortIdentifier;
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
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
	This class manages a serial port such as a COMx port or a USB port (a COMx port is emulated thru a USB port).
	It encapsulates its respective i/o streams and provides interfaces to send and receive data.
 */

public class DLSSerialPort extends DLSPort implements SerialPortEventListener{

	protected OutputStream	outputStream			= null ;
	protected InputStream	inputStream				= null ;

	protected SerialPort 	serialPort 				= null ;
	protected CommPortIdentifier portId				= null ;
	
	/**
	 * With a threshold of 1 byte and a timeout of 40 ms, a read returns as soon as one byte
	 * arrives or after 40 ms with none.
	 */
	protected static final int RECEIVE_THRESHOLD	= 1 ;
	protected static final int RECEIVE_TIMEOUT		= 40 ;

	protected byte[]		readBuffer 			= new byte[2048] ;
	/**
	 * This holds the last first byte sent that was 69 or 68. The device watcher resends it after
	 * reopening a port.
	 */
	protected byte[]		localBuf			=new byte[1] ;
	/**
	 * This flag is true only while the device watcher's probe byte is outstanding. The next
	 * DATA_AVAILABLE batch is then taken as the reply and is not passed to fireDataReceivedEvent.
	 */
	protected boolean 		bAliveMessageSent	= false ;
	protected String		logData				= "" ;
	protected String		myPortName 			= "" ;
	/**
	 * This is a count of opens. The hardware port is enumerated and opened only while it is 0, and
	 * later opens just report the port as open.
	 */
	protected int			nOpens					= 0 ;

	public String strPort ;
	protected DLSProperties	options ;
	protected Timer			watchTimer ;

	/*
	 * Cached class references, resolved once through classForName(String cname)
	 */
	static Class systemClass;
	static Class classLoaderClass;
	
	public DLSSerialPort(DLSDeviceInfo info) {
		super(info);
	}

	public class JavaLibraryPath {

		public JavaLibraryPath() {
			String os_type = System.getProperty("os.name").toLowerCase();
			if( os_type.contains( "windows" ) ){
				log.trace(this, "windows lib path: " + System.getProperty("user.dir") + ";" + System.getProperty("user.dir")
						+ "\\SupportJars");
				try {
					add(System.getProperty("user.dir"));
					add(System.getProperty("user.dir") + "\\SupportJars");
				} catch(Exception ex) {
					log.error(this, ex.getLocalizedMessage());
				}
			} else {
				log.trace(this, "linux lib path: " + System.getProperty("user.dir") + ":" + System.getProperty("user.dir")
						+ "/SupportJars");
				try {
					add(System.getProperty("user.dir"));
					add(System.getProperty("user.dir") + "/SupportJars");
				} catch(Exception ex) {
					log.error(this, ex.getLocalizedMessage());
				}
			} 
		}

		/**
		 * Adds the content pointed by the parameter to the
		 * library path of the currently running JVM
		 * 
		 * @param path the content to add
		 * @throws Exception in case anything goes wrong
		 */
		private void add(File path) throws Exception {
			// A non-empty existing path gets the new entry appended after File.pathSeparator. For
			// example, "/usr/lib" becomes "/usr/lib:/home/app/SupportJars" on Linux. A null or
			// empty path is replaced outright.
			String newLibraryPath = System.getProperty("java.library.path"); // This enable to append the new path to existing path
			if( newLibraryPath != null && newLibraryPath.length() >= 1 )
				newLibraryPath = newLibraryPath + File.pathSeparator + path.getCanonicalPath(); // Add the new path to existing path
			else 
				newLibraryPath = path.getCanonicalPath();

			/* Get a reference to the props field of System */
			Field f = ( systemClass == null ? ( systemClass = classForName("java.lang.System")): systemClass ).getDeclaredField("props") ;
			f.setAccessible(true);

			Properties props = (Properties)f.get(null);

			props.put("java.library.path", newLibraryPath);

			/* Append the path to the usr_paths field of the ClassLoader */
			Field usr_paths_field = ( classLoaderClass == null ? ( classLoaderClass = classForName("java.lang.ClassLoader")): classLoaderClass ).getDeclaredField("usr_paths") ;
			usr_paths_field.setAccessible(true);

			String[] usr_paths = (String[])usr_paths_field.get(null);
			/* Increment the size length */
			String[] newUsr_paths = new String[usr_paths == null ? 1 : usr_paths.length + 1];
			if (usr_paths != null)
				System.arraycopy(usr_paths, 0, newUsr_paths, 0, usr_paths.length);
			newUsr_paths[newUsr_paths.length - 1] = path.getAbsolutePath();
			usr_paths_field.set(null, newUsr_paths);
		}

		/**
		 * Adds the content pointed by the parameter to the 
		 * library path of the currently running JVM
		 * 
		 * @param sPath the content to add
		 * @throws Exception in case anything goes wrong
		 */
		private void add(String sPath) throws Exception {
			File path = new File(sPath);
			add(path);
		}

	}

	/*
	 * Loads a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError
	 */
	static Class classForName(String cname) {
		Class rs = null ;
		try {
			rs = Class.forName(cname);
		} catch (ClassNotFoundException ex) {
			// The checked ClassNotFoundException is rewrapped as an Error with the original as its
			// cause, so callers need not declare it.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
		return rs ;
	}

	/**
	 * The method openPort opens the port configured in the DeviceInfo class.
	 * 
	 * It reads the configuration parameters from the DeviceInfo class
	 *   
	 * @return true if the port is open
	 */
	public boolean openPort() {
		String portName = "" ;

		log.in(this, "openPort") ;
		strPort = info.getPortAsString(); 
		int		inPort = 0 ;
		boolean	bFound = false ;
		Enumeration portList = null;
        
		options	= DLSProperties.getInstance();  // used for ScannerService.poleRateForPortChange

		// A missing port string or one without COM takes its number from info.getPort().
		if ( strPort == null || !strPort.contains("COM") ){
			inPort = info.getPort();
		} else {
			String[] inports = strPort.split("COM");
			if(inports.length > 1)
				inPort = Integer.parseInt(inports[1]);
		}

		new JavaLibraryPath() ;

		log.trace(this,	"Port: " + strPort + ", reported from jpos.xml");

		if( nOpens == 0 ){
			if(log.strOS.contains("WINDOWS")){
				if (info.getUseVirtualPort()) {
					// The registry value's digit runs are parsed in turn and the last one wins, so
					// "COM12" sets inPort and info's port to 12.
					this.strPort = DLSRegistryAccess.readRegistry("HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM", "Virtual");
					if (strPort != null) {
						info.setPortAsString(strPort);
						Pattern p = Pattern.compile("[0-9]+");
						Matcher m = p.matcher(strPort);
						while (m.find()) {
							inPort = Integer.parseInt(m.group());
							info.setPort(inPort);
						}

					}
				} else
					this.strPort = info.getPortAsString();
			}else{
				if (info.getUseCOMxOnLinux()) {
					this.strPort = info.getPortAsString();
				}
			}
			try{
				portList = CommPortIdentifier.getPortIdentifiers();
				while (portList.hasMoreElements()) {
					portId		= (CommPortIdentifier) portList.nextElement();

					// Checks run in order and the first match breaks the loop, leaving portId on
					// the matched identifier. A ttyS name maps port n to index n-1, so port 2
					// matches /dev/ttyS1. Any ACM port is taken, and its suffix is kept in
					// myPortName, so /dev/ttyACM0 gives "0".
					if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						portName = portId.getName();

						/*
						 *  UNIX/Linux platforms serial ports are /dev/ttyS0, /dev/ttyS1, .. 
						 *  We need to compute the proper index of this portName
						 *  For example Port 2 will be /dev/ttyS1.
						 */
						if ( portName.contains("ttyS") && portName.endsWith(String.valueOf(inPort-1)) ) {
							bFound = true ; break ;
						}

						/*
						 *  When UseCOMxOnLinux is set on a non-Windows platform,
						 *  the first serial port whose name contains COM is taken.
						 */
						if (info.getUseCOMxOnLinux() && portName.contains("COM") && !log.strOS.contains("WINDOWS") ) {
							bFound = true ; break ;
						}

						// A COM name matches on its trailing number, so inPort 3 matches COM3.
						if ( portName.contains("COM") && portName.endsWith(String.valueOf(inPort) ) ) {
							bFound = true ; break ;
						}

						if ( portName.contains("ACM") && !info.getUseCOMxOnLinux() ) {
							String portStrings[] = portName.split("ACM");
							if(portStrings.length > 1)
								myPortName	= portStrings[1];
							bFound = true ; break ;
						}
					}
				}
				if (bFound) {
					try {
						log.trace(this,	"Port: " + portName + ", as identified by ComPortIdentrifier");
						// Opening waits up to 5000 ms for the port, and "DLSSerialPort" is
						// recorded as its owner.
						serialPort = (SerialPort) portId.open("DLSSerialPort", 5000); // id of the object (the name of the app)
						// Parameters are set before the streams are taken and the listener is
						// added. This way the first DATA_AVAILABLE event sees the configured line.
						// The library allows one listener per port, and a second add raises
						// TooManyListenersException.
						setSerialParms() ;

						inputStream 	= serialPort.getInputStream();
						outputStream 	= serialPort.getOutputStream();

						serialPort.addEventListener(this);
						serialPort.notifyOnDataAvailable(true);

						// bOpen and nOpens change only after every step above succeeds. Any caught
						// exception leaves both as they were.
						bOpen			= true ;
						nOpens++ ;
					}catch(UnsupportedCommOperationException ucoe){
						log.error(this, "UnsupportedCommOperationException: " + ucoe.getMessage());		
						serialPort.close();
					} catch (PortInUseException e) {
						log.error(this, "PortInUseException: " + e.getMessage());
					} catch (IOException e) {
						log.error(this, "IOException: " + e.getMessage());
						serialPort.close();
					} catch (TooManyListenersException e) {
						log.error(this, "TooManyListenersException: " + e.getMessage());
						serialPort.close();
					}
				} else {
					log.error(this, "Port: " + strPort + ", not found" );
				}
			} catch(Exception e) {
				log.error(this, e.getMessage());
			}
		} else {
			nOpens++ ;
			bOpen = true;	
		}

		if (!log.strOS.contains("WINDOWS") && info.getDeviceCategory().contains("Scanner")) {
			// This is the watcher period in milliseconds, from the property, with a default of
			// 2000. The watcher runs only for scanners on non-Windows systems.
			int iRate = options.get("com.alrovel.jpos.service.ScannerService.poleRateForPortChange", 2000);

			watchPort(iRate); // polling interval in milliseconds
		}
		log.out(this, "openPort: " + bOpen + ", nOpens=" + nOpens) ;

		return bOpen;
	}



	/**
	 * The method openPort opens the port following the one configured in the DeviceInfo class.
	 * 
	 * It reads the configuration parameters from the DeviceInfo class
	 *   
	 * @return true if the port is open
	 */
	public boolean openPort(int next) {
		log.in(this, "openPort") ;
		strPort = info.getPortAsString(); 
		int		inPort = 0 ;
		boolean	bFound = false ;
		Enumeration  portList = null;
		// This overload targets the port after the configured one, so configured port 2 becomes 3
		// and matches /dev/ttyS2, and COM3 becomes 4.
		if ( strPort == null || !strPort.contains("COM") ){
			inPort = info.getPort();
			inPort++ ;
		} else {
			String[] inports = strPort.split("COM");
			if(inports.length > 1)
				inPort = Integer.parseInt(inports[1]) + 1;
		}
		log.trace(this,	"new port: " + inPort + ", reported from jpos.xml");

		if( nOpens == 0 ){

			if(log.strOS.contains("WINDOWS")){
				if (info.getUseVirtualPort()) {
					this.strPort = DLSRegistryAccess.readRegistry("HKLM\\HARDWARE\\DEVICEMAP\\SERIALCOMM", "Virtual");
					if (strPort != null) {
						info.setPortAsString(strPort);
						Pattern p = Pattern.compile("[0-9]+");
						Matcher m = p.matcher(strPort);
						while (m.find()) {
							inPort = Integer.parseInt(m.group());
							info.setPort(inPort);
						}

					}
				} else
					this.strPort = info.getPortAsString();
			}else{
				if (info.getUseCOMxOnLinux()) {
					this.strPort = info.getPortAsString();
				}
			}

			try{
				portList = CommPortIdentifier.getPortIdentifiers();
				while (portList.hasMoreElements()) {
					portId		= (CommPortIdentifier) portList.nextElement();
					if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						/*
						 *  UNIX/Linux platforms serial ports are /dev/ttyS0, /dev/ttyS1, .. 
						 *  We need to compute the proper index.
						 *  For example Port 2 will be /dev/ttyS1.
						 */
						String portName = portId.getName();
						if ( portName.contains("ttyS") && portName.endsWith(String.valueOf(inPort-1)) ) {
							bFound = true ; break ;
						}

						/*
						 *  When UseCOMxOnLinux is set on a non-Windows platform,
						 *  the first serial port whose name contains COM is taken.
						 */
						if (info.getUseCOMxOnLinux() && portName.contains("COM") && !log.strOS.contains("WINDOWS") ) {
							bFound = true ; break ;
						}

						if ( portName.contains("COM") && portName.endsWith(String.valueOf(inPort) ) ) {
							bFound = true ; break ;
						}
						if ( portName.contains("ACM") && !info.getUseCOMxOnLinux() ) {
							bFound = true ; break ;
						}
					}
				}
				if (bFound) {
					try {
						serialPort = (SerialPort) portId.open("DLSSerialPort", 5000); // id of the object (the name of the app)
						setSerialParms() ;

						inputStream 	= serialPort.getInputStream();
						outputStream 	= serialPort.getOutputStream();

						serialPort.addEventListener(this);
						serialPort.notifyOnDataAvailable(true);

						bOpen			= true ;
						nOpens++ ;
					}catch(UnsupportedCommOperationException ucoe){
						log.error(this, "UnsupportedCommOperationException: " + ucoe.getMessage());		
						serialPort.close();
					} catch (PortInUseException e) {
						log.error(this, "PortInUseException: " + e.getMessage());
					} catch (IOException e) {
						log.error(this, "IOException: " + e.getMessage());
						serialPort.close();
					} catch (TooManyListenersException e) {
						log.error(this, "TooManyListenersException: " + e.getMessage());
						serialPort.close();
					}
				} else {
					log.error(this, "Port: " + strPort + ", not found" );
				}
			} catch(Exception e) {
				log.error(this, e.getMessage());
			}
		} else {
			nOpens++ ;
			bOpen			= true ;		
		}
		log.out(this, "openPort: " + bOpen + ", nOpens=" + nOpens) ;
		return bOpen;
	}

	public boolean openPort(String newPort) {
		log.in(this, "openPort - newPort: " + newPort);
		boolean bFound = false;
		Enumeration portList = null;

		// This overload matches by name suffix only among COM and ACM ports. The device watcher
		// calls it with a /dev file name such as "ttyACM0".
		if (nOpens == 0) {
			try {
				portList = CommPortIdentifier.getPortIdentifiers();
				while (portList.hasMoreElements()) {
					portId = (CommPortIdentifier) portList.nextElement();
					if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
						String portName = portId.getName();
						if (portName.contains("COM") && portName.endsWith(newPort)) {
							bFound = true;
							break;
						}
						if (portName.contains("ACM") &&	!info.getUseCOMxOnLinux() && portName.endsWith(newPort) ) {
							String portStrings[] = portName.split("ACM");
							if(portStrings.length > 1)
								myPortName = portStrings[1];
							bFound = true;
							break;
						}
					}
				}
				if (bFound) {
					try {
						serialPort = (SerialPort) portId.open("DLSSerialPort", 5000); // id of the object (the name of the app)
						setSerialParms();

						inputStream = serialPort.getInputStream();
						outputStream = serialPort.getOutputStream();
						
						serialPort.addEventListener(this);
						serialPort.notifyOnDataAvailable(true);

						bOpen = true;
						nOpens++;

					} catch (UnsupportedCommOperationException ucoe) {
						log.error(this, "UnsupportedCommOperationException: " + ucoe.getMessage());
						serialPort.close();
					} catch (PortInUseException e) {
						log.error(this, "PortInUseException: " + e.getMessage());
					} catch (IOException e) {
						log.error(this, "IOException: " + e.getMessage());
						serialPort.close();
					} catch (TooManyListenersException e) {
						log.error(this, "TooManyListenersException: " + e.getMessage());
						serialPort.close();
					}
				} else {
					log.error(this, "Port: " + strPort + ", not found" );
				}
			} catch (Exception e) {
				log.error(this, e.getMessage());
			}
		}else{
			nOpens++ ;
			bOpen	= true ;	
		}
		log.out(this, "openPort: " + bOpen + ", nOpens=" + nOpens) ;
		return bOpen;
	}


	@Override
	public boolean startLiveWeight(byte[] buf, int len, int rate) {
		return false;
	}

	@Override
	public void stopLiveWeight() {

	}

	public String getPortName() {
		return strPort;
	}

	/**
	 * This method gets the port parameters such as the baud rate, parity, etc. from the DeviceInfo class
	 * and initializes them into the serial port controller
	 * 
	 * @throws UnsupportedCommOperationException
	 */
	protected void setSerialParms() throws UnsupportedCommOperationException{
		try{
			
			int nBaud		= info.getBaud();
			int nData		= info.getDatabits();
			int nStop		= info.getStopbits();
			String strParity	= info.getParity();
			int nParity		= SerialPort.PARITY_NONE;
			int flowControl	= info.getFlowControl().equals("Xon/Xoff") ? SerialPort.FLOWCONTROL_XONXOFF_IN : info.getFlowControl().equals("Hardware") ? SerialPort.FLOWCONTROL_RTSCTS_IN : SerialPort.FLOWCONTROL_NONE;

			// Only the first letter of the parity string is used, and an unknown letter leaves
			// PARITY_NONE. An empty string throws, and the generic catch below only traces it, so
			// no parameters are applied.
			char bParity = strParity.charAt(0);

			switch (bParity ) {
			case 'N':
				nParity = SerialPort.PARITY_NONE;
				break;
			case 'O':
				nParity = SerialPort.PARITY_ODD;
				break;
			case 'E':
				nParity =  SerialPort.PARITY_EVEN;
				break;
			case 'M':
				nParity =  SerialPort.PARITY_MARK;
				break;
			case 'S':
				nParity =  SerialPort.PARITY_SPACE;				
				break;
			}

			// Data bits outside 5 to 8 and stop bits outside 1 and 2 are passed unchanged to
			// setSerialPortParams.
			switch (nData) {
			case 5:
				nData = SerialPort.DATABITS_5;
				break;
			case 6:
				nData = SerialPort.DATABITS_6;
				break;
			case 7:
				nData = SerialPort.DATABITS_7;
				break;
			case 8:
				nData = SerialPort.DATABITS_8;
				break;
			}

			switch (nStop) {
			case 1:
				nStop = SerialPort.STOPBITS_1 ;
				break ;				
			case 2:
				nStop = SerialPort.STOPBITS_2 ;
				break ;
			}

			serialPort.setSerialPortParams(nBaud, nData, nStop, nParity);
			serialPort.setFlowControlMode(flowControl);
			serialPort.enableReceiveThreshold(RECEIVE_THRESHOLD);
			serialPort.enableReceiveTimeout(RECEIVE_TIMEOUT);
			serialPort.setRTS(true);

		}
		catch (UnsupportedCommOperationException ucoe) {
			log.error(this, "UnsupportedCommOperationException: " + ucoe.getMessage());
			// This is rethrown so that openPort logs it and does not mark the port open. Other
			// exceptions stop here.
			throw ucoe;
		} catch (Exception e) {
			log.trace(this, "Exception thrown in setSerialParms: " + e.getMessage());
		}
	}




	/**
	 * This method directly changes the communication baud rate parameter to an input value without going the deviceInfo class.
	 * 
	 * @param nBaud		the desired baud rate of communication
	 */
	public void changeBaudRate(int nBaud) {

		try{
			int	nData		= info.getDatabits();
			int	nStop		= info.getStopbits();
			String strParity	= info.getParity();
			int nParity		= SerialPort.PARITY_NONE;
			int flowControl	= info.getFlowControl().equals("Xon/Xoff") ? SerialPort.FLOWCONTROL_XONXOFF_IN : info.getFlowControl().equals("Hardware") ? SerialPort.FLOWCONTROL_RTSCTS_IN : SerialPort.FLOWCONTROL_NONE;

			char bParity = strParity.charAt(0);

			switch (bParity ) {
			case 'N':
				nParity = SerialPort.PARITY_NONE;
				break;
			case 'O':
				nParity = SerialPort.PARITY_ODD;
				break;
			case 'E':
				nParity =  SerialPort.PARITY_EVEN;
				break;
			case 'M':
				nParity =  SerialPort.PARITY_MARK;
				break;
			case 'S':
				nParity =  SerialPort.PARITY_SPACE;				
				break;
			}

			switch (nData) {
			case 5:
				nData = SerialPort.DATABITS_5;
				break;
			case 6:
				nData = SerialPort.DATABITS_6;
				break;
			case 7:
				nData = SerialPort.DATABITS_7;
				break;
			case 8:
				nData = SerialPort.DATABITS_8;
				break;
			}

			switch (nStop) {
			case 1:
				nStop = SerialPort.STOPBITS_1 ;
				break ;				
			case 2:
				nStop = SerialPort.STOPBITS_2 ;
				break ;
			}

			serialPort.setSerialPortParams(nBaud, nData, nStop, nParity);
			serialPort.setFlowControlMode(flowControl);
			serialPort.enableReceiveThreshold(RECEIVE_THRESHOLD);
			serialPort.enableReceiveTimeout(RECEIVE_TIMEOUT);
			serialPort.setRTS(true);

		}
		catch (UnsupportedCommOperationException ucoe) {
			log.error(this, "UnsupportedCommOperationException: " + ucoe.getMessage());
		} catch (Exception e) {
			log.trace(this, "Exception thrown in changeBaudRate: " + e.getMessage());
		}

	}

	/**
	 * The closePort method closes the opened port  
	 * 
	 * @return a boolean value indicating true for successful close and false for unsuccessful close
	 */
	public boolean closePort() {
		boolean	result		= true ;

		log.in(this, "closePort") ;
		try {

			log.log(this, "closePort: nOpens = " + nOpens) ;
			// The count is decremented before the check. An exception at any step makes the result
			// false.
			nOpens-- ;
			if( nOpens >= 0 ) {
				log.log(this, "closePort: nOpens <= 0 = " + nOpens) ;

				if (nOpens == 0 && serialPort != null) {
					log.log(this, "closePort: serialPort != null" ) ;

					// Notifications are turned off before the streams close. The listener is
					// removed explicitly only on Windows.
					serialPort.notifyOnDataAvailable(false);
					inputStream.close();
					outputStream.close();
					
					String sysProp = System.getProperty("os.name");
					if(sysProp.contains("Windows"))
						serialPort.removeEventListener();
					
					serialPort.close();

					// The references are cleared so that the next open with nOpens at 0 enumerates
					// and opens the port afresh.
					serialPort		= null ;
					inputStream		= null ;
					outputStream	= null ;
					portId			= null ;
				}

				if( nOpens == 0 ) {
					bOpen	= false ;
				}
			}
		} catch (Exception e) {
			log.error(this, "Error closing port: "	+ e.getMessage());
			result = false;
		}
		log.out(this, "closePort") ;

		return result;
	}


	/**
	 * The sendData method is used to send a stream of bytes to the
	 * device connected at the port
	 * 
	 * @param buf		the byte array to send
	 * @param len		the size of the byte array
	 * 
	 * @return	the number of bytes successfully sent
	 */
	public int sendData(byte[] buf, int len) {
		String		result		= "" ;
		int 		bytesSent	= 0 ;

		// A null or empty buffer, or a zero length, sends nothing and returns 0.
		if(buf == null || len == 0 || buf.length == 0){
			return bytesSent;
		}
		
		if(buf[0] == 69)
			localBuf[0] = 69;
		
		if(buf[0] == 68)
			localBuf[0] = 68;

		try{
			if(len	== 1)
				outputStream.write(buf[0]);
			else
				outputStream.write(buf);
			// The return value equals len after a successful write and 0 after an IOException. The
			// device watcher treats 0 as a lost port.
			bytesSent = 0 ;
			logData = "";
			for(bytesSent = 0; bytesSent < len; bytesSent++){
				// Each byte is logged as two hex digits, so 0x68 becomes " 0x68".
				result = String.format(" 0x%02X",	new Byte(buf[bytesSent]));
				logData += result;
			}
			log.trace(this,	"bytes sent[" + bytesSent + "]" + logData);
		} catch (IOException e) {
			log.error(this, "IOException: " + e.getMessage());
		}

		return bytesSent ;

	}

	@Override
	public	void onDeviceRemoved(){
		log.trace(this, "Port removed");
		fireDeviceRemovedEvent() ;
	}
	@Override
	public void onDeviceReattached(){
		log.trace(this, "Port reattached");
		fireDeviceReattachedEvent() ;
	}

	/**
	 * This watches /dev for files containing ACM. The timer starts now and repeats every
	 * portPollRate milliseconds.
	 */
	private void watchPort(int portPollRate){
		
		TimerTask task1 = new DirWatcher("/dev","ACM") {
			protected void onChange(File file, String action) {
				// here we code the action on a change
				log.log(this,"File " + file.getName() + " action: " + action);

				try {
					// This waits one poll period after a change before the new device file is
					// used.
					Thread.sleep(portPollRate);
				}catch(InterruptedException ex){
					log.error(this,"Thread.sleep: " + ex.getMessage());
				}

				// On an "add", one probe byte is sent and the flag diverts its reply. If nothing
				// could be sent, the port is closed and reopened by the new file name, and the
				// remembered first byte is sent again.
				if (bAliveMessageSent == false ){
					if( action.contains("add")) {
						bAliveMessageSent = true;
						byte[] bBuf = new byte[1];
						bBuf[0]	= 0x68;			   // send character 'h'
						
						int nBytesSent = sendData(bBuf, 1);
						try {
							// This gives the probe reply 100 ms to arrive before the send result
							// is acted on.
							Thread.sleep(100);
						} catch (InterruptedException ex) {
							log.error(this, "error in sleep");
						}
						if (nBytesSent == 0) {
							closePort();
							openPort(file.getName());
							sendData(localBuf, 1 );
						}
						bAliveMessageSent = false;
					}	
				}
			}

		};

		// Only one watcher runs per port: the one from an earlier open is cancelled. A daemon
		// timer does not keep the JVM running after the port is closed.
		if (watchTimer != null)
			watchTimer.cancel();
		watchTimer = new Timer(true);
		watchTimer.schedule(task1, new Date(), portPollRate);

	}	

	/**
	 * A port must be open, because serialPort is null otherwise.
	 */
	public boolean isDSR(){
		return serialPort.isDSR();
	}

	public void setRTS(boolean bValue){
		serialPort.setRTS(bValue);
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		case SerialPortEvent.BI:
			log.trace(this, "event.getEventType: BI");
		case SerialPortEvent.OE:
			log.trace(this, "event.getEventType: OE");
		case SerialPortEvent.FE:
			log.trace(this, "event.getEventType: FE");
		case SerialPortEvent.PE:
			log.trace(this, "event.getEventType: PE");
		case SerialPortEvent.CD:
			log.trace(this, "event.getEventType: CD");
		case SerialPortEvent.CTS:
			log.trace(this, "event.getEventType: CTS");
		case SerialPortEvent.DSR:
			log.trace(this, "event.getEventType: DSR");
		case SerialPortEvent.RI:
			log.trace(this, "event.getEventType: RI");
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
			log.trace(this, "event.getEventType: OUTPUT_BUFFER_EMPTY");
			break;
		case SerialPortEvent.DATA_AVAILABLE:
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			try {
				int numBytes = 0;
				// This drains every available chunk into one array. Each read is limited to
				// readBuffer's length.
				while (inputStream.available() > 0) {
					numBytes = inputStream.read(readBuffer);
					bs.write(readBuffer, 0, numBytes);

				}
				byte[] bytesRead = bs.toByteArray();
				// The probe reply is kept at the start of readBuffer and never delivered to listeners,
				// and the flag is cleared for the next batch.
				if(bAliveMessageSent){
					bAliveMessageSent = false;
					System.arraycopy(bytesRead, 0, readBuffer, 0, Math.min(bytesRead.length, readBuffer.length));
				}else{
					fireDataReceivedEvent(bytesRead, bytesRead.length);
				}
			} catch (IOException e) {
				log.error(this, "IOException: " + e.getMessage());
			}
			break;
		}
	}

}
