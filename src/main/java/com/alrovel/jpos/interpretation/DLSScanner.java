package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.Branding;
import com.alrovel.jpos.common.DLSCConfig;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.LabelParser;
import com.alrovel.jpos.common.LabelRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * Base class for JavaPOS scanner devices.
 *
 */

public abstract class DLSScanner extends DLSDevice implements ScannerConst {
	// Common constants that apply to serial scanners
	public static final int ACK	 = 0x06;	
	public static final int NAK	 = 0x15;	
	public static final int CAN	 = 0x18;				
	public static final int BEL	 = 0x07;			
	
	public static final int UNKWN = 0xEF;	// invalid response
	public static final int NRESP = 0xFF;	// No response from scanner

	/**
	 * The scanner's command timeout length
	 */
	public int nRecordTimeout = nTimeout;	

	// The scanner's response value
	protected int nResponse = 0;											
	
	// The configuration for scanner
	protected DLSScannerConfig scannerConfig = null;						
		
	// List of subscribers to LabelReceived events
	protected ArrayList<Object> labelReceivedListeners = new ArrayList<Object>();
	
	// List of subscribers to ItemReceived events
	protected ArrayList<Object> itemReceivedListeners = new ArrayList<Object>();
	
	// List of subscribers to SystemDataReceived events
	protected ArrayList<Object> systemDataReceivedListeners = new ArrayList<Object>();
	
	/**
	 * If true, cooked data is sent by the scanner along with notification of the
	 * associated event
	 */
	protected boolean bSendCookedData = false;

	/**
	 * If true, converts binary coded decimal into ASCII
	 */
	protected boolean bConvertBCDtoASCII = true;
	
	private static final Logger m_log = LogManager.getLogger(DLSScanner.class);
	
	/**
	 * Opens the specified device, identified by its logical name
	 * @param strLogicalName The scanner's logical name in jpos.xml
	 * @throws DLSException
	 */
	@Override
	public void open(String strLogicalName) throws DLSException {
		m_log.trace("open (in): " + strLogicalName);
		// The base device must be open before the scanner configuration for the same logical name
		// is loaded. A fresh configuration object replaces any earlier one on every open.
		super.open(strLogicalName);
		scannerConfig = new DLSScannerConfig();
		scannerConfig.loadConfiguration(strLogicalName);
		m_log.trace("open (out)"); 
	}

	/**
	 * Enables beeps by sending the beep enable command to the scanner.
	 * @throws DLSException
	 */
	public abstract void enableBeep() throws DLSException;
	
	/**
	 * Disables beeps by sending the beep disable command to the scanner.
	 * @throws DLSException
	 */
	public abstract void disableBeep() throws DLSException;
	
	/**
	 * Claims exclusive access to this scanner
	 */
	@Override
	public void claim(long lTimeout) throws DLSException  {
		m_log.trace("claim (in): " +Long.toString(lTimeout));	
		// The device is claimed before any configuration is sent to it.
		super.claim(lTimeout);
		
		Branding oBr = Branding.getInstance();
		// The property name depends on the branding prefix, and the option is off unless set.
		String sProp = "com." + oBr.getBrandingPrefix() + ".jpos.interpretation.autoLoadConfig";	
		DLSProperties options = DLSProperties.getInstance();
		String sBus = info.getDeviceBus();
		
		// Only do the following for USB scanners
		if (sBus != null && sBus.contains("USB")) {
			// The configuration is pushed and read back only when the bus is USB, the option is on
			// and the device info asks for configuration on claim. Otherwise claim leaves the
			// scanner settings untouched.
			if ( options.get(sProp, false)) {
				if (info.getConfigOnClaim()) {
					updateConfiguration();
					reportConfiguration();
				}
			}
		}
		m_log.trace("claim (out)");	
	}
	
	/**
	 * Updates the scanner's configuration
	 * @throws DLSException
	 */
	public abstract void updateConfiguration() throws DLSException;

	/**
	 * Reports the scanner's current configuration
	 * @return The current configuration
	 * @throws DLSException
	 */
	public abstract DLSScannerConfig reportConfiguration() throws DLSException;
		
	/**
	 * Sends a record to the scanner
	 * @param strRecord The record to send to the scanner
	 * @return NAK if the record is not sent to the scanner or 
	 *  ACK if the record was sent successfully
	 */
	public abstract int sendRecord(String strRecord);
	
