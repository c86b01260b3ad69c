package com.alrovel.jpos.transport;

import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSLogManager;
import com.alrovel.jpos.common.FunctionLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DLSPort is the base class for serial and RFID port protocol.
 * Putting the listener methods here will allow all implementation to have the same code
 */
public abstract class DLSPort {

	// Event listener vectors
	ArrayList<Object> dataReceivedListeners;
	/**
	 * The listener lists are unsynchronized ArrayLists holding Object, and each entry is cast when
	 * it is fired. Adding or removing a listener while the same list is being fired makes the
	 * enumeration throw ConcurrentModificationException, except for the data received listeners,
	 * which are fired over a copy of their list.
	 */
	ArrayList<Object> deviceReattachedListeners;
	ArrayList<Object> deviceRemovedListeners;
	ArrayList<Object> deviceAddedListeners;
	ArrayList<Object> deviceArrivalListeners;

	protected DLSDeviceInfo m_info;
	protected DLSDeviceInfo info;
	protected DLSLogManager log = DLSLogManager.getInstance();
	/**
	 * volatile because the open state is read from watcher and serial event threads.
	 */
	protected volatile boolean bOpen = false;
	/**
	 * While true, the next received buffer answers a pending command instead of going to the
	 * listeners.
	 */
	boolean SendingMessage = false;

	/**
	 * Monitor for the command and response handoff. A waiter waits on it and then reads
	 * ResponseBuffer.
	 */
	protected final Object CommandResponseObject = new Object();
	protected byte[] ResponseBuffer = null;

	final private static int DEFAULT_TIMEOUT = 1000;

    final private static Logger LOG = LogManager.getLogger(DLSPort.class);

	/**
	 * Constructs and returns a DLSPort.DLSPort Object.
	 * @param info Contains all properties
	 */
	public DLSPort(DLSDeviceInfo info) {
		// listener vectors
		dataReceivedListeners = new ArrayList<Object>();
		deviceReattachedListeners = new ArrayList<Object>();
		deviceRemovedListeners = new ArrayList<Object>();
		deviceAddedListeners = new ArrayList<Object>();
		deviceArrivalListeners = new ArrayList<Object>();

		m_info = this.info = info;
    }

	/**
	 * Adds a listener call back for data received event.
	 * @param drl DataReceivedListener
	 */
	public void addDataReceivedListener(DataReceivedListener drl) {
		dataReceivedListeners.add(drl);
        LOG.debug("addDataReceivedListener: Added " + drl.getClass().getSimpleName() + " to listener list.");
    }

	/**
	 * Adds a listener call back for device added event
	 * @param drl DeviceAddedListener
	 */
	public void addDeviceAddedListener(DeviceAddedListener drl) {
		deviceAddedListeners.add(drl);
        LOG.debug("addDeviceAddedListener: Added " + drl.getClass().getSimpleName() + " to listener list.");
    }

	/**
	 * Adds a listener call back for device arrival event
	 * @param drl DeviceArrivalListener
	 */
	public void addDeviceArrivalListener(DeviceArrivalListener drl) {
		deviceArrivalListeners.add(drl);
        LOG.debug("addDeviceArrivalListener: Added " + drl.getClass().getSimpleName() + " to listener list.");
    }

	/**
	 * Adds a listener call back for device reattached event
	 * @param drl DeviceReattachedListener
	 */
	public void addDeviceReattachedListener(DeviceReattachedListener drl) {
		deviceReattachedListeners.add(drl);
        LOG.debug("addDeviceReattachedListener: Added " + drl.getClass().getSimpleName() + " to listener list.");
    }


    /**
	 * Adds a listener call back for device removed event
	 * @param drl DeviceRemovedListener  
	 */
	public void addDeviceRemovedListener(DeviceRemovedListener drl) {
		deviceRemovedListeners.add(drl);
        LOG.debug("addDeviceRemovedListener: Added " + drl.getClass().getSimpleName() + " to listener list.");
    }

    /**
     * Change the baudrate.
     *
     * @param baudRate baudRate to be set.
     */
    abstract public void changeBaudRate(int baudRate);

