/*
 * Finds a USB HID interface that matches a device's vendor ID, product ID and HID usage, using the
 * javax.usb API. findDevice gets the root hub and passes it to scanHub, which walks the device
 * tree depth first. For each configured device whose IDs match, scanHub passes the HID-class
 * interfaces of the active configuration to validateUsage in order until one validates.
 * validateUsage claims the interface, reads its HID report descriptor with a control transfer,
 * compares a 16-bit value from it with the requested usage, and then releases the interface. The
 * match comes back through the shared theUsbInterface field, not through the return values of the
 * recursive calls.
 */
package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSLogManager;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.usb.UsbClaimException;
import javax.usb.UsbControlIrp;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbServices;
import javax.usb.util.UsbUtil;

 /*
 *  Class Name:     DLSUsbQuery
 *
 *  Description:    USB IO functions
 *					
 * 
 */
public class DLSUsbQuery 
{
	/******************************************************************
	 ***+++ Instance Variables
	 ******************************************************************/
	protected DLSLogManager log = DLSLogManager.getInstance();
	/**
	 * Result slot for scanHub. It is cleared when each call starts and set once an interface
	 * validates; the recursive calls pass their result only through it, so two scans running on
	 * one instance at once would share it.
	 */
	protected	UsbInterface	theUsbInterface = null;
	
	/**
	 * USB interface class code for HID; scanHub passes only interfaces with this bInterfaceClass
	 * to validateUsage.
	 */
	protected static final byte HID_CLASS = (byte)0x03;
	
	
	// From the usb cde constants file:
	public static final byte  HID_DESCRIPTOR_TYPE_REPORT = (byte)0x22;
	/**
	 * Standard bmRequestType for device-to-host, standard request, interface recipient, so the
	 * interface number goes in wIndex.
	 */
	public static final byte  GET_REPORT_DESCRIPTOR_REQUESTTYPE = (byte)0x81;
	public static final byte  GET_REPORT_DESCRIPTOR_REQUEST = (byte)0x6;
	/**
	 * Descriptor type goes in the high byte and index 0 in the low byte: 0x22 << 8 gives 0x2200.
	 */
	public static final short GET_REPORT_DESCRIPTOR_VALUE = (HID_DESCRIPTOR_TYPE_REPORT << 8) | 0x0000; //0x2200
	
	/*******************************************************************
		*** Protected Constructor and Methods
	*******************************************************************/
	