	/**
	 * Returns the DLSCConfig object of this scanner obtained from the jpos.xml file.
	 * This function simply returns a protected member of DLSScanner without any
	 * other verification.
	 */		
	@Override
	public DLSCConfig getConfiguration() {
		// Returns null until open has been called.
		return scannerConfig;
	}

	/**
	 * Sets the baud rate used for firmware transfers
	 */
	public void setFirmwareBaudRate() {
	}
	
	/**
	 * Restores the baud rate.
	 */
	public void restoreBaudRate() {
	}

	/**
	 * Sends a message to the scanner and waits for ACK/NAK
	 * @param strMessage The message to send to the scanner
	 * @return NAK if the message is not sent to the scanner or 
	 *  ACK if the message was sent successfully
	 */
	public int sendMessage(String strMessage) {
		return sendMsg(strMessage);
	}
	
	/**
	 * Returns the scanner configuration.
	 * This function is an alias for getConfiguration.
	 * @return The scanner configuration object
	 */
	public DLSScannerConfig getScannerConfig() {	
		return scannerConfig;
	}	
		
	/**
	 * @return true if the firmware version can be compared.
	 */
	public boolean getCanCompareFirmwareVersion() {
		
		// scannerConfig is null until open has been called
		
		if (scannerConfig == null) {			
			return false;		
		}
		return scannerConfig.getCanCompareFirmwareVersion();		
	}
	
	/**
	 *  Returns whether the image file should be deleted after an image is 
	 *  captured. 
	 */
	public boolean getDeleteImageFileAfterRead()throws JposException {
		// Unlike the capability getters, this has no null check, so it must not be called before
		// open. The same holds for the setter below.
		return scannerConfig.getDeleteImageFileAfterRead();
	}
	
	/**
	 *  Sets whether the image file should be deleted after an image is 
	 *  captured. 
	 */
	public void setDeleteImageFileAfterRead(boolean bDeleteAfterImageFileRead)  {
		m_log.trace("setDeleteImageFileAfterRead (in): " +bDeleteAfterImageFileRead);	
		scannerConfig.setDeleteImageFileAfterRead(bDeleteAfterImageFileRead);
		m_log.trace("setDeleteAfterImageFileRead (out)");	

	}
	
	/**
	 * @return true if the firmware can be updated.
	 */
	public boolean getCanUpdateFirmware() {
		
		// scannerConfig is null until open has been called
		
		if (scannerConfig == null) {			
			return false;		
		}
		return scannerConfig.getCanUpdateFirmware();		
	}
	
	/**
	 * Helper function to remove the barcode identifier and 
	 * trailing byte from scanner input
	 * @param inBuf Buffer containing barcode with leading/trailing cruft
	 * @param offset Starting position of barcode inside buffer
	 * @return Barcode with no leading/trailing cruft
	 */
	protected byte[] extractBarcodeLabel(byte[] inBuf, int offset) {
		// Keeps the bytes from offset up to, but not including, the last byte. For a 10-byte
		// buffer with offset 2, the result is 7 bytes copied from indexes 2 to 8. A buffer shorter
		// than offset + 1 gives a negative size and throws NegativeArraySizeException.
		byte[] buf = new byte[inBuf.length - 1 - offset];
		
		System.arraycopy(inBuf, offset, buf, 0, inBuf.length - (1 + offset));
		
		return buf;
	}
	
	/**
	 * Looks up the barcode type according to the 
	 * identifier supplied by the scanner
	 * @param identifier The barcode identifier
	 * @return A corresponding LabelRow or null if not found
	 */
	protected LabelRow extractBarcodeType(byte[] identifier) {
		String decodeType = info.getDecodingType();
		LabelParser labelParser = LabelParser.getInstance();
		LabelRow labelRow = null;
		
		labelParser.setDecodeType(decodeType);
		labelRow = labelParser.extractBarcodeType(identifier);
		
		// The full identifier is tried first. On a miss, an identifier longer than two bytes is
		// retried with its first two bytes and then its first byte. One of two bytes or fewer is
		// retried with its first byte only, since its two-byte prefix would repeat the full
		// lookup. An empty identifier that misses throws ArrayIndexOutOfBoundsException here.
		if (labelRow == null) {
			byte[] oneByteIdentifier = { identifier[0] };
			
			if (identifier.length > 2) {
				byte[] twoByteIdentifier = { identifier[0], identifier[1] };
				
				labelRow = labelParser.extractBarcodeType(twoByteIdentifier);
			}
			else
				labelRow = labelParser.extractBarcodeType(oneByteIdentifier);
			
			if (labelRow == null && identifier.length > 2)
				labelRow = labelParser.extractBarcodeType(oneByteIdentifier);
		}
		
		return labelRow;
	}

