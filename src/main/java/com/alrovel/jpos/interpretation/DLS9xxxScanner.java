package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;
import com.alrovel.jpos.common.FunctionLib;

import java.util.Hashtable;
import java.util.Iterator;

public class DLS9xxxScanner extends DLSScanner implements DLSJposConst {

	protected int CMD_POS = 0;
	protected static final String enableCmd = "E";
	protected static final String disableCmd = "D";
	protected static final String resetCmd = "R";
	protected static final String reset$SCmd = "$S,Ar\r";
	protected static final String idRequestCmd = "i";
	protected static final String healthRequestCmd = "h";
	protected static final  String statisticsCmd = "s";
	protected static final  String infoCmd = "#+OWI0\r\n";
	protected static final  String joinCmd = "\r\r$+RN0$-\r";
	protected static final  String acceptHostCmd = "$S,CIFIH00,Ar\r";
	protected static final  String rejectHostCmd = "$S,CIFIH01,Ar\r";

	protected static final String hostCmdResponse = "$>,>,>";
	protected static final String resetCmdResponse = "$>,>\r";

	protected int  nWaitingOnEot=0;
	protected byte[] sohBuf;
	protected final Object objWaitSohBuf = new Object();

	protected boolean bFirmware = false;
	boolean bBatteryInfo = false;
	protected final Object objWaitAck = new Object();

	public int returnType = 0;
	public int returnQty = 1;
	
	public int resetTimeout; // delay in milliseconds after reset and host command switching

	public Hashtable hTable;

	public DLS9xxxScanner() {
		super();

        // configurable delay after reset command
		DLSProperties options = DLSProperties.getInstance();
		resetTimeout = options.get("com.alrovel.jpos.service.Scanner.resetTimeout", 40000);
	}

	@Override
	protected int sendMsg(String msg) {
		return port.sendData(msg);
	}

	// in this case we need the sendMsg(byte[] buf) version
	protected int sendMsg(byte[] buf) {
		return port.sendData(buf);
	}

