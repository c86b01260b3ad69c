/*
 * Drives a HID device over javax.usb: openPort finds and claims the matching interface, opens its
 * interrupt IN pipe and starts a ReadData thread that blocks on that pipe and passes each report
 * to fireDataReceivedEvent. sendData writes output reports as class control requests while that
 * reader runs. The same instance listens for device detach and host attach events, closing the
 * port on removal and firing a reattach event when the device appears again while closed.
 * openPort, closePort and both event handlers serialize on deviceClassLock, and an optional
 * LiveWeightThread resends a stored command at a fixed poll interval.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.ibm.jusb.UsbPipeImp;

import java.util.List;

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

public class DLSUsbJavax extends DLSPort implements UsbDeviceListener, UsbServicesListener {
	/**
	 * Claimed interface while the port is open; null when closed, which sendData and closePort
	 * check before touching the device.
	 */
	protected UsbInterface usbInterface = null;
	/**
	 * Reader for the open pipe; closePort stops it and sets it to null.
	 */
	protected ReadData rd = null;
	
	
	public DLSUsbJavax(DLSDeviceInfo dlsinfo) {
		super(dlsinfo);
	}
	
	//-------------------------------------------------------------------------
	// openPort
	//-------------------------------------------------------------------------
	public boolean openPort() {

		 
		// Held for the whole open so closePort and the attach and detach handlers cannot run
		// against a half-opened port.
		synchronized (deviceClassLock) {
            log.in(this, "openPort");
            boolean bRc = true;
	
            // Open the USB interface
            DLSUsbQuery dlsusb = new DLSUsbQuery();
            UsbEndpoint usbEndpoint = null;
            UsbPipe pipe = null;
		
            try {
                // findDevice runs validateUsage, which ends by releasing the interface, so the
                // claim below is needed before the pipe can be used.
                usbInterface = dlsusb.findDevice(info);
		
                // No device found: nothing was claimed yet, so returning at once needs no cleanup.
                if (usbInterface == null) {
                    return false;
                }  
		
                // Claim the USB interface
                usbInterface.claim();
		
                //get interrupt endpoint info
                List endpoints = usbInterface.getUsbEndpoints();
		
                // Takes the first endpoint that is both interrupt type and IN direction; the break
                // keeps usbEndpoint pointing at it.
                for (int i=0; i < endpoints.size(); i++) {
                    usbEndpoint = (UsbEndpoint)endpoints.get(i);
			
                    if (UsbConst.ENDPOINT_TYPE_INTERRUPT == usbEndpoint.getType() && UsbConst.ENDPOINT_DIRECTION_IN == usbEndpoint.getDirection()) {
                        break; //found interrupt in
                    }
                }
		
                pipe = usbEndpoint.getUsbPipe();
                // Kept apart from ReadData's own reference, which ReadData.stop clears, so
                // closePort can still check and close the pipe.
                lUsbPipe = pipe;
                pipe.open();
		
                // Handle incoming packets from the scale on a different thread
                // to not block this one.
                rd = new ReadData(pipe);

                // The lock on rd is taken before the thread starts, so run's synchronized
                // notifyAll cannot happen until wait has released the monitor; the notification is
                // never missed and openPort returns only after the reader has allocated its
                // buffer.
                synchronized (rd) {
                    Thread rdThread = new Thread(rd);
                    rdThread.start();
                    try {
                        rd.wait();
                    } catch (InterruptedException ie) {
                        // nothing to do here.
                    }
                }
                
                // Set only after the reader is running, so sendData and usbDeviceAttached see a
                // fully opened port.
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
		
            // Dropping the interface makes sendData return 0 and closePort skip the release, so a
            // failure after the claim (pipe set) closes the pipe and releases the interface here.
            if (!bRc) {
                if (null != pipe) {
                    try {
                        if (pipe.isOpen()) {
                            pipe.close();
                        }
                        usbInterface.release();
                    } catch (UsbException u) {
                        log.error(this, u.getMessage());
                    } catch (UsbDisconnectedException dc) {
                        log.error(this, dc.getMessage());
                    }
                }
                usbInterface = null;
                pipe = null;
                usbEndpoint = null;
            } else {
                UsbDevice device = usbInterface.getUsbConfiguration().getUsbDevice();
            	
                if (null != device) {
                    // Removing before adding keeps a single registration of this listener when
                    // openPort runs again on the same device.
                    device.removeUsbDeviceListener(this);
                    device.addUsbDeviceListener(this);
                }
                
                // Register the service listener
                UsbServices usbServices = null;
                try {
                    usbServices = UsbHostManager.getUsbServices();
                    // Same remove-then-add pattern for the host services listener that delivers
                    // usbDeviceAttached.
                    usbServices.removeUsbServicesListener(this);
                    usbServices.addUsbServicesListener(this);
                } catch (UsbException e) {
                    log.error(this, "UsbException: " + e.getMessage());
                } catch (SecurityException e) {
                    log.error(this, "SecurityException: " + e.getMessage());
		        }
            }
            		
            log.out(this, "openPort: " + bRc);
            return bRc;
        }

	}
	

	//-------------------------------------------------------------------------
	// closePort
	//-------------------------------------------------------------------------
    public boolean closePort() {

        // Set so usbAttached knows not to do anything.
        // This is changed back in openPort();
        bOpen = false;
        // Stays true unless a listener removal or pipe close step fails; steps after a failure
        // still run.
        boolean result = true;
        UsbServices usbServices = null;
        
        synchronized (deviceClassLock) {
            
            log.in(this, "closePort");
            
            // After an explicit close no attach events arrive; only usbDeviceDetached adds the
            // services listener back, so reattach is reported only after a removal.
            try {
                usbServices = UsbHostManager.getUsbServices();
                usbServices.removeUsbServicesListener(this);
            } catch (UsbException e) {
                log.error(this, "UsbException: " + e.getMessage());
                result = false;
            } catch (SecurityException e) {
                log.error(this, "SecurityException: " + e.getMessage());
                result = false;
            }
            
        
            try {
                // Tell the read thread to stop
                if(null != rd) {
                    // After a read error ReadData has already cleared running, so stop is skipped
                    // and the pipe is closed below through lUsbPipe instead.
                    if (rd.running) {
                        rd.stop();
                    }
                    rd = null;
                }
                
                if (null != usbInterface) {
                    //remove listener
                    UsbDevice usbDevice = usbInterface.getUsbConfiguration().getUsbDevice();
            	
                    if (null != usbDevice) {
                        usbDevice.removeUsbDeviceListener(this);
                    }
                
                    // In case we're closing the port due to a disconnect event
                    // the interface and pipe are already disconnected; the
                    // resulting exception is caught here.
                    try {
                        // ReadData.stop closes this same pipe, so the isOpen check keeps it from
                        // being closed twice.
                        if(lUsbPipe.isOpen()) {
                            lUsbPipe.close();
                        }
                        usbInterface.release();
                    } catch (UsbDisconnectedException de) {
                        log.trace(this,
                                "UsbDisconnectedException Thrown:" + de.getMessage());
                        result = false;
                    }
                    usbInterface = null;
                }
            } 
            catch(UsbException e) {
                log.trace(this, "UsbException Thrown:" + e.getMessage());
                result = false;
            }
            log.out(this, "closePort");     
        }		
        	
        return result;
    }
	
	//-------------------------------------------------------------------------
	// changeBaudRate
	//-------------------------------------------------------------------------
	public void changeBaudRate(int nBaud) {
	}

	
	//-------------------------------------------------------------------------
	// sendData
	//-------------------------------------------------------------------------
	public int sendData(byte[] buffer, int size) {

		log.in(this, "sendData");

		int nBytes = 0;
		
		// Returns 0 when the port is not open, so callers such as the live weight thread get 0
		// instead of an exception.
		if (null == usbInterface) {
			log.log(this, "no USB interface");
			return nBytes;
		}
	    
		// Writes only while the reader thread runs; after a stop or read error the method returns
		// 0 without touching the device.
		if(null != rd && rd.running) {
			
			UsbDevice usbDevice = usbInterface.getUsbConfiguration().getUsbDevice();
	    	
	    	// The control request targets the claimed interface: its number from the interface
	    	// descriptor is the wIndex.
	    	UsbControlIrp usageIrp = usbDevice.createUsbControlIrp(
	    	        (byte) 0x21, // class request to the interface
	    	        (byte) 0x09, // SET_REPORT
	    	        (short) 0x0200, //Output report
	    	        UsbUtil.unsignedShort(usbInterface.getUsbInterfaceDescriptor().bInterfaceNumber()));

	    	usageIrp.setOffset(0);
	    	usageIrp.setData(buffer);
	    	
	        try 
	        {
	            // asyncSubmit does not wait for completion, so the length read on the next line
	            // may not yet reflect the transfer.
	            usbDevice.asyncSubmit(usageIrp);
	    	    nBytes = usageIrp.getActualLength(); 

	            logData = "";

	            // Builds the trace text from the first size bytes, e.g. {0x01, 0xFF} with size 2
	            // gives " 0x01 0xFF".
	            for ( int i=0; i < size; i++ ) {
	            	
	                sResult = String.format(" 0x%02X",buffer[i]);
	                
                    logData = logData + sResult;
	            }

	            log.log(this ,"# raw bytes sent[" + size + "]" + logData);

	        } catch (UsbException e) {
	            log.error(this, "Error sending data: " + e.getMessage());
	        }
	        
            logData = null;
            log.out(this, "sendData");
            return nBytes;
        } else {
			return nBytes;
		}
    }

	//---------------------------------------------------------------------------
	// Implementing UsbDeviceListener
	//---------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------
	// usbDeviceDetached
	//-------------------------------------------------------------------------
	@Override
    public void usbDeviceDetached(UsbDeviceEvent event) {
	    // closePort synchronizes on the same lock; Java monitors are reentrant, so the nested lock
	    // does not block.
	    synchronized(deviceClassLock) {
	        log.trace(this, "Device Removed: " + Integer.toHexString(info.getVendorId()) + "," + Integer.toHexString(info.getProductId()));
            closePort();
            // Register the service listener
            UsbServices usbServices = null;
            try {
                usbServices = UsbHostManager.getUsbServices();
                // closePort removed the services listener; adding it back lets usbDeviceAttached
                // report the device when it is plugged in again.
                usbServices.addUsbServicesListener(this);
            } catch (UsbException e) {
                log.error(this, "UsbException: " + e.getMessage());
            } catch (SecurityException e) {
                log.error(this, "SecurityException: " + e.getMessage());
            }
            fireDeviceRemovedEvent();
	    }
	}

    /**
     * Same detach steps without an event, called by ReadData when a blocking read fails, so a lost
     * device is handled even if no device event arrives.
     */
    public void usbDeviceDetached() {
        synchronized(deviceClassLock) {
            log.trace( this,"Device Removed: " + Integer.toHexString(info.getVendorId()) + "," + Integer.toHexString(info.getProductId()));
            closePort();
            UsbServices usbServices = null;
            // Register the service listener
            try {
                usbServices = UsbHostManager.getUsbServices();
	            usbServices.addUsbServicesListener(this);
            } catch (UsbException e) {
                log.error(this, "UsbException: " + e.getMessage());
            } catch (SecurityException e) {
                log.error(this, "SecurityException: " + e.getMessage());
            }
    		fireDeviceRemovedEvent();
        }
    }
		
	//-------------------------------------------------------------------------
	// dataEventOccurred
	//-------------------------------------------------------------------------
	@Override
    public void dataEventOccurred(UsbDeviceDataEvent event) {
		
	}
	
	@Override
	public void errorEventOccurred(UsbDeviceErrorEvent event) {
        // Only logged; the port stays open, and removal is handled by the detach paths.
        log.error(this, "ErrorEventOccured on usb: " + event.getUsbException().getMessage());
    }

	//---------------------------------------------------------------------------
	// Implementing UsbServicesListener
	//---------------------------------------------------------------------------
	
	//-------------------------------------------------------------------------
	// usbDeviceAttached - Here we check if our current scale is attached,
	//    and if so assume it was reattached.
	//-------------------------------------------------------------------------
	@Override
    public void usbDeviceAttached(UsbServicesEvent event) {
	    synchronized(deviceClassLock) {
            log.in(this, "usbDeviceAttached, isOpen = " + isOpen());

            // Acts only while closed; an open port has nothing to reattach to.
            if (!isOpen()) {
                DLSUsbQuery dlsusb = new DLSUsbQuery();
                // Local variable shadows the field on purpose so a probe here never changes the
                // open-port state.
                UsbInterface usbInterface = null;

                try {
                    // A lookup failure is swallowed and treated like no device found, so no
                    // reattach event fires.
                    usbInterface = dlsusb.findDevice(info);
                } catch (DLSException e) {
                }
                if(null != usbInterface) {
                    try {
                        // wait a quarter of a second before reporting the reattach
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        log.error(this, "can't sleep: " + ex.getMessage());
                    }
                    log.trace(this, "Device Reattached: " + Integer.toHexString(info.getVendorId()) + "," + Integer.toHexString(info.getProductId()));
                    // Only reports the reattach; reopening is left to whoever handles the event.
                    fireDeviceReattachedEvent();
                }
            }
            log.out(this, "usbDeviceAttached");
        }
	}
	
	/**
	 * Host-level removal is ignored; removal is handled by the device listener registered in
	 * openPort.
	 */
	public void usbDeviceDetached(UsbServicesEvent event) {
	}

	//-------------------------------------------------------------------------
	// ReadData - inner class
	//-------------------------------------------------------------------------
	public class ReadData implements Runnable {
		/**
		 * Cleared by stop or by a read failure; the loop checks it before every read and before
		 * delivering data.
		 */
		public boolean running = true;
		public UsbPipe usbPipe = null;
		
		public ReadData(UsbPipe pipe) {
			this.usbPipe = pipe;
		}

		public void run() {
			log.in(this, "run"); 
			// Buffer sized to the endpoint's maximum packet size, so one interrupt report fits in
			// each read.
			byte data[] = new byte[UsbUtil.unsignedInt(this.usbPipe.getUsbEndpoint().getUsbEndpointDescriptor().wMaxPacketSize())];	    
			int bytes = 0;
			
			// Wakes openPort, which waits on this object until the reader is ready.
			synchronized(this) {
				notifyAll();
			}
			
			while(this.running) {
				try {
					// Blocking call to pick up the next input report
					bytes = this.usbPipe.syncSubmit(data);
				} catch(UsbException e) {
					// If stop already cleared running, the exception comes from the cancelled read
					// and the loop just exits; otherwise it is a real failure and the device is
					// treated as removed.
					if(this.running) {
						this.running = false;
		                log.error(this, "Severe UsbException in ReadData: "+ e.getMessage());
		                usbDeviceDetached();
					}
					break;
				}
				// Zero-length reads are not passed on; the same data array is reused, so the next
				// submit overwrites it.
				if(this.running && (0 != bytes)) {
                    fireDataReceivedEvent(data, bytes);
				}
			}
			log.out(this, "run");
		}
		
		public void stop() {
			log.in(this, "stop()");
			
			try {
				// Cleared before cancelling so the exception from the aborted blocking read is
				// seen in run as a normal stop, not a detach.
				this.running = false;
				UsbPipeImp pipeImp = ((UsbPipeImp)this.usbPipe);
					
				// Cancels the submit that run is blocked in, through the implementation class
				// behind the UsbPipe interface; a plain close would not return that read.
				pipeImp.getUsbPipeOsImp().abortAllSubmissions();
				usbPipe.close();
				this.usbPipe = null;
				
			} catch(Exception e) {
				log.error(this, "Stop() exception: " + e.getMessage());
			}

			log.out(this, "stop()");
		}
	}
	
	// USBPort specifics
	protected static final byte[] statusCmd = {(byte)0x00, (byte)0x20, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
	protected static final byte[] resetCmd = {(byte)0x00, (byte)0x40, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
    private boolean bLiveWeight = false;
    private int nPollRate = 1000;
    private byte[] weightCmd;
    /**
     * Starts as an unstarted thread so stopLiveWeight before any start has a non-null object to
     * update.
     */
    private LiveWeightThread thrLiveWeight = new LiveWeightThread();
	
    /**
     * One lock per instance, guarding the open, close and device event paths.
     */
    private final Object deviceClassLock = new Object();
    private UsbPipe lUsbPipe = null;
    private String sResult = null;
    private String logData = null;
    
    /**
     * Returns false if polling is already active; otherwise stores the command and interval and
     * starts a fresh thread, since a Thread object cannot be started twice.
     */
    public boolean startLiveWeight(byte[] vWeightCmd, int vBytes , int vPollRate) {
        if (bLiveWeight) {return false;}

        log.in(this, "startLiveWeight");
        weightCmd = vWeightCmd;
        nPollRate = vPollRate;
        thrLiveWeight = new LiveWeightThread();
        // Set before start so the new thread's loop runs its first pass.
        thrLiveWeight.bLiveWeight = true;
        bLiveWeight    = true;
        thrLiveWeight.start();
        log.out(this, "startLiveWeight");
        return true;
    }

    public void stopLiveWeight() {
        // The thread sees the cleared flag only after its current sleep and the sendData call that
        // follows it, so one more command can be sent.
        thrLiveWeight.bLiveWeight = false;
        bLiveWeight = false;
    }

    /**
     * Sleeps, sends weightCmd through sendData, and repeats until its own bLiveWeight flag is
     * cleared.
     */
    private class LiveWeightThread extends Thread {
        public boolean bLiveWeight = false;

        public void run() {
            log.log(this, "Starting live weight.");

            while (bLiveWeight) {
                try {
                    // Waits 15000 ms instead of nPollRate while the logger reports busy, e.g. a
                    // 500 ms poll rate then gives one send every 15 seconds.
                    if (log.getFWBusy()) {
                        sleep(15000);
                    } else {
                        sleep(nPollRate);
                    }
                } catch (InterruptedException e) {
                    log.error(this, "liveweight sleep interrupted");
                }
                // Sent even after an interrupted sleep; returns 0 when the port is closed, so
                // polling a closed port does nothing.
                sendData(weightCmd, weightCmd.length);
            }
            log.log(this, "End live weight.");
        }
    }

	
}
