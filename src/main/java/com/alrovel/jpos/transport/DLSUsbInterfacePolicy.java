/*
 * Supplies a javax.usb interface policy that forces every interface claim it is passed to.
 */
package com.alrovel.jpos.transport;

import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;

public class DLSUsbInterfacePolicy
        implements UsbInterfacePolicy {

    @Override
    public boolean forceClaim(UsbInterface usbInterface) {
        // True for every interface, so claims go ahead even if another driver holds it.
        return true;
    }
}
