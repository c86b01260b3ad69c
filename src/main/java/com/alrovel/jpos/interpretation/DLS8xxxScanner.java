package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSScannerConfig;

import java.util.Hashtable;
import java.util.Iterator;

public class DLS8xxxScanner extends DLSScanner implements DLSJposConst {

	protected int CMD_POS = 0;
	
	//enable and disable commands
	protected static final String enableCmd = "E";
	protected static final String disableCmd = "D";
	protected static final String resetCmd = "R";

	protected static final String idRequestCmd = "i";
	protected static final String healthRequestCmd = "h";
	protected static final String statisticsCmd = "s";
	protected static final String infoCmd = "#+OWI0\r\n";


	protected static final String joinCmd	 =
		"\r\r$+RN0$-\r";

	// firmware state info
	protected int nWaitingOnEot = 0;

	protected byte[] sohBuf;
	protected final Object objWaitSohBuf = new Object();

	protected boolean bFirmware = false;

	boolean bBatteryInfo = false;

	protected final Object objWaitAck = new Object();
	public int returnType = 0 ;
	public int returnQty = 1 ;
	

	protected int sendMsg( String msg )
	{
		return ( port.sendData( msg ));
	}

	protected int sendMsg( byte[] buf )
	{
		return ( port.sendData( buf ));
	}

	protected byte[] sendReceiveMsg( String msg )
	{
		//send to the port
		synchronized( objWaitSohBuf )
		{
			sohBuf = null;
			sendMsg( msg );
			try{ objWaitSohBuf.wait( nTimeout );}  // should be notified by received data
			catch (InterruptedException ie) {log.trace(this, "Interrupt exception " + ie); }
		}
		return sohBuf;  // will be null on no reply
	}

	/**
	 * public API
	 * single write, response returned
	 *
	 * @param sRecord record to send
	 * @return the response byte, 255 on no reply
	 */
	public int sendRecord( String sRecord )
	{
		log.in(this, "sendRecord");
		synchronized( objWaitAck )
		{
			bFirmware = true;
			nResponse = NRESP;
			sendMsg( sRecord );

			try{objWaitAck.wait( nRecordTimeout );}
			catch( InterruptedException ie ) {
				log.trace( this, "Interrupt exception " + ie );
			}
		}
		log.out(this, "sendRecord: " + nResponse);
		return nResponse;
	}

	/**
	 *  public API, get the device into ready state, "ready to scan" even in witness or MSR mode
	 */
	public void enable() throws DLSException
	{
		if ( log.getFWBusy() )
			return;
		sendMsg( enableCmd );
	}

	/**
	 *  public API, take the device out of ready state
	 */
	public void disable() throws DLSException
	{
		if ( log.getFWBusy() )
			return;
		sendMsg( disableCmd );
	}
	
	public void reset() throws DLSException {
		if ( log.getFWBusy() )
			return;
		sendMsg( resetCmd );
	}
	

	public void enableBeep( )
	{
		if ( log.getFWBusy() )
			return;
		// TODO: enablebeep
	}

	public void disableBeep()
	{
		if ( log.getFWBusy() )
			return;
		// TODO: disablebeep
	}

	public void doSelfTest()
	{
		if ( log.getFWBusy() )
			return;
		bAlive = true;
		if ( scannerConfig.getCanAcceptStatisticsCmd() )
		{
			synchronized( objWaitSohBuf )
			{
				sohBuf = null;
				sendMsg( statisticsCmd );

				try {
					objWaitSohBuf.wait( nTimeout );
					//check to make sure we got a response
					if ( sohBuf == null )
					{
						bAlive = false;
						// fire no pulse event
						fireDeviceErrorEvent( -116 );
					}
				}
				catch( InterruptedException ie ) {}
			}
		}
	}

	public boolean doHealthCheck() throws DLSException
	{
		if ( log.getFWBusy() == true )
			return true;

		boolean bRc = true;
		byte[] buf;
		buf = sendReceiveMsg( healthRequestCmd );
		if ( buf != null )
		{
			try {
				logHealthCheck( buf );
			}
			catch ( DLSException dlse )
			{
				throw dlse;
			}
		}
		else
		{
			log.error( this, "Timeout on HealthCheck" );
			bRc = false;
		}
		return bRc;
	}

	public boolean isAlive()
	{
		if (log.getFWBusy() == true)
			return bAlive;
		doSelfTest();
		return bAlive;
	}

