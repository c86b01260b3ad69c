/*
 * Implements a USB transport port for a scale over javax.usb. openPort finds the device's
 * interface through DLSUsbQuery, claims it, opens an interrupt IN pipe and starts a ReadData
 * thread that blocks on that pipe and passes each packet to fireDataReceivedEvent. Outgoing bytes
 * go out as HID class control transfers through sendData, which LiveWeightThread also calls at a
 * fixed poll rate. Opening, closing and the detach and attach handlers all synchronize on
 * deviceClassLock; a detach closes the port and starts listening for attach events, and a later
 * attach that finds the device again fires a reattach event without reopening. Two nested helpers
 * append a path to the JVM's class path or library path through reflection.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.ibm.jusb.UsbPipeImp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

import javax.usb.UsbConst;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbInterface;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbDeviceDataEvent;
import javax.usb.event.UsbDeviceErrorEvent;
import javax.usb.event.UsbDeviceEvent;
import javax.usb.event.UsbDeviceListener;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.UsbUtil;

/**
 * The instance is its own device listener for detach and error events on the claimed device, and
 * its own services listener for attach events anywhere on the host, so it adds and removes itself
 * in openPort, closePort and the detach handlers.
 */
public class DLSUsbJavax extends DLSPort implements UsbDeviceListener, UsbServicesListener{
	
	
    // communication data
	
