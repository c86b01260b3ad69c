package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSState;
import com.alrovel.jpos.common.DLSStatistics;
import com.alrovel.jpos.common.FunctionLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DLSSCSerialScale extends DLSScale {
	/**
	 * These defaults assume one rx prefix byte before the destination byte. open() moves both back
	 * by one when there is no prefix.
	 */
	private int DST_POS = 1, CMD_POS = 2;
	
	// command bytes
	private static final String GET_WEIGHT_CMD = "11";
	private static final String CANCEL_CMD = "12";
	private static final String STATUS_CMD = "13";
	private static final String MONITOR_CMD = "14";
	private static final String HARD_RESET_CMD = "00";
	private static final String SHUTDOWN_CMD = "335";
	private static final String DISPLAY_STATUS_CMD ="23";

	// response handlers
	private final Object objResponse = new Object();
	private byte[] respBuf = null;
	private final Object statusResponse = new Object();
	private byte[] statusBuf = null;
	private final Object monitorResponse = new Object();
	private byte[] monitorBuf = null;
	
	// local fields
	private volatile boolean bGetWeight = false;

	// for reset
	private final Object resetObj = new Object();
	private boolean resetSuccess = false;

	// for monitoring after reset
	private final ScheduledExecutorService m_scheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?>	m_resetWatcher = null;
	private static final byte[] EMPTY_BYTE_ARRAY = new byte [0];
	
	private static final Logger LOG = LogManager.getLogger(DLSSCSerialScale.class);

	@Override
	public boolean canZeroScale() {
		return false;
	}
	
	@Override
	public void clearDisplay() {	
		
	}
	
	/*
	 * Monitor the port and wait for a response to a health check command. The response means the device is powered on and back
	 * in a functional state and we can continue to operate. This call uses the "resetTimeout" property value as the maximum
	 * time to wait for a response.
	 * resetSuccess is cleared on entry, and the wait loop uses the actual time elapsed to calculate the time left to wait (in ms).
	 */
	@Override
	public boolean detectResetFinish() {
		LOG.trace("detectResetFinish (in)");
		long	timeout = m_props.getResetTimeout();
		long 	elapsed = 0;
		boolean result;
		
		// start the thread to test health
		m_resetWatcher = m_scheduler.scheduleAtFixedRate(new resetWatcherThread(), 1000L, 
				1000L, TimeUnit.MILLISECONDS);
				
		// The flag is cleared under resetObj, which the watcher also needs before it can set it. A
		// success that lands before this point is set again on the watcher's next one-second tick.
		synchronized (resetObj) {
			resetSuccess=false;
			LOG.debug("detectResetFinish: Waiting up to " + String.format("%.3f", (float)timeout/1000) + " seconds for scanner to reset");
	        long start = System.nanoTime();

	        try {
	        	do {
	        		if(resetSuccess) break;
	    			// The wait covers only the time still left, so an early wakeup does not
	    			// stretch the total past resetTimeout. For example, with a 5000 ms timeout and
	    			// a wakeup at 1200 ms, the next wait is 3800 ms.
	    			resetObj.wait(timeout - elapsed);
	    			elapsed = (System.nanoTime() - start) / 1000000;
	        	} while(elapsed < timeout);
	    	} catch (InterruptedException ie) {
	    		LOG.error("detectResetFinish: Interrupted exception, ", ie);
	    	}
	        result = resetSuccess;
		}
		if(!result) LOG.error("detectResetFinish: Unable to communicate with scanner after reset");
		// cancel(false) lets a health check already running finish. The scheduler stays alive for
		// the next reset.
		m_resetWatcher.cancel(false);
		LOG.trace("detectResetFinish (out): " + Boolean.toString(result));
		return result;
	}
	
	@Override
	public void directIO(int command, int[] data, Object object) {
		LOG.trace("directIO (in): " + Integer.toString(command));
		int		nIndex = 0;
		
		if(DLSJposConst.updateInProgress) {
			LOG.trace("directIO (out)");
			return;
		}
		
		// The replacement array is local, so a caller passing null or an empty array gets no
		// return code.
		if (data == null || data.length == 0) {
			data = new int[1]; // initialize to prevent exceptions when writing retVal to data[0]
		}
		String	strResult = "Invalid command";
		byte[] buf;
		
		switch (command) {
		case 21: // reset scale

			LOG.debug("DIO_SCALE_RESET"); 
			// Live weight is stopped for the reset and restarted only if it was running and the
			// device answers again.
			boolean saveLiveWeight = isLiveWeight();
			stopLiveWeight();
			try {
				reset();
			} catch (DLSException ex) {
				LOG.error("directIO: Exception caught trying to reset device, ", ex);
			}
			
			
			if(detectResetFinish()) {
				if(saveLiveWeight) {
					startLiveWeight();
				}
				strResult ="Reset successful";
			} else {
				strResult ="Unable to communicate with scale after reset, please check device.";
			}
			
			break;

		case 26: // scale status
		case 604: // monitor
			buf = sendReceiveMonitorMsg(MONITOR_CMD);
			nIndex = DST_POS;
			// A timeout gives an empty buffer. A reply without '1','4' at DST_POS and CMD_POS sets
			// data[0] to 1 and leaves "Invalid command" as the result.
			if(buf.length == 0 || buf[nIndex++] != '1' || buf[nIndex++] != '4') {
				data[0] = 1;
				break;
			}
			
			switch(buf[nIndex++]) {
			case '0' :
				// scale not ready
				strResult = "Scale not ready";
				break;
			case '1' :
				// non-stable weight
				strResult = "Scale unstable";
				break;
			case '2' :
				// stable overweight
				strResult = "Scale over capacity";
				break;
			case '3' :
				// stable zero weight
				strResult = "000";
				break;
			case '4' :
				// current stable non-zero weight
				StringBuilder oSb = new StringBuilder();
				// The weight digits start after the status byte and stop before the last byte,
				// keeping leading zeros. For example, "0125" gives "0125".
				for(int i=CMD_POS+2; i < buf.length -1; i++) {
					oSb.append(buf[i]-(byte)0x30);
				}
				strResult = oSb.toString();
				break;
			case '5' :
				// stable underweight
				strResult = "Scale under zero";
				break;
			case 'p' :
				// Phase 1 P (empty scale and press scale cal button)
				strResult = "Calibration Phase 1 (Empty scale and press scale calibration button)";
				break;
			case 'q' :
				// Phase 2 Q (Calibrating zero weight)
				strResult = "Calibration Phase 2 (Calibrating zero weight)";
				break;
			case 'r' :
				// Phase 3 R (add high weight and press scale cal button)
				strResult = "Calibration Phase 3 (Add high calibration weight and press scale button)";
				break;
			case 's' :
				// Phase 4 S (Calibrating high weight)
				strResult = "Calibration Phase 4 (Calibrating high weight)";
				break;
			case 't' :
				// Phase 5 T (Calibration done, Press scale cal button)
				strResult = "Calibration Phase 5 (Calibration done. Press scale button)";
				break;
			case 'u' :
				// Recalibration required
				strResult = "Recalibration required";
				break;
			}
			// data[0] is 0 even when the status byte matches no case. In that case the result text
			// stays "Invalid command".
			data[0] = 0;
			break;

		case 28: // display control
			buf = sendReceiveStatusMsg(DISPLAY_STATUS_CMD);
			if (buf.length < CMD_POS+2) {
				strResult = "Response error";
				data[0] = 1;
				break;
			}
			switch(buf[CMD_POS+1]) {
			case '0' :
				strResult = "Price/Weight,";
				break;
			case '1' :
				strResult = "Weight";
				break;
			default:
				strResult = "Alphanumeric";
				break;
			}
			data[0] = 0;
			break;
			

		case 41: // model name
			strResult = "RS232-SC"; 
			data[0] = 0;
			break;	

		case 27: // extended scale status
		case 601:
			buf = sendReceiveStatusMsg(STATUS_CMD);
			// At least CMD_POS+6 bytes are needed because buf[CMD_POS+5] is read below.
			if (buf.length < CMD_POS+6) {
				strResult = "Invalid response from scale.";
				data[0] = 1;
				break;
			}
			data[0] = 0;
			// resolution and overrun bytes
			if (buf[CMD_POS+1] == 0x30)
				strResult = "English,";
			else
				strResult = "Metric,";
			
			if (buf[CMD_POS+2] == 0x30)
				strResult += "Enabled,";
			else
				strResult += "Disabled,";

			switch(buf[CMD_POS+5]) {
			case 0x30:
				strResult += "Scale is not ready";
				break;
			case 0x31:
				strResult += "Non-stable weight";
				break;
			case 0x32:
				strResult += "Stable Overweight";
				break;
			case 0x33:
				strResult += "Stable zero weight";
				break;
			case 0x34:
				strResult += "Stable non-zero weight";
				break;
			case 0x35:
				strResult += "Current stable non-zero weight";
				break;
			case 0x70:
				strResult += "Calibration Phase 1 (Empty scale and press scale calibration button)";
				break;
			case 0x71:
				strResult += "Calibration Phase 2 (Calibrating zero weight)";
				break;
			case 0x72:
				strResult += "Calibration Phase 3 (Add high calibration weight and press scale button)";
				break;
			case 0x73:
				strResult += "Calibration Phase 4 (Calibrating high weight)";
				break;
			case 0x74:
				strResult += "Calibration Phase 5 (Calibration done. Press scale button)";
				break;
			case 0x75:
				strResult += "Recalibration required";
				break;
			}
			break;
			

		case 29: // soft power off
			sendMsg(SHUTDOWN_CMD);
			strResult = "Soft power down";
			data[0] = 0;
			break;

		default:
			break;
		}

		try {
			// object must be a ByteArrayOutputStream. Only IOException is caught here. The text is
			// encoded with the platform default charset.
			ByteArrayOutputStream oBs = (ByteArrayOutputStream) object;
			oBs.write(strResult.getBytes());
		} catch (IOException e) {
			LOG.error("Unable to return data to DIO caller - Are you passing in a ByteArrayOuputStream object? ",e);
		}
		LOG.trace("directIO (out)");
	}

	@Override
	public void disable() throws DLSException {
		LOG.trace("disable (in)");
		// Live weight is stopped only when status notify is 2, the same condition under which
		// enable starts it.
		if(getStatusNotify() == 2) {
			stopLiveWeight();
		}
		setState(DLSState.DISABLED);
		LOG.trace("disable (out)");
	}

	@Override
	public boolean doHealthCheck(int timeout) throws DLSException {
		LOG.trace("doHealthCheck (in): " + Integer.toString(timeout));
		// A firmware update counts as healthy so no error is raised while the device is busy.
		if(DLSJposConst.updateInProgress) {
			LOG.error("Firmware update in progress.");
			LOG.trace("doSelfTest (out)");
			return true;
		}
		boolean bRc = true;
		byte[] resp = sendReceiveStatusMsg(STATUS_CMD, timeout);
		if(resp.length == 0) {
			bRc = false;
			LOG.error("doHealthCheck: Timeout on health check");
		}
		LOG.trace("doHealthCheck (out): " + Boolean.toString(bRc));
		return bRc;
	}

	@Override
	public void doSelfTest() {
		LOG.trace("doSelfTest (in)");
		if(DLSJposConst.updateInProgress) {
			LOG.error("Firmware update in progress.");
			LOG.trace("doSelfTest (out)");
			return;
		}
		
		// bAlive stays true unless the status request times out.
		bAlive = true;
		byte[] resp = sendReceiveStatusMsg(STATUS_CMD);
		if(resp.length == 0) {
			bAlive = false;
			LOG.debug("firing device error event");
			fireDeviceErrorEvent(-116);
		}
		LOG.trace("doSelfTest (out)");
	}

	@Override
	public void enable() throws DLSException {
		LOG.trace("enable (in)");
		// During an update the state is left unchanged.
		if(DLSJposConst.updateInProgress) {
			LOG.error("Firmware update in progress.");
			return;
		}
		setState(DLSState.ENABLED);
		
		// Live weight is started only after the state is ENABLED, and only when status notify is
		// 2.
		if(getStatusNotify() == 2) {
			startLiveWeight();
		}
		LOG.trace("enable (out)");
	}

	@Override
	public HashMap<String, Object> getStatistics() throws DLSException 
	{
		LOG.trace("getStatistics (in)");
		HashMap<String, Object> table = new HashMap<String, Object>();
		table.put("DeviceCategory", "Scale");
		table.put("GoodWeightReadCount", "NA");
		table.put( DLSStatistics.getInstance().getParserName("Interface"), "RS232-SC");
		statistics = table;
		LOG.trace("getStatistics (out)");

		return table;
	}

	@Override
	public boolean isAlive() {
		LOG.trace("isAlive (in)");
		boolean bRc = true;
		
		doSelfTest();
		LOG.trace("isAlive (out): " + Boolean.toString(bAlive));
		return bAlive;
	}

	@Override
	public void onDataReceived(byte[] inBuf, int len) {
		LOG.trace("onDataReceived (in): " + Integer.toString(len));
		DLSDeviceInfo oInfo = getDeviceInfo();
		byte[] tmpBuf;
		if (inBuf == null || len == 0) {
			LOG.error("onDataReceived() called with null or empty buffer.");
			LOG.trace("onDataReceived (out)");
			return;
		}
		
		LOG.debug("onDataReceived: inBuf = " + new String(inBuf));
		String rawBytes = FunctionLib.byteArrayToString(inBuf);
		LOG.debug("# bytes received" + rawBytes);
		
		parseMessages(inBuf, oInfo.getRxTrailer(), oInfo.getUseBCC());
		
		// msgList holds only what parseMessages just produced. It is cleared at the end so no
		// message is handled twice.
		Iterator it = msgList.iterator();

		while(it.hasNext()) {
			tmpBuf = (byte[])it.next();
			// only process messages whose destination is '1' or '2'
			if(tmpBuf.length > DLSSCSerialScale.this.CMD_POS  && (tmpBuf[DLSSCSerialScale.this.DST_POS] == '1' || tmpBuf[DLSSCSerialScale.this.DST_POS] == '2' )
					) {
				StringBuilder oSb;
				// Command byte '1' carries a weight, '2' and '3' wake the status waiter and '4'
				// wakes the monitor waiter. Any other command byte goes to objResponse.
				switch(tmpBuf[CMD_POS]) {
				case '1':
					oSb = new StringBuilder();

					// The digits run from after the command byte up to, but not counting, the last
					// byte. For example, "0125" gives 125, which becomes 1250 when not in metric
					// mode.
					for(int i=(DLSSCSerialScale.this.CMD_POS+1); i < tmpBuf.length -1; i++) {
						oSb.append(tmpBuf[i]-(byte)0x30);
					}
					String strWeight = oSb.toString();

					int nWeight = Integer.parseInt(strWeight);
					if(!getMetricMode()) {
						nWeight = nWeight * 10;
					}
					fireWeightReceivedEvent(nWeight);
					break;
				case '2' : // status response from scale
				case '3':
					synchronized (statusResponse) {
						statusBuf = tmpBuf;
						statusResponse.notifyAll();
					}
					break;
				case '4':
					synchronized (monitorResponse) {
						monitorBuf = tmpBuf;
						monitorResponse.notifyAll();
					}

					// bGetWeight is set only by the weight reads. It is cleared after any monitor
					// reply, including one awaited by sendReceiveMonitorMsg, so a single request
					// gives at most one weight or error event.
					if(bGetWeight) {
						//only get weight if explicitly asked to, event when monitor is enabled
						switch(tmpBuf[CMD_POS+1]) {
						case '0' :
							// scale not ready
							fireDeviceErrorEvent(-112);
							break;
						case '1' :
							// non-stable weight
							fireDeviceErrorEvent(-101);
							break;
						case '2' :
							// stable overweight
							fireDeviceErrorEvent(-107);
							break;
						case '3' :
							// stable zero weight
							if(!getZeroValid()) {
								fireDeviceErrorEvent(-117);
								break;
							} 

							oSb = new StringBuilder();
							
							for(int i=CMD_POS+2; i < tmpBuf.length -1; i++) {
								oSb.append(tmpBuf[i]-(byte)0x30);
							}
							String strResult = oSb.toString();
							// A zero reading with no digits counts as weight 0.
							if(strResult.length() == 0) {
								nWeight = 0;
							} else {
								nWeight = Integer.parseInt(strResult);
							}
							if(!getMetricMode()) {
								nWeight = nWeight * 10;
							}
							fireWeightReceivedEvent(nWeight);

							break;
						case '4':

							// current stable non-zero weight
							oSb = new StringBuilder();

							for(int i=CMD_POS+2; i < tmpBuf.length -1; i++) {
								oSb.append(tmpBuf[i]-(byte)0x30);
							}
							nWeight = Integer.parseInt(oSb.toString());
							if(!getMetricMode()) {
								nWeight = nWeight * 10;
							}
							fireWeightReceivedEvent(nWeight);
							break;
						case '5' :
							// stable underweight
							fireDeviceErrorEvent(-118);
							break;
						case 'u' :
							// Recalibration required
							fireDeviceErrorEvent(-108);
							break;
						}
					}
					bGetWeight = false;
					break;
				default:
					synchronized (objResponse) {
						respBuf = tmpBuf;
						objResponse.notifyAll();
					}
					break;
				}
			}
		}
		msgList.clear();
		LOG.trace("onDataReceived (out)");
	}

	@Override
	public void open(String strLogicalName) throws DLSException {
		LOG.trace("open (in): " + strLogicalName);
		// Positions are set after super.open, from the device info it loads.
		super.open(strLogicalName);
		DLSDeviceInfo oInfo = getDeviceInfo();
		byte b;
		b = oInfo.getRxPrefix();
		if(0 == b) {
			// no rx prefix: the message starts one byte earlier
			this.CMD_POS = 1;
			this.DST_POS = 0;
		} else {
			this.CMD_POS = 2;
			this.DST_POS = 1;
		}
		LOG.trace("open (out)");
	}

	@Override
	public void readEnglishWeight() {
		LOG.trace("readEnglishWeight (in)");
		if(DLSJposConst.updateInProgress) {
			LOG.trace("readEnglishWeight (out)");
			return;
		}
		// The weight arrives later as an event from onDataReceived, not as a return value.
		bGetWeight = true;
		sendMsg(MONITOR_CMD);
		LOG.trace("readEnglishWeight (out)");
	}
	
	@Override
	public void readMetricWeight() {
		LOG.trace("readMetricWeight (in)");
		if(DLSJposConst.updateInProgress) {
			return;
		}
		bGetWeight = true;
		sendMsg(MONITOR_CMD);
		LOG.trace("readMetricWeight (out)");
	}
	
	@Override
	public void readStatusWeight() throws DLSException {
		if(DLSJposConst.updateInProgress) {
			return;
		}
		byte[] response = sendReceiveMonitorMsg(MONITOR_CMD);
		if(response.length == 0) {
			// An empty reply means no monitor reply arrived within nTimeout.
			throw new DLSException(-2147483640,
					"readStatusWeight timeout");
		}
		
		int nCurStatus = 0;
		int nCurWeight = 0;
		// A status byte matching no case leaves status 0 and weight 0.
		switch(response[CMD_POS+1]) {
			case '0' :
				// scale not ready
				nCurStatus = 15;
				break;
			case '1' :
				nCurStatus = 12; // weight not stable, but scale is on
				LOG.debug("readStatusWeight: Live weight = --.--");
				break;
			case '2' :
				// stable overweight
				nCurStatus = 14;
				break;
			case '3' :
				// stable zero weight
				nCurStatus = 13;
				LOG.debug("readStatusWeight: Live weight = " + String.format("%.3f", (float)0.0));
				break;
			case '4' :
				// stable non-zero weight
				nCurStatus = 11;
				StringBuilder oSb = new StringBuilder();
				for(int i=CMD_POS+2; i < response.length -1; i++) {
					oSb.append(response[i]-(byte)0x30);
				}
				String strResult = oSb.toString();
				nCurWeight = Integer.parseInt(strResult);
				if(!getMetricMode()) {
					nCurWeight = nCurWeight * 10;
				}
				// The weight is logged divided by 1000, for example 1250 as "1.250".
				LOG.debug("readStatusWeight: Live weight = " + String.format("%.3f", (float)nCurWeight/1000));
				break;
			case '5' :
				// under zero
				nCurStatus = 16;
				break;
		}
		
		// An event fires only when the status changes, or when the stable non-zero weight changes.
		if(nCurStatus != getStatusValue() || 
				(nCurWeight != getLiveWeight() && nCurStatus == 11)) {
			setStatusValue(nCurStatus);
			if(nCurStatus == 11) {
				setLiveWeight(nCurWeight);
			}
			fireDeviceStatusEvent(nCurStatus);
		}
	}

	@Override
	public void reportConfiguration() {
		
	}

	@Override
	public void reset() throws DLSException {
		LOG.trace("reset (in)");
		if(DLSJposConst.updateInProgress) {
			LOG.trace("reset (out)");
			return;
		}
		sendMsg(HARD_RESET_CMD);
		LOG.trace("reset (out)");
	}

	@Override
	public int sendJoin() {
		
		return 0;
	}

	protected byte[] sendReceiveMonitorMsg(String strMsg) {
		LOG.trace("sendReceiveMonitorMsg (in): " + strMsg);
		long	timeout = nTimeout;
		long 	elapsed = 0;
		
		byte[] response;
		
		// The buffer is emptied and the command sent while holding monitorResponse. A reply can be
		// stored only once wait() releases the lock, so it cannot be lost or taken for the
		// previous one.
		synchronized (monitorResponse) {
			monitorBuf = EMPTY_BYTE_ARRAY;
			sendMsg(strMsg);
	        long start = System.nanoTime();

	        try {
	        	do {
	        		// A length of zero means no reply yet. onDataReceived only ever stores a
	        		// parsed message here.
	        		if(monitorBuf.length != 0) break;
	    			monitorResponse.wait(timeout - elapsed);
	    			elapsed = (System.nanoTime() - start) / 1000000;
	        	} while(elapsed < timeout);
	    	} catch (InterruptedException ie) {
	    		LOG.error("sendReceiveMonitorMsg: Interrupted exception, ", ie);
	    	}

	    	response = Arrays.copyOf(monitorBuf, monitorBuf.length);	// we must make a copy of the buffer before returning
		}
		LOG.trace("sendReceiveMonitorMsg (out)");
		return response;
	}
	
protected byte[] sendReceiveStatusMsg(String strMsg) {
		return sendReceiveStatusMsg(strMsg,nTimeout);
	}
	/**
	 * sendReceiveStatusMsg - sends msg to device and receives the status bytes of the response buffer.
	 * @param strMsg - the message to be sent
	 * @param timeout - the maximum time to wait for the response, in ms
	 * @return byte[] - the device reponse, empty on timeout
	 */
	
	protected byte[] sendReceiveStatusMsg(String strMsg, int timeout) {
		LOG.trace("sendReceiveMsg (in): " + strMsg);
		long 	elapsed = 0;
		byte[] response;
		
		// This uses the same clear-send-wait scheme as the monitor exchange. Replies with command
		// byte '2' or '3' end the wait.
		synchronized (statusResponse) {
			statusBuf = EMPTY_BYTE_ARRAY;
			sendMsg(strMsg);
	        long start = System.nanoTime();

	        try {
	        	do {
	        		if(statusBuf.length != 0) break;
	    			statusResponse.wait(timeout - elapsed);
	    			elapsed = (System.nanoTime() - start) / 1000000;
	        	} while(elapsed < timeout);
	    	} catch (InterruptedException ie) {
	    		LOG.error("sendReceiveStatusMsg: Interrupted exception, ", ie);
	    	}

	    	response = Arrays.copyOf(statusBuf, statusBuf.length);	// we must make a copy of the buffer before returning
		}
		LOG.trace("sendReceiveMsg (out)");
		return(response);
	}

	@Override
	public void updateConfiguration() {
		
	}
	
	@Override
	public void zeroScale() {
		
	}

/*
 * Ancillary class used to monitor the device after a reset. A port that is not open
 * does not count as a healthy device.
 */
	private class resetWatcherThread implements Runnable {

		/**
		 * A port that is not open counts as not ready, with no message sent.
		 */
		public boolean checkHealth() {
			LOG.trace("resetWatcherThread.checkHealth (in)");
	        boolean	bRc = false;
	        if(port.isOpen()) {
	        	// A 500 ms limit keeps each check inside the one-second period of the watcher.
	        	byte[] buf = sendReceiveStatusMsg(STATUS_CMD,500);
	        	if(buf.length != 0) {
	        		bRc = true;
	        	} else {
					LOG.debug("resetWatcherThread.checkHealth: Timeout on Health Check response");
	        	}
	        } else {
	        	LOG.debug("resetWatcherThread.checkHealth: Port not open.");
	        }
			LOG.trace("resetWatcherThread.checkHealth (out): " + Boolean.toString(bRc));
	        return bRc;
		}

		@Override
		public void run() {
			LOG.trace("resetWatcherThread.run (in)");
			boolean deviceReady = checkHealth();
				
			LOG.debug("resetWatcherThread.run: Health check returned " + Boolean.toString(deviceReady));
			// The watcher only ever sets success. A failed check leaves the flag for the next
			// tick.
			if(deviceReady) {
				synchronized(resetObj) {
					resetSuccess = true;
					resetObj.notifyAll();
				}
			}
			LOG.trace("resetWatcherThread.run (out)");
		}
		
	}
}