	//	 public API, join
public int sendJoin()
{

	//create the command string
	int sentBytes = sendMsg(joinCmd);

	//return the number of bytes sent over the join command
	return sentBytes;
}

//public API, reset
public int sendReset()
{
	String outBuf = "#+PROG\r";
	//create the command string
	int sentBytes = sendMsg(outBuf);
	
	//return the number of bytes from reset command
	return sentBytes;

}

public void setFirmwareBaudRate()
{
	log.in( this, "setFirmwareBaudRate");
	log.out( this, "setFirmwareBaudRate" );
}

	 public void restoreBaudRate()
	 {
		log.in( this, "restoreBaudRate");
		log.out( this, "restoreBaudRate" );
	 }
	 public void updateConfiguration()
	 {
		log.in( this, "updateConfiguration");
		log.out( this, "updateConfiguration" );
	 }
	 public DLSScannerConfig	 reportConfiguration()
	 {
		log.in( this, "reportConfiguration");
		log.out( this, "reportConfiguration" );
		return scannerConfig;
	 }

		public void directIO( int command, int[] data, Object object )	 throws DLSException
	 {
		if ( log.getFWBusy() )
			return;
		String strResult = "Invalid Command";
		String inString = new String();
		String sDispOne = "";
		
		switch( command )
		{
			// single line display
			case 320:
				sDispOne = (String)object;
				//create the command string
				sendMsg("@"+sDispOne+"\r");
				strResult = "Single Line";
			break;

			// return quantity, then reset it
			case 331:
				data[0] = returnQty;
				returnQty = 1;
			break;
			
			case 332:
				data[0] = returnType;
			break;

			// raw display data
			case 333:
				byte[] outBuf = (byte[]) object;
				sendMsg(outBuf);
				data[0] = 0;
				strResult = "Display Data";
			break;

			//double line display
			case 334:
				Object[] inObject = (Object[]) object;
				String[] inStringArray = (String[]) inObject;
				sendMsg("@"+inStringArray[0]+inStringArray[1]+"\r");
				strResult = "Double Line";
			break;


			case 335:
				data[0] = returnType;
				strResult = "Return Data";
				break;

			// battery stats request
			case 336:
				sendMsg(infoCmd);
				strResult = "Return Battery Data";
				break;

			default:
			break;
		};
	 }


	/**
	  * public API
	  * @return true if the scanner accepts the statistics command
	  */
	public boolean	hasStatisticsReporting()
	{
		
		if (scannerConfig.getCanAcceptStatisticsCmd() == false)
			return false;
		//get the statistics from the scanner
		return true;
	}



