package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.Branding;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.DLSState;
import com.alrovel.jpos.common.DLSStatistics;
import com.alrovel.jpos.common.LabelRow;
import com.alrovel.jpos.service.DLSScannerService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the interpreter for communication with a Portal Scanner.
 */
public class DLSPortalScanner extends DLSScanner {

	/**
	 * Current Position in the buffer. Not used because all DataEvents are complete
	 * messages.
	 */
	protected int CMD_POS = 0;

	/**
	 * definition of the enable string used to enable scanning
	 */
	protected static final String ENABLE_CMD = "e\u0004";
	protected static final byte ENABLE_CMD_BYTE = (byte) 'e';

	/**
	 * Command used to enable the beep.
	 */
	protected static final String ENABLE_BEEP_CMD = "b";

	/**
	 * definition of the disable string used to disable scanning
	 */
	protected static final String DISABLE_CMD = "d\u0001";
	protected static final byte DISABLE_CMD_BYTE = (byte) 'd';

	/**
	 * command send when sleep is to be turned on
	 */
	protected static final String SLEEP_CMD = "z";
	
	/**
	 * command send when shutdown is to be turned on
	 */
	protected static final String SHUTDOWN_CMD = "o";

	protected static final String POS_CONNECTED_MSG_CMD = "a";

	protected static final String PLAY_SOUND_CMD = "b";

	protected static final String WRITE_CONFIG_CMD = "c";

	protected static final String READ_CONFIG_CMD = "w";

	protected static final String READ_CONFIG_PARAM_CMD = "v";

	protected static final String RESET_CMD = "r";

	protected static final String RESTART_CMD = "u";

	protected static final String REQUEST_IMAGE_CMD = "q";

	protected static final String TRANSACTION_STATE_CMD = "t";

	protected static final String SIGNAL_ITEM_CMD = "s";

	protected static final String IDENTIFY_ITEM_CMD = "i";

	protected static final String ADDITIONAL_ITEM_SCANNED_CMD = "x";

	protected static final String SCANNER_IDENTIFICATION_CMD = "k";

	protected static final String HEALTH_EXTENDED_CMD = "g";

	protected static final String HEALTH_SUMMARY_CMD = "h";

	protected static final String STATISTICS_CMD = "n";

	protected static final String HEARTBEAT_RESPONSE_CMD = "y";

	protected static final String SET_ITEM_ID_CMD = "j";

	protected static final String SET_ITEM_COLOR_CMD = "l";

	protected static final String OPERATOR_SIGN_ON_CMD = "m";

	protected static final String LABEL_DATA_MSG_CMD = "B"; // Note capital 'B'.

	protected static final String LIGHTLY_CMD = "LIGHTLY";

	protected static final String DEEPLY_CMD = "DEEPLY";

	protected static final int MIN_SOUND_NUMBER = 0;
	protected static final int MAX_SOUND_NUMBER = 17;

	protected int byte0 = 0;

	protected int byte1 = 0;

	protected int byte2 = 0;

	protected int byte3 = 0;

	protected int nWaitingOnEot = 0;

	protected byte sohBuf[];
	protected final Object objWaitSohBuf = new Object();

	private boolean bSOH = true;
	private volatile boolean bFirmware = false;
	protected boolean bStatMessageSent = false;

	/**
	 * Device number of this scanner.
	 */
	public int deviceNumber = 0;
	/**
	 * This object is so we can wait for a message from a downloading thread.
	 */
	protected final Object objWaitAck = new Object();

	/**
	 * Bar Code Recognition Type
	 */

	String decodeType = null;

	/**
	 * This object is so we can wait for a message from a DirectIO thread.
	 */
	protected final Object dioResp = new Object();

	/**
	 * This buffer is used for internal DirectIO requests.
	 */
	protected byte[] dioBuff = null;

	/**
	 * A zero-length static constant to be returned if we need to return nothing.
	 */
	private final static byte[] EMPTY_BYTE_ARRAY = new byte[0];

	/**
	 * Used to determine if we are expecting a response from a DirectIO request.
	 */
	protected boolean bInternalDIO = false;
	
	private int m_labelMessages = 0;

	private static final Logger LOG = LogManager.getLogger(DLSPortalScanner.class);