	/**
	 * Milliseconds to wait for the device's answer to one firmware record.
	 */
	public int getRecordTimeout() {
		return nRecordTimeout;
	}

	/**
	 * The statistics for the firmware comparison; scanners that keep their last result return it
	 * without asking the device again.
	 */
	public Hashtable returnStatistics() throws DLSException {
		return new Hashtable(getStatistics());
	}

	/**
	 * A UPC/EAN label longer than its plain symbology carries a supplement.
	 * @return the supplemental type, or nType unchanged
	 */
	protected int supplementType(int nType, int labelLength) {
		switch (nType) {
			case SCAN_SDT_UPCA:
				return labelLength > 12 ? SCAN_SDT_UPCA_S : nType;
			case SCAN_SDT_UPCE:
				return labelLength > 8 ? SCAN_SDT_UPCE_S : nType;
			case SCAN_SDT_EAN8:
				return labelLength > 8 ? SCAN_SDT_EAN8_S : nType;
			case SCAN_SDT_EAN13:
				return labelLength > 13 ? SCAN_SDT_EAN13_S : nType;
			default:
				return nType;
		}
	}

	/**
	 * Looks up the UPOS symbology of the two identifier bytes in front of a label.
	 * @return the UPOS symbology, or 0 (unknown) if the identifier is not found
	 */
	protected int extractBarcodeType(byte b1, byte b2) {
		LabelRow labelRow = extractBarcodeType(new byte[] { b1, b2 });
		return labelRow == null ? SCAN_SDT_UNKNOWN : labelRow.getUPOSID();
	}

	/**
	 * Subscribes a supplied listener to receive LabelReceivedEvents.
	 * @param drl The listener to subscribe to the event
	 */	
	public void addLabelReceivedListener(LabelReceivedListener drl) {
		m_log.trace("addLabelReceivedListener (in)");
		labelReceivedListeners.add(drl);		
		m_log.trace("addLabelReceivedListener (out)");
	}

	/**
	 * Unsubscribes a given listener from the LabelReceivedEvent notifications
	 * @param drl The listener to unsubscribe from the event
	 */
	public void removeLabelReceivedListener(LabelReceivedListener drl) {
		m_log.trace("removeLabelReceivedListener (in)");
		labelReceivedListeners.remove(drl);		
		m_log.trace("removeLabelReceivedListener (out)");
	}

	/**
	 * Subscribes a supplied listener to receive ItemReceivedEvents.
	 * @param drl The listener to subscribe to the event
	 */	
	public void addItemReceivedListener(ItemReceivedListener drl) {
		m_log.trace("addItemReceivedListener (in)");
		itemReceivedListeners.add(drl);		
		m_log.trace("addItemReceivedListener (out)");
	}

	/**
	 * Unsubscribes a given listener from the ItemReceivedEvent notifications
	 * @param drl The listener to unsubscribe from the event
	 */
	public void removeItemReceivedListener(ItemReceivedListener drl) {
		m_log.trace("removeItemReceivedListener (in)");
		itemReceivedListeners.remove(drl);
		m_log.trace("removeItemReceivedListener (out)");
	}
	
	/**
	 * Subscribes a supplied listener to receive SystemDataReceivedEvents.
	 * @param drl The listener to subscribe to the event
	 */	
	public void addSystemDataReceivedListener(SystemDataReceivedListener drl) {
		m_log.trace("addSystemDataReceivedListener (in)");
		systemDataReceivedListeners.add(drl);
		m_log.trace("addSystemDataReceivedListener (out)");
	}

	/**
	 * Unsubscribes a given listener from the SystemDataReceivedEvent notifications
	 * @param drl The listener to unsubscribe from the event
	 */
	public void removeSystemDataReceivedListener(SystemDataReceivedListener drl) {
		m_log.trace("removeSystemDataReceivedListener (in)");
		systemDataReceivedListeners.remove(drl);
		m_log.trace("removeSystemReceivedListener (out)");
	}