	 /**
	  * public API
	  * @return table of device info, statistics and health values
	  */
	 public Hashtable getStatistics() throws DLSException
	 {
			Hashtable table = new Hashtable();
		 if ( log.getFWBusy() == true )
			 return table;

		if ( scannerConfig.getCanAcceptStatisticsCmd() )
		{
			String[] strInfo = null;
			String str = null;
			String truncated = null;
			String truncated2 = null;
			byte[] buf;
			int i = 0;
			buf = sendReceiveMsg( idRequestCmd );  // used to send device info
			if ( buf != null && buf.length != 0 )
			{
				String strInfoString = new String( buf );
				strInfo = strInfoString.split("\u0003");
				for ( i=0; i < strInfo.length; i++ )
				{
					str = strInfo[i];
					truncated = str.replaceAll("\\p{Cntrl}","");
					truncated2 = truncated.replaceAll("Sp<","");
					if ( truncated2.length() > 1 )
						switch( truncated2.charAt(0) )
						{
							case 'X':
								table.put( DLS_HH_MODEL_NAME, truncated2.substring(1) );
							break;
							case 'M':
								table.put( DLS_S_MODEL_NAME, truncated2.substring(1) );
							break;
							case 'A':
								table.put( DLS_HH_RADIO_APP_VERSION, truncated2.substring(1) );
							break;
							case 'Z':
								table.put( DLS_HH_BASE_APP_VERSION, truncated2.substring(1) );
							break;
							case 'Y':
								table.put( DLS_HH_BASE_SERIAL_NUMBER, truncated2.substring(1) );
							break;
							case 'r':
								table.put( DLS_HH_RADIO_VERSION, truncated2.substring(1) );
							break;
							case 'S':
								table.put( DLS_S_SCANNER_BOARD_SERIAL, truncated2.substring(1) );
							break;
							default:
							break;
						}
				}
			}
			buf = sendReceiveMsg( statisticsCmd );
			if ( buf != null && buf.length != 0 )
			{
				String strInfoString = new String( buf );
				strInfo = strInfoString.split("\u0003");
				for ( i=0; i < strInfo.length; i++ )
				{
					str = strInfo[i];
					truncated = str.replaceAll("\\p{Cntrl}","");
					truncated2 = truncated.replaceAll("Sp<","");
					if ( truncated2.length() > 1 )
						switch( truncated2.charAt(0) )
						{
							case 'L':
								table.put( DLS_S_GOOD_SCAN_COUNT, truncated2.substring(1) );
							break;
							case 'T':
								table.put( DLS_HH_TRIGGER_PULLS, truncated2.substring(1) );
							break;
							case 'K':
								table.put( DLS_HH_KEY_PRESSES, truncated2.substring(1) );
							break;
							case 'p':
								table.put( DLS_HH_BASE_HOURS_POWERED_COUNT, truncated2.substring(1) );
							break;
							case 'B':
								table.put( DLS_HH_BATTERY_CHG_CYCLES, truncated2.substring(1) );
							break;
							case 'l':
								table.put( DLS_HH_LASER_ON_TIME, truncated2.substring(1) );
							break;
							default:
							break;
						}
				}
			}
			buf = sendReceiveMsg( healthRequestCmd );
			if ( buf != null && buf.length != 0 )
			{
				String strInfoString = new String( buf );
				strInfo = strInfoString.split("\u0003");
				for ( i=0; i < strInfo.length; i++ )
				{
					str = strInfo[i];
					truncated = str.replaceAll("\\p{Cntrl}","");
					truncated2 = truncated.replaceAll("Sp<","");
					if ( truncated2.length() > 1 )
						switch( truncated2.charAt(0) )
						{
							case 'r':  // host versus base or radio
								table.put( DLS_HH_RADIO_HEALTH, truncated2.substring(1) );
							break;
						}
				}
			}
		}
		table.put( DLS_S_DEVICE_CATEGORY, "Scanner" ); // should be Scanner or HHTerminal
		table.put( DLS_S_INTERFACE, "RS232" );  // comm port type
		hTable = table;
		 return table;
	 }

	public Hashtable hTable;
	public Hashtable returnStatistics() throws DLSException{
		return hTable;
	}