    /**
     * Close port.
     */
	public abstract boolean closePort();

	/**
	 * Closes the port if the object is collected while still open. When this runs is up to the
	 * garbage collector.
	 */
	@Override
	protected void finalize() {
	    closePort();
    }

	/**
     * Hands received data to a waiting command, or else to the data received listeners.
     *
     */
	protected void fireDataReceivedEvent(byte[] buf, int len) {

        LOG.trace("fireDataReceivedEvent (in)");
		// Null and empty buffers never reach either a waiting command or the listeners.
		if (buf == null) {
            LOG.error("fireDataReceivedEvent called with null buffer **onDataReceived not called**");
            LOG.trace("fireDataReceivedEvent (out)");
            return;
        }

        if (buf.length == 0) {
            LOG.error("fireDataReceivedEvent called with empty buffer **onDataReceived not called**");
            LOG.trace("fireDataReceivedEvent (out)");
            return;
        }

        // Exactly one buffer answers a command. The flag is cleared under the lock before
        // notifyAll.
        if (SendingMessage) {
			synchronized (CommandResponseObject)
			{
				SendingMessage = false;
				// The copy protects the response from later reuse of buf by the reader. The whole
				// buf is copied and len is ignored.
				ResponseBuffer = buf.clone();
				CommandResponseObject.notifyAll();
			}
			return;
		}

        // With no listeners the buffer is silently dropped, including the invalid-packet check.
        Enumeration e = Collections.enumeration(new ArrayList<Object>(dataReceivedListeners));

		while (e.hasMoreElements()) {
			DataReceivedListener listener = (DataReceivedListener) e.nextElement();
            LOG.debug("fireDataRecievedEvent: Formatting rawBytes from FunctionLib");
            String rawBytes = FunctionLib.byteArrayToString(buf);
			LOG.debug("fireDataReceivedEvent: " + rawBytes);
			// A buffer whose formatted text contains "**invalid" in any case is withheld from
			// every listener. The formatting and the check repeat for each listener.
			if (StringUtils.containsIgnoreCase(rawBytes, "**invalid")) {
                LOG.warn("fireDataReceivedEvent: Invalid data packet detected, **onDataReceived not called**");
            } else {
				listener.onDataReceived(buf, len);
            }
		}
		LOG.trace("fireDataReceivedEvent (out)");
        return;
	}

	/**
     * Notifies the device added listeners.
     *
     */
	protected void fireDeviceAddedEvent() {

        LOG.trace("fireDeviceAddedEvent (in)");
		Enumeration e = Collections.enumeration(deviceAddedListeners);

		while (e.hasMoreElements()) {
			DeviceAddedListener listener = (DeviceAddedListener) e.nextElement();

			listener.onDeviceAdded();
		}
		LOG.trace("fireDeviceAddedEvent (out)");
        return;
	}

	/**
     * Notifies the device arrival listeners.
     *
     */
	protected void fireDeviceArrivalEvent() {

        LOG.trace("fireDeviceArrivalEvent (in)");
		Enumeration e = Collections.enumeration(deviceArrivalListeners);

		while (e.hasMoreElements()) {
			DeviceArrivalListener listener =
				(DeviceArrivalListener) e.nextElement();

			listener.onDeviceArrival();
		}
        LOG.trace("fireDeviceArrivalEvent (out)");
        return;
	}

	/**
     * Notifies the device reattached listeners.
     *
     */
	protected void fireDeviceReattachedEvent() {

        LOG.trace("fireDeviceReattachedEvent (in)");
        Enumeration e = Collections.enumeration(deviceReattachedListeners);
		while (e.hasMoreElements()) {
			DeviceReattachedListener listener = (DeviceReattachedListener) e.nextElement();
			listener.onDeviceReattached();
		}
		LOG.trace("fireDeviceReattachedEvent (out)");
        return;
	}