	/* output reports to the scale UI controller, 11 bytes each;
	 * the second byte selects the report (0x20 status, 0x40 reset)
	 */
	protected static final byte[] statusCmd = { 0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	protected static final byte[] resetCmd = { 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
    /**
     * Null means not connected; sendData checks it before any transfer and closePort checks it
     * before releasing.
     */
    protected UsbInterface				usbInterface = null;
    /**
     * Its running flag gates sendData, so writes are skipped once the reader has stopped.
     */
    protected ReadData					rd = null;

    /**
     * While true, the per-call logging in sendData and the received-bytes trace in ReadData are
     * suppressed.
     */
    private boolean				bLiveWeight = false;
    /**
     * Milliseconds slept between live weight polls.
     */
    private int					nPollRate = 1000;
    private byte[]				weightCmd;
    /**
     * Replaced on each start because a Thread object can be started only once.
     */
    private LiveWeightThread	thrLiveWeight = new LiveWeightThread();
	private final Object 		deviceClassLock = new Object();
	/**
	 * Kept so closePort can still reach the pipe after rd is discarded.
	 */
	private UsbPipe 			lUsbPipe = null;
	/**
	 * Scratch strings for hex logging, written by both sendData and the reader thread.
	 */
	private String				sResult = null;
	private String				logData = null;
	
	
	// ========================================================================
	// Construction and Destruction
	// ========================================================================
	
	public DLSUsbJavax(DLSDeviceInfo info) {
		super(info);
	}

	@Override
	public boolean openPort() {		
		synchronized (deviceClassLock) {
			
			log.in(this, "openPort");
			
			DLSUsbQuery	query = new DLSUsbQuery();
			boolean bRc = true;
			UsbPipe usbPipe = null;
			UsbEndpoint usbEndpoint = null;
			
			try {
				// If the device is absent this returns false before claiming anything, and bOpen
				// is left unchanged.
				usbInterface = query.findDevice(info);/* getting the interface of the DLS_Scale ui module */
				if (usbInterface == null) return false;
				
				usbInterface.claim(); // Passing in a UsbInterfacePolicy obj. here would force the device to detach a kernel driver

				java.util.List usbEndpoints = usbInterface.getUsbEndpoints();

				// retrieving the interrupt IN EP
				for (int i = 0; i < usbEndpoints.size(); i++) {
					// The loop stops at the first endpoint that is both interrupt and IN, and
					// usbEndpoint keeps that endpoint after the loop.
					usbEndpoint = (UsbEndpoint) usbEndpoints.get(i);
					if (UsbConst.ENDPOINT_TYPE_INTERRUPT == usbEndpoint.getType()) {
						if (UsbConst.ENDPOINT_DIRECTION_IN == usbEndpoint.getDirection()) {
							break;
						}
					}
				}

				// retrieving the pipe
				usbPipe = usbEndpoint.getUsbPipe();
				lUsbPipe = usbPipe;

				// starting communication with the pipe
				usbPipe.open();

				// initializing the reading thread and waiting until it has started
				rd = new ReadData(usbPipe);

				// rd is locked before the thread starts, so the reader's notifyAll cannot run
				// until wait has released the monitor; openPort therefore resumes only after the
				// reader is running.
				synchronized(rd){
					Thread rdThread = new Thread(rd);
					rdThread.start();
					try{
						rd.wait();
					}catch(InterruptedException ie){
					}
				}
				// Set only after the reader has started, so isOpen is never true without an active
				// reader.
				bOpen = true;
				
			} catch (DLSException p) {
				log.error(this, p.getMessage());
				bRc = false;
			} catch (UsbException u) {
				log.error(this, u.getMessage());
				bRc = false;
			} catch (UsbNotActiveException na) {
				log.error(this, na.getMessage());
				bRc = false;
			} catch (UsbNotClaimedException nc) {
				log.error(this, nc.getMessage());
				bRc = false;
			} catch (UsbDisconnectedException dc) {
				log.error(this, dc.getMessage());
				bRc = false;
			}
			
			// Clearing usbInterface makes sendData and closePort treat the port as unconnected.
			if (!bRc ) {
				usbInterface = null;
				usbPipe = null;
				usbEndpoint = null;
			}
			else {
				/*
				 * Add a detach listener to the usbDevice
				 */
				UsbDevice usbDevice = usbInterface.getUsbConfiguration()
						.getUsbDevice();

				if (null != usbDevice) {
					// Removing before adding leaves a single registration when openPort runs more
					// than once.
					usbDevice.removeUsbDeviceListener(this);
					usbDevice.addUsbDeviceListener(this);
				}

				/*
				 * Add an attach listener to the usbServices system
				 */
				UsbServices services = null;

				try {
					services = UsbHostManager.getUsbServices();
					services.removeUsbServicesListener(this);
					services.addUsbServicesListener(this);
				} catch (javax.usb.UsbException e) {
					log.error(this, "UsbException: " + e.getMessage());
				} catch (java.lang.SecurityException e) {
					log.error(this, "SecurityException: " + e.getMessage());
				}

			}
			
			log.out(this, "openPort: " + bRc);
			return bRc;
			
		}   
	}

	@Override
	public boolean closePort() {

		// Cleared before taking the lock so isOpen reports closed at once, even while another
		// thread holds deviceClassLock.
		bOpen = false;
		boolean result = true;

		synchronized (deviceClassLock) {

			log.in(this, "closePort");

			UsbServices services = null;

			// Attach events are not wanted while closing; the detach handlers register again after
			// closePort returns.
			try {
				services = UsbHostManager.getUsbServices();
				services.removeUsbServicesListener(this);
			} catch (javax.usb.UsbException e) {
				log.error(this, "UsbException: " + e.getMessage());
				result = false;
			} catch (java.lang.SecurityException e) {
				log.error(this, "SecurityException: " + e.getMessage());
				result = false;
			}

			try {
				if (null != rd) {
					// Stopping the reader aborts its pending read and closes the pipe, so the
					// isOpen check below normally skips a second close.
					if (rd.running) rd.stop();
					rd = null;
				}
				if (null != usbInterface) {
					UsbDevice usbDevice = usbInterface.getUsbConfiguration()
							.getUsbDevice();

					if (null != usbDevice)
						usbDevice.removeUsbDeviceListener(this);

					try {
						if (lUsbPipe.isOpen())
							lUsbPipe.close();
						// The claim is released only after the pipe on its endpoint is closed.
						usbInterface.release();
						
					} catch (UsbDisconnectedException de) {
						log.trace(this, "UsbDisconnectedException Thrown:"+ de.getMessage());
						result = false;
					}
					usbInterface = null;
				}
			} catch (UsbException e) {
				log.trace(this, "UsbException Thrown:" + e.getMessage());
				result = false;
			}
			log.out(this, "closePort");
		}
		return result;
	}
	
	@Override
	public void changeBaudRate(int nBaud) {}
	
	@Override
	public int sendData(byte[] buf, int len) {
		
		if(!bLiveWeight) log.in(this, "sendData");
		
		int nBytes = 0;

		// Returns 0 when there is no interface, when the reader is not running, or when the
		// transfer fails.
		if (null == usbInterface) {
			log.log(this, "no USB interface");
		} else if (null != rd && rd.running) {

			UsbDevice usbDevice = usbInterface.getUsbConfiguration().getUsbDevice();
			// HID SET_REPORT (0x09) with an output report (0x0200) to the interface
			UsbControlIrp usageIrp = usbDevice.createUsbControlIrp(
					(byte) (UsbConst.REQUESTTYPE_DIRECTION_OUT
							| UsbConst.REQUESTTYPE_TYPE_CLASS | UsbConst.REQUESTTYPE_RECIPIENT_INTERFACE),
							(byte) 9, (short) 512,
							UsbUtil.unsignedShort(usbInterface.getUsbInterfaceDescriptor()
									.bInterfaceNumber()));

			// The whole buf is sent; len only limits how many bytes are logged. The request's
			// index field carries the interface number from the descriptor.
			usageIrp.setOffset(0);
			usageIrp.setData(buf);

			try {
				usbDevice.syncSubmit(usageIrp);
				// The byte count reported by the completed transfer becomes the return value.
				nBytes = usageIrp.getActualLength();
				
				logData = "";
				for (int i = 0; i < len; i++) {			
					sResult = String.format(" 0x%02X", (Byte)buf[i]);
					logData += sResult;		
				}
				
				if(!bLiveWeight) log.log(this, "# raw bytes sent[" + len + "]" + logData);				
				
				
				
			} catch (UsbException e) {
				log.error(this, "Error sending data: " + e.getMessage());
			}
			logData = null;
			if(!bLiveWeight) log.out(this, "sendData");
		}

		return nBytes;
	}

	@Override
	public boolean startLiveWeight(byte[] buf, int len, int rate) {

		// A second start while polling is refused with false.
		if (bLiveWeight) return false;

		log.in(this, "startLiveWeight");

		// len is not used; each poll sends weightCmd.length bytes from this same array.
		weightCmd = buf;
		nPollRate = rate;
		thrLiveWeight = new LiveWeightThread();
		// Set before start so the loop condition holds on its first check.
		thrLiveWeight.bLiveWeight = true;
		bLiveWeight = true;
		thrLiveWeight.start();
		
		log.out(this, "startLiveWeight");
		
		return true;
	}

	@Override
	public void stopLiveWeight() {
		// The thread sees the flag only at its next loop check, so a poll already sleeping still
		// sends once before ending.
		thrLiveWeight.bLiveWeight = false;
		bLiveWeight = false;
	}
	
	private class LiveWeightThread extends Thread {

		/**
		 * This thread's own flag, separate from the outer field; stopLiveWeight clears both.
		 */
		public boolean bLiveWeight = false;

		public void run() {

			log.log(this, "Starting live weight.");

			while (bLiveWeight) {
				try {
					// wait for the poll interval, longer while the firmware is busy
					if (log.getFWBusy()) {
						// Waits 15000 ms instead of nPollRate while log reports the firmware busy.
						sleep(15000);
					} else {
						sleep(nPollRate);
					}
				} 
				catch (InterruptedException e) {
					// An interrupted sleep is only logged, and the poll is still sent.
					log.error(this, "liveweight sleep interrupted");
				}
				sendData(weightCmd, weightCmd.length);
			}
			log.log(this, "End live weight.");
		}
	}
	
	// UsbDeviceListener callback
	@Override
	public void usbDeviceDetached(UsbDeviceEvent event) {
		// Same lock as openPort and closePort; closePort takes it again here, which Java's
		// reentrant monitors allow.
		synchronized (deviceClassLock) {
			log.trace(this, "Device Removed: " + Integer.toHexString(info.getVendorId()) + "," +Integer.toHexString(info.getProductId()));
			closePort();
			
			// listen for the device being attached again
			UsbServices services = null;

			try {
				services = UsbHostManager.getUsbServices();
				// closePort removed this listener, so it is added back to receive the device's
				// next attach.
				services.addUsbServicesListener(this);
			} catch (javax.usb.UsbException e) {
				log.error(this, "UsbException: " + e.getMessage());
			} catch (java.lang.SecurityException e) {
				log.error(this, "SecurityException: " + e.getMessage());
			}

			fireDeviceRemovedEvent();
		}
	}
	
	/**
	 * Same steps as the event callback, called without an event by ReadData when a read fails.
	 */
	public void usbDeviceDetached() {	
		synchronized (deviceClassLock) {
			log.trace(this, "Device Removed: " + Integer.toHexString(info.getVendorId()) + "," +Integer.toHexString(info.getProductId()));
			closePort();
			
			// listen for the device being attached again
			UsbServices services = null;

			try {
				services = UsbHostManager.getUsbServices();
				services.addUsbServicesListener(this);
			} catch (javax.usb.UsbException e) {
				log.error(this, "UsbException: " + e.getMessage());
			} catch (java.lang.SecurityException e) {
				log.error(this, "SecurityException: " + e.getMessage());
			}

			fireDeviceRemovedEvent();
		}
	}

	@Override
	public void errorEventOccurred(UsbDeviceErrorEvent event) {
		log.error(this, "ErrorEventOccured on usb: " + event.getUsbException().getMessage());
	}

	@Override
	public void dataEventOccurred(UsbDeviceDataEvent event) {
		
	}
	
	// UsbServicesListener callback
	public void usbDeviceAttached(UsbServicesEvent event) {
		synchronized (deviceClassLock) {
			
			// Runs for attach events of every device on the host.
			log.in(this, "usbDeviceAttached, isOpen = " + this.isOpen());
		
			// This method receives attach events for every device attached to the system,
			// so we have to filter our own device.
			if (!this.isOpen()) {

				// Lets try and see if we can find the device
				DLSUsbQuery query = new DLSUsbQuery();
				UsbInterface anInterface = null;
				try {
					// A query failure is treated as not found.
					anInterface = query.findDevice(info);
				} catch (DLSException e) { /* ignored here */
				}
				if (anInterface != null) {
					// lets let it settle
					try {
						// Waits 250 ms after the device is found before reporting it.
						Thread.sleep(250);
					} catch (InterruptedException ex) {
						log.error(this,	"can't sleep: " + ex.getMessage());
					}
					log.trace(this, "Device Reattached: "
							+ Integer.toHexString(info.getVendorId()) + ","
							+ Integer.toHexString(info.getProductId()));
					// Only reports the reattach; the port stays closed until something calls
					// openPort.
					fireDeviceReattachedEvent();
				}
			}
			log.out(this, "usbDeviceAttached");
		}
	}
	
	public void usbDeviceDetached(UsbServicesEvent event) {
		// not needed
	}
	
	/**
	 * Blocks on the interrupt pipe and forwards each received packet until stop is called or a
	 * read fails.
	 */
	public class ReadData implements Runnable {

		/**
		 * Cleared by stop or by a failed read; closePort and sendData read it from other threads.
		 */
		public boolean running = true;
		public UsbPipe usbPipe = null;

		public ReadData(UsbPipe pipe) {
			usbPipe = pipe;
		}

		public void run() {

			log.in(this, "run");

			// One buffer sized to the endpoint's max packet size is reused, so receivers get the
			// same array, which the next read overwrites.
			byte[] data = new byte[UsbUtil.unsignedInt(usbPipe.getUsbEndpoint()
					.getUsbEndpointDescriptor().wMaxPacketSize())];
			int length = 0;

			synchronized (this) {
				// Wakes openPort, which waits on this object.
				notifyAll();
			}
			
			while (running) {
				try {
					// Blocks until a packet arrives or the submission is aborted.
					length = usbPipe.syncSubmit(data);
				} catch (javax.usb.UsbException e) {
					// When stop has already cleared running, the abort's exception just ends the
					// loop; otherwise the failure is handled as a device removal.
					if (running == true) {
						running = false;
						log.error(this, "Severe UsbException in ReadData: "+ e.getMessage());
						usbDeviceDetached();
						break;
					}
				}

				// Zero-length reads are not forwarded.
				if (running && length != 0) {
					
					logData = UsbUtil.toHexString(" 02X", data, length);
					
					if(!bLiveWeight){
						logData = "";
						for (int i = 0; i < length; i++) {			
							sResult = String.format(" 0x%02X", (Byte)data[i]);
							logData += sResult;		
						}
						log.trace(this, "run() # raw bytes received[" + length + "]" + logData);					
					}
		
					logData = null;
					sResult = null;
					// Receivers must use length, because the buffer can be longer than the data.
					fireDataReceivedEvent(data, length);
				}
			}

			log.out(this, "run");
		}

		
		public void stop() {
			log.in(this, "stop()");
			try {
				running = false; // flag for loop break
				// The cast reaches the OS-level pipe to abort the read blocked in run; any
				// exception here, including a failed cast, is only logged.
				UsbPipeImp pipeImp = (UsbPipeImp)usbPipe;	
				// abort the outstanding synchronous read before closing the pipe
				pipeImp.getUsbPipeOsImp().abortAllSubmissions();
				usbPipe.close();
				usbPipe = null;				
			} catch (Exception e) {
				log.error(this, "Stop() exception: " + e.getMessage());
			}
			log.out(this, "stop()");
		}
	}
	
	/**
	 * Appends a path to the java.class.path property by writing into System's private props field,
	 * and appends its absolute path to ClassLoader's static usr_paths array.
	 */
	public class JavaClassPath {
		public  void add(File path) throws Exception {
			String newLibraryPath;
			newLibraryPath = System.getProperty("java.class.path");

			// A missing or empty property becomes just the path; otherwise the path is joined with
			// the platform separator, for example "/a" and "/b" give "/a:/b" on Unix.
			if (newLibraryPath == null || newLibraryPath.length()<1)
				newLibraryPath = path.getCanonicalPath();
			else
				newLibraryPath += File.pathSeparator
				+ path.getCanonicalPath();

			// The Class objects are cached in the static fields below, so each is looked up once.
			Field f = ((systemClass == null) ? (systemClass = classForName("java.lang.System"))
					: systemClass)
					.getDeclaredField("props");
			f.setAccessible(true);
			// props is static, so the field is read with a null instance.
			Properties props = (Properties) f.get(null);
			props.put("java.class.path", newLibraryPath);

			f = ((classLoaderClass == null) ? (classLoaderClass = classForName("java.lang.ClassLoader"))
					: classLoaderClass).getDeclaredField("usr_paths");
					f.setAccessible(true);
					String[] usr_paths = (String[])f.get(null);

					// The new array is one longer: old entries are copied, and the new path takes
					// the last slot, for example two entries become three.
					String[] newUsr_paths = new String[usr_paths == null ? 1 : usr_paths.length + 1];
					if (usr_paths != null) {
						System.arraycopy(usr_paths, 0, newUsr_paths, 0, usr_paths.length);
					}
					newUsr_paths[newUsr_paths.length - 1] = path.getAbsolutePath();
					f.set(null, newUsr_paths);
		}

		public  void add(String sPath) throws Exception {
			File path = new File(sPath);
			add(path);
		}
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError so callers need not declare a checked
	 * exception.
	 */
	private static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}

	/**
	 * Cached by the path helpers on first use.
	 */
	static Class systemClass; 

	static Class classLoaderClass;

	/**
	 * Same steps as JavaClassPath, but for the java.library.path property.
	 */
	public class JavaLibraryPath {
		public  void add(File path) throws Exception {
			String newLibraryPath;
			newLibraryPath = System.getProperty("java.library.path");

			if (newLibraryPath == null || newLibraryPath.length()<1)
				newLibraryPath = path.getCanonicalPath();
			else
				newLibraryPath += File.pathSeparator
				+ path.getCanonicalPath();

			Field f = ((systemClass == null) ? (systemClass = classForName("java.lang.System"))
					: systemClass)
					.getDeclaredField("props");
			f.setAccessible(true);
			Properties props = (Properties) f.get(null);
			props.put("java.library.path", newLibraryPath);

			f = ((classLoaderClass == null) ? (classLoaderClass = classForName("java.lang.ClassLoader"))
					: classLoaderClass).getDeclaredField("usr_paths");
					f.setAccessible(true);
					String[] usr_paths = (String[])f.get(null);

					String[] newUsr_paths = new String[usr_paths == null ? 1 : usr_paths.length + 1];
					if (usr_paths != null) {
						System.arraycopy(usr_paths, 0, newUsr_paths, 0, usr_paths.length);
					}
					newUsr_paths[newUsr_paths.length - 1] = path.getAbsolutePath();
					f.set(null, newUsr_paths);
		}

		/**
		 * Converts the string to a File and delegates to the File overload.
		 */
		public  void add(String sPath) throws Exception {
			File path = new File(sPath);
			add(path);
		}
	}	
}
