/*
 * Stand-in for com.ibm.jusb.UsbPipeImp, the pipe base class of the javax.usb reference
 * implementation, which no registry serves. It holds only what
 * com.alrovel.jpos.transport.DLSUsbJavax calls on a pipe: open, close, isOpen, getUsbEndpoint,
 * and getUsbPipeOsImp().abortAllSubmissions(). syncSubmit(byte[]) and the other javax.usb.UsbPipe
 * members are left to the stand-in pipe that extends this class.
 */
package com.ibm.jusb;

import javax.usb.UsbEndpoint;
import javax.usb.UsbPipe;

public abstract class UsbPipeImp implements UsbPipe {

	/**
	 * The operating-system side of a pipe: the part that can cancel the submissions in progress.
	 */
	public interface UsbPipeOsImp {
		void abortAllSubmissions();
	}

	private final UsbEndpoint usbEndpoint;
	private final UsbPipeOsImp usbPipeOsImp;
	private volatile boolean open = false;

	public UsbPipeImp(UsbEndpoint usbEndpoint, UsbPipeOsImp usbPipeOsImp) {
		this.usbEndpoint = usbEndpoint;
		this.usbPipeOsImp = usbPipeOsImp;
	}

	public UsbEndpoint getUsbEndpoint() {
		return usbEndpoint;
	}

	public UsbPipeOsImp getUsbPipeOsImp() {
		return usbPipeOsImp;
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}
}
