/*
 * Finds the USB HID interface that matches a DLSDeviceInfo. findDevice takes the root hub from the
 * host services and hands it to scanHub, which walks devices depth-first, checks vendor and
 * product IDs and passes each HID-class interface of a match to validateUsage. validateUsage
 * claims the interface, reads its HID report descriptor with a control transfer, compares the
 * usage bytes with the expected usage and releases the interface again. The first match is kept in
 * theUsbInterface, which scanHub also uses to stop the walk early, and findDevice returns that
 * interface unclaimed.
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

public class DLSUsbQuery 
{
	protected DLSLogManager log = DLSLogManager.getInstance();
	

    
	/**
	 * USB interface class code for HID; only interfaces of this class are checked for usage.
	 */
	protected static final byte HID_CLASS = 3;
	
	public static final byte HID_DESCRIPTOR_TYPE_REPORT = 0x22;
	/**
	 * Standard GET_DESCRIPTOR request to an interface; the high byte of
	 * GET_REPORT_DESCRIPTOR_VALUE is HID_DESCRIPTOR_TYPE_REPORT, with descriptor index 0 in the
	 * low byte.
	 */
	public static final byte GET_REPORT_DESCRIPTOR_REQUESTTYPE = (byte)0x81;
	public static final byte GET_REPORT_DESCRIPTOR_REQUEST = 0x06;
	public static final short GET_REPORT_DESCRIPTOR_VALUE = 0x2200;

	/**
	 * Returns true only when the report descriptor was read and its usage matches info; the
	 * interface is released on every path, so the caller must claim it again.
	 */
	protected boolean validateUsage(UsbInterface usbInterface, DLSDeviceInfo info)
	{
		boolean bRc = false;
		log.in(this, "validateUsage");

        String strInterface = "";
        
        try 
		{
            // The interface string is only logged; failing to read it does not stop validation.
            strInterface = usbInterface.getInterfaceString();
            log.log(this, "validateUsage: " + strInterface);
		} catch (UsbException e) 
		{
			log.error(this, "validateUsage: " + e.getMessage());
		} catch (UnsupportedEncodingException f) 
		{
			log.error(this, "validateUsage: " + f.getMessage());
		} catch (UsbDisconnectedException g)
		{
			log.error(this, "validateUsage: " + g.getMessage());
		}
    	    	
		try 
		{
		    // A leftover claim is released first so the claim below can succeed.
		    if (usbInterface.isClaimed()) {
			try {
			    usbInterface.release();
			} catch (UsbClaimException ex) {
			    log.error(this, "Error release UsbClaimException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbException ex) {
			    log.error(this, "Error release UsbException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbNotActiveException ex) {
			    log.error(this, "Error release UsbNotActiveException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbDisconnectedException ex) {
			    log.error(this, "Error UsbDisconnectedException usbInterface: " + ex.getLocalizedMessage());
			}
		    }
		    usbInterface.claim(new DLSUsbInterfacePolicy());
		} 
		catch (UsbException e) {
		    log.error(this, "Error claiming usbInterface: " + e.getMessage());

		    // When the claim fails because the interface is already claimed, release and retry
		    // once; errors here are only logged.
		    if (e.getMessage().contains("claimed")) {
			try {
			    usbInterface.release();
			} catch (UsbClaimException ex) {
			    log.error(this, "Error release UsbClaimException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbException ex) {
			    log.error(this, "Error release UsbException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbNotActiveException ex) {
			    log.error(this, "Error release UsbNotActiveException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbDisconnectedException ex) {
			    log.error(this, "Error UsbDisconnectedException usbInterface: " + ex.getLocalizedMessage());
			}
			
			try {
			    usbInterface.claim(new DLSUsbInterfacePolicy());
			} catch (UsbClaimException ex) {
			    log.error(this, "Error claim UsbClaimException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbException ex) {
			    log.error(this, "Error claim UsbException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbNotActiveException ex) {
			    log.error(this, "Error claim UsbNotActiveException usbInterface: " + ex.getLocalizedMessage());
			} catch (UsbDisconnectedException ex) {
			    log.error(this, "Error claim UsbDisconnectedException usbInterface: " + ex.getLocalizedMessage());
			}

		    }
		}

        // Runs even if every claim failed, so the descriptor request is still attempted.
        UsbDevice usbDevice = usbInterface.getUsbConfiguration().getUsbDevice();
        
        // wIndex is this interface's number, so the report descriptor comes from the interface
        // being checked.
        UsbControlIrp irp = usbDevice.createUsbControlIrp(GET_REPORT_DESCRIPTOR_REQUESTTYPE,GET_REPORT_DESCRIPTOR_REQUEST,GET_REPORT_DESCRIPTOR_VALUE,UsbUtil.unsignedShort(usbInterface.getUsbInterfaceDescriptor().bInterfaceNumber()));
        // 256 bytes; only indexes 1, 2, 4 and 5 are read below.
        byte descriptor[] = new byte[256];
        irp.setData(descriptor);
        
        try 
		{
        		// sync submit so the descriptor is filled in before it is read
    			usbDevice.syncSubmit(irp);
    			// Usage is little-endian at bytes 4 and 5, e.g. descriptor[4]=0x34 and
    			// descriptor[5]=0x12 give 0x1234, which must equal info.getUsage().
    			short usage = UsbUtil.toShort(descriptor[5],descriptor[4]);
    			short usage2 = UsbUtil.toShort(descriptor[2],descriptor[1]);
    			// Compared unsigned, so a usage such as 0xFF00 stays 65280 rather than a negative
    			// short.
    			if (UsbUtil.unsignedInt(usage) == info.getUsage()) {
    				bRc = true;
    			} 
    			log.trace(this, "bytes returned:" + irp.getActualLength());
    			log.trace(this, "usage:" + Integer.toHexString(UsbUtil.unsignedInt(usage)) + ", usage2:" + Integer.toHexString(UsbUtil.unsignedInt(usage2)) + ", getUsage():" + Integer.toHexString(info.getUsage()));
		} catch (UsbException e) 
		{
			log.error(this, "Error getting report type descriptor: " + e.getMessage());
			bRc = false;
		}
        
        
        
        
        // A release failing with UsbException is retried once; any second failure is logged and
        // bRc is unchanged.
        try {
			usbInterface.release();
		} catch (UsbException e) {
			log.error(this, "Error releasing usbInterface: " + Integer.toHexString(info.getUsage()) + ",msg: " + e.getMessage());
			try {
			    usbInterface.release();
			} catch (UsbClaimException ex) {
			    log.error(this, "Error releasing usbInterface: " + Integer.toHexString(info.getUsage()) + ",msg: " + ex.getMessage());
			} catch (UsbException ex) {
			    log.error(this, "Error releasing usbInterface: " + Integer.toHexString(info.getUsage()) + ",msg: " + ex.getMessage());
			} catch (UsbNotActiveException ex) {
			    log.error(this, "Error releasing usbInterface: " + Integer.toHexString(info.getUsage()) + ",msg: " + ex.getMessage());
			} catch (UsbDisconnectedException ex) {
			    log.error(this, "Error releasing usbInterface: " + Integer.toHexString(info.getUsage()) + ",msg: " + ex.getMessage());
			}
		}


		log.out(this, "validateUsage: " + bRc);
		return bRc;
	}

	/**
	 * Result of the current scan; recursive scanHub calls report a match through this field rather
	 * than through their return value.
	 */
	protected UsbInterface theUsbInterface = null;
	
	/**
	 * Checks this device, then each child if it is a hub; returns the first validated interface
	 * found or null.
	 */
	protected UsbInterface scanHub(UsbDevice usbDevice, DLSDeviceInfo info) 
	{
		// Each recursive call also resets this, which is harmless because children are scanned
		// only while it is still null.
		theUsbInterface = null;

		if (usbDevice.isConfigured()) 
		{
            int nProductId = UsbUtil.unsignedInt(usbDevice.getUsbDeviceDescriptor().idProduct());
            int nVendorId = UsbUtil.unsignedInt(usbDevice.getUsbDeviceDescriptor().idVendor()); 

            // Both IDs must match; the descriptor values are converted unsigned so IDs at or above
            // 0x8000 compare correctly.
            if (info.getProductId() == nProductId && info.getVendorId() == nVendorId) 
            {
                List interfaces = usbDevice.getActiveUsbConfiguration().getUsbInterfaces();
                log.trace(this, "Found product: " + Integer.toHexString(info.getProductId()) + ", vendor: " + Integer.toHexString(info.getVendorId()));

                for (int i = 0; i < interfaces.size(); i++) 
                {
                    UsbInterface usbInterface = (UsbInterface)interfaces.get(i);

                    if(HID_CLASS == usbInterface.getUsbInterfaceDescriptor().bInterfaceClass()) 
                    {
                    	if(validateUsage(usbInterface, info)) 
                    	{
                    		theUsbInterface = usbInterface;
                    		// Ends the interface loop at the first interface whose usage
                    		// validates.
                    		i = interfaces.size();
                    		log.trace(this, "Interface to product found.");
                    	}
                    }
                }
            }
		}
		// Runs for unconfigured devices too, so hubs, including the virtual root hub, are always
		// descended into.
		if (usbDevice.isUsbHub()) 
        {
			UsbHub usbHub = (UsbHub) usbDevice;

			// recurse into subordinate devices
			List devices = usbHub.getAttachedUsbDevices();

			for (int i = 0; i < devices.size(); i++) 
            {
				// Once a match is set, the remaining children are skipped.
				if (theUsbInterface == null) 
                {
                    scanHub((UsbDevice)devices.get(i), info);
				}
			}
		}

		return theUsbInterface;
	}
	
	//-------------------------------------------------------------------------
	// findDevice
	//-------------------------------------------------------------------------
	public UsbInterface findDevice(DLSDeviceInfo info) throws DLSException
	{
		// Throws DLSException only when host services or the root hub cannot be obtained; no
		// matching device yields null.
		log.in(this, "findDevice");
		UsbServices usbServices = null;
		UsbHub virtualRootHub = null;
		UsbInterface usbInterface = null;

		try 
		{
    		log.trace(this, "gettingUsbServices");
		    usbServices = UsbHostManager.getUsbServices();
    		log.trace(this, "gettingRootUsbHub");
		    virtualRootHub = usbServices.getRootUsbHub();
		} 
		catch (UsbException e) 
		{
			// UsbException and SecurityException are mapped to different error codes so callers
			// can tell them apart.
			throw new DLSException(-2147483647, e.getMessage());
		} 
		catch (SecurityException e) 
		{
			throw new DLSException(-2147483646, e.getMessage());
		}
		
		// Scan through the devices attached to the virtual root hub.
		// this may be recursive if we have hubs that have hubs.
		log.trace(this, "Scanning hub");
		usbInterface = scanHub(virtualRootHub, info);
		
		log.out(this, "findDevice returned: " + (usbInterface!= null) );
		return usbInterface;
	}
}
