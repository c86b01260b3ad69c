package com.alrovel.jpos.interpretation;

/**
 * Firmware flasher on the scanner's separate USB HID flash interface. DLSScannerService opens it
 * under the logical name DLS-USB-Flash (that jpos.xml entry gives deviceBus USB and the usage of
 * the flash interface; the service copies vendor and product id from the scanner), claims it for
 * an update and sends the .DAT file through it record by record. The port comes from
 * DLSDevice.claim; the command lock and reply buffer from OEMScanner.
 *
 * Wire format.
 * Output reports (host to device), one HID SET_REPORT (Output, report ID 0) each:
 *   start    11 bytes 0x00 0x01 0x00 ... 0x00: enter firmware flash mode
 *   record   the record's bytes as given: one .DAT line with its CR LF, or the four NUL bytes that
 *            end the file
 *   reset    11 bytes 0x00 0x40 0x00 ... 0x00 (OEMCommands entry 1): restart with the new
 *            firmware; not answered
 * Input reports (device to host): byte 0 answers the start command or the record last sent, the
 * rest is padding: 0x06 (ACK) taken, 0x15 (NAK) send it again, 0x18 (CAN) or 0x07 (BEL) start the
 * file again. No answer within nRecordTimeout gives 0xFF (NRESP).
 */
public class DLSUSBFlash extends OEMScanner {

    protected static final byte[] startCmd = {0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    /**
     * @return the device's answer, ACK when it is ready for the records
     */
    public int startCommand() {
        return sendCommand(startCmd);
    }

    /**
     * @return the device's answer to the record
     */
    @Override
    public int sendRecord(String sRecord) {
        return sendCommand(sRecord.getBytes());
    }

    /**
     * @return the number of bytes sent
     */
    public int resetCommand() {
        return port.sendData(OEMCommands.commands.get(1));
    }

    protected int sendCommand(byte[] cmd) {
        log.in(this, "sendCommand");
        synchronized (lock) {
            response = null;
            port.sendData(cmd);
            try {
                if (response == null) {
                    lock.wait(nRecordTimeout);
                }
            } catch (InterruptedException ie) {
                log.trace(this, "Interrupt exception " + ie);
            }
            nResponse = (response == null) ? NRESP : response[0] & 0xFF;
        }
        log.out(this, "sendCommand: " + nResponse);
        return nResponse;
    }

    @Override
    public void onDataReceived(byte[] inBuf, int len) {
        synchronized (lock) {
            response = inBuf.clone();
            lock.notifyAll();
        }
    }
}