	/**
	 * Fires an event to all label received listeners.
	 * Such an event is fired whenever a barcode is read from the scanner.
	 * @param rawLabel The raw label of the barcode
	 * @param decodeLabel The decode label of the barcode
	 * @param nType The type of the barcode
	 */
	protected void fireLabelReceivedEvent(byte[] rawLabel, byte[] decodeLabel, int nType) {
		m_log.trace("fireLabelReceivedEvent (in)");
		byte[] rawLabelData, decodeLabelData;
		byte prefix = info.getDataPrefix();
		byte suffix = info.getDataSuffix();
		
		// Handle prefices and suffices
		if (prefix != (byte)0 && suffix != (byte)0){
			rawLabelData = new byte[rawLabel.length + 2];
			decodeLabelData = new byte[decodeLabel.length + 2];
			
			System.arraycopy(rawLabel, 0, rawLabelData, 1, rawLabel.length);
			System.arraycopy(decodeLabel, 0, decodeLabelData, 1, decodeLabel.length);
			
			rawLabelData[0] = prefix;
			decodeLabelData[0] = prefix;
			
			rawLabelData[rawLabel.length + 1] = suffix;
			decodeLabelData[decodeLabel.length + 1] = suffix;
		}
		else if (prefix == (byte)0 && suffix == (byte)0){
			rawLabelData = new byte[rawLabel.length];
			decodeLabelData = new byte[decodeLabel.length];
			
			System.arraycopy(rawLabel, 0, rawLabelData, 0, rawLabel.length);
			System.arraycopy(decodeLabel, 0, decodeLabelData, 0, decodeLabel.length);
		}
		else {
			rawLabelData = new byte[rawLabel.length + 1];
			decodeLabelData = new byte[decodeLabel.length + 1];
			
			if (prefix != (byte)0) {
				System.arraycopy(rawLabel, 0, rawLabelData, 1, rawLabel.length);
				System.arraycopy(decodeLabel, 0, decodeLabelData, 1, decodeLabel.length);
				rawLabelData[0] = prefix;
				decodeLabelData[0] = prefix;
			}
			else {
				System.arraycopy(rawLabel, 0, rawLabelData, 0, rawLabel.length);
				System.arraycopy(decodeLabel, 0, decodeLabelData, 0, decodeLabel.length);
				rawLabelData[rawLabel.length] = suffix;
				decodeLabelData[decodeLabel.length] = suffix;
			}
		}

		// The enumeration walks a copy of the list, so a listener removed meanwhile (a release on
		// the application's thread) does not end the reading thread with
		// ConcurrentModificationException. The cast is sound only because the add methods accept
		// nothing but this listener type.
		Enumeration<Object> e = Collections.enumeration(new ArrayList<Object>(labelReceivedListeners));
		LabelReceivedListener listener;
		while (e.hasMoreElements()) {
			listener = (LabelReceivedListener)e.nextElement();
			listener.onLabelReceived(rawLabelData, decodeLabelData, nType);
		}
		m_log.trace("fireLabelReceivedEvent (out)");
	}

	/**
	 * Fires an event to all item listeners.
	 * Such an event is fired whenever item data is received from the scanner.
	 * @param rawItemData The data itself
	 */
	protected void fireItemReceivedEvent(byte[] rawItemData) {
		m_log.trace("fireItemReceivedEvent (in)");
		Enumeration<Object> e = Collections.enumeration(new ArrayList<Object>(itemReceivedListeners));
		ItemReceivedListener listener;
		while (e.hasMoreElements()) {
			listener = (ItemReceivedListener)e.nextElement();
			listener.onItemReceived(rawItemData);
		}
		m_log.trace("fireItemReceivedEvent (out)");
	}

	/**
	 * Fires an event to all system data listeners.
	 * Such an event is fired whenever system data is received from the scanner.
	 * @param rawSystemData The data itself
	 */
	protected void fireSystemDataReceivedEvent(byte[] rawSystemData) {
		m_log.trace("fireItemReceivedEvent (in)");
		Enumeration<Object> e = Collections.enumeration(systemDataReceivedListeners);
		SystemDataReceivedListener listener;
		while (e.hasMoreElements()) {
			listener = (SystemDataReceivedListener)e.nextElement();
			listener.onSystemDataReceived(rawSystemData);
		}
		m_log.trace("fireItemReceivedEvent (out)");
	}
	