	/**
	  * Every byte received from the phys port, pass to (from JPOS) the device instance and queue
	 * separated by SOH [ ] messages, or all messages if no SOH with gChar = 01,
	 * from the queue, process
	 * internal state
	 *
	 * @param inBuf
	 * @param inLen
	 */
	public void onDataReceived( byte[] inBuf, int inLen )
	{
		if ( bFirmware )
		{
			log.in( this, "onDataReceived" );
			// receiving a response to a firmware command -- for now expect one byte = ACK or 0X15 = NAKE or ENQ
			synchronized( objWaitAck )
			{
				nResponse = inBuf[0];
				bFirmware = false;
				log.out( this, "onDataReceived:" + nResponse );
				objWaitAck.notify();
			}
			return;
		}

		String value = new String(inBuf);
		if(bBatteryInfo == true ) {
			log.log(this, "onDataReceived battery stats: \n" + value);
		}
	    log.log(this, "onDataReceived:" + value);
		if	((bs.size() == 0 && inBuf[0] == 1) || nWaitingOnEot > 0 )
			// in parsing an SOH [ ] message, signals start and end
		{
			synchronized( objWaitSohBuf )
			{
				// run more filtering on inBuf, parse out SOH and EOT, and
				// queue them up until cannot find another
				// the last segment of data is queued
				// if SOH and EOT found, and optionally SOH OCTAL (TT) found,
				// the groupings are all provided up to the application for parsing

				// EOT
				nWaitingOnEot++;
				parseMessages( inBuf, (byte)4 );
				if ( msgList.size() > 0 )
				{
					// first is with the SOH, second is without
					nWaitingOnEot = 0;
					sohBuf = (byte[])msgList.get(0);
					msgList.clear();
					objWaitSohBuf.notifyAll();
				}
				else if ( nWaitingOnEot > 30 )

				{
					nWaitingOnEot = 0;
					bs.reset();
					msgList.clear();
				}
			}
			return;
		}

		// no SOH [ ] issue here, figure this is a normal data read scan
		// parse onto queue up to the EOT  -- SOH info in front signals a type and length

		parseMessages( inBuf, deviceInfo.getRxTrailer() );
	
		Iterator it = msgList.iterator();

		byte[] tmpBuf;
		tmpBuf = new byte[255];
			while (it.hasNext())
			{
			    tmpBuf = (byte[]) it.next();
			    byte pre = deviceInfo.getRxPrefix();
			    
				if (tmpBuf.length > 2) // Must be at least 3 bytes to be valid
				{
					
					if(pre == tmpBuf[0]) {
						CMD_POS = 1;
					}
					
					//First: Get type of scanned barcode.
					int nType = extractLocalBarcodeType(tmpBuf[CMD_POS],tmpBuf[CMD_POS+1]);

					//Second: Single complete scan copied to barcode output.
					byte[] barcode = extractLocalBarcodeLabel (tmpBuf,0);


					String str = new String(tmpBuf);
					String[] pieces = str.split("%");
					
					if(pieces.length > 2 && pieces[2].contains("Q1.2")) {
						try {
							returnQty = Integer.parseInt(pieces[1].substring(1));
						} catch (Exception ex) {
							returnQty = 0;
						}
					}  else {
						returnQty = 0;
					}
				
					//Third: Set returnType from the last byte of the label.
					switch((char) barcode[barcode.length -1]){
					case 'V':
						returnType = 1;
						break;
					case 'K':
						returnType = 2;
						break;
					case 'E':
						returnType = 3;
						str = "ESC";
						tmpBuf = str.getBytes();
						pieces = new String[] { str };
						break;
					case 'O':
						returnType = 5;
						break;
					case 'I':
						returnType = 4;
						str = "INQ";
						tmpBuf = str.getBytes();
						pieces = new String[] { str };
						break;
					}
					
					DLSProperties options = DLSProperties.getInstance();
					bSendCookedData = options.get("com.alrovel.jpos.service.ScannerService.sendCookedData", false);
					if(bSendCookedData) {
						tmpBuf = pieces[0].getBytes();
					}
					
					nType = returnType;
					
					//Check to make sure you have a label and there is label that you are sending
					//and receiving. String piece first slot will always have the barcode label.
					String strTmpBuf = new String(tmpBuf);
					log.log(this, "onDataReceived2:" + strTmpBuf);
					if (pieces != null) {
						fireLabelReceivedEvent(tmpBuf,
								pieces[0].getBytes(), nType);
					} else if (strTmpBuf.contains("INQ") || strTmpBuf.contains("ESC")){
						fireLabelReceivedEvent(tmpBuf,
								tmpBuf, nType);
					} else {
						fireLabelReceivedEvent(tmpBuf,
								null, nType);
					}
					tmpBuf = null;
					pieces = null;
				}
			}
			inBuf = null;

			msgList.clear();
	}


	/**
	 * barcode(s) type
	 *
	 * @param b1
	 *            barcode char
	 */
	private int extractLocalBarcodeType (byte b1, byte b2)
	{
		int nType = 0;
		//Single type barcode
		switch (b1)
		{
		case 'A':
			// Australia
			nType = 104;
			break;

		case 'B':
			// British Post
			nType = 103;
			break;

		case 'C':
			// CANADIAN POST
			nType = 102;
			break;

		case 'H':
			// Japan Postal
			nType = 105;
			break;

		case 'I':
			// Dutch
			nType = 106;
			break;

		case 'K':
			// KAROX
			nType = 110;
			break;

		case 'L':
			// Mails
			nType = 109;
			break;

		case 'M':
			// Mails
			nType = 108;
			break;

		case 'N':
			// Japan Postal
			nType = 107;
			break;

		case 'O':
			// Polish Post OMR
			//TODO: Figure out how to populate the polish post codes if in the OMR Mode
			nType = 501;
			break;

		case 'P':
			// Australia
			nType = 120;
			break;

		case 'E':
			// KIX Four-State Barcode
			nType = 131;
			break;
		}
		return(nType);
	}

	/**
	 * barcode(s) label
	 *
	 * @param inBuf
	 *            barcode message
	 */
	private byte[] extractLocalBarcodeLabel (byte[] inBuf,int offset)
	{
		int start = 1;
		// skip the type identifier, one or two bytes
		switch (inBuf[offset])
		{

		case 'B':
			start = 2;
			break;

		case 'F':
			start = inBuf[offset+1] == 'F' ? 2 : 1;
			break;

		case 'R':
			start = 2;
			break;
		}

		byte[] buf = new byte[inBuf.length - start - 1 - offset];
		int j = 0;

		for (int i = start +offset; i < inBuf.length-1; i++)
		{
			buf[j++] = inBuf[i];
		}

		return(buf);
	}
	// end class
	}
