/*
 * Abstract base for a point-of-sale device that reaches its hardware through a port. open loads
 * the configuration for a logical name into info, and claim uses that configuration to create and
 * open the port and register this object for port events, so open must run before claim. Outgoing
 * commands are framed by sendMsg. Incoming bytes collect in bs until parseMessages or
 * concatUSBMessages moves each complete message into msgList. Error, status and direct-IO events
 * go to listener lists in the order the listeners were added. release and close undo claim and
 * open.
 */
package com.alrovel.jpos.interpretation;

import com.alrovel.jpos.common.DLSCConfig;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSLogManager;
import com.alrovel.jpos.common.DLSObjectFactory;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSState;
import com.alrovel.jpos.common.FunctionLib;
import com.alrovel.jpos.service.DLSScannerService;
import com.alrovel.jpos.transport.DLSPort;
import com.alrovel.jpos.transport.DataReceivedListener;
import com.alrovel.jpos.transport.DeviceAddedListener;
import com.alrovel.jpos.transport.DeviceArrivalListener;
import com.alrovel.jpos.transport.DeviceReattachedListener;
import com.alrovel.jpos.transport.DeviceRemovedListener;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DLSDevice implements DataReceivedListener, DeviceAddedListener, DeviceRemovedListener, DeviceReattachedListener, DeviceArrivalListener
{
	/**
	 * Shared logging singleton: open registers this object under its logical name and close resets
	 * that name.
	 */
	protected DLSLogManager 			log 			= DLSLogManager.getInstance();
	/**
	 * Stays null until open runs, and claim and sendMsg both read it.
	 */
	public DLSDeviceInfo				info 			= null;
	/** The same object as info, under the name the serial interpretations and the services use. */
	public DLSDeviceInfo				deviceInfo		= null;
	protected String					strLogicalName	= null;
        /**
         * Created by claim and set back to null by close; release closes it but keeps the
         * reference.
         */
        protected DLSPort					port 			= null;
	
	/**
	 * The fire methods cast each entry to the listener type, so anything put in these lists must
	 * be of that type.
	 */
	protected ArrayList<Object> 		deviceErrorListeners 	= new ArrayList<>();
	protected ArrayList<Object>			deviceStatusListeners	= new ArrayList<>();
	protected ArrayList<Object>			directIODataListeners 	= new ArrayList<>();
	
	protected boolean					bAlive 		= false;
	/**
	 * Used as the timeout by the no-argument doHealthCheck.
	 */
	protected int						nTimeout 	= 5000;
	protected DLSProperties				m_props		= DLSProperties.getInstance();
	protected DLSState					state		= null;
	
	/**
	 * Set when a terminator arrives while a block check character is expected, and kept across
	 * parseMessages calls, so a block check byte arriving in the next buffer still completes the
	 * message.
	 */
	protected boolean					bNeedBCC 	= false;
	protected int						lastPos 	= 0;
	/**
	 * Holds the bytes of the message being assembled, across calls; parseMessages and
	 * concatUSBMessages both write to it.
	 */
	protected ByteArrayOutputStream	bs 			= new ByteArrayOutputStream();
	
	/**
	 * Each entry is a byte[] holding one complete message, including its terminator and any block
	 * check byte.
	 */
	ArrayList<Object> msgList = new ArrayList<>();
	
	protected HashMap<String, Object>			statistics;
        
	private static final Logger m_log = LogManager.getLogger(DLSDevice.class);
	
//------------------------------------------------------------------------------	
	
	public void open(String strLogicalName) throws DLSException
	{
		m_log.trace("open (in): " +  strLogicalName);
		this.strLogicalName = strLogicalName;
		log.setLookupName(this, strLogicalName);
		
		deviceInfo = info = new DLSDeviceInfo();
		// Each open replaces any earlier info with a freshly loaded configuration for this logical
		// name.
		info.loadConfiguration(strLogicalName);
		m_log.trace("open (out)");
	}
	
//------------------------------------------------------------------------------
	
	public void close() throws DLSException
	{
		m_log.trace("close (in)");
		// Acts only on a port that exists and is open. Only the data listener is removed here;
		// release removes all four port listeners.
		if (port != null)
			if (port.isOpen()) 
			{
				port.removeDataReceivedListener(this);
				m_log.debug("port.removeDataReceivedListener(this)");
				port.closePort();
                                m_log.debug("port.closePort()");
				// Clearing the field makes the next claim build a new port.
				port = null;
			}
		// Undoes the setLookupName done in open.
		log.resetName(this);
		m_log.trace("close (out)");
	}		
	
//------------------------------------------------------------------------------	
		
	void internalClaim()
	{
	}
		
//------------------------------------------------------------------------------
	
	public void claim(long lTimeout) throws DLSException
	{
		m_log.trace("claim (in): " + Long.toString(lTimeout));
		
		// A port left open by an earlier claim is closed and released first, so its listeners are
		// unregistered before the field is replaced.
		if(port != null) 
			if (port.isOpen()) 
			{
				port.closePort();
				release();
			}
				
		// The factory builds the port from the configuration, so info must already be loaded by
		// open.
		port = DLSObjectFactory.createPort(info);
		
		if (!port.openPort()) 
		{
			m_log.error("Error opening port");
			// The new unopened port stays in the field and no listeners are registered on it.
			throw new DLSException(-2147483644, "Port open error");
		}
        
		
		// claim registers four listeners; onDeviceArrival is not one of them.
		port.addDataReceivedListener(this);
		port.addDeviceAddedListener(this);
		port.addDeviceRemovedListener(this);
		port.addDeviceReattachedListener(this);
			
		internalClaim();
		m_log.trace("claim (out)");
	}
	
//------------------------------------------------------------------------------
	
	protected int sendMsg(String strMsg) 
	{
		// Builds the frame as optional prefix, message, trailer, then an optional block check
		// character. With prefix 0x02, message "AB", trailer 0x0D and BCC on, it sends 02 41 42 0D
		// 0E, because 0x41^0x42^0x0D = 0x0E. The result of port.sendData is returned.
		int iRes = 0;
		m_log.trace("sendMsg (in): " + strMsg);
		
		StringBuilder msg = new StringBuilder();
		
		byte b = info.getTxPrefix();
	
		// A prefix of zero means none is sent; the trailer is appended even when it is zero.
		if(b != 0)
			msg.append((char)info.getTxPrefix());
	
		msg.append(strMsg);
	
		msg.append((char)info.getTxTrailer());
		
	
		// the block check character covers the message and its trailer
		if( info.getUseBCC() )
		{
			// Only the local copy changes, so the prefix is never part of the block check.
			strMsg += (char)info.getTxTrailer();
			msg.append(blockCheckCharacter(strMsg));
		}
                iRes = port.sendData(msg.toString());
                m_log.trace("sendMsg (out): " + Integer.toString(iRes));
		return iRes;
	}
	
//------------------------------------------------------------------------------	
	
	void internalRelease()
	{
	}
	
//------------------------------------------------------------------------------	
	
	public void release() throws DLSException
	{
		m_log.trace("release (in)");
		// With no port, release only logs and returns.
		if( port == null )
		{
			m_log.error("release: Member attribute 'port' is null.");
			m_log.trace("release (out)");
			return;
		}
		if(port.isOpen()) 
		{
			port.closePort();
		}
		port.removeDataReceivedListener(this);
		port.removeDeviceAddedListener(this);
		port.removeDeviceRemovedListener(this);
		port.removeDeviceReattachedListener(this);
		
		
		internalRelease();
		m_log.trace("release (out)");
	}								
	
//------------------------------------------------------------------------------	
	
	public DLSDeviceInfo getDeviceInfo()
	{
		return info;
	}
	
//------------------------------------------------------------------------------		
	
	public abstract DLSCConfig getConfiguration();
	
//------------------------------------------------------------------------------		
	
	public abstract void enable() throws DLSException;
	public abstract void disable() throws DLSException;
	public abstract void doSelfTest() throws DLSException; 
	/**
	 * The two health checks call each other: a subclass overrides the one that fits its device.
	 */
	public boolean doHealthCheck() throws DLSException
	{
		// The no-argument form passes nTimeout. For a health check to end, a subclass must
		// override at least one of the pair, since each default calls the other.
		return doHealthCheck(nTimeout);
	}

	public boolean doHealthCheck(int timeout) throws DLSException
	{
		return doHealthCheck();
	}
	
//------------------------------------------------------------------------------		
	
	public abstract boolean isAlive() throws DLSException;
	public abstract int sendJoin();
	public int sendReset()
	{
		// The default sends nothing and reports 0.
		return 0;
	}
	
//------------------------------------------------------------------------------	
	
	public abstract void directIO(int cmd, int[] data, Object obj) throws DLSException;
	
//------------------------------------------------------------------------------	
	
	public abstract void reset() throws DLSException;
	
//------------------------------------------------------------------------------	
	
		protected void parseMessages(byte[] inBuf, byte endChar)
		{
			// Parses with no block check character expected.
			parseMessages(inBuf, endChar, false);
		}
	
//------------------------------------------------------------------------------	
		
	public void addDeviceErrorListener(DeviceErrorStatusListener del)
	{
		m_log.trace("addDeviceErrorListener (in)");
		// Duplicates are kept, so a listener added twice gets each event twice, and a remove takes
		// out only one of the copies.
		deviceErrorListeners.add(del);
		m_log.trace("addDeviceErrorListener (out)");
	}
	
//------------------------------------------------------------------------------	
		
	public void removeDeviceErrorListener(DeviceErrorStatusListener del)
	{
		m_log.trace("removeDeviceErrorListener (in)");
		// Unlike the other two remove methods, a failed removal here is not logged.
		deviceErrorListeners.remove(del);
		m_log.trace("removeDeviceErrorListener (out)");
	}
	    
//------------------------------------------------------------------------------	

	protected void fireDeviceErrorEvent(int errorCode)
	{
		m_log.trace("fireDeviceErrorEvent (in): " + errorCode);
		// The readable form is used only for the log.
		m_log.debug("fireDeviceErrorEvent: " + DLSScannerService.convertStatusToReadable(errorCode));
		
		// The enumeration walks the live list, so a listener must not add or remove listeners
		// while an event is being delivered.
		Enumeration e = Collections.enumeration(deviceErrorListeners);
		
		while (e.hasMoreElements()) 
		{
			DeviceErrorStatusListener listener = (DeviceErrorStatusListener)e.nextElement();
			listener.onDeviceError(errorCode);
		}
		m_log.trace("fireDeviceErrorEvent (out)");
	}
	
//------------------------------------------------------------------------------	


	public void addDeviceStatusListener(DeviceErrorStatusListener dsl)
	{
		m_log.trace("addDeviceStatusListener (in)");
		deviceStatusListeners.add(dsl);
		m_log.trace("addDeviceStatusListener (out)");
	}

//------------------------------------------------------------------------------	
	
	public void removeDeviceStatusListener(DeviceErrorStatusListener dsl)
	{
            m_log.trace("removeDeviceStatusListener (in)");
            boolean re = deviceStatusListeners.remove(dsl);
            if(!re)
                m_log.warn("removeDeviceStatusListener: failed to remove.");
            m_log.trace("removeDeviceStatusListener (out)");
	}
	
//------------------------------------------------------------------------------
	    
	protected void fireDeviceStatusEvent(int statusCode)
	{
		m_log.trace("fireDeviceStatusEvent (in): " + Integer.toString(statusCode));

		// These four codes are only logged by name, and the switch below does the same for the
		// scale codes.
		if(statusCode == -200)
			m_log.info("fireDeviceStatusEvent: STATUS_ALIVE " + statusCode);
		
		if(statusCode == -201)
			m_log.info("fireDeviceStatusEvent: STATUS_NOT_ALIVE " + statusCode);
		
		if(statusCode == -202)
			m_log.info("fireDeviceStatusEvent: STATUS_ENABLED " + statusCode);
		
		if(statusCode == -203)
			m_log.info("fireDeviceStatusEvent: STATUS_NOT_ENABLED " + statusCode);
		
		// scale status codes
		switch(statusCode)
		{
			case 11:
				m_log.info("SCAL_SUE_STABLE_WEIGHT");
				break;
			case 12:
				m_log.info("SCAL_SUE_WEIGHT_UNSTABLE");
				break;
			case 13:
				m_log.info("SCAL_SUE_WEIGHT_ZERO");
				break;
			case 14:
				m_log.info("SCAL_SUE_WEIGHT_OVERWEIGHT");
				break;
			case 15:
				m_log.info("SCAL_SUE_NOT_READY");
				break;
			case 16:
				m_log.info("SCAL_SUE_WEIGHT_UNDER_ZERO");
				break;
		}
		// Every code goes to every status listener, whether or not it was logged above.
		Enumeration e = Collections.enumeration(deviceStatusListeners);
		
		while (e.hasMoreElements()) 
		{
			DeviceErrorStatusListener listener = (DeviceErrorStatusListener)e.nextElement();
			listener.onDeviceStatus(statusCode);
		}
		m_log.trace("fireDeviceStatusEvent (out)");
	}
	
//------------------------------------------------------------------------------	

	public void addDirectIODataListener(DirectIODataListener dl)
	{
		m_log.trace("addDirectIODataListener (in)");
		directIODataListeners.add(dl);
		m_log.trace("addDirectIODataListener (out)");
	}
	
//------------------------------------------------------------------------------
		    
	public void removeDirectIODataListener(DirectIODataListener dl)
	{
            m_log.trace("removeDirectIODataListener (in)");
            boolean re = directIODataListeners.remove(dl);
            if(!re)
                m_log.warn("removeDirectIODataListener: failed to remove.");
            m_log.trace("removeDirectIODataListener (out)");
	}
	
//------------------------------------------------------------------------------
	
	protected void fireDirectIODataEvent(int cmd, byte[] buf)
	{
	   m_log.trace("fireDirectIODataEvent (in): " + cmd);
	   // The same array is handed to each listener in turn, so a change one listener makes to it
	   // is seen by the listeners after it.
	   Enumeration e = Collections.enumeration(directIODataListeners);
	   
	   while (e.hasMoreElements()) 
	   {
	      DirectIODataListener listener = (DirectIODataListener)e.nextElement();
	      listener.onDirectIOData(cmd, buf);
	   }
	   m_log.trace("fireDirectIODataEvent (out)");
	}
	
//------------------------------------------------------------------------------	    
	
	protected void parseMessages(byte[] inBuf, byte endChar, boolean bUseBCC)
	{
		m_log.trace("parseMessages (in)");
		  
		// When this option is on, a line feed ends a message as well as endChar.
		boolean bUseCR_OR_LF = info.getOptionAsBoolean("useSunJavaxComm");
	
		  for(int i = 0; i < inBuf.length; i++)
	      {	  
	    	  // Each byte is stored before it is tested, so the terminator and the block check
	    	  // byte stay in the message.
	    	  bs.write(inBuf[i]);
	    	  
	    	  if(bNeedBCC) {
					// the byte following the terminator is the block check character and completes the message
					bNeedBCC = false;
					byte[] tmpBuf = bs.toByteArray();
					msgList.add(tmpBuf);
					bs.reset();
				} else if( (inBuf[i] == endChar) ||
						(bUseCR_OR_LF && inBuf[i] == (byte)0x0a ))
				{
					// With a block check character, the terminator only sets the flag. For endChar
					// 0x03 and input 41 03 5A, the message 41 03 5A is added when 5A arrives.
					if (bUseBCC)
						bNeedBCC = true;
					else {
					   // a CR or LF terminator only completes the message at the end of the buffer
					   if (i >= (inBuf.length - 1) || (endChar != 0x0a && endChar != 0x0d)) {
							// For endChar 0x0D and the buffer "AB\rCD\r", the first CR is not
							// last, so nothing is cut there. The last CR then adds "AB\rCD\r" as
							// one entry.
							byte[] tmpBuf = bs.toByteArray();
							// The string form is built only for the debug log.
							String sBuf = FunctionLib.byteArrayToString( tmpBuf );
							m_log.debug("parseMessages: adding to msgList with: " + sBuf);
							boolean add = msgList.add( tmpBuf );
							if(!add)
								m_log.warn("parseMessages: failed ot add to msgList.");
							bs.reset();
						}
					}
				}
	      }
   // Bytes after the last terminator stay in bs for the next call.
   m_log.trace("parseMessages (out)");
}

//------------------------------------------------------------------------------	

	protected void concatUSBMessages(byte[] inBuf, boolean bEOD)
	{
		m_log.trace("concatUSBMessages (in)");
		// USB data carries no terminator, so each buffer is appended whole.
		for(int i = 0; i < inBuf.length; i++)
	      {	  
	    	  bs.write(inBuf[i]);
	      }
		
		// bEOD marks the end of a message; everything accumulated, even from earlier calls,
		// becomes a single entry.
		if (bEOD)  
		{
			byte[] tmpBuf = bs.toByteArray();
			
                        boolean add = msgList.add(tmpBuf);
                        if(!add)
                            m_log.error("concatUSBMessages: Failed to add buffer to msgList.");
                                bs.reset();
                        
		}
		m_log.trace("concatUSBMessages (out)");
	}	
//------------------------------------------------------------------------------	
	
	protected char blockCheckCharacter(final String message)
	{
		// XOR of every character. An empty string gives 0, and "AB\r" gives 0x0E. Since chars are
		// 16-bit, characters above 0xFF can give a result wider than one byte.
		char bcc = 0;
		
		final int length = message.length();
		
		for (int i = 0; i < length; i++) 
		{
			bcc ^= message.charAt(i);
		}
	    return bcc;
	}
	
	
//------------------------------------------------------------------------------				

    public boolean hasStatisticsReporting()
    {
        // The default reports no statistics, to match getStatistics, which throws.
        return false;
    }
    
    // default no-op implementations of the listener interfaces
    @Override
    public void onDataReceived(byte[] inBuf, int len)
    {

    }
    
    @Override
    public void onDeviceAdded()
    {
        
    }
    
    @Override
    public void onDeviceReattached()
    {
        
    }
    
    @Override
    public void onDeviceRemoved()
    {
        
    }

    /**
     * claim does not register this listener, so a subclass that wants the callback must arrange
     * it.
     */
    @Override
    public void onDeviceArrival()
    {

    }

    public DLSPort getPort()
    {
        // Null before claim and after close.
        return port;
    }

    public void setState(DLSState state)
    {
        this.state = state;
    }

    public DLSState getState()
    {
        return state;
    }

    public void changeBaudRate(int nBaud)
    {
        // Needs a claimed port, since it calls port directly.
        port.changeBaudRate(nBaud);
    }

    /**
     * Reports whether the device has come back from a reset; devices that reset override this.
     */
    public boolean detectResetFinish()
    {
        return true;
    }

    /**
     * Follows the state that setState records; subclasses that track the enabled state
     * themselves override this.
     */
    public boolean getDeviceEnabled()
    {
        return state == DLSState.ENABLED;
    }
    
    public Map<String, Object> getStatistics() throws DLSException
    {
        // Both overloads throw the same checked exception unless a subclass overrides them.
        throw new DLSException(-2147483642, "getStatistics not supported for this device.");
    }

    public Map<String, Object> getStatistics(boolean bEnabled) throws DLSException
    {
        throw new DLSException(-2147483642, "getStatistics not supported for this device.");
    }


	public String[] getStatisticsData(Character character, HashMap<String, Object> scannerInfo,
			int devicesProcessed) {
		// These two throw an unchecked exception, so a caller that catches only DLSException does
		// not catch it.
		throw new UnsupportedOperationException("Not yet implemented");
	}


	public String[] getStatisticsData(Character character, HashMap<String, Object> primaryScannerStats) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
}