	/********************************************************
	 * boolean validateUsage(UsbInterface, DLSDeviceInfo)
	 *												
	 *	 + Inputs: 	UsbInterface
	 *         DLSDeviceInfo
	 *						
	 *	 + Outputs: TRUE/FALSE
	 *										
	 *	 + Description: This method checks if the interface matches the UsageID
	 *
	 *******************************************************/
	protected boolean validateUsage(UsbInterface usbInterface, DLSDeviceInfo info)
	{
		boolean				bRc = false;	

		log.in(this,"validateUsage");

		// Stays empty if the interface string cannot be read; it is used only for logging.
		String strInterface = "";
		
		try{
			strInterface = usbInterface.getInterfaceString();
		}catch(UsbException exception){
			log.error(this,"validateUsage: "+ exception.getMessage());
		}
		catch(UnsupportedEncodingException exception){
			log.error(this,"validateUsage: "+ exception.getMessage());
		}
		catch(UsbDisconnectedException exception){
			log.error(this,"validateUsage: "+ exception.getMessage());
		}
		
		log.log(this,"validateUsage: "+ strInterface);
		
		try {
			// The descriptor request below is sent whether or not a claim succeeds; claim failures
			// are only logged.
			usbInterface.claim(new DLSUsbInterfacePolicy());
		} catch (UsbException exception) {
			log.error(this,"Error claiming usbInterface: "+ exception.getMessage());
			// A failure whose message mentions "claimed" is taken as an existing claim, so the
			// interface is released and claimed once more; any failure in either step is logged
			// and ignored.
			if (exception.getMessage().contains("claimed")){
				try{
					usbInterface.release();
				} catch (UsbClaimException e1) {
					log.error(this,"Error release UsbClaimException usbInterface: "+ e1.getLocalizedMessage());
				} catch (UsbException e1) {
					log.error(this,"Error release UsbException usbInterface: "+ e1.getLocalizedMessage());
				} catch (UsbNotActiveException e1) {
					log.error(this,"Error release UsbNotActiveException usbInterface: "+ e1.getLocalizedMessage());
				} catch (UsbDisconnectedException e1) {
					log.error(this,"Error UsbDisconnectedException usbInterface: "+ e1.getLocalizedMessage());
				}
				try {
					usbInterface.claim(new DLSUsbInterfacePolicy());
				} catch (UsbClaimException e) {
					log.error(this,"Error claim UsbClaimException usbInterface: "+ e.getLocalizedMessage());
				} catch (UsbException e) {
					log.error(this,"Error claim UsbException usbInterface: "+ e.getLocalizedMessage());
				} catch (UsbNotActiveException e) {
					log.error(this,"Error claim UsbNotActiveException usbInterface: "+ e.getLocalizedMessage());
				} catch (UsbDisconnectedException e) {
					log.error(this,"Error claim UsbDisconnectedException usbInterface: "+ e.getLocalizedMessage());
				}
			}
			
		}
		  // The control transfer goes through the device's default pipe and is addressed to this
		  // interface by its number in wIndex.
		  final UsbDevice device   = usbInterface.getUsbConfiguration().getUsbDevice();
		  final UsbControlIrp setup = device.createUsbControlIrp(
		      GET_REPORT_DESCRIPTOR_REQUESTTYPE,
		      GET_REPORT_DESCRIPTOR_REQUEST,
		      GET_REPORT_DESCRIPTOR_VALUE,
		      UsbUtil.unsignedShort(usbInterface.getUsbInterfaceDescriptor().bInterfaceNumber()));
		// Now send the request
		 byte[] descriptor = new byte[256];
		  
		  // The buffer length becomes the request length, so at most 256 bytes of the report
		  // descriptor are read.
		  setup.setData(descriptor);
		  try {
			// syncSubmit blocks until the transfer completes or throws, and a throw leaves bRc
			// false. Bytes 4 and 5 are then joined with byte 5 as the high byte: 0x10 at index 4
			// and 0x20 at index 5 give 0x2010, which is compared as an unsigned value with
			// info.getUsage().
			device.syncSubmit(setup);
		
			// byte order reversed for top short
			if( (UsbUtil.unsignedInt(UsbUtil.toShort(descriptor[5], descriptor[4]))) == info.getUsage()){
				 bRc = true;
			}
			
			// Logs the returned length and both candidate values, bytes 5:4 and bytes 2:1, next to
			// the configured usage.
			log.trace(this,"bytes returned:" + setup.getActualLength());
			log.trace(this,"usage:" + Integer.toHexString((UsbUtil.unsignedInt(UsbUtil.toShort(descriptor[5], descriptor[4]))))
					+", usage2:" + Integer.toHexString((UsbUtil.unsignedInt(UsbUtil.toShort(descriptor[2], descriptor[1]))))
					+ ", getUsage():" + Integer.toHexString(info.getUsage()));
			
		} catch (UsbException exception) {
			log.error(this,"Error getting report type descriptor: "+ exception.getMessage());
			bRc = false;
		}
		
		
		try {
			// The interface is released whatever the outcome, so the claim does not outlive the
			// check. A failed release is retried once, and errors from the retry are only logged.
			usbInterface.release();
		} catch (UsbException exception) {
			log.error(this,"Error releasing usbInterface: "+ Integer.toHexString(info.getUsage()) +",msg: "+ exception.getMessage());
			try{
				usbInterface.release();
			} catch (UsbClaimException e1) {
				log.error(this,"Error releasing usbInterface: "+ Integer.toHexString(info.getUsage()) +",msg: "+ e1.getMessage());
			} catch (UsbException e1) {
				log.error(this,"Error releasing usbInterface: "+ Integer.toHexString(info.getUsage()) +",msg: "+ e1.getMessage());
			} catch (UsbNotActiveException e1) {
				log.error(this,"Error releasing usbInterface: "+ Integer.toHexString(info.getUsage()) +",msg: "+ e1.getMessage());
			} catch (UsbDisconnectedException e1) {
				log.error(this,"Error releasing usbInterface: "+ Integer.toHexString(info.getUsage()) +",msg: "+ e1.getMessage());
			}
		}
		
		log.out(this,"validateUsage: "+ bRc);
		return bRc;
	}
	
	
	/*******************************************************************
	*** scanHub
	*******************************************************************/
	protected UsbInterface scanHub(UsbDevice theUsbDevice, DLSDeviceInfo info)
	{
		// Reset on every call, recursive ones included. The caller's loop recurses only while the
		// field is null, so a found interface is never cleared.
		theUsbInterface = null;
		 // See if we can find the device
		if (theUsbDevice.isConfigured()){
		    // Both the product ID and the vendor ID must equal the device descriptor's values.
		    if (	info.getProductId() == theUsbDevice.getUsbDeviceDescriptor().idProduct() &&
		    	    info.getVendorId() == theUsbDevice.getUsbDeviceDescriptor().idVendor()  ){
		    	List<?> interfaces = theUsbDevice.getActiveUsbConfiguration().getUsbInterfaces();    	
		    	
		    	log.trace(this,"Found product: "+ Integer.toHexString(info.getProductId()) +", vendor: "+ Integer.toHexString(info.getVendorId()));
		    	
		    	for(int i=0; i < interfaces.size(); i++){
		    		UsbInterface usbInterface = (UsbInterface)interfaces.get(i);
		    		if(DLSUsbQuery.HID_CLASS == usbInterface.getUsbInterfaceDescriptor().bInterfaceClass()){
		    			if(validateUsage(usbInterface, info)){
		    				// We got ours
		    				theUsbInterface = usbInterface;
		    				// Setting i to the size ends the loop at the first interface whose
		    				// usage validates.
		    				i = interfaces.size();
		    				log.trace(this,"Interface to product found.");
		    				
		    			}
		    		}
		    	}
		    }
		 }

		// Hub children are searched after the device itself, and the rest are skipped once a match
		// is found. The recursive return value is ignored because the result is in
		// theUsbInterface.
		if(theUsbDevice.isUsbHub()){
			List<?> devices = ((UsbHub) theUsbDevice).getAttachedUsbDevices();
			for(int i = 0; i < devices.size(); i++){
				if(theUsbInterface == null)
					scanHub((UsbDevice)devices.get(i), info);
			}
		}
		
		return theUsbInterface;
	}
	
	
	/*******************************************************************
	 
	*** Public Constructor and Methods
	 
	*******************************************************************/
	/**************************************************************************
	 *		 FUNCTION: findDevice()
	 *			
	 *		Returns: UsbInterface for us to access usb device
	 *
	 *		DESCRIPTION: Find our device based on vendor ID, product ID, and 
	 *					 HID usage ID.
	 *************************************************************************/
	public UsbInterface findDevice(DLSDeviceInfo info) throws DLSException
	{
		log.in(this,"findDevice");
		UsbServices		services = null;
		UsbHub        	theUsbHub = null;
		UsbInterface	usbInterface = null;
		// Collect our services
		try {
			
			log.trace(this,"gettingUsbServices");
			services = UsbHostManager.getUsbServices();

			log.trace(this,"gettingRootUsbHub");
			theUsbHub = services.getRootUsbHub();

		} catch (UsbException exception) {
			// Both failures become a DLSException with a distinct code, -2147483647 for a USB
			// error and -2147483646 for a SecurityException, so callers can tell them apart.
			throw new DLSException(-2147483647, exception.getMessage());
		} catch (java.lang.SecurityException exception) {
			throw new DLSException(-2147483646, exception.getMessage());
		}
		
		log.trace(this, "Scanning hub");
		// Returns null when no device in the tree matches.
		usbInterface = scanHub(theUsbHub, info);
		
		log.out(this,"findDevice returned: "+ (usbInterface != null));
		
		return usbInterface;
	}
}