	public String additionalItemScanned(int[] data, String sArgs) {
		String ret = "";
		LOG.trace("additionalItemScanned (in): " + Arrays.toString(data) + ", " + sArgs);
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("additionalItemScanned: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 3) {
				LOG.error("additionalItemScanned: 3 arguments required.");
				ret = "3 arguments required. \"<Item Source>,<Barcode Format>,<Barcode Data>\"";
			} else {
				int iSource = 0;
				byte tSource = 0;
				try {
					iSource = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("additionalItemScanned: Item Source must be numeric.");
					ret = "Item Source must be numeric";
					LOG.trace("additionalItemScanned (out)");
					return ret;
				}
				if (iSource >= 0 && iSource <= 255) {
					tSource = (byte) (iSource & 0xFF);
					byte tFormat = 0;
					try {
						tFormat = Byte.parseByte(asArgs[1]);
					} catch (NumberFormatException nfe) {
						LOG.error("additionalItemScanned: Barcode Format must be numeric.");
						ret = "Barcode Format must be numeric.";
						LOG.trace("additionalItemScanned (out)");
						return ret;
					}
					ret = additionalItemScanned(data, tSource, tFormat, asArgs[2]);
				} else {
					LOG.error("additionalItemScanned: Item Source out of range.");
					ret = "Item Source must be between 0 and 255.";
				}
			}
		}
		LOG.trace("additionalItemScanned (out)");
		return ret;
	}

	public String additionalItemScanned(int[] data, byte tSource, byte tFormat, String sBarcode) {
		LOG.trace("additionalItemScanned (in): " + Arrays.toString(data) + ", " + (char) tSource + ", " + (char) tFormat
				+ ", " + sBarcode);
		String ret;
		if ((sBarcode == null) || (sBarcode.equals(""))) {
			LOG.error("additionalItemScanned: Invalid barcode specified.");
			LOG.trace("additionalItemScanned (out)");
			return "";
		}
		if (tFormat < 0 || tFormat > 5) {
			LOG.error("additionalItemScanned: Invalid barcode format specified.");
			LOG.trace("additionalItemScanned (out)");
			return "";
		}
		int iBarLen = sBarcode.length();
		byte[] abPdu = new byte[5 + iBarLen];
		abPdu[0] = (byte) ADDITIONAL_ITEM_SCANNED_CMD.charAt(0);
		abPdu[1] = tSource;
		abPdu[2] = tFormat;
		// Byte count is in network byte order (MSB first).
		abPdu[3] = (byte) ((iBarLen & 0xFF00) >> 8);
		abPdu[4] = (byte) (iBarLen & 0xFF);
		for (int i = 0; i < iBarLen; i++)
			abPdu[5 + i] = (byte) sBarcode.charAt(i);
		LOG.debug("additionalItemScanned: Sending additional item with source of " + tSource
				+ " and barcode format " + tFormat + " and a barcode of " + sBarcode);
		byte[] resp = sendDIO(abPdu);
		ret = parseAck(resp, data);
		LOG.trace("additionalItemScanned (out): " + ret);
		return ret;
	}

	@Override
	public void changeBaudRate(int newBaud) {

	}

	protected void decodeLabelChoiceMessage(byte[] abPdu) {
		LOG.trace("decodeLabelChoiceMessage (in): " + new String(abPdu));
		int iLen, iId, iImgId, iAltCodes;
		int iBConf, iBForm, iBLen;
		if (abPdu.length < 14) {
			LOG.error("decodeLabelChoiceMessage: Invalid PDU.");
			LOG.trace("decodeLabelChoiceMessage (out)");
			return;
		}
		if (abPdu[0] != 'O') {
			LOG.error("decodeLabelChoiceMessage: Invalid Message ID.");
			LOG.trace("decodeLabelChoiceMessage (out)");
			return;
		}
		iLen = abPdu[1] << 24;
		iLen |= abPdu[2] << 16;
		iLen |= abPdu[3] << 8;
		iLen |= abPdu[4];
		iId = abPdu[5] << 24;
		iId |= abPdu[6] << 16;
		iId |= abPdu[7] << 8;
		iId |= abPdu[8];
		iImgId = abPdu[9] << 24;
		iImgId |= abPdu[10] << 16;
		iImgId |= abPdu[11] << 8;
		iImgId |= abPdu[12];
		iAltCodes = abPdu[13];
		String sOut = String.format("Label Choice Message - Len: %d, Id: %d, Image Id: %d, Alternative Codes: %d",
				iLen, iId, iImgId, iAltCodes);
		LOG.debug("decodeLabelChoiceMessage: " + sOut);
		int iPos = 14;
		for (int i = 0; i < iAltCodes; i++) {
			byte[] abData;
			if (iPos + 4 > abPdu.length) {
				LOG.error("decodeLabelChoiceMessage: Alternative code exceeds length of PDU.");
				break;
			}
			iBConf = abPdu[iPos];
			iBForm = abPdu[iPos + 1];
			iBLen = abPdu[iPos + 2] << 8;
			iBLen |= abPdu[iPos + 3] & 0xFF;
			if (iBLen < 0 || iPos + 4 + iBLen > abPdu.length) {
				LOG.error("decodeLabelChoiceMessage: Barcode length exceeds length of PDU.");
				break;
			}
			abData = new byte[iBLen];
			try {
				System.arraycopy(abPdu, (iPos + 4), abData, 0, iBLen);
			} catch (IndexOutOfBoundsException ioobe) {
				LOG.error("IndexOutOfBoundsException in decodeLabelChoiceMessage " + ioobe.getMessage());
			} catch (ArrayStoreException ase) {
				LOG.error("ArrayStoreException in decodeLabelChoiceMessage " + ase.getMessage());
			} catch (NullPointerException npe) {
				LOG.error("NullPointerException in decodeLabelChoiceMessage " + npe.getMessage());
			}
			sOut = String.format("Barcode Confidence: %d, Format: %d, Length: %d", iBConf, iBForm, iBLen);
			LOG.debug("decodeLabelChoiceMessage: " + sOut + " Data: " + new String(abData));
			iPos += (4 + iBLen + 1);
		}
		LOG.trace("decodeLabelChoiceMessage (out)");
	}

	protected void decodeUpdateItemEvent(byte[] abPdu) {
		LOG.trace("decodeUpdateItemEvent (in): " + new String(abPdu));
		int iLen, iId, iFlags;
		if (abPdu.length < 13) {
			LOG.error("decodeUpdateItemEvent: Invalid PDU.");
			LOG.trace("decodeUpdateItemEvent (out)");
			return;
		}
		if (abPdu[0] != 'U') {
			LOG.error("decodeUpdateItemEvent: Invalid Message ID.");
			LOG.trace("decodeUpdateItemEvent (out)");
			return;
		}
		iLen = abPdu[1] << 24;
		iLen |= abPdu[2] << 16;
		iLen |= abPdu[3] << 8;
		iLen |= abPdu[4];
		iId = abPdu[5] << 24;
		iId |= abPdu[6] << 16;
		iId |= abPdu[7] << 8;
		iId |= abPdu[8];
		iFlags = abPdu[9] << 24;
		iFlags |= abPdu[10] << 16;
		iFlags |= abPdu[11] << 8;
		iFlags |= abPdu[12];

		String sOut = String.format("UPDATE_ITEM - Len: %d, Id: %d, Flags: 0x%04X", iLen, iId, iFlags);
		LOG.debug("decodeUpdateItemEvent: " + sOut);
		if (abPdu.length > 13) {
			LOG.debug("decodeUpdateItemEvent: Additional Messages follow.");
			for (int i = 13; i < abPdu.length - 1; i += 2) {
				sOut = String.format("%d Messages of type '%c'.", abPdu[i + 1], abPdu[i]);
				LOG.debug("decodeUpdateItemEvent: " + sOut);
			}
		}
		LOG.trace("decodeUpdateItemEvent (out)");
	}

	@Override
	public boolean detectResetFinish() {
		return true;
	}

	/**
	 * Implements JavaPOS DirectIO method for scanner device
	 * 
	 * @param command
	 *            id of command to execute
	 * @param data
	 *            data to be processed by command
	 * @param object
	 *            object to be processed by command
	 * @exception DLSException
	 */
	@Override
	public void directIO(int command, int[] data, Object object) throws DLSException {

		String strResult;
		LOG.trace("directIO (in): " + Integer.toString(command));
		String objString;
		int nResp = 0;
		if (DLSJposConst.updateInProgress) {
			LOG.trace("directIO (out)");
			return;
		}
		if ((data == null) || (data.length == 0))
			data = new int[1];
		objString = object.toString();

		switch (command) {
		case 356:
			if (getDeviceEnabled() == true) {
				strResult = "DirectIO Command Not Supported While Device Enabled";
				data[0] = -1;
				LOG.error("directIO:  Device is enabled");
				break;
			}
			String configString = object.toString();
			sendMsg(WRITE_CONFIG_CMD + configString);

			strResult = "Portal Scanner Write Configure";
			break;
		case 353:
			if (getDeviceEnabled() == true) {
				strResult = "DirectIO Command Not Supported While Device Enabled";
				data[0] = -1;
				LOG.error("directIO:  Device is enabled");
				break;
			}
			String configParamNumber = object.toString();
			sendMsg(READ_CONFIG_PARAM_CMD + configParamNumber);
			strResult = "Portal Scanner sent read config item: " + configParamNumber;
			break;

		case 352:
			if (getDeviceEnabled() == true) {
				strResult = "DirectIO Command Not Supported While Device Enabled";
				data[0] = -1;
				LOG.error("directIO:  Device is enabled");
				break;
			}
			String configNumber = object.toString();
			sendMsg(READ_CONFIG_CMD + configNumber);

			strResult = "Portal Scanner sent read config item: " + configNumber;
			break;
		case 360:
			strResult = posConnected(data, objString);
			break;
		case 371:
			strResult = playSound(data, objString);
			break;
		case 362:
			byte[] result = sendDIO(RESTART_CMD);
			strResult = parseAck(result, data);
			break;
		case 361:
			result = sendDIO(RESET_CMD);
			strResult = parseAck(result, data);
			break;
		case 363:
			strResult = requestImageData(data, objString);
			break;
		case 364:
			strResult = transactionState(data, objString);
			break;
		case 366:
			strResult = identifyItem(data, objString);
			break;
		case 367:
			strResult = additionalItemScanned(data, objString);
			break;
		case 368:
			result = sendDIO(SCANNER_IDENTIFICATION_CMD);
			strResult = parseAck(result, data);
			break;
		case 369:
			strResult = "";
			sendMsg(HEALTH_EXTENDED_CMD);
			break;
		case 350:
			strResult = "";
			sendMsg(HEALTH_SUMMARY_CMD);
			break;
		case 370:
			strResult = scannerStatistics(data, objString);
			break;
		case 11:
			strResult = "";
			sendMsg(ENABLE_BEEP_CMD);
			break;
		case 351:
			result = sendDIO(SLEEP_CMD+LIGHTLY_CMD);
			strResult = parseAck(result, data);
			break;
		case 372:
			result = sendDIO(SLEEP_CMD+DEEPLY_CMD);
			strResult = parseAck(result, data);
			break;
		case 375:
			strResult = operatorSignOn(data, objString);
			break;
		case 376:
			strResult = labelDataMessage(data, objString);
			break;
		case -7:
			((DLSScannerService) object).setScanner(this);
			LOG.trace("directIO (out)");
			return;
		
		case 359:
			result = sendDIO(SHUTDOWN_CMD);
			strResult = parseAck(result, data);
			break;

		case 357:
			strResult = "Portal Scanner: Enable command not implemented";
			data[0] = -1;
			break;
		case 358:
			strResult = "Portal Scanner: Disable command not implemented";
			data[0] = -1;
			break;
		case 373:
			if (!getDeviceEnabled()) {
				strResult = "Portal Scanner must be enabled to accept the Set Item ID command.";
				data[0] = -1;
				LOG.error("directIO: Device is not enabled.");
				break;
			}
			strResult = setItemId(data, objString);
			break;
		case 374:
			if (!getDeviceEnabled()) {
				strResult = "Portal Scanner must be enabled to accept the Set Item Color command.";
				data[0] = -1;
				LOG.error("directIO: Device is not enabled.");
				break;
			}
			strResult = setItemColor(data, objString);
			break;

		default:
			strResult = "Unknown DirectIO Command";
			data[0] = (-2);
			break;
		}
		if (object instanceof ByteArrayOutputStream) {
			ByteArrayOutputStream oRes = (ByteArrayOutputStream) object;
			oRes.reset();
			try {
				oRes.write(strResult.getBytes());
			} catch (IOException oEx) {
				LOG.error("IOException writing results: ", oEx);
			}
		}

		LOG.trace("directIO (out)");
		return;
	}

	/**
	 * Sends the disable command to the scanner.
	 * 
	 * @exception DLSException
	 */
	@Override
	public void disable() throws DLSException {
		LOG.trace("disable (in)");
		byte[] abResp;
		String sMsg;
		int aiResult[] = new int[10];

		if (DLSJposConst.updateInProgress) {
			LOG.trace("disable (out)");
			return;
		}
		if (getDeviceEnabled() == false) {
			LOG.trace("disable (out)");
			return;
		}
		abResp = sendDIO(DISABLE_CMD);
		sMsg = parseAck(abResp, aiResult);
		if (aiResult[0] == (int) 'A' && sMsg.startsWith("OK")) {

			setState(DLSState.DISABLED);
			LOG.debug("Disabled PortalScanner: " + sMsg);
			LOG.trace("disable (out)");
			return;
		}
		LOG.warn("Failed to disable PortalScanner: " + sMsg);
		LOG.trace("disable (out)");
		throw new DLSException(-1, sMsg);
	}

	/**
	 * NA
	 */
	@Override
	public void disableBeep() {

	}

	@Override
	public boolean doHealthCheck(int timeout) throws DLSException {
		LOG.trace("doHealthCheck (in): " + Integer.toString(timeout));
		if (DLSJposConst.updateInProgress) {
			LOG.trace("doHealthCheck (out)");
			return true;
		}
		boolean bRc = true;
		byte buf[] = sendReceiveMsg(HEALTH_SUMMARY_CMD, timeout);
		if (buf.length != 0) {
			try {
				logHealthCheck(buf);
			} catch (DLSException dlse) {
				throw dlse;
			}
		} else {
			// A timeout is reported as a failed health check, not as an exception.
			LOG.warn("Timeout on HealthCheck");
			bRc = false;
		}
		LOG.trace("doHealthCheck (out): " + Boolean.toString(bRc));
		return bRc;
	}

	/**
	 * Checks whether the scanner answers a statistics request.
	 * */
	@Override
	public void doSelfTest() {
		LOG.trace("doSelfTest (in)");
		if (DLSJposConst.updateInProgress) {
			LOG.trace("doSelfTest (out)");
			return;
		}

		bAlive = true;
		if (scannerConfig.getCanAcceptStatisticsCmd()) {
			byte buf[] = sendReceiveMsg(STATISTICS_CMD);

			if (buf.length == 0) {
				bAlive = false;
				fireDeviceErrorEvent(-116);
			}
		}
		LOG.trace("doSelfTest (out)");
	}

	/**
	 * Sends the correct string to enable the scanner to scan
	 */
	@Override
	public void enable() throws DLSException {
		LOG.trace("enable (in)");
		int aiResult[] = new int[10];

		if (DLSJposConst.updateInProgress) {
			LOG.trace("enable (out)");
			return;
		}

		String sMsg = parseAck(sendDIO(ENABLE_CMD), aiResult);
		if (aiResult[0] != (int) 'A' || !sMsg.startsWith("OK")) {
			LOG.warn("Failed to enable PortalScanner: " + sMsg);
			LOG.trace("enable (out)");
			throw new DLSException(-1, sMsg);
		}
		setState(DLSState.ENABLED);
		LOG.trace("enable (out)");
	}

	/**
	 * NA
	 */
	@Override
	public void enableBeep() {

	}

	/**
	 * Returns the device number of this scanner.
	 */
	public int getDeviceNumber() {
		return deviceNumber;
	}

	public int getLabelMessageCount() {
		return m_labelMessages;
	}

	/**
	 * Collects the info, health and statistics data from the scanner.
	 * */
	@Override
	public HashMap<String, Object> getStatistics() throws DLSException {
		StringBuilder oSb = new StringBuilder();
		byte buf[];
		String logData = "";
		DLSStatistics stats;

		LOG.trace("getStatistics (in)");
		HashMap<String, Object> table = new HashMap<String, Object>();
		if (DLSJposConst.updateInProgress) {
			LOG.warn("Firmware update in progress. Cannot pull i-h-s data during firmware update.");
			LOG.trace("getStatistics (out)");
			return table;
		}
		if (!scannerConfig.getCanAcceptStatisticsCmd()) {
			LOG.warn("Scanner does not support i-h-s data data.");
			LOG.trace("getStatistics (out)");
			return table;
		}
		stats = DLSStatistics.getInstance();

		LOG.debug("Getting idRequestCmd");
		bStatMessageSent = true;
		buf = sendReceiveMsg(SCANNER_IDENTIFICATION_CMD);
		for (int i = 0; i < buf.length; i++) {
			oSb.append(" 0x");
			oSb.append(Integer.toHexString(buf[i] & 0xFF));
		}
		logData = oSb.toString();
		LOG.debug("# bytes received[" + buf.length + "]" + logData);
		table.put("RawInfo", "# bytes received[" + buf.length + "]" + logData);

		if (buf.length != 0) {

			String[] strInfo = splitMessage(buf);
			for (int i = 0; i < strInfo.length; i++) {
				String str = strInfo[i];
				String truncated = str.replaceAll("\\p{Cntrl}", "");
				String truncated2 = truncated.replaceAll("Sp<", "");
				if (truncated2.length() > 1)
					stats.parseInfo(table, truncated2.substring(0, 1), truncated2.substring(1));
			}
		}

		LOG.debug("Getting scannerHealthSummaryCmd");
		bStatMessageSent = true;
		buf = sendReceiveMsg(HEALTH_SUMMARY_CMD);
		logData = "";
		oSb = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			oSb.append(" 0x");
			oSb.append(Integer.toHexString(buf[i] & 0xFF));
		}
		logData += oSb.toString();
		LOG.debug("# bytes received[" + buf.length + "]" + logData);
		table.put("RawHealth", "# bytes received[" + buf.length + "]" + logData);

		if (buf.length != 0) {

			String[] strInfo = splitMessage(buf);
			for (int i = 0; i < strInfo.length; i++) {
				String str = strInfo[i];
				String truncated = str.replaceAll("\\p{Cntrl}", "");
				String truncated2 = truncated.replaceAll("Sp<", "");
				if (truncated2.length() > 1)
					stats.parseHealth(table, truncated2.substring(0, 1), truncated2.substring(1));
			}
		}

		LOG.debug("Getting statisticsCmd");
		bStatMessageSent = true;
		buf = sendReceiveMsg(STATISTICS_CMD);
		logData = "";
		oSb = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			oSb.append(" 0x");
			oSb.append(Integer.toHexString(buf[i] & 0xFF));
		}
		logData += oSb.toString();
		LOG.debug("# bytes received[" + buf.length + "]" + logData);
		table.put("RawStats", "# bytes received[" + buf.length + "]" + logData);

		if (buf.length != 0) {

			String[] strInfo = splitMessage(buf);
			for (int i = 0; i < strInfo.length; i++) {
				String str = strInfo[i];
				String truncated = str.replaceAll("\\p{Cntrl}", "");
				String truncated2 = truncated.replaceAll("Sp<", "");
				if (truncated2.length() > 1)
					stats.parseStatistic(table, truncated2.substring(0, 1), truncated2.substring(1));
			}
		}

		if (!table.containsKey("Interface")) {
			table.put("Interface", "TCPIP");
		}
		Branding oBr = Branding.getInstance();
		String sName = oBr.getManufacturerShortName();
		table.put("ManufacturerName", sName);
		table.put("DeviceCategory", "Scanner");

		bStatMessageSent = false;
		statistics = table;
		LOG.trace("getStatistics (out)");
		return table;

	}

	/**
	 * 
	 * @return whether image files are deleted after being read
	 */
	@Override
	public boolean getDeleteImageFileAfterRead() {
		return scannerConfig.getDeleteImageFileAfterRead();
	}

	@Override
	public boolean hasStatisticsReporting() {
		return scannerConfig.getCanAcceptStatisticsCmd();
	}

	public void heartBeatResponse() throws DLSException {

	}

	private String hostGetConnect(byte[] inBuf) {
		if (inBuf.length < 10) {
			return "Not Connected Message";
		}
		int msgLen = inBuf[1];
		msgLen = msgLen * 256 + inBuf[2];
		msgLen = msgLen * 256 + inBuf[3];
		msgLen = msgLen * 256 + inBuf[4];
		if (msgLen < 0 || msgLen > 1312788) {

			return "Not Connected Message";
		}
		int arrayLen = msgLen + 1;
		int connectedDataLength = (int) inBuf[8];
		connectedDataLength = connectedDataLength * 256 + inBuf[9];
		char[] convertedChar = new char[arrayLen];
		for (int i = 0; i < connectedDataLength && i < arrayLen && i + 9 < inBuf.length; i++)
			convertedChar[i] = (char) inBuf[i + 9];
		return String.copyValueOf(convertedChar);
	}

	/**
	 * Parses the comma separated arguments and sends an Identify Item command.
	 * 
	 * @param data
	 *            arguments for the report
	 * @param sArgs
	 *            item id, transaction closed, too late, item accounted for and
	 *            number of additional messages
	 * @return the results of the report
	 */
	public String identifyItem(int[] data, String sArgs) {
		LOG.trace("identifyItem (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;

		if (sArgs == null || sArgs.equals("")) {
			LOG.error("identifyItem: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 5) {
				LOG.error("identifyItem: 5 arguments required.");
				ret = "5 arguments required. \"<Item ID>,<Transaction Closed>,<Too Late>,<Item Accounted For>,<Number of Additional Messages>\"";
			} else {
				int itemId = 0;
				try {
					itemId = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("identifyItem: Item Id must be numeric.");
					ret = "Item Id must be numeric.";
					LOG.trace("identifyItem (out)");
					return ret;
				}

				int transClosed = 0;
				try {
					transClosed = Integer.parseInt(asArgs[1]);
				} catch (NumberFormatException nfe) {
					LOG.error("identifyItem: Transaction Closed must be either 0 or 1.");
					ret = "Transaction Closed must be either 0 or 1.";
					LOG.trace("identifyItem (out)");
					return ret;
				}
				int tooLate = 0;
				try {
					tooLate = Integer.parseInt(asArgs[2]);
				} catch (NumberFormatException nfe) {
					LOG.error("identifyItem: Too Late must be either 0 or 1.");
					ret = "Too Late must be either 0 or 1.";
					LOG.trace("identifyItem (out)");
					return ret;
				}

				int itemAccounted = 0;
				try {
					itemAccounted = Integer.parseInt(asArgs[3]);
				} catch (NumberFormatException nfe) {
					LOG.error("identifyItem: Item Accounted For must be either 0 or 1.");
					ret = "Item Accounted For must be either 0 or 1.";
					LOG.trace("identifyItem (out)");
					return ret;
				}

				int addlMsg = 0;
				try {
					addlMsg = Integer.parseInt(asArgs[4]);
				} catch (NumberFormatException nfe) {
					LOG.error("identifyItem: Additional Items must be numeric.");
					ret = "Additional Items must be numeric.";
					LOG.trace("identifyItem (out)");
					return ret;
				}
				ret = identifyItem(data, itemId, (transClosed == 1), (tooLate == 1), (itemAccounted == 1), addlMsg);
			}
		}
		LOG.trace("identifyItem (out)");
		return ret;
	}

	public String identifyItem(int[] data, int itemId, boolean bTransClosed, boolean bTooLate, boolean bItemAccounted,
			int addlMsg) {
		byte[] abPdu = new byte[11];
		String ret;
		LOG.trace("identifyItem (in): " + Arrays.toString(data) + ", " + Integer.toString(itemId) + ", "
				+ Boolean.toString(bTransClosed) + ", " + Boolean.toString(bTooLate) + ", "
				+ Boolean.toString(bItemAccounted) + ", " + Integer.toString(addlMsg));

		abPdu[0] = (byte) IDENTIFY_ITEM_CMD.charAt(0);
		abPdu[1] = (byte) ((itemId & ~0xFFFFFF) >> 24); // item id MSB
		abPdu[2] = (byte) ((itemId & 0xFF0000) >> 16); // item id upper
		abPdu[3] = (byte) ((itemId & 0xFF00) >> 8); // item id lower
		abPdu[4] = (byte) (itemId & 0xFF); // item id LSB

		abPdu[5] = 0; // reserved
		abPdu[6] = 0; // reserved
		abPdu[7] = 0; // reserved
		abPdu[8] = 0; // reserved

		if (bTransClosed)
			abPdu[8] |= 0x1;
		if (bTooLate)
			abPdu[8] |= 0x2;
		if (bItemAccounted)
			abPdu[8] |= 0x4;

		abPdu[9] = (byte) LABEL_DATA_MSG_CMD.charAt(0);
		abPdu[10] = (byte) (addlMsg & 0xFF);

		LOG.debug("identifyItem: Sending Identify Item command with Item Id of " + itemId
				+ " and the following flags: " + (bItemAccounted ? "Item Accounted For " : "")
				+ (bTooLate ? "Too Late " : "") + (bTransClosed ? "Transaction Closed " : "") + "and " + addlMsg
				+ " additional messages.");
		if (addlMsg == 0) {
			byte[] resp = sendDIO(abPdu);
			ret = parseAck(resp, data);
		} else {
			setLabelMessageCount(addlMsg);
			sendMsg(abPdu);
			ret = "Awaiting Label Data messages.";
		}
		LOG.trace("identifyItem (out): " + ret);
		return ret;

	}

	@Override
	public boolean isAlive() {
		if (DLSJposConst.updateInProgress) {
			return bAlive;
		}
		doSelfTest();
		return bAlive;
	}

	public String labelDataMessage(int[] data, String sArgs) {
		LOG.trace("labelDataMessage (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;

		if (sArgs == null || sArgs.equals("")) {
			LOG.error("labelDataMessage: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 4) {
				LOG.error("labelDataMessage: 4 arguments required.");
				ret = "4 arguments required. \"<Item ID>,<Image ID>,<Barcode Format>,<Barcode Data>\"";
			} else {
				int itemId = 0;
				try {
					itemId = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("labelDataMessage: Item Id must be numeric.");
					ret = "Item Id must be numeric.";
					LOG.trace("labelDataMessage (out)");
					return ret;
				}
				int imageId = 0;
				try {
					imageId = Integer.parseInt(asArgs[1]);
				} catch (NumberFormatException nfe) {
					LOG.error("labelDataMessage: Image Id must be numeric.");
					ret = "Image Id must be numeric.";
					return ret;
				}
				byte tFormat = 0;
				try {
					tFormat = Byte.parseByte(asArgs[2]);
				} catch (NumberFormatException nfe) {
					LOG.error("labelDataMessage: Barcode Format must be numeric.");
					ret = "Barcode Format must be numeric.";
					LOG.trace("labelDataMessage (out)");
					return ret;
				}

				ret = labelDataMessage(data, itemId, imageId, tFormat, asArgs[3]);
			}
		}
		LOG.trace("labelDataMessage (out)");
		return ret;
	}

	public String labelDataMessage(int[] data, int itemId, int imageId, byte tFormat, String sBarcode) {
		LOG.trace("labelDataMessage (in): " + Arrays.toString(data) + ", " + Integer.toString(itemId) + ", "
				+ Integer.toString(imageId) + ", " + (char) tFormat + ", " + sBarcode);
		String ret;
		if (sBarcode == null) {
			LOG.error("labelDataMessage: Invalid (null) Barcode specified.");
			ret = "Invalid (null) Barcode specified.";
			LOG.trace("labelDataMessage (out)");
			return ret;
		}
		int iBarcodeLen = sBarcode.length();
		if (tFormat < 0 || tFormat > 5) {
			LOG.error("labelDataMessage: Invalid Barcode Format specified.");
			ret = "Invalid Barcode Format specified.";
			LOG.trace("labelDataMessage (out)");
			return ret;
		}
		byte[] abPdu = new byte[12 + iBarcodeLen];
		abPdu[0] = (byte) LABEL_DATA_MSG_CMD.charAt(0);
		abPdu[1] = (byte) ((itemId & ~0xFFFFFF) >> 24); // item id MSB
		abPdu[2] = (byte) ((itemId & 0xFF0000) >> 16); // item id upper
		abPdu[3] = (byte) ((itemId & 0xFF00) >> 8); // item id lower
		abPdu[4] = (byte) (itemId & 0xFF); // item id LSB
		abPdu[5] = (byte) ((imageId & ~0xFFFFFF) >> 24); // image id MSB
		abPdu[6] = (byte) ((imageId & 0xFF0000) >> 16); // image id upper
		abPdu[7] = (byte) ((imageId & 0xFF00) >> 8); // image id lower
		abPdu[8] = (byte) (imageId & 0xFF); // image id LSB
		abPdu[9] = tFormat;
		abPdu[10] = (byte) ((iBarcodeLen & 0xFF00) >> 8); // length MSB
		abPdu[11] = (byte) (iBarcodeLen & 0xFF); // length
		for (int i = 0; i < iBarcodeLen; i++)
			abPdu[12 + i] = (byte) sBarcode.charAt(i);
		LOG.debug("labelDataMessage: Sending Label Data Message for Item " + itemId + ", Image Id " + imageId
				+ " with Barcode Format of " + tFormat + " and a Barcode of " + sBarcode);

		int iCt = getLabelMessageCount();
		if (iCt > 1) {
			sendMsg(abPdu);
			iCt--;
			ret = "Awaiting " + iCt + " further Label Data Messages";
			setLabelMessageCount(iCt);
		} else {
			byte[] resp = sendDIO(abPdu);
			ret = parseAck(resp, data);
			setLabelMessageCount(0);
		}
		LOG.trace("labelDataMessage (out): " + ret);
		return ret;
	}

	/**
	 * Handles a message received from the scanner.
	 * 
	 * @param inBuf
	 *            message
	 * @param inLen
	 *            length of message
	 */
	@Override
	public void onDataReceived(byte[] inBuf, int inLen) {
		int msgLen;
		int itemID = 0;
		boolean bSystemDataFired = false;
		DLSDeviceInfo oInfo = getDeviceInfo();

		// Each received buffer is treated as one complete message.

		if ((inBuf == null) || (inLen == 0)) {
			LOG.error("onDataReceived called with null or empty buffer.");
		} else {
			switch (inBuf[0]) {
			default:
				if (bFirmware) {
					// Wake up the thread waiting for the firmware record reply.
					synchronized (objWaitAck) {
						nResponse = inBuf[0];
						bFirmware = false;
						LOG.debug("onDataReceived:" + nResponse);

						objWaitAck.notifyAll();
					}
					return;
				}
				synchronized (objWaitSohBuf) {
					if (!bSOH && "GHKN".indexOf(inBuf[0]) >= 0) {
						// The health, identification or statistics reply that sendReceiveMsg waits for.
						sohBuf = Arrays.copyOfRange(inBuf, 5, inBuf.length);
						bSOH = true;
						objWaitSohBuf.notifyAll();
						return;
					}
				}
				// A command waiting in sendDIO takes the acknowledgement ('A'), not other frames.
				if (bInternalDIO && inBuf[0] == (byte) 'A') {
					synchronized (dioResp) {
						bInternalDIO = false;
						dioBuff = Arrays.copyOf(inBuf, inBuf.length);
						dioResp.notifyAll();
					}
				}
				stEnum inState;

				switch (inBuf[0]) {
				case 'A':
					inState = stEnum.ST_ACK;
					LOG.debug("onDataReceived - ACK");
					break;
				case 'B':// Label Data
					inState = stEnum.ST_LABEL;
					LOG.debug("onDataReceived - LABEL");
					if (inBuf.length < 16) {
						LOG.warn("Label message too short");
						break;
					}
					msgLen = 0xFF & inBuf[1];
					msgLen = msgLen * 256 + (0xFF & inBuf[2]);
					msgLen = msgLen * 256 + (0xFF & inBuf[3]);
					msgLen = msgLen * 256 + (0xFF & inBuf[4]);
					if (msgLen > 1312788 || msgLen < 0) {
						LOG.warn("msgLen: out of bounds");
						break;
					}
					// Byte 13 holds the label format, bytes 14 and 15 the data
					// length (MSB first); the barcode data starts at offset 16.
					int labelFormat = inBuf[13];
					int labelLength = 0xFF & inBuf[14];
					labelLength = labelLength * 256 + (0xFF & inBuf[15]);
					byte scanData[] = new byte[labelLength];
					if (inBuf.length < 16 + labelLength) {
						break;
					}
					try {
						System.arraycopy(inBuf, 16, scanData, 0, labelLength);
					} catch (IndexOutOfBoundsException ioobe) {
						LOG.error("IndexOutOfBoundsException in onDataReceived " + ioobe.getMessage());
					} catch (ArrayStoreException ase) {
						LOG.error("ArrayStoreException in onDataReceived " + ase.getMessage());
					} catch (NullPointerException npe) {
						LOG.error("NullPointerException in onDataReceived " + npe.getMessage());
					}
					String labelStr = new String(scanData);
					int nType = 0;
					LOG.debug("Label Data: " + itemID + "  Format:" + labelFormat + "  Len:" + labelLength + "  Data:"
							+ labelStr);
					byte identifier[] = Arrays.copyOf(scanData, 3);
					LabelRow labelRow = extractBarcodeType(identifier);
					nType = labelRow.getUPOSID();
					int identifierLength = Math.max(0, Math.min(labelRow.getIdentifierLength(), labelLength));
					byte scanDataLabel[] = new byte[labelLength - identifierLength];
					try {
						System.arraycopy(scanData, identifierLength, scanDataLabel, 0, scanDataLabel.length);
					} catch (IndexOutOfBoundsException ioobe) {
						LOG.error("IndexOutOfBoundsException in onDataReceived " + ioobe.getMessage());
					} catch (ArrayStoreException ase) {
						LOG.error("ArrayStoreException in onDataReceived " + ase.getMessage());
					} catch (NullPointerException npe) {
						LOG.error("NullPointerException in onDataReceived " + npe.getMessage());
					}

					if (labelFormat == 0) {
						switch (nType) {
						case SCAN_SDT_UPCA:
							if (scanDataLabel.length > 12) {
								nType = SCAN_SDT_UPCA_S;
							}
							break;
						case SCAN_SDT_UPCE:
							if (scanDataLabel.length > 8) {
								nType = SCAN_SDT_UPCE_S;
							}
							if (scanDataLabel.length == 8) {
								nType = SCAN_SDT_EAN8;
							}

							if (scanDataLabel.length == 9) {
								nType = SCAN_SDT_EAN8;
							}
							if (scanDataLabel.length == 12) {
								nType = SCAN_SDT_UPCA;
							}
							if (scanDataLabel.length == 13) {
								nType = SCAN_SDT_UPCA;
							}
							if (scanDataLabel.length == 14) {
								nType = SCAN_SDT_EAN13;// 104 is EAN-13
							}
							break;

						case SCAN_SDT_EAN8:
							if (scanDataLabel.length > 8) {
								nType = SCAN_SDT_EAN8_S;
							}
							break;
						case SCAN_SDT_EAN13:
							if (scanDataLabel.length > 13) {
								nType = SCAN_SDT_EAN13_S;
							}
							break;
						default:
							break;
						}
					}
					if (labelFormat == 1) {
						nType = 0;

					}
					LOG.debug("ScanDataLabel in onDataReceived: " + Arrays.toString(scanDataLabel));
					DLSProperties options = DLSProperties.getInstance();
					bSendCookedData = options.getSendCookedData();
					if (bSendCookedData) {
					}

					// Send the label data without its identifier to the listener.
					fireLabelReceivedEvent(inBuf, scanDataLabel, nType);
					break;
				case 'I': // Item selected by force
					LOG.debug("onDataReceived - ITEM");
					inState = stEnum.ST_ITEM;
					break;
				case 'T': // Item tracking selected by force
					inState = stEnum.ST_TRACKING;
					LOG.debug("onDataReceived - ITEM_TRACKING");
					break;
				case 'P': // Image received
					inState = stEnum.ST_PIC;
					LOG.debug("onDataReceived - IMAGE_DATA");
					break;
				case 'V': // Item volume information
					inState = stEnum.ST_VOL;
					LOG.debug("onDataReceived - ITEM_VOLUME");
					break;
				case 'L': // Item location info
					inState = stEnum.ST_LOC;
					LOG.debug("onDataReceived - ITEM_LOCATION");
					break;
				case 'F': // Scanner fault condition
					inState = stEnum.ST_FAULT;
					LOG.debug("onDataReceived - FAULT");
					break;
				case 'G': // Extended health
					inState = stEnum.ST_HEALTH_EXTENDED;
					LOG.debug("onDataReceived - HEALTH_EXTENDED");
					break;
				case 'H': // Health summary
					inState = stEnum.ST_HEALTH_SUMMARY;
					LOG.debug("onDataReceived - HEALTH_SUMMARY");
					break;
				case 'K': // Scanner identification
					inState = stEnum.ST_IDENTIFICATION;
					LOG.debug("onDataReceived - IDENTIFICATION");
					break;
				case 'N': // Statistics
					inState = stEnum.ST_STATISTICS;
					LOG.debug("onDataReceived - STATISTICS");
					break;
				case 'C': // Scanner connected
					inState = stEnum.ST_CONNECTED;
					LOG.debug("onDataReceived - CONNECTED");
					hostGetConnect(inBuf);
					String ibuf = "";
					String jbuf = "";
					String lbuf = "";
					String servVer = "";
					ibuf = oInfo.getImageBuffers();
					lbuf = oInfo.getLaneNumber();
					jbuf = oInfo.getJposVersion();
					servVer = oInfo.getServiceVersion();
					String sSoftwareVersion = "JposVersion: " + jbuf + " Service Version: " + servVer;
					byte iSoftwareVersionLength = (byte) sSoftwareVersion.length();
					byte nLaneIDLength = (byte) lbuf.length();
					LOG.debug("Service Version: " + servVer + "  Jpos Version: " + jbuf + " Lane Number: " + lbuf
							+ " Image Buffers: " + ibuf);
					byte bVersion[] = sSoftwareVersion.getBytes();
					int iMessageLen = 4 + nLaneIDLength + iSoftwareVersionLength;
					byte bMessage[] = new byte[iMessageLen];
					bMessage[0] = (byte) 'a';
					bMessage[1] = (byte) Integer.parseInt(ibuf);
					bMessage[2] = nLaneIDLength;
					byte lbufByteArray[] = lbuf.getBytes();
					int i = 0;
					for (i = 0; i < lbuf.length(); i++) {
						bMessage[i + 3] = lbufByteArray[i];
					}
					bMessage[3 + i] = iSoftwareVersionLength;
					try {
						System.arraycopy(bVersion, 0, bMessage, 4 + i, iSoftwareVersionLength);
					} catch (IndexOutOfBoundsException ioobe) {
						LOG.error("IndexOutOfBoundsException in onDataReceived " + ioobe.getMessage());
					} catch (ArrayStoreException ase) {
						LOG.error("ArrayStoreException in onDataReceived " + ase.getMessage());
					} catch (NullPointerException npe) {
						LOG.error("NullPointerException in onDataReceived " + npe.getMessage());
					}
					sendMsg(bMessage);
					break;

				case 88: // Check Connection
					inState = stEnum.ST_CHECKCONN;
					LOG.debug("onDataReceived - CHECKCONN");

					try {
						heartBeatResponse();
					} catch (DLSException ex) {
						LOG.error("stEnum.ST_CHECKCONN exception. ", ex);
					}

					break;
				case 'U': // Scanner Update Item input
					inState = stEnum.ST_UPDATE_ITEM;
					LOG.debug("onDataReceived - UPDATE_ITEM");
					decodeUpdateItemEvent(inBuf);
					break;
				case 'O': // Label choice
					inState = stEnum.ST_LABEL_CHOICE;
					LOG.debug("onDataReceived - LABEL_CHOICE");
					decodeLabelChoiceMessage(inBuf);
					break;
				case 'W': // Configuration value
					inState = stEnum.ST_COMNFIGURATION_VALUE;
					LOG.debug("onDataReceived - COMNFIGURATION_VALUE");
					break;
				case 'E':	// Event Message
					inState = stEnum.ST_OTHER;
					LOG.debug("onDataReceived: Event message type (E)");
					parseEventMessage(inBuf);
					break;

				default:
					inState = stEnum.ST_IDLE;
					break;
				}

				if (inState != stEnum.ST_ACK && inState != stEnum.ST_LABEL) {
					if (inBuf[0] != 88) {
						if (bSystemDataFired == false) {
							fireItemReceivedEvent(inBuf);
						}
					}
				}
				break;
			}
		}
	}

	public String operatorSignOn(int[] data, String sArgs) {
		LOG.trace("operatorSignOn (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("operatorSignOn: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 3) {
				LOG.error("operatorSignOn: 3 arguments required.");
				ret = "3 arguments required. \"<User State>,<Store ID>,<User ID>\"";
			} else {
				int iOn = 0;
				try {
					iOn = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("operatorSignOn: On or Off must be a 0 or 1.");
					ret = "On or Off must be a 0 or 1.";
					LOG.trace("operatorSignOn (out)");
					return ret;
				}

				ret = operatorSignOn(data, (iOn == 1), asArgs[1], asArgs[2]);
			}
		}
		LOG.trace("operatorSignOn (out)");
		return ret;
	}

	public String operatorSignOn(int[] data, boolean bOn, String sStoreId, String sUserId) {
		LOG.trace("operatorSignOn (in): " + Arrays.toString(data) + ", " + Boolean.toString(bOn) + ", " + sStoreId
				+ ", " + sUserId);
		String ret;
		if (sStoreId == null) {
			sStoreId = "";
		}
		if (sUserId == null) {
			sUserId = "";
		}
		int iStoreLen = sStoreId.length();
		int iUserLen = sUserId.length();
		byte[] abPdu = new byte[4 + iStoreLen + iUserLen];
		abPdu[0] = (byte) OPERATOR_SIGN_ON_CMD.charAt(0);
		abPdu[1] = (byte) (bOn ? 1 : 0);
		abPdu[2] = (byte) (iStoreLen & 0xFF);
		for (int i = 0; i < iStoreLen; i++) {
			abPdu[3 + i] = (byte) sStoreId.charAt(i);
		}
		abPdu[3 + iStoreLen] = (byte) (iUserLen & 0xFF);
		for (int i = 0; i < iUserLen; i++) {
			abPdu[4 + iStoreLen + i] = (byte) sUserId.charAt(i);
		}
		LOG.debug("operatorSignOn: Signing " + (bOn ? "on" : "off") + " using Store Id of " + sStoreId
				+ " and User Id of " + sUserId);
		byte[] resp = sendDIO(abPdu);
		ret = parseAck(resp, data);
		LOG.trace("operatorSignOn (out): " + ret);
		return ret;
	}

	/**
	 * Tells us what message was returned
	 * 
	 * @param resp
	 *            The response received from the scanner
	 * @param data
	 *            Receives the message type of the response
	 * @return A string version of what the output was
	 */
	protected String parseAck(byte[] resp, int[] data) {
		int iLen = 0, iAddl = 0;
		String sAck = "";
		StringBuilder oSb = new StringBuilder();
		String sResult;
		if (resp == null || resp.length == 0) {
			LOG.error("parseAck: Invalid response.");
			return "";
		}
		if (data == null) {
			LOG.error("parseAck: Invalid data specified.");
			return "";
		}
		if (resp[0] != (byte) 'A') {
			LOG.warn("parseAck: response is not an ACK message.");
			LOG.warn("parseAck: Non-ACK message = " + String.format("0x%02X", resp[0]));
			data[0] = resp[0];
			return "";
		}
		data[0] = resp[0];
		if (resp.length < 7) {
			LOG.error("parseAck: Response too short.");
			return "";
		}
		iLen |= ((resp[1] & 0xFF) << 24);
		iLen |= ((resp[2] & 0xFF) << 16);
		iLen |= ((resp[3] & 0xFF) << 8);
		iLen |= (resp[4] & 0xFF);
		sAck += (char) resp[5];
		sAck += (char) resp[6];
		sResult = sAck;
		if (iLen > 7 && resp.length >= 9) {
			iAddl |= ((resp[7] & 0xFF) << 8);
			iAddl |= (resp[8] & 0xFF);
			for (int i = 0; i < iAddl && 9 + i < resp.length; i++) {
				oSb.append((char) resp[9 + i]);
			}
			sResult += ": " + oSb.toString();
		}
		return sResult;
	}

	private void parseEventMessage(byte[] abMsg) {
		
		int iLen = 0;
		int iFlags = 0;
		if (abMsg.length < 5) {
			LOG.error("parseEventMessage: Invalid message length.");
			return;
		}
		if (abMsg[0] != 'E') {
			LOG.error("parseEventMessage: Invalid message type.");
			return;
		}
		iLen |= (abMsg[1] << 24);
		iLen |= (abMsg[2] << 16);
		iLen |= (abMsg[3] << 8);
		iLen |= abMsg[4];
		if (abMsg.length < 5 + iLen || abMsg.length < 6) {
			LOG.error("parseEventMessage: Message size exceeds length of PDU.");
			return;
		}
		if (abMsg[5] == 'I') {
			LOG.info("parseEventMessage: Idle Message");
			if (abMsg.length >= 10) {
				iFlags |= (abMsg[6] << 24);
				iFlags |= (abMsg[7] << 16);
				iFlags |= (abMsg[8] << 8);
				iFlags |= abMsg[9];
				LOG.info(String.format("parseEventMessage: Idle Message Flags = 0x%04X", iFlags));
			}
		}
	}

	/**
	 * Splits the buffer into messages ending with endChar and adds them to the
	 * message list.
	 * 
	 * @param inBuf
	 *            buffer used for read config
	 * @param endChar
	 *            byte that ends a message
	 */
	protected void parseReadConfigMessages(byte[] inBuf, byte endChar) {
		for (int i = 0; i < inBuf.length; i++) {
			bs.write(inBuf[i]);
			if (inBuf[i] == endChar) {
				msgList.add(bs.toByteArray());
				bs.reset();
			}
		}
	}

	public String playSound(int[] data, String sArgs) {
		LOG.trace("playSound (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;

		if (sArgs == null || sArgs.equals("")) {
			LOG.error("playSound: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 2) {
				LOG.error("playSound: 2 arguments required.");
				ret = "2 arguments required. \"<Sound Index>,<Volume Level>\"";
			} else {
				int iSound = 0;
				try {
					iSound = Integer.parseInt(asArgs[0]);

				} catch (NumberFormatException nfe) {
					LOG.error("playSound: Sound Index must be numeric. ", nfe);
					ret = "Sound Index must be numeric.";
					LOG.trace("playSound (out)");
					return ret;
				}
				int iVolume = 0;
				try {
					iVolume = Integer.parseInt(asArgs[1]);
				} catch (NumberFormatException nfe) {
					LOG.error("playSound: Volume Level must be numeric.", nfe);
					ret = "Volume Level must be numeric.";
					LOG.trace("playSound (out)");
					return ret;
				}
				ret = playSound(data, iSound, iVolume);
			}
		}
		LOG.trace("playSound (out)");
		return ret;
	}

	public String playSound(int[] data, int sound, int volume) {
		LOG.trace("playSound (in): " + Arrays.toString(data) + ", " + Integer.toString(sound) + ", "
				+ Integer.toString(volume));
		String ret;
		if (sound < MIN_SOUND_NUMBER || sound > MAX_SOUND_NUMBER) {
			LOG.error("playSound: Invalid Sound Index specified.");
			ret = "Invalid Sound Index specified.";
		} else if (volume < 0 || volume > 100) {
			LOG.error("playSound: Invalid Volume Level specified.");
			ret = "Invalid Volume Level specified.";
		} else {
			String sPdu = String.format("%s%02d%03d", PLAY_SOUND_CMD, sound, volume);
			LOG.debug("playSound: Playing sound " + sound + " at volume " + volume);
			byte[] resp = sendDIO(sPdu);
			ret = parseAck(resp, data);
		}
		LOG.trace("playSound (out): " + ret);
		return ret;
	}

	public String posConnected(int[] data, String sArgs) {
		LOG.trace("posConnected (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("posConnected: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 3) {
				LOG.error("posConnected: 3 arguments required.");
				ret = "3 arguments required. \"<POS Image Buffers>,<Lane ID>,<Software Version String>\"";
			} else {
				int imageBufs = 0;
				try {
					imageBufs = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("posConnected: Image Buffers must be numeric.");
					ret = "Image Buffers must be numeric.";
					LOG.trace("posConnected (out)");
					return ret;
				}

				ret = posConnected(data, imageBufs, asArgs[1], asArgs[2]);
			}
		}
		LOG.trace("posConnected (out)");
		return ret;
	}

	public String posConnected(int[] data, int imageBufs, String laneId, String version) {
		LOG.trace("posConnected (in): " + Arrays.toString(data) + ", " + Integer.toString(imageBufs) + ", " + laneId
				+ ", " + version);
		String ret;
		if (laneId == null || laneId.equals("")) {
			LOG.error("posConnected: Invalid Lane Id specified.");
			ret = "Invalid Lane Id specified.";
		} else if (version == null || version.equals("")) {
			LOG.error("posConnected: Invalid version specified.");
			ret = "Invalid version specified.";
		} else if (imageBufs < 0 || imageBufs > 255) {
			LOG.error("posConnected: Image Buffers out of range.");
			ret = "Image Buffers out of range.";
		} else {
			int iLaneLen = laneId.length();
			int iVerLen = version.length();
			byte[] abPdu = new byte[4 + iLaneLen + iVerLen];
			abPdu[0] = (byte) POS_CONNECTED_MSG_CMD.charAt(0);
			abPdu[1] = (byte) (imageBufs & 0xFF);
			abPdu[2] = (byte) (iLaneLen & 0xFF);
			for (int i = 0; i < iLaneLen; i++) {
				abPdu[3 + i] = (byte) laneId.charAt(i);
			}
			abPdu[3 + iLaneLen] = (byte) (iVerLen & 0xFF);
			for (int i = 0; i < iVerLen; i++) {
				abPdu[4 + iLaneLen + i] = (byte) version.charAt(i);
			}
			LOG.debug("posConnected: Sending POS Connected with " + imageBufs + " Image Buffers, a Lane Id of " + laneId
					+ " and Software Version of " + version + ".");
			byte[] resp = sendDIO(abPdu);
			ret = parseAck(resp, data);
		}
		LOG.trace("posConnected (out): " + ret);
		return ret;
	}

	@Override
	public DLSScannerConfig reportConfiguration() {
		return scannerConfig;
	}

	public String requestImageData(int[] data, String sArgs) {
		LOG.trace("requestImageData (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("requestImageData: Invalid argument specified.");
			ret = "Invalid argument specified.";
		} else {
			int imageId;
			try {
				imageId = Integer.parseInt(sArgs);
			} catch (NumberFormatException nfe) {
				LOG.error("requestImageData: Image Id must be numeric.");
				ret = "Image Id must be numeric.";
				LOG.trace("requestImageData (out)");
				return ret;
			}
			ret = requestImageData(data, imageId);
		}
		LOG.trace("requestImageData (out)");
		return ret;
	}

	public String requestImageData(int[] data, int imageId) {
		byte[] abPdu = new byte[5];
		String ret;
		LOG.trace("requestImageData (in): " + Arrays.toString(data) + ", " + Integer.toString(imageId));
		abPdu[0] = (byte) REQUEST_IMAGE_CMD.charAt(0);
		abPdu[1] = (byte) ((imageId & ~0xFFFFFF) >> 24); // image id MSB
		abPdu[2] = (byte) ((imageId & 0xFF0000) >> 16); // image id upper
		abPdu[3] = (byte) ((imageId & 0xFF00) >> 8); // image id lower
		abPdu[4] = (byte) (imageId & 0xFF); // image id LSB

		LOG.debug("requestImageData: Requesting image " + imageId);
		byte[] resp = sendDIO(abPdu);
		ret = parseAck(resp, data);

		LOG.trace("requestImageData (out): " + ret);
		return ret;
	}

	/**
	 * Sends the reset command to the scanner.
	 * */
	@Override
	public void reset() throws DLSException {

		LOG.trace("reset (in)");
		if (DLSJposConst.updateInProgress) {
			LOG.trace("reset (out)");
			return;
		}
		sendMsg(RESET_CMD);
		LOG.trace("reset (out)");
	}

	/**
	 * Perform a scannerStatistics change - allows changing the statistics set, and clears statistics for
	 * set 0, 1, 2, or all.
	 * 
	 * @param data
	 *            Arguments for the command.
	 * @param sArg
	 *            String with the statistics set and set age.
	 * @return Results of the command.
	 */
	public String scannerStatistics(int[] data, String sArg) {
		LOG.trace("scannerStatistics (in): " + Arrays.toString(data) + ", " + sArg);
		String ret;

		if (sArg == null) {
			LOG.error("scannerStatistics: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs;
			byte statSet = 0, setAge = 0;

			// Default to statistics set '0' and set age '0'.
			if (sArg.equals("")) {
				statSet = '0';
				setAge = '0';
			} else {
				asArgs = sArg.split(",");
				if (asArgs.length != 2) {
					LOG.error("scannerStatistics: 2 arguments required.");
					ret = "2 arguments required. \"<Statistics Set>,<Set Age>\"";
					LOG.trace("scannerStatistics (out)");
					return ret;
				}
				if (asArgs[0].length() != 1 || asArgs[1].length() != 1) {
					LOG.error("scannerStatistics: Arguments must be one byte.");
					ret = "Arguments must be one byte each.";
					LOG.trace("scannerStatistics (out)");
					return ret;
				}
				statSet = (byte) asArgs[0].charAt(0);
				setAge = (byte) asArgs[1].charAt(0);
			}
			ret = scannerStatistics(data, statSet, setAge);
		}
		LOG.trace("scannerStatistics (out)");
		return ret;
	}

	/**
	 * Perform a scannerStatistics change - allows changing the statistics set, and clears statistics for
	 * set 0, 1, 2, or all.
	 * 
	 * @param data
	 *            Arguments for the command.
	 * @param statSet
	 *            Set number, either '0' or '1'.
	 * @param setAge
	 *            Set age, either '0', '1', '2', or 'Z'.
	 * @return Results of the statistics request.
	 */
	public String scannerStatistics(int[] data, byte statSet, byte setAge) {
		byte[] abPdu = new byte[3];
		String res = "";

		LOG.trace("scannerStatistics (in): " + Arrays.toString(data) + ", " + (char) statSet + ", " + (char) setAge);
		if (!(statSet == '0' || statSet == '1')) {
			LOG.error("scannerStatistics: Statistics Set must be '0' or '1'.");
			data[0] = -1;
			res = "Statistics Set must be 0 or 1.";
			LOG.trace("scannerStatistics (out)");
			return res;
		}

		if (!(setAge == '0' || setAge == '1' || setAge == '2' || setAge == 'Z')) {
			LOG.error("scannerStatistics: Set Age must be '0', '1', '2' or 'Z'.");
			data[0] = -1;
			res = "Set Age must be '0', '1', '2', or 'Z'.";
			LOG.trace("scannerStatistics (out)");
			return res;
		}

		abPdu[0] = (byte) STATISTICS_CMD.charAt(0);
		abPdu[1] = statSet;
		abPdu[2] = setAge;

		byte[] resp = sendDIO(abPdu);
		res = parseAck(resp, data);
		LOG.trace("scannerStatistics (out): " + res);
		return res;
	}

	/**
	 * Sends a command to the scanner and waits for its response.
	 * 
	 * @param cmd
	 *            the command to be sent.
	 * @return the response message, empty on timeout.
	 */
	protected byte[] sendDIO(String cmd) {
		LOG.trace("sendDIO(String) (in): " + cmd);
		byte[] buf = EMPTY_BYTE_ARRAY;
		boolean resultRetrieved = false;

		if (DLSJposConst.updateInProgress) {
			return buf;
		}
		long timeout = (long) nTimeout;
		long start, elapsed = 0;

		synchronized (dioResp) {
			bInternalDIO = true;
			dioBuff = EMPTY_BYTE_ARRAY;
			sendMsg(cmd);
			start = System.nanoTime();
			try {
				while (true) {

					if (bInternalDIO == false && resultRetrieved == true) {
						// A response other than a check connection message arrived.
						break;
					}
					dioResp.wait(timeout - elapsed);
					if (dioBuff.length != 0) {
						resultRetrieved = (dioBuff[0] == (byte) 'X') ? false : true;
					}
					elapsed = (System.nanoTime() - start) / 1000000L;
					if (elapsed >= timeout)
						break;
				}
			} catch (InterruptedException ie) {
				LOG.error("sendDIO: Interrupted exception, ", ie);
			}

			buf = Arrays.copyOf(dioBuff, dioBuff.length);
			bInternalDIO = false;
		}
		LOG.trace("sendDIO(String) (out)");
		return buf;
	}

	/**
	 * Sends a command to the scanner and waits for its response.
	 * 
	 * @param pdu
	 *            the command to be sent.
	 * @return the Reponse message.
	 */
	protected byte[] sendDIO(byte[] pdu) {
		LOG.trace("sendDIO (in)");
		byte[] resp = EMPTY_BYTE_ARRAY;
		boolean resultRetrieved = false;

		if (DLSJposConst.updateInProgress) {
			return resp;
		}
		long timeout = (long) nTimeout;
		long start, elapsed = 0;

		synchronized (dioResp) {
			bInternalDIO = true;
			dioBuff = EMPTY_BYTE_ARRAY;
			sendMsg(pdu);
			start = System.nanoTime();
			try {
				while (true) {
					if (bInternalDIO == false && resultRetrieved == true) {
						// A response other than a check connection message arrived.
						break;
					}
					dioResp.wait(timeout - elapsed);
					if (dioBuff.length != 0) {
						resultRetrieved = (dioBuff[0] == (byte) 'X') ? false : true;
					}
					elapsed = (System.nanoTime() - start) / 1000000L;
					if (elapsed >= timeout)
						break;
				}
			} catch (InterruptedException ie) {
				LOG.error("sendDIO: Interrupted exception, ", ie);
			}

			resp = Arrays.copyOf(dioBuff, dioBuff.length);
			bInternalDIO = false;
		}
		LOG.trace("sendDIO (out)");
		return resp;
	}

	/**
	 * NA
	 */
	@Override
	public int sendJoin() {

		return 0;
	}

	@Override
	public int sendMessage(String sMsg) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Sends a message to the port manager
	 * 
	 * @param msg
	 *            String message name
	 * @return the result of the port send
	 */
	@Override
	protected int sendMsg(String msg) {
		return port.sendData(msg);
	}

	/**
	 * Send a byte array message to the port manager
	 * 
	 * @param buf
	 *            byte array message
	 * @return the result of the port send
	 */
	protected int sendMsg(byte[] buf) {
		return port.sendData(buf);
	}

	/**
	 * Sends a message and waits for the response using the default timeout.
	 * 
	 * @param msg
	 *            the message name
	 * @return the response, empty on timeout
	 */
	protected byte[] sendReceiveMsg(String msg) {
		return sendReceiveMsg(msg, nTimeout);
	}

	/**
	 * Sends a message and waits up to timeout milliseconds for the response.
	 */
	protected byte[] sendReceiveMsg(String msg, int timeout) {
		byte contents[];
		long start, elapsed = 0;

		synchronized (objWaitSohBuf) {
			bSOH = false;
			sohBuf = EMPTY_BYTE_ARRAY;
			sendMsg(msg);
			start = System.nanoTime();
			try {
				while (true) {
					if (bSOH == true) {
						break;
					}
					objWaitSohBuf.wait(timeout - elapsed);
					elapsed = (System.nanoTime() - start) / 1000000L;
					if (elapsed >= timeout)
						break;
				}
			} catch (InterruptedException ie) {
				LOG.error("sendReceiveMsg: Interrupted exception, ", ie);
			}
			contents = Arrays.copyOf(sohBuf, sohBuf.length);
			bSOH = true;
		}
		return contents;
	}

	@Override
	public int sendRecord(String sRecord) {
		LOG.trace("sendRecord (in): " + sRecord);
		int resp;
		long timeout = getRecordTimeout();
		long start, elapsed = 0;

		synchronized (objWaitAck) {
			// indicate that waiting for ACK/NAK to firmware packets
			// this eliminates the possibility of missing the response.
			bFirmware = true;
			nResponse = 255;
			sendMsg(sRecord);
			start = System.nanoTime();
			try {
				while (true) {
					if (bFirmware == false) {
						break;
					}
					objWaitAck.wait(timeout - elapsed);
					elapsed = (System.nanoTime() - start) / 1000000L;
					if (elapsed >= timeout)
						break;
				}
			} catch (InterruptedException ie) {
				LOG.error("sendRecord: Interrupted exception, ", ie);
			}
			resp = nResponse;
		}
		LOG.trace("sendRecord (out): " + Integer.toString(resp));
		return resp;
	}

	public void setDeviceNumber(int devNum) {
		deviceNumber = devNum;
	}

	public String setItemColor(int[] data, String sArgs) {
		LOG.trace("setItemColor (in): " + Arrays.toString(data) + sArgs);
		String ret;
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("setItemColor: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 2) {
				LOG.error("setItemColor: 2 arguments required.");
				ret = "2 arguments required. \"<Item ID>,<Color Index>\"";
			} else {
				int itemId = 0;
				try {
					itemId = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("setItemColor: Item Id must be numeric. ", nfe);
					ret = "Item Id must be numeric.";
					return ret;
				}

				int color = 0;
				try {
					color = Integer.parseInt(asArgs[1]);
				} catch (NumberFormatException nfe) {
					LOG.error("setItemColor: Color must be numeric. ", nfe);
					ret = "Color must be numeric.";
					LOG.trace("setItemColor (out)");
					return ret;
				}
				ret = setItemColor(data, itemId, color);
			}
		}
		LOG.trace("setItemColor (out)");
		return ret;
	}

	public String setItemColor(int[] data, int itemId, int color) {
		String sPdu;
		LOG.trace("setItemColor (in): " + Arrays.toString(data) + ", " + Integer.toString(itemId) + ", "
				+ Integer.toString(color));
		String ret;
		if (color < 1 || color > 20) {
			LOG.error("setItemColor: Color value out of range.");
			ret = "Color value out of range.";
		} else {
			String sColor = String.format("%02d", color);
			sPdu = String.format("%c%c%c%c%c%02d", SET_ITEM_COLOR_CMD.charAt(0), (char) (((itemId / 0x1000000) % 256)),
					(char) (((itemId / 0x10000) % 256)), (char) (((itemId / 0x100) % 256)), (char) (itemId % 256),
					color);
			LOG.debug("setItemColor: Setting item color for item " + itemId + " to color " + sColor);
			byte[] resp = sendDIO(sPdu);
			ret = parseAck(resp, data);
		}
		LOG.trace("setItemColor (out): " + ret);
		return ret;
	}

	public String setItemId(int[] data, String sArgs) {
		LOG.trace("setItemId (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("setItemId: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			int itemId = 0;
			try {
				itemId = Integer.parseInt(sArgs);
			} catch (NumberFormatException nfe) {
				LOG.error("setItemId: Item Id must be numeric.");
				ret = "Item Id must be numeric.";
				LOG.trace("setItemId (out)");
				return ret;
			}
			ret = setItemId(data, itemId);
		}
		LOG.trace("setItemId (out)");
		return ret;
	}

	public String setItemId(int[] data, int itemId) {
		byte[] abPdu = new byte[5];
		String ret;
		LOG.trace("setItemId (in): " + Arrays.toString(data) + ", " + Integer.toString(itemId));
		abPdu[0] = (byte) SET_ITEM_ID_CMD.charAt(0);
		abPdu[1] = (byte) ((itemId & ~0xFFFFFF) >> 24); // item id MSB
		abPdu[2] = (byte) ((itemId & 0xFF0000) >> 16); // item id upper
		abPdu[3] = (byte) ((itemId & 0xFF00) >> 8); // item id lower
		abPdu[4] = (byte) (itemId & 0xFF); // item id LSB
		LOG.debug("setItemId: Setting Item Id to " + itemId);
		byte resp[] = sendDIO(abPdu);
		ret = parseAck(resp, data);
		LOG.trace("setItemId (out): " + ret);
		return ret;
	}

	protected void setLabelMessageCount(int count) {
		m_labelMessages = count;
	}

	public static byte[] stringToBytesUTFCustom(String str) {
		LOG.trace("stringToBytesUTFCustom (in): " + str);
		char buffer[] = str.toCharArray();
		byte b[] = new byte[buffer.length << 1];
		for (int i = 0; i < buffer.length; i++) {
			int bpos = i << 1;
			b[bpos] = (byte) ((buffer[i] & 0xFF00) >> 8);
			b[bpos + 1] = (byte) (buffer[i] & 0x00FF);
		}
		LOG.trace("stringToBytesUTFCustom (out): " + new String(b));
		return b;
	}

	public String transactionState(int[] data, String sArgs) {
		LOG.trace("transactionState (in): " + Arrays.toString(data) + ", " + sArgs);
		String ret;
		if (sArgs == null || sArgs.equals("")) {
			LOG.error("transactionState: Invalid arguments specified.");
			ret = "Invalid arguments specified.";
		} else {
			String[] asArgs = sArgs.split(",");
			if (asArgs.length != 3) {
				LOG.error("transactionState: 3 arguments required.");
				ret = "3 arguments required. \"<Transaction State>,<Lane ID>,<Transaction Id>\"";
			} else {
				int iState = 0;
				try {
					iState = Integer.parseInt(asArgs[0]);
				} catch (NumberFormatException nfe) {
					LOG.error("transactionState: Transaction State must be numeric.");
					ret = "Transaction State must be numeric.";
					LOG.trace("transactionState (out)");
					return ret;
				}

				ret = transactionState(data, iState, asArgs[1], asArgs[2]);
			}
		}
		LOG.trace("transactionState (out)");
		return ret;
	}

	public String transactionState(int[] data, int iState, String laneId, String transId) {
		LOG.trace("transactionState (in): " + Arrays.toString(data) + ", " + Integer.toString(iState) + ", " + laneId
				+ ", " + transId);
		String ret;
		if (iState != 0 && iState != 1) {
			LOG.error("transactionState: Invalid state specified.");
			ret = "Invalid state specified.";
		} else if (laneId == null || laneId.equals("")) {
			LOG.error("transactionState: Invalid Lane Id.");
			ret = "Invalid Lane Id.";
		} else if (transId == null || transId.equals("")) {
			LOG.error("transactionState: Invalid Transaction Id.");
			ret = "Invalid Transaction Id.";
		} else {
			int iLaneLen = laneId.length();
			int iTransLen = transId.length();
			byte[] abPdu = new byte[5 + iLaneLen + iTransLen];
			abPdu[0] = (byte) TRANSACTION_STATE_CMD.charAt(0);
			abPdu[1] = 0;
			abPdu[2] = (byte) (iState & 0xFF);
			abPdu[3] = (byte) (iLaneLen & 0xFF);
			for (int i = 0; i < iLaneLen; i++) {
				abPdu[4 + i] = (byte) laneId.charAt(i);
			}
			abPdu[4 + iLaneLen] = (byte) (iTransLen & 0xFF);
			for (int i = 0; i < iTransLen; i++) {
				abPdu[5 + iLaneLen + i] = (byte) transId.charAt(i);
			}
			LOG.debug("transactionState: Transaction State of " + (iState == 0 ? "beginning" : "end") + " on Lane "
					+ laneId + " for transaction " + transId);
			byte[] resp = sendDIO(abPdu);
			ret = parseAck(resp, data);

		}
		LOG.trace("transactionState (out): " + ret);
		return ret;
	}

	@Override
	public void updateConfiguration() {
	}

	enum stEnum {
		ST_IDLE, ST_SIG1, ST_ACK, ST_ITEM, ST_PIC, ST_LABEL, ST_LOC, ST_VOL, ST_TRACKING, ST_FAULT, ST_CONNECTED,
		ST_CHECKCONN, ST_UPDATE_ITEM, ST_LABEL_CHOICE, ST_HEALTH_SUMMARY, ST_HEALTH_EXTENDED, ST_IDENTIFICATION,
		ST_STATISTICS, ST_COMNFIGURATION_VALUE, ST_OTHER;
	}

}