	/**
     * Notifies the device removed listeners.
     *
     */
	protected void fireDeviceRemovedEvent() {

        LOG.trace("fireDeviceRemovedEvent (in)");
		Enumeration e = Collections.enumeration(deviceRemovedListeners);

		while (e.hasMoreElements()) {
			DeviceRemovedListener listener = (DeviceRemovedListener) e.nextElement();
			listener.onDeviceRemoved();
		}
		LOG.trace("fireDeviceRemovedEvent (out)");
        return;
	}

	/**
	 * Retrieve Device Information.
	 *
	 * @return Device Informtion.
	 */
	public DLSDeviceInfo getDeviceInfo() {
		return m_info;
	}

	/**
	 * Is DSR signal active
	 *
	 * @return boolean
	 */
	public boolean isDSR() {
		// The base class has no modem lines, so this always reports inactive.
		return false;
	}

	/**
	 * Find out if the port is open
	 * @return true if the port is open
	 */
	public boolean isOpen() {
		return bOpen;
	}

	/**
	 * Open port.
	 */
	public abstract boolean openPort();

	/**
	 * Removes a listener call back for data received event
	 * @param drl DataReceivedListener
	 */
	public void removeDataReceivedListener(DataReceivedListener drl) {
		dataReceivedListeners.remove(drl);
        LOG.debug("removeDataReceivedListener: Removed " + drl.getClass().getSimpleName() + " from listener list.");
    }

	/**
	 * Removes a listener call back for device added event
	 * @param drl DeviceAddedListener
	 */
	public void removeDeviceAddedListener(DeviceAddedListener drl) {
		deviceAddedListeners.remove(drl);
        LOG.debug("removeDeviceAddedListener: Removed " + drl.getClass().getSimpleName() + " from listener list.");
    }

	/**
	 * Removes a listener call back for device arrival event
	 * @param drl DeviceArrivalListener
	 */
	public void removeDeviceArrivalListener(DeviceArrivalListener drl) {
		deviceArrivalListeners.remove(drl);
        LOG.debug("removeDeviceArrivalListener: Removed " + drl.getClass().getSimpleName() + " from listener list.");
    }

	/**
	 * Removes a listener call back for device reattached event
	 * @param drl DeviceReattachedListener
	 */
	public void removeDeviceReattachedListener(DeviceReattachedListener drl) {
		deviceReattachedListeners.remove(drl);
        LOG.debug("removeDeviceReattachedListener: Removed " + drl.getClass().getSimpleName() + " from listener list.");
    }

	/**
	 * Removes a listener call back for device removed event
	 * @param drl DeviceRemovedListener
	 */
	public void removeDeviceRemovedListener(DeviceRemovedListener drl) {
		deviceRemovedListeners.remove(drl);
        LOG.debug("removeDeviceRemovedListener: Removed " + drl.getClass().getSimpleName() + " from listener list.");
    }

	/**
	 * Remove all internal listeners used by the port
	 */
	public void removeInternalListeners() {
		// Override this virtual method for remove internal listeners
	}

	/**
	 * Writes length byte from byte array to port.
	 *
	 * @param buf byte buffer to send.
	 * @param len length of byte buffer.
	 * @return Data sent in bytes.
	 */
	public abstract int sendData(byte[] buf, int len);
	
	/**
	 * Send data to com port. 
	 * 
	 * @param buf byte buffer to send.
	 * @return Data sent in bytes.
	 */
	public int sendData(byte[] buf) {
		// buf must not be null, because its length is read before the call.
		return sendData(buf, buf.length);
	}

	/**
	 * Sends a string to the port.
	 * @param strBuf String value to send
	 * @return int > 0 for success and 0 for failure
	 */
	public int sendData(String strBuf) {
		// The length passed is the char count. It equals the byte count only when every char
		// encodes to a single byte in the default charset.
		return sendData(strBuf.getBytes(), strBuf.length());
	}

	/**
	 * Sets DeviceInfo.
	 * @param oInfo 
	 */
	public void setDeviceInfo(DLSDeviceInfo oInfo) {
		m_info = info = oInfo;
	}

	/**
	 * Set RTS status.
	 *
	 * @param bValue RTS status should be set?
	 */
	public void setRTS(boolean bValue) {
		// No-op for ports without an RTS line.
		return; // override for DLSSerialPort
	}
}
