/*
 * Connects a USB device on Windows to the DLSPort layer through a native library loaded at
 * construction. Every port operation except findPort first checks bLoaded, and logs and returns a
 * failure value when the load failed. openPort asks the native side for a device path matching the
 * VID, PID and usage from DLSDeviceInfo, then opens that path. sendData, startLiveWeight and
 * stopLiveWeight forward buffers to native calls. The native layer calls back into the public
 * onDevice*, onDataReceived, log* and FWBusy methods, which relay to inherited event firing and
 * the shared log.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;

public class DLSUsbWin32 extends DLSPort {
    
    private int nAttachment;
    private String logData;
    private String sResult;	
	
	/**
	 * Set only after System.loadLibrary succeeds; while false, openPort, closePort,
	 * startLiveWeight, stopLiveWeight and sendData log and return a failure without touching
	 * native code.
	 */
	private boolean bLoaded;

	// Function Declarations for Native C++ Methods
	private synchronized native String nativeQueryDevice(int vid, int pid, int usage) throws Exception;
	/**
	 * The native methods are synchronized on this instance, so two threads cannot be inside native
	 * calls on the same port at once; the public wrappers that call them are not synchronized
	 * themselves.
	 */
	private synchronized native boolean nativeOpenPort(String strPath) throws Exception;
	private synchronized native boolean nativeClosePort() throws Exception;
	private synchronized native boolean nativeSendData(byte inBuf[],int len) throws Exception;
	private synchronized native boolean nativeStartLiveWeight(byte inBuf[],int len,int rate) throws Exception;
	private synchronized native boolean nativeStopLiveWeight() throws Exception;	

	public DLSUsbWin32(DLSDeviceInfo info) {
		super(info);
		nAttachment = 0;
		logData = null;
		sResult = null;
		bLoaded = false;
		loadLibrary();
	}
    
    /**
     * The UnsatisfiedLinkError is caught so the constructor still completes; the object then
     * exists with bLoaded false instead of failing to construct.
     */
    private void loadLibrary() {
    	try {
    		String lib_path = System.getProperty("java.library.path");
			log.trace(this,"java.library.path: " + lib_path);			
			// An os.arch value containing "x86" selects the 32-bit library name, and any other
			// value selects the 64-bit one; System.loadLibrary maps the base name to the platform
			// file name, such as Win32Hid.dll on Windows.
			if (System.getProperty("os.arch").contains("x86")) {   // Windows 32 bit
				log.trace(this,"Attempt to load Win32Hid.dll");
				System.loadLibrary("Win32Hid");
			} else {
				log.trace(this,"Attempt to load Win64Hid.dll");
				System.loadLibrary("Win64Hid");				
			}
			bLoaded = true;
    	}
    	catch ( UnsatisfiedLinkError e ) {		
        	log.error(this,"error: unable to load WinHid.dll from current library path, create new lib path");
    	}    	    	
    }

	public boolean openPort() {
		if (!bLoaded) {
			log.error(this,"Win32Hid library not loaded....SEVERE error....");  
			return(false);
		}
		boolean bRc = true;
        log.in(this,Integer.toHexString(info.getUsage()) + " openPort");
		String strPath = "";
		try {
            // Make call into C to get the port
			strPath = nativeQueryDevice(info.getVendorId(),info.getProductId(),info.getUsage());
			// A throw or a false result from the native open counts as failure, and bOpen is set
			// only when the native open reported success.
			if (nativeOpenPort(strPath)) {
				log.trace(this,"Opened usb port: " + strPath);
				bOpen = true;
			} else {
				bRc = false;
			}
		} catch (Exception e) {
			log.error(this,"Error: " + e.getMessage());
			bRc = false;
		}
		catch ( UnsatisfiedLinkError e ) {		
        	log.error(this, "Unstatisfied link error: " + e.getMessage());			
			bRc = false;
		}    		
        log.out(this,Integer.toHexString(info.getUsage()) + " openPort");
		return(bRc);
	}
	
	/**
	 * Reports whether the device with the configured VID, PID and usage is present.
	 */
	public boolean findPort() {
		try {
			String strPath = nativeQueryDevice(info.getVendorId(),info.getProductId(),info.getUsage());
			// A null or empty path from the native query means no matching device was found.
			return strPath != null && !strPath.isEmpty();
		} catch (Exception e) {
			log.error(this, "Exception on nativeQueryDevice: " + e.getMessage());
			return false;
		}
	}

	public boolean closePort() {
		boolean result = true;
		if (!bLoaded) {
			log.error(this,"Win32Hid library not loaded....SEVERE error....");  
			result = false;
			return(result);
		}
		log.in(this,Integer.toHexString(info.getUsage()) + " closePort");
		try {
			result = nativeClosePort();
		} catch (Exception e) {
			log.error(this, "Exception on nativeClosePort: " + e.getMessage());
			result = false;
		}
		catch ( UnsatisfiedLinkError e ) {		
        	log.error(this, "Unstatisfied link error: " + e.getMessage());			
			result = false;
		}    		
		// bOpen is cleared even when the native close returns false or throws, so the port counts
		// as closed afterwards either way.
		bOpen = false;
        log.out(this,Integer.toHexString(info.getUsage()) + " closePort");				
		return(result);
	}
	
	public void changeBaudRate(int nBaud) {
		return;
	}
	
	public boolean startLiveWeight(byte inBuf[],int len,int rate) {
		if (!bLoaded) {
			log.error(this,"Win32Hid library not loaded....SEVERE error....");  
			return(false);
		}		
		log.in(this,"startLiveWeight");
		// Starts false, so a thrown exception or link error makes the method return false.
		boolean bRc = false;
		try {
            // Make call into C to send the buffer
			bRc = nativeStartLiveWeight(inBuf,len,rate);
		} catch (Exception e) {
			log.error(this,"Error sending start live weight: " + e.getMessage());			
		}
		catch ( UnsatisfiedLinkError e ) {		
        	log.error(this, "Unstatisfied link error: " + e.getMessage());			
		}    		

        log.out(this,"startLiveWeight");
		return(bRc);
	}
	
	public void stopLiveWeight() {
		if (!bLoaded) {
			log.error(this,"Win32Hid library not loaded....SEVERE error....");  
			return;
		}		
		try {
			nativeStopLiveWeight();
		} catch (Exception e) {
			log.error(this,"Error sending stop live weight: " + e.getMessage());			
		}	
		catch ( UnsatisfiedLinkError e ) {		
        	log.error(this, "Unstatisfied link error: " + e.getMessage());			
		}    		
        log.out(this,"stopLiveWeight");
		return;
	}	
	
	public int sendData(byte inBuf[],int len) {
		log.in(this,"sendData");
        int nNumsentBytes = 0;		
		if (!bLoaded) {
			log.error(this,"Windows HID library not loaded....SEVERE error....");  
			return(nNumsentBytes);
		}
        String sLogData = "";	
		String sLResult = "";		
        log.log(this, "inBuf length: " +  inBuf.length + " len: " + len);
        
		// Builds a hex dump of the first len bytes for the log; Formatter prints a negative byte
		// as unsigned, so {0x01, (byte)0xFF} gives " 0x01 0xFF". len must not exceed inBuf.length,
		// because this loop runs outside the try.
		for (int i = 0; i < len; i++) {
			sLResult = String.format(" 0x%02X", inBuf[i]);
			sLogData = sLogData + sLResult;			
		}		
		// The count logged is the requested len, and it is written before the native send is
		// attempted.
		log.log(this,"sendData() #bytes sent["+len+"]" + sLogData);
		try {
            // Make call into C to send the buffer
			// 1 only when the native send reports success; a throw or false leaves 0.
			nNumsentBytes = nativeSendData(inBuf,len) ? 1 : 0;
		} catch (Exception e) {
			log.error(this,"Error sending data to port: " + e.getMessage());			
		}
		catch ( UnsatisfiedLinkError e ) {		
        	log.error(this, "Unstatisfied link error, check dll version and location: " + e.getMessage());					
		}    		
        log.out(this,"sendData");
        return(nNumsentBytes);
	}	

	//////////////////////////////////////////////////////////////////////
	///   Callback routines when ANY change is detected on USB tree
	//////////////////////////////////////////////////////////////////////
		
	public void onDeviceRemoved() {
		// Invoked from native code on a USB change; it only logs the identifiers in hex and hands
		// off to the inherited event firing.
		log.trace(this, Integer.toHexString(info.getUsage()) + " Device Removed: " + Integer.toHexString(info.getVendorId()) + "," + Integer.toHexString(info.getProductId()));		
		fireDeviceRemovedEvent();
	}
	
	public void onDeviceReattached() {
		log.trace(this, Integer.toHexString(info.getUsage()) + " Device Reattached: " + Integer.toHexString(info.getVendorId()) + "," + Integer.toHexString(info.getProductId()));				
		fireDeviceReattachedEvent();		
	}
	
	///////////////////////////////////////////////////////////
	////    Place for Native Layer to Call Java Layer
	///////////////////////////////////////////////////////////
	
	public void onDataReceived(byte[] inBuf,int len) {
		// Passes the native buffer and its length straight to the inherited data event.
		fireDataReceivedEvent(inBuf,len);	
	}
		
	/////////////////////////////////////////////////////////////////////////////
	///   Called from C++ to write logging/error/in/out to the log
	////////////////////////////////////////////////////////////////////////////
	
	public void logLog(String strMsg) {
		// Each native log message is prefixed with the usage in hex and "C++:" so it can be told
		// apart from Java-side entries.
		log.log(this, Integer.toHexString(info.getUsage()) + " C++: " + strMsg);
	}
	
	public void logError(String strMsg) {
		log.error(this, Integer.toHexString(info.getUsage()) + " C++: " + strMsg);		
	}
	
	public void logIn(String strMsg) {
		log.in(this, Integer.toHexString(info.getUsage()) + " C++: " + strMsg);				
	}
	
	public void logOut(String strMsg) {
		log.out(this, Integer.toHexString(info.getUsage()) + " C++: " + strMsg);	
	}
		
	/////////////////////////////////////////////////////
	///   getters for native callbacks
	/////////////////////////////////////////////////////
	
	public boolean FWBusy() {
		// Lets the native side read the FWBusy flag held by the shared log object.
		return(log.getFWBusy());
	}


}
