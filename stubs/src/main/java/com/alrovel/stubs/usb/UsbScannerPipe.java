/*
 * Stand-in for the javax.usb pipe of an interrupt-IN endpoint of the USB scanner that
 * UsbScannerServices presents (a device, not rebuilt). The input reports the device sends wait in
 * a queue until DLSUsbJavax's reader takes them with syncSubmit(byte[]); aborting the submissions
 * (ReadData.stop) or unplugging the device makes the read in progress throw. The other UsbPipe
 * members are not called.
 */
package com.alrovel.stubs.usb;

import com.ibm.jusb.UsbPipeImp;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import javax.usb.UsbAbortException;
import javax.usb.UsbControlIrp;
import javax.usb.UsbEndpoint;
import javax.usb.UsbException;
import javax.usb.UsbIrp;
import javax.usb.event.UsbPipeListener;

public class UsbScannerPipe extends UsbPipeImp {

    /** Put in the queue to end the read in progress. */
    private static final byte[] ABORT = new byte[0];

    private final LinkedBlockingQueue<byte[]> reports;

    UsbScannerPipe(UsbEndpoint endpoint) {
        this(endpoint, new LinkedBlockingQueue<>());
    }

    private UsbScannerPipe(UsbEndpoint endpoint, LinkedBlockingQueue<byte[]> reports) {
        super(endpoint, () -> reports.add(ABORT));
        this.reports = reports;
    }

    /** Opens the pipe; what an earlier user left unread is dropped. */
    @Override
    public void open() {
        reports.clear();
        super.open();
    }

    /** An input report of the device; only an open pipe polls the endpoint for it. */
    void deliver(byte[] report) {
        if (isOpen()) {
            reports.add(report);
        }
    }

    /** The device is gone: the read in progress fails. */
    void disconnect() {
        if (isOpen()) {
            reports.add(ABORT);
        }
    }

    /** Waits for the next input report and copies it into data. */
    @Override
    public int syncSubmit(byte[] data) throws UsbException {
        byte[] report;
        try {
            report = reports.take();
        } catch (InterruptedException e) {
            throw new UsbAbortException("interrupted");
        }
        if (report == ABORT) {
            throw new UsbAbortException("submission aborted");
        }
        System.arraycopy(report, 0, data, 0, Math.min(report.length, data.length));
        return report.length;
    }

    // not called

    @Override
    public boolean isActive() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UsbIrp asyncSubmit(byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void syncSubmit(UsbIrp irp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void asyncSubmit(UsbIrp irp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void syncSubmit(List list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void asyncSubmit(List list) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void abortAllSubmissions() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UsbIrp createUsbIrp() {
        throw new UnsupportedOperationException();
    }

    @Override
    public UsbControlIrp createUsbControlIrp(byte bmRequestType, byte bRequest, short wValue, short wIndex) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addUsbPipeListener(UsbPipeListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeUsbPipeListener(UsbPipeListener listener) {
        throw new UnsupportedOperationException();
    }
}