	/**
	 * Splits inbound data into its ETX-terminated messages, keeping only
	 * printable ASCII characters.
	 * @param inBuf A message buffer that represents all data that was received
	 * @return The messages contained in the buffer
	 */
	public String[] splitMessage(byte[] inBuf) {
		String str = "";
		StringBuilder oSb = new StringBuilder();

		// Bytes are signed, so values of 0x80 and above are negative and fail the printable check
		// below. Each buffer in msgList is also changed in place, with ETX turned into a comma.
		parseMessages(inBuf, (byte) 0x03);

		Iterator<?> itr = msgList.iterator();
		while (itr.hasNext()) {
			byte[] buf = (byte[]) itr.next();
			for (int i=0; i<buf.length; i++) {
				// ETX becomes the message separator
				buf[i] = (byte) (buf[i] == 0x03 ? ',' : buf[i]);
				if (buf[i] >= 0x20 && buf[i] <= 0x7E)
					oSb.append((char)buf[i]);
			}
		}	
		// Commas in the scanner data also split messages. Trailing empty strings are dropped by
		// split, and input with no printable bytes returns a single empty string.
		str = oSb.toString();
		bs.reset();
		// Cleared after reading so the next call does not return these messages again.
		msgList.clear();
		return(str.split(","));
	}

	/**
	 * Logs results of SOH command response.  SOH results message format:
	 * [STX] devicename:status [ETX]
	 * @param sohBuf
	 * @throws DLSException 
	 */
	protected void logHealthCheck(byte[] sohBuf) throws DLSException {
		String str = ""; // Convert the byte values to string characters
		String strDevice = "";
		String strResp = "";
		StringBuilder oSb = new StringBuilder();
		
		m_log.trace("logHealthCheck (in)");	
		
		// An entry runs from STX (0x02) to ETX (0x03), with the device code as its first character
		// and the status after it. An STX with no later ETX, including one in the last byte, runs
		// past the end and throws ArrayIndexOutOfBoundsException.
		for (int i=0; i<sohBuf.length; i++) {
			if (sohBuf[i] == 0x02) {
				i++;
				str = "";
				oSb.setLength(0);
				while (sohBuf[i] != 0x03) {
					oSb.append((char)sohBuf[i]);
					i++;
				}
				str = oSb.toString();

				if (str.length() > 1) { // must be > 1, otherwise no device name or no status in output
					switch (str.charAt(0)) {
					case 'c':
						m_log.info("logHealthCheck: camera=" + str.substring(1));
						strDevice = "Camera";
						break;
					case 'd':
						m_log.info("logHealthCheck: display=" + str.substring(1));
						strDevice = "Display";
						break;
					case 'e':
						m_log.info("logHealthCheck: EAS=" + str.substring(1));
						strDevice = "EAS";
						break;
					case 'h':
						m_log.info("logHealthCheck: H laser=" + str.substring(1));
						strDevice = "Horizontal Laser";
						break;
					case 'm':
						m_log.info("logHealthCheck: motor=" + str.substring(1));
						strDevice = "motor";
						break;
					case 's':
						m_log.info("logHealthCheck: scale=" + str.substring(1));
						strDevice = "Scale";
						break;
					case 'v':
						m_log.info("logHealthCheck: V laser=" + str.substring(1));
						strDevice = "Vertical Laser";
						break;
					default:
						m_log.info("logHealthCheck: unknown=" + str.substring(1));
						break;
					}
					strResp = str.substring(1);
					// error if "FAIL"
					if (strResp.equals("FAIL")) {
						m_log.error("logHealthCheck: Device error in check health: "+ strDevice);
						throw new DLSException (-2147483639, "Scanner: " + strDevice);
					}
				}
			}
		}
		
		m_log.trace("logHealthCheck (out)");	
		
	}
	
	/**
	 * Called by the device layer when the status changes.  Most likely
	 * updates generated by the DLSDevice and its sub-classes.
	 */
	public void onStatusUpdate(int nStatus) {

		m_log.trace("onStatusUpdate (in)");		
		
		// Listeners hear the status before the reattach or removal handling runs.
		fireDeviceStatusEvent(nStatus);
		
		switch (nStatus) {
			case JposConst.JPOS_SUE_POWER_ONLINE:
				onDeviceReattached();
				break;

			case JposConst.JPOS_SUE_POWER_OFF_OFFLINE:
				onDeviceRemoved();
				break;

			default:
				break;
	  }
		
		m_log.trace("onStatusUpdate (out)");		
		
	}

} // DLSScanner
