/*
 * Extends the inherited service contract with a readable and writable device number, and
 * redeclares item data as a byte array.
 */
package jpos.services;

import jpos.JposException;

public interface PortalScannerService113 extends PortalScannerService112 {

    int getDeviceNumber() throws JposException;

    void setDeviceNumber(int deviceNumber) throws JposException;

    @Override
    byte[] getItemData() throws JposException;

}