	protected byte[] sendReceiveMsg(String msg) {
		synchronized (objWaitSohBuf) {
			sohBuf = null;
			sendMsg(msg);
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException ex) {
				log.trace(this, "Thread.sleep(1000) Interrupt exception " + ex);
			}
			try {
				objWaitSohBuf.wait(nTimeout);
			}
			catch (InterruptedException ie) {
				log.trace(this, "objWaitSohBuf.wait(" + nTimeout + ") Interrupt exception " + ie);
			}
		}
		return sohBuf;
	}

	@Override
	public int sendRecord(String sRecord) {
		log.in(this, "sendRecord");
		synchronized (objWaitAck) {
			bFirmware = true;
			nResponse = NRESP;

			sendMsg(sRecord);
			try {
				objWaitAck.wait(nRecordTimeout);
			} catch (InterruptedException ie) {
				log.trace(this, "Interrupt exception " + ie);
			}
		}
		log.out(this, "sendRecord response: " + nResponse);
		return nResponse;
	}

	@Override
	public void enable() throws DLSException {

			if(log.getFWBusy())
				return;
			sendMsg(enableCmd);
	}

	@Override
	public void disable() throws DLSException {
		if(log.getFWBusy())
			return;
			sendMsg(disableCmd);
	}

	@Override
	public void reset() throws DLSException {
			if(log.getFWBusy())
				return;

			try {
				sendMsg(reset$SCmd);
				log.log(this, "sleeping for " + resetTimeout + " milliseconds [no new commands on this thread]...");
				Thread.sleep(resetTimeout);
			}
			catch (InterruptedException ex) {
				log.error(this, "InterruptedException in reset(): " +  ex.getLocalizedMessage());
			}
			catch (Exception e) {
				log.error(this, "Exception in reset(): " + e.getLocalizedMessage());
			}
	}

	public byte[] acceptHostCommands() {
		try {
			sendMsg(acceptHostCmd);
			log.log(this, "Sleeping for " + resetTimeout + " milliseconds [no new commands on this thread]...");
			Thread.sleep(resetTimeout);
		} catch (InterruptedException ie) {
			log.error(this, "Interrupted Exception in acceptHostCommands(): " + ie.getLocalizedMessage());
		} catch (Exception e) {
			log.error(this, "Exception in acceptHostCommands(): " + e.getLocalizedMessage());
		}

		///ask for health to verify acceptance of host commands
		byte[] buf = sendReceiveMsg(healthRequestCmd);
		if (buf == null) {
			log.error(this,"Could not retrieve health after resetTimeout.");
		}
		return buf;
	}

	public byte[] rejectHostCommands() {
		byte[] buf = null;
		try {

			sendMsg(rejectHostCmd);
			log.log(this, "Sleeping for " + resetTimeout + " milliseconds [no new commands on this thread]...");
			Thread.sleep(resetTimeout);
			buf = new byte[1];
		} catch (InterruptedException ie) {
			log.error(this, "Interrupted Exception in acceptHostCommands(): " + ie.getLocalizedMessage());
			buf = null;
		} catch (Exception e) {
			log.error(this, "Exception in acceptHostCommands(): " + e.getLocalizedMessage());
			buf = null;
		}

		return buf;
	}


	@Override
	public void enableBeep() {
		if(log.getFWBusy())
			return;
	}

	@Override
	public void disableBeep() {
		if(log.getFWBusy())
			return;
	}

	@Override
	public void doSelfTest() {

		///self test not supported, just check for a statistics response
		if(log.getFWBusy())
			return;

		bAlive = true;

		if(scannerConfig.getCanAcceptStatisticsCmd()) {

			synchronized (objWaitSohBuf) {
				// the answers to the host command switches are taken here, so they do not answer later requests
				sendReceiveMsg(acceptHostCmd);
				sohBuf = null;

				sendMsg(statisticsCmd);
				try {
					objWaitSohBuf.wait(nTimeout);
					if (sohBuf == null) {
						bAlive = false;
						fireDeviceErrorEvent(-116);
					}
				} catch (InterruptedException ie) {
				}
				sendReceiveMsg(rejectHostCmd);
			}
		}

	}

	// Requests the health description and passes it to logHealthCheck.
	@Override
	public boolean doHealthCheck() throws DLSException {
		if(log.getFWBusy())
			return true;

		boolean bRc = true;

		byte [] buf = sendReceiveMsg(acceptHostCmd);

		buf = sendReceiveMsg(healthRequestCmd);
		if (buf != null) {
			try {
				logHealthCheck(buf);
			}
			catch (DLSException dlse) {
				throw dlse;
			}
		}
		else {
			log.error(this, "Timeout on HealthCheck");
			bRc = false;
		}

		buf =  sendReceiveMsg(rejectHostCmd); //reset back to automatic mode
		return bRc;
	}


	@Override
	public boolean isAlive() {
		if(log.getFWBusy())
			return bAlive;
		///self test not supported, just check for health
		doSelfTest();
		return bAlive;
	}

	@Override
	public int sendJoin() {
		int sentBytes = sendMsg(joinCmd);
		return sentBytes;
	}

	@Override
	public int sendReset() {
		String outBuf = "#+PROG\r";
		int sentBytes = sendMsg(outBuf);
		return sentBytes;
	}

	@Override
	public void setFirmwareBaudRate() {
		log.in(this, "setFirmwareBaudRate");
		log.out(this, "setFirmwareBaudRate");
	}

	@Override
	public void restoreBaudRate() {
		log.log(this, "restoreBaudRate called - doing nothing for 9xxx scanner.");
	}


	@Override
	public void updateConfiguration() {
		log.in(this, "updateConfiguration");
		log.out(this, "updateConfiguration");
	}


	// Function to return Scanner Configuration
	@Override
	public DLSScannerConfig reportConfiguration() {
		log.in(this, "reportConfiguration");
		log.out(this, "reportConfiguration");
		return scannerConfig;
	}


	// function to allow control of pass-through commands through the direct IO function in ScannerService
	@Override
	public void directIO(int command, int[] data, Object object) throws DLSException
	{
		if(log.getFWBusy())
			return;
		String strResult = "Invalid Command";
		String strCmd = new String();
		switch (command) {
			case 332: // label type
				data[0] = this.returnType;
				break;
			case 320: // single line display
				String sDispOne = object.toString();
				sendMsg("@" + sDispOne + '\r');
				strResult = "Single Line";
				break;
			case 334: // two line display
				Object[] inObject = (Object[]) object;
				String[] inStringArray = (String[]) inObject;
				sendMsg("@" + inStringArray[0] + inStringArray[1] + '\r');
				strResult = "Double Line";
				break;
			case 333: // raw display data
				byte[] outBuf = (byte[]) object;
				sendMsg(outBuf);
				data[0] = 0;
				strResult = "Display Data";
				break;
			case 331: // scan quantity
				data[0] = this.returnQty;
				// the qty is reset after this inquiry
				this.returnQty = 1;
				break;
			case 336: // battery status
				sendMsg(infoCmd);
				strResult = "Return Battery Data";
				break;
			case 335: // scan type
				data[0] =   this.returnType;
				strResult = "Return Data";
				break;
			default:
				break;
		}
	}

	@Override
	public boolean hasStatisticsReporting(){
		if (!scannerConfig.getCanAcceptStatisticsCmd())
			return false;
		return true;
	}

	@Override
	public Hashtable getStatistics() throws DLSException {
		Hashtable table = new Hashtable();

		if(log.getFWBusy())
			return table;

		if(scannerConfig.getCanAcceptStatisticsCmd()) {
			String[] strInfo = null;
			String str = null;
			String truncated = null;
			String truncated2 = null;
			int i = 0;

			byte[] buf = sendReceiveMsg(acceptHostCmd);
					try {
					 Thread.sleep(200);
					 }
					 catch (InterruptedException ie) {}

			 buf = sendReceiveMsg(idRequestCmd);

			  if(buf==null ||buf.length == 0)
					  buf = sendReceiveMsg(idRequestCmd);//try again


			String rawBytes = "";//added for diagnostic

			if (buf != null) {
				rawBytes = FunctionLib.byteArrayToString(buf);
				log.log(this, "# bytes received" + rawBytes);
				table.put("RawInfo", "# bytes received" + rawBytes);
			}

			if (buf != null && buf.length != 0) {
				String strInfoString = new String(buf);
				strInfo = strInfoString.split("\u0003");	//ETX

				for (i = 0; i < strInfo.length; i++) {
					str = strInfo[i];
					truncated = str.replaceAll("\\p{Cntrl}", "");
					truncated2 = truncated.replaceAll("Sp<", "");
					truncated = truncated2.replaceAll("\\p{C}", "");//remove remaining control and format characters
					truncated2 = truncated;

					if (truncated2.length() > 1) {
						switch (truncated2.charAt(0)) {
						case 'A':
							table.put("BaseSoftwarePartNumber", truncated2.substring(1));
							table.put("FirmwareVersionNumber", truncated2.substring(1));
							break;
						case 'B':
							table.put("BaseBootloaderVersion", truncated2.substring(1));
							break;
						case 'r':
							table.put("RadiolHardwareVersion", truncated2.substring(1));
							break;
						case 'Z':
							table.put("BaseSoftwareVersion", truncated2.substring(1));
							break;
						case 'Y':
						case 'm':
							table.put("BaseSerialNumber", truncated2.substring(1));
							break;
						case 'X':
							table.put("BaseModelNumber", truncated2.substring(1));
							break;
						case 'C':
							table.put("BaseConfigPartNumber", truncated2.substring(1));
							break;
						case 'S':
							table.put("GunSerialNumber", truncated2.substring(1));
							break;
						case 'M':
							table.put("GunModelNumber", truncated2.substring(1));
							break;
						case 'x':
							table.put("GunConfigPartNumber", truncated2.substring(1));
							break;
						case 'R':
							table.put("GunSoftwareVersion", truncated2.substring(1));
							break;
						case 'I':
							if (truncated2.substring(1).contains("05"))
								table.put("Interface", "RS232 STD");
							else if (truncated2.substring(1).contains("13"))
								table.put("Interface", "RS232 OPOS");
							else if (truncated2.substring(1).contains("47"))
								table.put("Interface", "USB-COM");
							else if (truncated2.substring(1).contains("0A"))
								table.put("Interface", "USB-COM");
							else if (truncated2.substring(1).contains("12"))
								table.put("Interface", "RS232 WN");
							else if (truncated2.substring(1).contains("45"))
								table.put("Interface", "USB-OEM");
							else
								table.put("Interface", "RS232 STD");
							break;
						}
					}
				}
			}

			buf = sendReceiveMsg(statisticsCmd);
			if (buf == null || buf.length == 0){
				buf = sendReceiveMsg(statisticsCmd);//try again
 			}
			if (buf != null) {
				rawBytes = FunctionLib.byteArrayToString(buf);
				log.log(this, "# bytes received" + rawBytes);
				table.put("RawStats", "# bytes received" + rawBytes);
			}

			if (buf != null && buf.length != 0) {
				String strInfoString = new String(buf);
				strInfo = strInfoString.split("\u0003"); // ETX

				for (i = 0; i < strInfo.length; i++) {
					str = strInfo[i];
					truncated = str.replaceAll("\\p{Cntrl}", "");
					truncated2 = truncated.replaceAll("Sp<", "");

					if (truncated2.length() > 1) {
						switch (truncated2.charAt(0)) {
						case 'T':
							table.put("TriggerPulls", truncated2.substring(1));
							break;
						case 'L':
							table.put("GoodScanCount", truncated2.substring(1));
							break;
						case 'B':
							table.put("BatteryChargeCycles", truncated2.substring(1));
							break;
						case 'K':
							table.put("KeyPresses", truncated2.substring(1));
							break;
						case 'p':
							table.put("BaseHoursPoweredCount", truncated2.substring(1));
							break;
						case 'l':
							table.put("LaserTime", truncated2.substring(1));
							break;
						}
					}
				}
			}

			buf =  sendReceiveMsg(healthRequestCmd);
			if (buf == null || buf.length == 0){
				buf = sendReceiveMsg(healthRequestCmd);//try again
			}

			if (buf != null) {
				rawBytes = FunctionLib.byteArrayToString(buf);
				log.log(this, "# bytes received" + rawBytes);
				table.put("RawHealth", "# bytes received" + rawBytes);
			}


			if (buf != null && buf.length != 0) {
				String strInfoString = new String(buf);
				strInfo = strInfoString.split("\u0003");//	ETX

				for (i = 0; i < strInfo.length; i++) {
					str = strInfo[i];
					truncated = str.replaceAll("\\p{Cntrl}", "");
					truncated2 = truncated.replaceAll("Sp<", "");

					if (truncated2.length() > 1) {
						switch (truncated2.charAt(0)) {
						case 'r':
							table.put("RadiolHealth", truncated2.substring(1));
							break;
						}
					}
				}

			}
		}
		sendReceiveMsg(rejectHostCmd); //reset into wakeup mode
		table.put("DeviceCategory", "Scanner");

		this.hTable = table;
		return table;
	}

	@Override
	public Hashtable returnStatistics() throws DLSException {
		return hTable;
	}

	@Override
	public void onDataReceived(byte[] inBuf, int inLen) {
		if(inBuf == null || inBuf.length == 0){
			log.error(this, "DLS9xxxScanner.onDataReceived() called with null or empty buffer.");
			return;
		}

		String value = new String(inBuf);

		if (value.equals(resetCmdResponse)) {
			log.log(this, "Service port reset command response received: " + value);
			return;
		} else if (value.contains(hostCmdResponse)) {
			synchronized(objWaitSohBuf) {
				nWaitingOnEot++;
				parseMessages(inBuf, (byte) 0x0D); // CR
				if(msgList.size()>0) {
					nWaitingOnEot=0;
					sohBuf = (byte[]) msgList.get(0);
					msgList.clear();
					objWaitSohBuf.notifyAll();
				}
				else {
					if (nWaitingOnEot>30) {
						nWaitingOnEot=0;
						bs.reset();
						msgList.clear();
					}
				}
			}
			log.log(this, "onDataReceived (hostCmdResponse):" + value);
			return;
		}


		// Reset the status of the firmware download
		if (bFirmware) {
			synchronized(objWaitAck) {
				nResponse = (int) inBuf[0];
				bFirmware = false;
				log.log(this, "onDataReceived (Firmware):" + nResponse);
				objWaitAck.notify();
			}
			return;
		}

		if (bBatteryInfo) {
			log.log(this, "onDataReceived (Battery Stats): \n" + value);
		}

		log.log(this, "onDataReceived: " + value);

		if(bs.size()==0 && inBuf[0] == 0x01 || nWaitingOnEot >0)  {
			synchronized(objWaitSohBuf) {
				nWaitingOnEot++;
				parseMessages(inBuf, (byte) 0x04); // EOT
				if(msgList.size()>0) {
					nWaitingOnEot=0;
					sohBuf = (byte[]) msgList.get(0);
					msgList.clear();
					objWaitSohBuf.notifyAll();
				}
				else {
					if (nWaitingOnEot>30) {
						nWaitingOnEot=0;
						bs.reset();
						msgList.clear();
					} 
				}
			}//sync
			return;
		}

		byte[] tmpBuf = new byte[255];

		msgList.add(inBuf);

		Iterator it = msgList.iterator();
		while (it.hasNext()) {
			tmpBuf = (byte[])(it).next();
			byte pre = deviceInfo.getRxPrefix();
			if(tmpBuf.length>2) {
				if(pre == tmpBuf[0]) {
					CMD_POS = 1;      
				}

				int nType = extractBarcodeType(tmpBuf[CMD_POS], tmpBuf[CMD_POS+1]);

				// Work on sending a usable label
				byte [] barcode = extractLocalBarcodeLabel(tmpBuf,0);

				String str = new String(inBuf);
				String[] pieces = str.split("%");
				if(pieces.length <3){
					continue;
				}                   

				if (pieces[2].contains("Q1.2")) {
					try {
						returnQty = Integer.parseInt(pieces[1].substring(1));
					} catch (Exception e) {
						this.returnQty = 0;
					}
				} else {
					this.returnQty = 0;
				}
                    
				// the last byte of the label selects the return type
				switch (barcode[barcode.length-1]) {
				case 0x56: // V
					returnType = 1;
					break;
				case 0x4F: // O
					returnType = 5;
					break;
				case 0x4B: // K
					returnType = 2;
					break;
				case 0x49: // I
					returnType = 4;
					str = "INQ";
					tmpBuf = str.getBytes();
					pieces = new String[] { str };
					break;
				case 0x45: // E
					returnType = 3;
					str = "ESC";
					tmpBuf = str.getBytes();
					pieces = new String[] { str };
					break;
				default:
					break;
				}

				DLSProperties options = DLSProperties.getInstance();
				bSendCookedData = options.get("com.alrovel.jpos.service.ScannerService.sendCookedData", false);
				if (bSendCookedData) tmpBuf = pieces[0].getBytes();
				
				nType = returnType;
				String strTmpBuf = new String(tmpBuf);
				log.log(this, "onDataReceived (Label):" + strTmpBuf);
				if (pieces!=null) {
					fireLabelReceivedEvent(tmpBuf, pieces[0].getBytes(), nType);
				}
				else {
					if(strTmpBuf.contains("INQ")||strTmpBuf.contains("ESC"))
						fireLabelReceivedEvent(tmpBuf, tmpBuf, nType);
					else
						fireLabelReceivedEvent(tmpBuf, null, nType);
				}

				tmpBuf = null;
				pieces = null;
				inBuf = null;
			} //elemts>2
		} //while

		msgList.clear();

		return;
	}


	private byte[] extractLocalBarcodeLabel(byte[] inBuf, int offset) {
		int start = 1;
		// AIM ID may be 2 characters
		switch (inBuf[offset])	{

		case 'R' :
		case 'B' :
			start = 2; // dual char
			break;
		case 'F' :
			if (inBuf[offset + 1] == 'F')
				start = 2;
			else
				start = 1; // single char
			break;
		case '9' :
		case '8' :
		case 'K' :
		case 'I' :
		case 'J' :
		case 'X' :
		default :
			start = 1; // single char
			break;

		}
		byte[] buf = new byte[inBuf.length - 1 - (start+offset)]; // remove terminating character
		int j = 0;
		for (int i = start+offset; i < inBuf.length-1 ; i++) {
			buf[j++] = inBuf[i];
		}

		return buf;
	}


	// function to send messages to the scanner, including $S commands.
	@Override
	public int sendMessage(String sMessage)
	{
		byte[] nRetval_byte = null;

		if (sMessage.equals("acceptHostCmd")) {
			nRetval_byte = acceptHostCommands();
		}
		else if (sMessage.equals("rejectHostCmd")) {
			nRetval_byte = rejectHostCommands();
		}	
		else { // for all other commands
			nRetval_byte =  sendReceiveMsg(sMessage);
		}
		return ((nRetval_byte == null) ? -1 : nRetval_byte.length); // return value is the number of bytes returned
	}

}
