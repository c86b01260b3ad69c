/*
 * Implements a JavaPOS base service that tracks the open, claimed and enabled state, checks that
 * state at the start of each property and method, and passes the device work to a DLSDevice object
 * held in the device field. Callers go open, then claim, then setDeviceEnabled. Claim reads
 * options and device configuration, can keep a per-device lock file that holds the process id, and
 * registers this object as the device's error, status and DirectIO listener before it marks the
 * service claimed. Statistics calls pull a table from the device, add service values to it, and
 * return UPOS statistics XML in element 0 of the caller's array. The first answer is cached, and
 * the values are copied into a WMI-named table and a text info file. Background tasks can reapply
 * the enabled state on a fixed schedule, and a shutdown hook disables, releases and closes a
 * device that is still enabled when the JVM exits.
 */
package com.alrovel.jpos.service;

import com.alrovel.jpos.common.DLSCConfig;
import com.alrovel.jpos.common.DLSDeviceInfo;
import com.alrovel.jpos.common.DLSException;
import com.alrovel.jpos.common.DLSJposConst;
import com.alrovel.jpos.common.DLSLogManager;
import com.alrovel.jpos.common.DLSProperties;
import com.alrovel.jpos.common.DLSRegistry;
import com.alrovel.jpos.common.DLSScaleConfig;
import com.alrovel.jpos.interpretation.DLSDevice;
import com.alrovel.jpos.interpretation.DeviceErrorStatusListener;
import com.alrovel.jpos.interpretation.DirectIODataListener;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * A class which defines properties common to all the other services.
 */
public class DLSBaseService implements BaseService, JposServiceInstance, JposConst, DeviceErrorStatusListener,
		DirectIODataListener, DLSJposConst {

	/**
	 * Shared logger instance. Each log.in/log.out pair marks entry to and exit from a method in
	 * the trace.
	 */
	protected DLSLogManager log = DLSLogManager.getInstance();
	/**
	 * Every guarded method dereferences this object, so it must be non-null before claim; claim's
	 * first step reads its device info.
	 */
	protected DLSDevice device = null; // This is one of the Interpretation
										// classes
	protected EventCallbacks evtCallback = null;
	protected String strLogicalName = null;
	/**
	 * Seven-digit encoded version. getDeviceServiceVersion and getVersion return it unchanged; the
	 * constructor and the statistics code split its digits into dotted strings.
	 */
	public final int deviceServiceVersion = 1013076;
	protected String manufacturerName;
	/**
	 * Stays true until the first retrieveStatistics call that completes a device read; after that,
	 * matching requests are answered from the cache.
	 */
	private boolean firstTime = true;

	/**
	 * Written by setDeviceEnabled before the device call, so the scheduled pole task sees the new
	 * value; reset to false if enabling throws.
	 */
	public boolean bEnabled = false;
	public boolean beenClaimed = false;
	protected boolean bFreezeEvents = false;
	/**
	 * CLOSED until open, BUSY while setDeviceEnabled talks to the device, IDLE otherwise; getState
	 * returns this value directly.
	 */
	protected int deviceState = JPOS_S_CLOSED;
	/**
	 * Becomes true only at the very end of a successful claim, after device.claim and listener
	 * registration.
	 */
	protected boolean bClaimed = false;
	protected String strCheckHealthText = "";
	/**
	 * Scale defaults. getDeviceServiceDescription overwrites this field, the unit and bMetricMode
	 * from the scale configuration.
	 */
	protected int nMaxWeight = 30000;
	protected int nWeightUnit = 0;
	protected int nPwrNotify = 0;
	/**
	 * Starts unknown and is set to online by setDeviceEnabled when power notification is on for a
	 * scanner category.
	 */
	protected int nPwrState = JPOS_PS_UNKNOWN;
	protected boolean bMetricMode = false;
	protected String sDecodeType = null;
	private String serviceVersion = null;

	/**
	 * Holds the lines of the XML being built by retrieveStatistics; cleared at the end of each run
	 * that reaches it.
	 */
	public Vector vList = new Vector();
	/**
	 * Statistics table from the last device read, together with the service, version, power, date
	 * and description keys that retrieveStatistics adds to it.
	 */
	public Hashtable hTable = new Hashtable();
	/**
	 * Accumulates values under WMI names across retrievals; entries are overwritten but never
	 * removed.
	 */
	public Hashtable wmiHashTable = new Hashtable();
	protected ScannerScaleAgent agent = null;
	protected boolean bWMIEnabled = false;
	protected boolean bMBeansEnabled = false;
	protected static final String sep = System.getProperty("line.separator");

	protected WMIService lWMI = new WMIService();
	
	
	/**
	 * Clone of the caller's array after the first full retrieval; element 0 then holds the XML
	 * text.
	 */
	private String[] globalStatisticsBuffer;
	/**
	 * Request string of that first retrieval; a later call with an equal element 0 is served from
	 * globalStatisticsBuffer.
	 */
	private String globalStatisticsRequest;
	
	public int deviceNumber = 0;

	/**
	 * Read from the enableDisablePole option during claim; gates creation of poleControl in
	 * setDeviceEnabled.
	 */
	boolean bEnablePole = false;
	/**
	 * Created on the first qualifying enable after a claim, and shut down and cleared in release.
	 */
	scannerControl poleControl = null;
	/**
	 * Replaced by the device category during claim; setDeviceEnabled checks it for "Scanner"
	 * before sending the power-online status.
	 */
	String category = "Scanner";

	protected DLSProperties options = null;
	protected DLSCConfig dlsConfig = null;
	protected DLSDeviceInfo dlsInfo = null;
	/**
	 * True while no pole task has been started for the current claim; release sets it back to
	 * true.
	 */
	protected boolean notRun = true;
	public int numBytes = 0;

	protected SimpleTask st;
	protected Timer t;
	/**
	 * When true, the pole and timer tasks skip their device call.
	 */
	boolean busyFlag = false;

	// --------------------------------------------------------------------------
	// Standard methods required by all JavaPOS drivers
	// --------------------------------------------------------------------------

	public DLSBaseService() {

		// Convert the version number to a readable string format
		String ver = new Integer(deviceServiceVersion).toString();

		// Builds a dotted version from the digit string: for "1013076", characters 0 to 1 give 1,
		// 1 to 4 give "013" and so 13, and 5 to 7 give 76, which yields "1.13.76".
		serviceVersion = new StringBuffer().append(
				new Integer(ver.substring(0, 1))).append(".")
				.append(new Integer(ver.substring(1, 4))).append(".")
				.append(new Integer(ver.substring(5, 7))).toString();

		log.log(this, "Device Service Version: " + serviceVersion);

		// Log all system properties
		Properties props = System.getProperties();
		// Dumps every JVM system property to the log once per service instance.
		for ( Map.Entry<Object, Object> s : props.entrySet() ) {
			log.log(this, s.getKey() + ": " + s.getValue());
		}

		// Each instance registers its own hook. The hook keeps the instance reachable until JVM
		// exit.
		Runtime.getRuntime().addShutdownHook( new ShutdownHook() );

	}

	/**
	 * Returns the text stored by the last checkHealth, or the empty string if checkHealth has not
	 * run.
	 */
	public String getCheckHealthText() throws JposException {
		log.in(this, "getCheckHealthText: " + strCheckHealthText);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCheckHealthText: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCheckHealthText");
		return strCheckHealthText;
	}

	public boolean getClaimed() throws JposException {
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getClaimed: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		return bClaimed;
	}

	public boolean getDeviceEnabled() throws JposException {
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getDeviceEnabled: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		return bEnabled;
	}

	/**
	 * Needs an open, claimed service. The flag is set first, the state is BUSY during the device
	 * call, and IDLE is restored whether the call succeeds or fails.
	 */
	public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
		log.in(this, "setDeviceEnabled: " + deviceEnabled);

		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "setDeviceEnabled: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "setDeviceEnabled: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		// Assigned before the device call so that the pole task and later checks act on the
		// requested state.
		bEnabled = deviceEnabled;
		try {
			deviceState = JPOS_S_BUSY;
			if (deviceEnabled == true) {
		
					device.enable();
					
					// The pole task starts only when the pole option is on, the rate option is
					// non-zero, the device usage equals 19200 and no task has started since the
					// last claim.
					if( bEnablePole )
					{
					int usage = dlsInfo.getUsage();
					int iRate = options.get( "com.alrovel.jpos.service.ScannerService.enableDisablePoleRate", 1 );

					if (iRate != 0 && usage == 19200 && notRun == true) {
						poleControl = new scannerControl();
						poleControl.scannerEnableDisable();
						// Prevents a second scheduler on repeated enables; only release resets
						// notRun.
						notRun = false;
					}
					} 						
											
			} else {
				device.disable();
				try {
					// Waits half a second after disabling before the state returns to IDLE; an
					// interrupt only cuts the wait short.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					// do nothing
				}

			}
			deviceState = JPOS_S_IDLE;

			if (bEnabled) {
				// Subclass hook, run only after a successful enable so that data held back while
				// disabled can be delivered.
				sendDataEvent();

				// For example, when the configuration has canNotifyPowerChange true, the category
				// contains "Scanner" and PowerNotify is enabled, the state becomes online and is
				// passed to onDeviceStatus.
				boolean bCanNotifyPower = device.getConfiguration()
						.getOptionAsBoolean("canNotifyPowerChange");
				if (bCanNotifyPower && category.contains("Scanner")
						&& getPowerNotify() == JposConst.JPOS_PN_ENABLED) {
					nPwrState = JposConst.JPOS_PS_ONLINE;
					onDeviceStatus(nPwrState);
				}
			}
		} catch (DLSException e) {
			log.error(this,
					"Error enabling/disabling device: " + e.getMessage());
			// A failed enable or disable leaves the service reported as disabled and idle, and the
			// caller gets JPOS_E_FAILURE with the device message.
			bEnabled = false;
			deviceState = JPOS_S_IDLE;
			throw new JposException(JPOS_E_FAILURE, e.getMessage());
		}
		log.out(this, "setDeviceEnabled");

	}

	/**
	 * Needs open and claimed; the value is read from the device info, not from the deviceNumber
	 * field.
	 */
	public int getDeviceNumber() throws JposException {
		log.in(this, "getDeviceNumber");
		if (getState() == JPOS_S_CLOSED) {
			log
					.error(this, "getDeviceNumber: " + JposConst.JPOS_S_CLOSED + " "
							+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "getDeviceNumber: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		log.out(this, "getDeviceNumber");
		return device.deviceInfo.deviceNumber;

	}

	public void setDeviceNumber(int deviceNum) throws JposException {
		log.in(this, "setDeviceNumber: " + deviceNum);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "setDeviceNumber: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "setDeviceNumber: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		// Kept in both the field and the device info so the two reads agree.
		deviceNumber = deviceNum;
		device.deviceInfo.deviceNumber = deviceNum;
		log.out(this, "setDeviceNumber");
	}

	/**
	 * Returns "Scanner" unless the device reports statistics capability, in which case it returns
	 * the product description. For a scale class it also refreshes the weight limits and units.
	 */
	public String getDeviceServiceDescription() throws JposException {
		log.in(this, "getDeviceServiceDescription");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this,
					"getDeviceServiceDescription: " + JposConst.JPOS_E_CLOSED + " "
							+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		String description = "Scanner";
		if (device != null) {
			log.log(this, "device != null");
			if (getCapStatisticsReporting()) {
				log.log(this, "getCapStatisticsReporting()");
				description = device.getDeviceInfo().getProductDescription();
				String sstr = "";
				sstr = device.getClass().getCanonicalName();
				
				// Checks the device's canonical class name; a name containing "Scale" means the
				// configuration is cast to DLSScaleConfig.
				if (sstr.contains("Scale")) {
					sstr = device.getClass().getMethods().toString();
					DLSScaleConfig config = (DLSScaleConfig) device
							.getConfiguration();
					if (config != null) {
						// Limits are chosen from two flags: metric with five digits gives 15000,
						// metric without gives 1500, non-metric with five digits gives 30000, and
						// non-metric without gives 3000.
						if (config.getMetricWeightMode()) {
							if (config.getFiveDigitWeight()) {
								nMaxWeight = 15000;
							} else {
								nMaxWeight = 1500;
							}
							nWeightUnit = 2; // kilogram
							bMetricMode = true;
						} else {
							if (config.getFiveDigitWeight()) {
								nMaxWeight = 30000;
							} else {
								nMaxWeight = 3000;
							}
							nWeightUnit = 4; // pound
							bMetricMode = false;
						}
					}
				}

			}

		}

		log.out(this, "getDeviceServiceDescription: " + description);
		return description;

	}

	public int getDeviceServiceVersion() throws JposException {
		log.in(this, "getDeviceServiceVersion: " + deviceServiceVersion);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getDeviceServiceVersion: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getDeviceServiceVersion");
		return deviceServiceVersion;
	}

	public int getVersion() {
		return deviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getFreezeEvents: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		return bFreezeEvents;
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		log.in(this, "setFreezeEvents: " + freezeEvents);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "setFreezeEvents: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		bFreezeEvents = freezeEvents;
		if (bFreezeEvents == false) {
			sendDataEvent();
		}

		log.out(this, "setFreezeEvents");
	}

	/**
	 * Returns "" when no device object is set, and device info otherwise; it throws only when
	 * closed.
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		log.out(this, "getPhysicalDeviceDescription");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getPhysicalDeviceDescription: " + JposConst.JPOS_E_CLOSED
					+ " " + "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		String description = "";
		if (device != null) {
			description = device.getDeviceInfo().getDeviceDescription();
		}

		log.out(this, "getPhysicalDeviceDescription: " + description);
		return description;
	}
	
	/**
	 * Has no open check, unlike the other getters, and returns "" when no device is set.
	 */
	public String getPortName() {
		log.out(this, "getPortName");
		String portName = "";
		if (device != null)
		{
			portName = device.getDeviceInfo().portName;
		}
		log.out (this, "getPortName: " + portName);
		return portName;
	}

	public String getPhysicalDeviceName() throws JposException {
		log.in(this, "getPhysicalDeviceName");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getPhysicalDeviceName: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		String physicalName = "";
		if (device != null) {
			physicalName = device.getDeviceInfo().getDeviceName();
		}

		log.out(this, "getPhysicalDeviceName: " + physicalName);
		return physicalName;
	}

	public int getState() throws JposException {
		return deviceState;
	}

	public void deleteInstance() throws JposException {
	}

	/**
	 * Convenience check that does not throw, unlike the guarded getters.
	 */
	public boolean isClosed() {
		return deviceState == JPOS_S_CLOSED;
	}

	/**
	 * Only stores the logical name and callbacks and moves the state to IDLE; the device is not
	 * touched until claim.
	 */
	public void open(String logicalName, EventCallbacks cb)
			throws JposException {
		log.in(this, "open: " + logicalName);
		strLogicalName = logicalName;
		evtCallback = cb;
		deviceState = JPOS_S_IDLE;

		log.out(this, "open");

	}

	/**
	 * Releases first if claimed. If release throws, the error is logged, the state stays as it was
	 * and beenClaimed is still cleared.
	 */
	public void close() throws JposException {
		log.in(this, "close");
		try {

			if (getClaimed())
				release();
			deviceState = JPOS_S_CLOSED;
		} catch (JposException e) {
			log.error(this, e.getMessage());
		}
		beenClaimed = false;
		log.out(this, "close");
	}

	/**
	 * Loads device info and configuration and logs them, runs the optional lock-file check, then
	 * claims the device and registers listeners. The lock check runs before the already-claimed
	 * and closed checks.
	 */
	public void claim(int timeout) throws JposException {

		// Reads device info before any state check, so device must already be set.
		dlsInfo = device.getDeviceInfo();
		logOptions();

		log.in(this, "BaseService claim");
		options = DLSProperties.getInstance();
		log.log(this, "jpos.xml entries");

		dlsConfig = device.getConfiguration();

		bEnablePole = options
				.get(
						"com.alrovel.jpos.service.ScannerService.enableDisablePole",
						false);

		category = dlsInfo.getDeviceCategory();

		// Logs a copy of the configuration map, so the live map is not iterated while logging.
		Hashtable configHT = new Hashtable(dlsConfig.mapConfig);
		Enumeration<Integer> enumKey = configHT.keys();

		while (enumKey.hasMoreElements()) {
			Object key = enumKey.nextElement();
			String val = (String) configHT.get(key);
			log.log(this, (String) key + ": " + val);
		}

		// If log is enabled..
		if (log.getoutFile() != null) {
			// use claim lock if specified in jpos.xml
			boolean useClaimLockFile = options
					.get("com.alrovel.jpos.service.ScannerService.useClaimLockFile", false);
			// The lock file is used only when both the log output file exists and the
			// useClaimLockFile option is true.
			if (useClaimLockFile) {

				// This is claiming or in use checking code
				String procID = getProcessId();
				// Holds up to 10 ids of running Java processes whose main-class token contains
				// "jpos"; unused slots are null.
				String[] pidList = getJPOSPIDs();

				String bus = device.deviceInfo.getDeviceBus();
				int vid = device.deviceInfo.getVendorId();
				int pid = device.deviceInfo.getProductId();
				String lName = device.deviceInfo.getLogicalName();
				// The lock path is relative to the working directory. For example, bus "USB",
				// vendor 10, product 20 and logical name "S" give "USB1020S.lock".
				String claimLockName = bus + vid + pid + lName + ".lock";
				File clf = new File(claimLockName);
				BufferedReader in = null;
				String clfPID = null;
				
				// An existing lock is checked against this process and then against the other
				// running ids.
				if( clf.exists() ) {
				
				try {
					in = new BufferedReader (new FileReader (claimLockName));
				}
				catch( FileNotFoundException ex) {
					log.error(this, "claim: error reading " + claimLockName);	
				}	
				try {
					// Only the first line of the lock file is read; claim writes a single process
					// id without a newline.
					clfPID = in.readLine();
				}
				catch( IOException ex ) {
					log.error(this, "claim: error reading " + claimLockName);
				}
								
					// Claimed by this process... 102
					if (clfPID.contains(procID)) {
						log.error(this, "claim: " + JPOS_E_CLAIMED
								+ " " + "Device in use");
						try {
							in.close();
						}
						catch( IOException ex ) {
							log.error(this, "claim: error closing file: " + ex.getLocalizedMessage());
						}
						throw new JposException(JPOS_E_CLAIMED,
								"Device in use");
					} else {

						int i=0;
						// Scans the running ids until the first null slot; a match means another
						// running process holds the device.
						for (i = 0; i < pidList.length; i++) {
							if (pidList[i] == null)
								break;

							// Claimed by another JPOS process... 102
							if (clfPID.contains(pidList[i])) {
								log.error(this, "claim: " + JPOS_E_CLAIMED
										+ " " + "Device in use");
								try {
									in.close();
								}
								catch( IOException ex ) {
									log.error(this, "claim: error closing file: " + ex.getLocalizedMessage());
								}
								throw new JposException(JPOS_E_CLAIMED,
										"Device in use");
							}
						}

						// No running process matched, so the old lock is treated as abandoned and
						// is recreated with this process id.
						if (i == pidList.length || pidList[i] == null) {
							clf.delete();

							try {
								clf.createNewFile();
							}
							catch( IOException ex )	{
								log.error(this, "claim: error creating " + claimLockName);
								try {
									in.close();
								}
								catch( IOException ex2 ) {
									log.error(this, "claim: error closing file: " + ex2.getLocalizedMessage());
								}
							}
								
							try {
								BufferedWriter output = new BufferedWriter(
										new FileWriter(clf));
								output.write(procID);
								output.close();
								in.close();
							}
							catch( IOException ex ) {
								log.error(this, "claim: error writing " + claimLockName);
							}
						}
					}
				} else {

					// No lock yet: create one holding this process id.
					try {
						clf.createNewFile();
					}
					catch( IOException ex )	{
						log.error(this, "claim: error creating " + claimLockName);
					}

					try {
						BufferedWriter output = new BufferedWriter(
								new FileWriter(clf));
						output.write(procID);
						output.close();
					}
					catch( IOException ex ) {
						log.error(this, "claim: error writing " + claimLockName);
					}

				}
			}
		}

		// A second claim on an already-claimed service returns quietly, after the lock logic above
		// has run.
		if (getClaimed()) {
			return;
		} else if (getState() == JPOS_S_CLOSED) {
			log.error(this, "claim: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		try {
			// Listeners are added only after the device claim succeeds, so a failed claim leaves
			// no callbacks registered.
			device.claim(timeout);
			device.addDeviceErrorListener(this);
			device.addDeviceStatusListener(this);
			device.addDirectIODataListener(this);
			device.deviceInfo.setServiceVersion(serviceVersion);

		} catch (DLSException e) {
			log.error(this, "claim: " + JPOS_E_FAILURE + e.getMessage());

			// use claim lock if specified in jpos.xml
			boolean useClaimLockFile = options
					.get("com.alrovel.jpos.service.ScannerService.useClaimLockFile", false);
			// A failed device claim removes the lock file again so that it does not block later
			// claims.
			if (log.getoutFile() != null && useClaimLockFile) {
				String bus = device.deviceInfo.getDeviceBus();
				int vid = device.deviceInfo.getVendorId();
				int pid = device.deviceInfo.getProductId();
				String lName = device.deviceInfo.getLogicalName();
				// This is me freeing the device and deleting the lock file
				String claimLockName = bus + vid + pid + lName + ".lock";
				File clf = new File(claimLockName);

				clf.delete();
			}
			throw new JposException(JPOS_E_FAILURE, e.getMessage());
		}

	
			// The info file name is the device class, "_" and the configured file name, prefixed
			// by the log directory when one is set.
			String scannerInfoFilename = dlsInfo.getDeviceClass()
					+ "_"
					+ options.get("com.alrovel.jpos.common.ScannerService.ScannerInfoFilename",
							"RS232Scanner_scanner_info.txt");
			
			if ( log.strLogFileDir != null && log.strLogFileDir.length() > 0){
				scannerInfoFilename = log.strLogFileDir + scannerInfoFilename;
			}
			
			String scannerInfoAvalancheFilename = scannerInfoFilename.substring(0, scannerInfoFilename.lastIndexOf('.'));
			
			// Keeps only the base name without directory or extension and adds ".prf".
			scannerInfoAvalancheFilename = removeExtension(scannerInfoFilename) + ".prf";
			
			// If log is enabled..then save the scanner info file
			if (log.getoutFile() != null) {

				boolean avalancheEnabled = options.get("com.alrovel.jpos.common.ScannerService.AvalancheEnabled",
						false);
				// Clear out files for Microsoft Windows
				if (avalancheEnabled && log.strOS.contains("WINDOWS")) {
					String propsPath = "";
					try {
						// Reads the PROPS value under the registry key shown, using the hive
						// constant passed to DLSRegistry. Reflection failures are logged, and
						// claim continues.
						propsPath = DLSRegistry.readString(-2147483646, "Software\\Wavelink\\Avalanche", "PROPS");
					} catch (IllegalArgumentException ex) {
						log.error(this, ex.getLocalizedMessage());
					} catch (IllegalAccessException ex) {
						log.error(this, ex.getLocalizedMessage());
					} catch (InvocationTargetException ex) {
						log.error(this, ex.getLocalizedMessage());
					}

					if (propsPath != null) {
						boolean exists = new File(propsPath).exists();
						if (exists) {
							boolean fileExists = new File(propsPath + System.getProperty("file.separator") + scannerInfoAvalancheFilename).exists();
							if (fileExists) {
								// Deletes any earlier .prf file in that directory before the claim
								// completes; a failed delete is only logged.
								boolean success = new File(propsPath + System.getProperty("file.separator") + scannerInfoAvalancheFilename).delete();
								if (!success) {
									log.error( this, "fail of deletion of file: " + propsPath + System.getProperty("file.separator") + scannerInfoAvalancheFilename );
								} 
							}
						}
					}
				}


		}


		bClaimed = true;

		log.out(this, "BaseService claim");
		
	}
	
/**
 * Strips the directory (using the platform file separator) and then the last extension. For
 * example, "C:\logs\USB_info.txt" on Windows gives "USB_info", "a.tar.gz" gives "a.tar", and
 * "README" comes back unchanged.
 */
public static String removeExtension(String path) {
		
		String separator = System.getProperty("file.separator");
		String filename = "";

		// Remove the path upto the filename.
		int lastSeparatorIndex = path.lastIndexOf(separator);
		if (lastSeparatorIndex == -1) {
			filename = path;
		} else {
			filename = path.substring(lastSeparatorIndex + 1);
		}

		// Remove the extension.
		int extensionIndex = filename.lastIndexOf(".");
		if (extensionIndex == -1)
			return filename;

		return filename.substring(0, extensionIndex);
	}

	/**
	 * Needs open and claimed. It disables first, detaches listeners and releases the device, then
	 * stops the pole task and removes the lock file.
	 */
	public void release() throws JposException {
		log.in(this, "release");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "release: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "release: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		// Disabling through setDeviceEnabled also waits the 500 ms settle time before the device
		// is released.
		if (getEnabled()) {
			setDeviceEnabled(false);
		}
		try {
			device.removeDirectIODataListener(this);
			device.removeDeviceErrorListener(this);
			device.release();
		} catch (DLSException e) {
			log.error(this, "release: " + e.getMessage());
			// On a device failure bClaimed stays true and the pole task keeps running, because
			// those steps come after this point.
			throw new JposException(JPOS_E_FAILURE, e.getMessage());
		}
		bClaimed = false;

		// Stops this claim's pole task and lets the next enable start it again.
		if (poleControl != null) {
			// Shutdown lets a run already in progress finish and stops further runs; clearing the
			// field and notRun lets the next claim start a new task.
			poleControl.scheduler.shutdown();
			poleControl = null;
		}
		notRun = true;
		
		// Check the option in jpos.xml and remove this process' filelock from
		// this device
		boolean useClaimLockFile = options
				.get("com.alrovel.jpos.service.ScannerService.useClaimLockFile", false);
		// Unlike claim, this step checks only the option and not whether a log file exists.
		if (useClaimLockFile) {
			// This is me freeing the device and deleting the lock file
			String bus = device.deviceInfo.getDeviceBus();
			int vid = device.deviceInfo.getVendorId();
			int pid = device.deviceInfo.getProductId();
			String lName = device.deviceInfo.getLogicalName();

			// This is me freeing the device and deleting the lock file
			String claimLockFile = bus + vid + pid + lName + ".lock";

			// The file is looked up in the working directory, where claim created it.
			File file = new File(claimLockFile);

			file.delete();
		}
		log.out(this, "release");
	}

	/**
	 * Needs open and claimed. Internal and external levels query the device and record the outcome
	 * as text, folding device errors into that text instead of throwing; interactive is reported
	 * as unsupported, and any other level leaves the text unchanged.
	 */
	public void checkHealth(int level) throws JposException {
		log.in(this, "checkHealth: " + level);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "checkHealth: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		if (getClaimed() == false) {
			log.error(this, "checkHealth: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		switch (level) {
		case JPOS_CH_INTERNAL:
			try {
				if (device.isAlive()) {
					strCheckHealthText = "Internal HCheck: Successful";
				} else {
					strCheckHealthText = "Internal HCheck: Not Successful";
				}
			} catch (DLSException e) {
				strCheckHealthText = "Internal HCheck: Not Successful: "
						+ e.getMessage();
			}
			break;
		case JPOS_CH_EXTERNAL:
			try {
				if (device.doHealthCheck()) {
					strCheckHealthText = "External HCheck: Successful";
				} else {
					strCheckHealthText = "External HCheck: Not Successful";
				}
			} catch (DLSException e) {
				strCheckHealthText = "External HCheck: Not Successful: "
						+ e.getMessage();
			}
			break;
		case JPOS_CH_INTERACTIVE:
			strCheckHealthText = "Interactive HCheck: Not Supported";
			break;
		}

		log.out(this, "checkHealth");
	}

	/**
	 * Passes the command, data array and object straight to the device after the open and claim
	 * checks; device errors become JPOS_E_FAILURE.
	 */
	public void directIO(int command, int[] data, Object object)
			throws JposException {
		log.in(this, "directIO: " + command);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "directIO: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		if (getClaimed() == false) {
			log.error(this, "directIO: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		try {
			device.directIO(command, data, object);
		} catch (DLSException e) {
			log.error(this, "directIO: " + e.getMessage());
			throw new JposException(JPOS_E_FAILURE, e.getMessage());
		}

		log.out(this, "directIO");
	}

	// --------------------------------------------------------------------------
	// Statistics calls
	// --------------------------------------------------------------------------

	public void resetStatistics(String statisticsBuffer) throws JposException {
		// Returns quietly when statistics are not supported. Otherwise, once open and claimed, it
		// always ends with JPOS_E_ILLEGAL.
		log.in(this, "resetStatistics");
		if (getCapStatisticsReporting() == false) {
			log.trace(this, "no resetStatistics");
			log.out(this, "resetStatistics");
			return;
		}

		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "resetStatistics: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "resetStatistics: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		log.out(this, "resetStatistics");
		throw new JposException(JPOS_E_ILLEGAL,
				"resetStatistics Not supported");
	}

	/**
	 * Requires a non-null device; many statistics and description paths call this first.
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		log.in(this, "getCapStatisticsReporting");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCapStatisticsReporting: " + JposConst.JPOS_E_CLOSED
					+ " " + "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapStatisticsReporting");
		return device.hasStatisticsReporting();
	}

	/**
	 * These capability getters (update statistics, compare firmware, update firmware, status
	 * update) check only that the service is open and then report false; power reporting reports
	 * standard.
	 */
	public boolean getCapUpdateStatistics() throws JposException {
		log.in(this, "getCapUpdateStatistics");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCapUpdateStatistics: " + JposConst.JPOS_E_CLOSED
					+ " " + "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapUpdateStatistics");
		return false;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		log.in(this, "getCapCompareFirmwareVersion");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCapCompareFirmwareVersion: " + JposConst.JPOS_E_CLOSED
					+ " " + "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapCompareFirmwareVersion");
		return false;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		log.in(this, "getCapUpdateFirmware");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCapUpdateFirmware: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapUpdateFirmware");
		return false;
	}

	public boolean getCapStatusUpdate() throws JposException {
		// Status update event not supported
		log.in(this, "getCapStatusUpdate");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCapStatusUpdate: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapStatusUpdate");
		return false;
	}

	/**
	 * Logs under the status-update name but returns the device info flag for deleting image files.
	 */
	public boolean getDeleteImageFileAfterRead() throws JposException {
		log.in(this, "getCapStatusUpdate");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getDeleteImageFileAfterRead: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapStatusUpdate");
		return device.getDeviceInfo().getDeleteImageFileAfterRead();
	}

	public int getCapPowerReporting() throws JposException {

		log.in(this, "getCapPowerReporting");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getCapPowerReporting: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		log.out(this, "getCapPowerReporting");
		return JPOS_PR_STANDARD;

	}

	/**
	 * Any value other than JPOS_PN_ENABLED is logged as disabled, but the stored value is returned
	 * unchanged.
	 */
	public int getPowerNotify() throws JposException {
		log.in(this, "getPowerNotify");
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "getPowerNotify: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}

		String sPN = "";
		if (nPwrNotify == JPOS_PN_ENABLED) {
			sPN = "JPOS_PN_ENABLED";
		} else {
			sPN = "JPOS_PN_DISABLED";
		}

		log.log(this, "getPowerNotify returns: " + sPN);

		log.out(this, "getPowerNotify");
		return nPwrNotify;

	}

	/**
	 * Allowed only while disabled. The value is stored without range checks, so it takes effect on
	 * the next enable.
	 */
	public void setPowerNotify(int powerNotify) throws JposException {
		log.in(this, "setPowerNotify: " + powerNotify);
		if (getState() == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (bEnabled == true) {
			throw new JposException(JPOS_E_ILLEGAL, "Device enabled");
		}
		nPwrNotify = powerNotify;

		String sPN = "";
		if (nPwrNotify == JPOS_PN_ENABLED) {
			sPN = "JPOS_PN_ENABLED";
		} else {
			sPN = "JPOS_PN_DISABLED";
		}
		log.log(this, "setPortNotify to: " + sPN);
		log.out(this, "setPowerNotify");
	}

	/**
	 * Reads the flag without an open check, unlike getDeviceEnabled; release and the pole tasks
	 * use this form.
	 */
	public boolean getEnabled() {
		log.in(this, "getEnabled");
		log.out(this, "getEnabled");
		return bEnabled;
	}

	/**
	 * Changes only the flag; the device is not enabled or disabled.
	 */
	public void setEnabled(boolean enb) {
		log.in(this, "setEnabled");
		bEnabled = enb;

		log.out(this, "setEnabled");
	}

	/**
	 * Has no open check and returns whatever setDeviceEnabled last stored.
	 */
	public int getPowerState() throws JposException {
		log.in(this, "getPowerState");

		log.out(this, "getPowerState");
		return nPwrState;
	}

	/**
	 * Collects "key<TAB>value" lines for the device statistics whose key contains one of the UPOS
	 * statistic names, in sorted key order, and copies them into the caller's array.
	 */
	public void getUsableStatistics(String[] statisticsBuffer)
			throws JposException {

		log.in(this, "getUsableStatistics");
		if (getCapStatisticsReporting() == false) {
			log.trace(this, "no getUsableStatistics");
			log.out(this, "getUsableStatistics");
			return;
		}

		ArrayList<String> items = new ArrayList<String>();

		// This check comes after the capability check, and that check already throws when the
		// service is closed.
		if (getState() == JPOS_S_CLOSED)
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		if (getClaimed() == false)
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");

		try {

			Hashtable table = new Hashtable(device.getStatistics());
			String field = null;

			String category = (String) table.get(DLS_S_DEVICE_CATEGORY);
			if (category == null) {
				log.error(this,
						"Error getting device category from statistics.");
				throw new JposException(JPOS_E_FAILURE,
						"Device category unknown");
			}
			String pad = new String(" ...........................");

			// Sorting the keys gives the caller a stable order regardless of the hash table's
			// order.
			Vector v = new Vector(table.keySet());
			Collections.sort(v);

			// Walk the sorted table entries
			Enumeration e = v.elements();

			boolean bTest = false;

			// keep only the keys that match a UPOS statistic name
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// A key is kept as soon as it contains any one name; for example, a key with a
				// prefix in front of a UPOS name still matches.
				for (int i = 0; i < namesUPOS.length; i++) {
					bTest = key.contains(namesUPOS[i]);
					if (bTest) {
						break;
					}
				}

				if (bTest == true) {
					String value = (String) table.get(key);

					// Each item is the key, a tab and the value, such as "GoodScanCount<TAB>42".
					items.add(key+"\t"+value);

					key += pad;
					log.trace(this, "** Stats ** " + key.substring(0, 32) + " "
							+ value);
					bTest = false;
				}
			}

		} catch (DLSException ex) {
			log.error(this, "Enumeration error: " + ex);
		}
		catch(NullPointerException npe) {
            System.out.println("NullPointerException" + npe);
        }

		// copy the collected items back to the caller's buffer

		if (statisticsBuffer.length >= items.size()) {
			for (int i = 0; i < items.size(); i++) {
				statisticsBuffer[i] = items.get(i);
			}
		}
		
		log.out(this, "getUsableStatisticsStatistics");

	}
	
	/*
	 * Converts a comma separated string to a string array 
	 */
	public String[] commaSeparatedStringToStringArray(String aString )
	{
		String[]  splitArray = null;

		// Removes every space and then splits on commas, so "a, b,c" becomes "a", "b" and "c".
		aString = aString.replaceAll( " ", "" );
		
		if ( aString != null || !aString.equalsIgnoreCase("") )
			splitArray = aString.split(",");
		
		return splitArray;
	}

	/**
	 * Element 0 carries the request: "U_" for UPOS capability entries, "M_" for manufacturer
	 * entries, "" for both, "R_" or "W_" for the tab-separated list, or a comma-separated list of
	 * statistic names. On success element 0 is replaced by the XML.
	 */
	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException {
		
		boolean bUPOSRetrieve= false;
		boolean bManufacturerRetrieve = false;
		boolean bRetrieveAll = false;
		boolean bStatsSpecificRetrieve = false;
		
		DLSProperties.getInstance();	
		log.in(this, "retrieveStatistics");
		
		if (getCapStatisticsReporting() == false) {
			log.trace(this, "no retrieveStatistics");
			log.out(this, "retrieveStatistics");
			return;
		}
		
		// After the first retrieval, return the cached statistics
		if( !firstTime && statisticsBuffer[0].equals(globalStatisticsRequest) ) {
			// After the first full retrieval, the same request gets element 0 of the cached
			// result, and the device is not asked again. globalStatisticsBuffer is a copy of the
			// first caller's array.
			System.arraycopy(globalStatisticsBuffer, 0, statisticsBuffer, 0,  1);
			return;
		}
		
		// Saved before element 0 is overwritten with XML, so the cache key stays the original
		// request.
		String request = statisticsBuffer[0];

		// Without a comma this stays an array of 100 nulls, so the specific-name loop later adds
		// nothing.
		String[] myLocalStatisticsBuffer = new String[100];

		if( statisticsBuffer[0].contains(",") )
		{
			myLocalStatisticsBuffer = commaSeparatedStringToStringArray(statisticsBuffer[0]);
		}
		
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "retrieveStatistics: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "retrieveStatistics: "
					+ JposConst.JPOS_E_CLOSED + " " + "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		String productDescription = device.getDeviceInfo().getProductDescription();
		
		if( productDescription.contains("Scanner") && getCapStatisticsReporting() == false )
		{
			getUsableStatistics(myLocalStatisticsBuffer);
			return;
		}
		
		// The flags are independent; "" sets bRetrieveAll, which enables both the UPOS and the
		// manufacturer blocks.
		if (statisticsBuffer[0].equals("U_")) {
			bUPOSRetrieve = true;
		}
		
		if (statisticsBuffer[0].equals("M_")) {
			bManufacturerRetrieve = true;
		}
		
		if (statisticsBuffer[0].equals("")) {
			bRetrieveAll = true;
		}
		
		if (myLocalStatisticsBuffer.length >= 1) {
			bStatsSpecificRetrieve = true;
		}

		// These two requests leave the XML path entirely and put tab-separated items into the
		// caller's array starting at element 0.
		if (statisticsBuffer[0].equals("R_")) {
			getUsableStatistics(statisticsBuffer);
			return;
		}

		if (statisticsBuffer[0].equals("W_")) {
			getUsableStatistics(statisticsBuffer);
			return;
		}

		try {

			// A fresh copy of the device statistics on every call that is not served from the
			// cache, so values added on earlier calls do not carry over.
			hTable = new Hashtable(device.getStatistics());
			String category = null;
			String field = null;

			if (hTable.containsKey(DLS_S_DEVICE_CATEGORY)) {
				category = (String) hTable.get(DLS_S_DEVICE_CATEGORY);
				if (category == null) {
					log.error(this,
							"retrieveStatistics: " + JPOS_E_FAILURE
									+ "Error getting device category from statistics.");
					throw new JposException(JPOS_E_FAILURE,
							"Device category unknown");
				}

			}

			// List all the table entries
			Enumeration e = hTable.keys();
			String pad = new String(" ...........................");

			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				// Keys containing "Raw" hold full device replies and are left out of the trace.
				if (hTable.containsKey(key) && !key.contains("Raw")) {
					String value = (String) hTable.get(key);

					key += pad;
					log.trace(this, "** Stats ** " + key.substring(0, 29) + " "
							+ value);
				}
			}

			// Convert the version to a readable string format
			String ver = new Integer(getDeviceServiceVersion()).toString();

			// From "1013076" this gives "1.13", which is used as the UPOS version in the XML and
			// in the table.
			String controlVersion = new StringBuffer().append(
					new Integer(ver.substring(0, 1))).append(".").append(
					new Integer(ver.substring(1, 4))).toString();

			String serviceVersion = new StringBuffer().append(
					new Integer(ver.substring(0, 1))).append(".")
					.append(new Integer(ver.substring(1, 4))).append(".")
					.append(new Integer(ver.substring(5, 7))).toString();

			hTable.put(DLS_S_SERVICE_VERSION, serviceVersion.toString());

			// "1.13" parsed as a float and multiplied by 100000 gives 113000 after the cast
			// truncates.
			float fcv = Float.valueOf(controlVersion.trim()).floatValue();
			int cv = (int) (fcv * 100000);

			hTable.put(DLS_S_CONTROL_VERSION, new Integer(cv));

			// add a scanner_revision if needed
			if (hTable.containsKey(DLS_S_SCANNER_REVISION)) {
				// Copies the scanner revision under the application revision name so that both
				// keys carry it.
				hTable
						.put(DLS_S_APPLICATION_REVISION, hTable
								.get(DLS_S_SCANNER_REVISION));
			}

			// store power notify and power state
			hTable.put(DLS_S_POWER_NOTIFY, new Integer(getPowerNotify()));
			hTable.put(DLS_S_POWER_STATE, new Integer(getPowerState()));

			Date now = new Date();
			// Fourteen digits in the order hour, minute, second, month, day, year; the current
			// time fills both the install and the manufacture entries.
			SimpleDateFormat format = new SimpleDateFormat("HHmmssMMddyyyy");
			String date_out = format.format(now);

			// use the current date as install and manufacture date
			hTable.put(DLS_S_INSTALL_DATE, date_out);
			hTable.put(DLS_S_MANUFACTURE_DATE, date_out);

			// create XML file for UPOS statistics
			this.vList.add("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			this.vList
					.add("<UPOSStat version=\""
							+ controlVersion
							+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://www.nrf-arts.org/UnifiedPOS/namespace/\" xsi:schemaLocation=\"http://www.nrf-arts.org/UnifiedPOS/namespace/ UPOSStat.xsd\">");
			hTable.put(DLS_S_UPOS_VERSION, controlVersion);

			this.vList.add("  <Event>");

			// Only one count is written, chosen by category: the scan count when the category
			// equals "Scanner", otherwise the weight-read count.
			if (hTable.containsKey(DLS_S_GOOD_SCAN_COUNT)
					|| hTable.containsKey(DLS_S_GOOD_WEIGHT_READ_COUNT)) {
				this.vList.add("    <Parameter>");
				if (category.equals("Scanner")) {
					this.vList.add("      <Name>" + DLS_S_GOOD_SCAN_COUNT
							+ "</Name>");
					this.vList.add("      <Value>"
							+ hTable.get(DLS_S_GOOD_SCAN_COUNT) + "</Value>");
				} else {
					this.vList.add("      <Name>" + DLS_S_GOOD_WEIGHT_READ_COUNT
							+ "</Name>");
					this.vList.add("      <Value>"
							+ hTable.get(DLS_S_GOOD_WEIGHT_READ_COUNT)
							+ "</Value>");
				}
				this.vList.add("    </Parameter>");
			}

			// Standard POS Items
			if ( bUPOSRetrieve || bRetrieveAll ) {
				this.vList.add("    <Parameter>");
				this.vList.add("      <Name>" + DLS_S_CAP_PWR_REPORT
						+ "</Name>");
				// getCapPowerReporting returns JPOS_PR_STANDARD here, so this entry reads
				// "Standard".
				String tempResponse = getCapPowerReporting() == JPOS_PR_ADVANCED ? "Advanced"
						: getCapPowerReporting() == JPOS_PR_STANDARD ? "Standard"
								: "None";
				this.vList.add("      <Value>" + tempResponse + "</Value>");
				this.vList.add("    </Parameter>");
				hTable.put(DLS_S_CAP_PWR_REPORT, tempResponse);
	
				this.vList.add("    <Parameter>");
				this.vList.add("      <Name>" + DLS_S_CAP_STATS_REPORT
						+ "</Name>");
				boolean tempBResponse = getCapStatisticsReporting();
				this.vList.add("      <Value>" + tempBResponse + "</Value>");
				this.vList.add("    </Parameter>");
				hTable.put(DLS_S_CAP_STATS_REPORT, new Boolean(tempBResponse));
	
				this.vList.add("    <Parameter>");
				this.vList.add("      <Name>" + DLS_S_CAP_UPDATE_STATS
						+ "</Name>");
				tempBResponse = getCapUpdateStatistics();
				this.vList.add("      <Value>"
						+ (tempBResponse == true ? "True" : "False") + "</Value>");
				this.vList.add("    </Parameter>");
				hTable.put(DLS_S_CAP_UPDATE_STATS, new Boolean(tempBResponse));
	
				this.vList.add("    <Parameter>");
				this.vList.add("      <Name>" + DLS_S_CAP_COMP_FW_VER
						+ "</Name>");
				tempBResponse = getCapCompareFirmwareVersion();
				this.vList.add("      <Value>"
						+ (tempBResponse == true ? "True" : "False") + "</Value>");
				this.vList.add("    </Parameter>");
				hTable.put(DLS_S_CAP_COMP_FW_VER, new Boolean(tempBResponse));
	
				this.vList.add("    <Parameter>");
				this.vList.add("      <Name>" + DLS_S_CAP_UPDATE_FW + "</Name>");
				tempBResponse = getCapUpdateFirmware();
				this.vList.add("      <Value>"
						+ (tempBResponse == true ? "True" : "False") + "</Value>");
				this.vList.add("    </Parameter>");
				hTable.put(DLS_S_CAP_UPDATE_FW, new Boolean(tempBResponse));
			}
					
			// Manufacturer Items Like counts etc.
			if ( bManufacturerRetrieve || bRetrieveAll) {
			
				try {				

				// Emits each name in sStatsList that the table holds; nulls in the list are
				// skipped.
				for (int i = 0; i < sStatsList.length; i++) {
					field = sStatsList[i];
					if (field != null) {
						if (hTable.containsKey(field)) {
							String value = hTable.get(field).toString();
							this.vList.add("    <ManufacturerSpecific>");
							this.vList.add("      <Name>" + field + "</Name>");
							this.vList.add("      <Value>" + value + "</Value>");
							this.vList.add("    </ManufacturerSpecific>");
						}
					}
				}
				}
				catch(NullPointerException npe) {
		              System.out.println("NullPointerException" + npe);
		           }
		          catch( Exception ex ) {
					  System.out.println("Exception" + ex);
				  }
			}	

			if ( bStatsSpecificRetrieve ) {
				
				
				try {		

				// Emits each requested name present in the table, so unknown names are ignored and
				// never produce an error.
				for (int i = 0; i < myLocalStatisticsBuffer.length; i++ ) {
					
					field = myLocalStatisticsBuffer[i];

					if (field != null) {
						if (hTable.containsKey(field)) {
							String value = hTable.get(field).toString();
							this.vList.add("    <ManufacturerSpecific>");
							this.vList.add("      <Name>" + field + "</Name>");
							this.vList.add("      <Value>" + value.toString() + "</Value>");
							this.vList.add("    </ManufacturerSpecific>");
						}
					}
				}
				}
				catch(NullPointerException npe) {
		              System.out.println("NullPointerException" + npe);
		           }
				}


			// Add caption key
			hTable.put(DLS_S_CAPTION, device.getDeviceInfo().getVendorName());
			hTable.put(DLS_S_DESCRIPTION, device.getDeviceInfo()
					.getDeviceDescription());
			hTable.put(DLS_S_PHYSICAL_DESCRIPTION, device.getDeviceInfo()
					.getProductDescription());
			hTable.put(DLS_S_PHYSICAL_NAME, device.getDeviceInfo()
					.getProductName());
			hTable.put(DLS_S_ASYNC_MODE, new Boolean(false));

			String model = null;
			String serial = null;
			String firmware = null;
			String configFile = null;

			// pull out model serial firmware

			if (hTable.containsKey(DLS_S_MODEL_NAME))
				model = (String) hTable.get(DLS_S_MODEL_NAME);

			if (hTable.containsKey(DLS_S_SERIAL_NUMBER))
				serial = (String) hTable.get(DLS_S_SERIAL_NUMBER);

			if (hTable.containsKey(DLS_S_FIRMWARE_VERSION))
				firmware = (String) hTable.get(DLS_S_FIRMWARE_VERSION);

			if (hTable.containsKey(DLS_S_SCANNER_CONFIG_FILE_ID))
				configFile = (String) hTable.get(DLS_S_SCANNER_CONFIG_FILE_ID);

			// Missing model, serial or firmware are stored as "" so that the equipment section and
			// later consumers always find a value.
			if (model == null) {
				model = "";
				hTable.put(DLS_S_MODEL_NAME, model);
			}

			if (serial == null) {
				serial = "";
				hTable.put(DLS_S_SERIAL_NUMBER, serial);
			}

			if (firmware == null) {
				firmware = "";
				hTable.put(DLS_S_FIRMWARE_VERSION, firmware);
			}

			manufacturerName = device.getDeviceInfo().getVendorName();
			hTable.put(DLS_S_MANUFACTURE_NAME, manufacturerName);

			this.vList.add("  </Event>");

			this.vList.add("  <Equipment>");
			this.vList.add("    <UnifiedPOSVersion>" + controlVersion
					+ "</UnifiedPOSVersion>");
			this.vList.add("    <DeviceCategory>" + category
					+ "</DeviceCategory>");
			this.vList.add("    <ManufacturerName>" + manufacturerName
					+ "</ManufacturerName>");
			this.vList.add("    <ModelName>" + model + "</ModelName>");
			this.vList.add("    <SerialNumber>" + serial + "</SerialNumber>");
			this.vList.add("    <FirmwareRevision>" + firmware
					+ "</FirmwareRevision>");
			this.vList.add("    <ConfigRevision>" + configFile
					+ "</ConfigRevision>");
			this.vList.add("    <Interface>"
					+ hTable.get(DLS_S_INTERFACE) + "</Interface>");
			this.vList.add("    <InstallationDate>"
					+ hTable.get(DLS_S_INSTALL_DATE) + "</InstallationDate>");

			this.vList.add("  </Equipment>");
			this.vList.add("</UPOSStat>");

			String[] strReturn = new String[this.vList.size()];

			// Output the XML file
			Iterator it = this.vList.iterator();
			int i = 0;
			// The XML replaces the request text in element 0.
			statisticsBuffer[0] = "";
			while (it.hasNext()) {
				String value = (String) it.next();
				log.trace(this, value);
				// Element 0 collects every XML line, each followed by a newline, in the order they
				// were added.
				statisticsBuffer[0] += value + "\n";
				strReturn[i] = value;
				i++;
			}

			log.out(this, "retrieveStatistics");

		} catch (DLSException dlse) {
			log.error(this, dlse.getMessage());
			log.error(this, "retrieveStatistics: " + JPOS_E_ILLEGAL + " " + dlse.getMessage() );
			throw new JposException(JPOS_E_ILLEGAL, dlse.getMessage());

		}

		// Only the first completed retrieval is cached; later retrievals with a different request
		// do not replace it.
		if(firstTime) {
			firstTime = false;
			globalStatisticsRequest = request;
			globalStatisticsBuffer = statisticsBuffer.clone();
		}

		// The WMI table and the info file are refreshed on each successful retrieval that asks the
		// device, not on one answered from the cache.
		LoadUpWMIHashTable(hTable);

		// now save hTable out to scanner_info file
		scannerInfoFile(hTable);

		// Cleared so the next call starts a new document instead of appending to this one.
		this.vList.clear();

		log.out(this, "retrieveStatistics");

	}
	
	/**
	 * Unlike retrieveStatistics, it leaves the caller's array untouched and builds no XML. Its
	 * result is the refreshed hTable, with capability values stored as "True"/"False" strings and
	 * a fixed UnifiedPOS version.
	 */
	public void retrieveScaleStatistics(String[] statisticsBuffer)
			throws JposException {
		log.in(this, "retrieveScaleStatistics");
		if (getCapStatisticsReporting() == false) {
			log.trace(this, "no retrieveScaleStatistics");
			log.out(this, "retrieveScaleStatistics");
			return;
		}

		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "retrieveScaleStatistics: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "retrieveScaleStatistics: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		try {

			String scaleStatUpdate = dlsInfo.getOption( DLS_S_SCALE_STAT_UPDATE );

			hTable = new Hashtable(device.getStatistics());

			hTable.put("UnifiedPOSVersion", "1.12.0");

			hTable.put(DLS_S_CAP_PWR_REPORT, getCapPowerReporting() == JPOS_PR_ADVANCED ? "Advanced"
							: getCapPowerReporting() == JPOS_PR_STANDARD ? "Standard"
									: "None");

			hTable
					.put(DLS_S_CAP_STATS_REPORT,
							getCapStatisticsReporting() == true ? "True"
									: "False");

			hTable
					.put(DLS_S_CAP_UPDATE_STATS,
							getCapUpdateStatistics() == true ? "True" : "False");

			hTable
					.put(DLS_S_CAP_COMP_FW_VER,
							getCapCompareFirmwareVersion() == true ? "True"
									: "False");

			hTable.put(DLS_S_CAP_UPDATE_FW,
					getCapUpdateFirmware() == true ? "True" : "False");

			String model = null;
			String serial = null;
			String firmware = null;

			model = (String) hTable.get(DLS_S_MODEL_NAME);

			serial = (String) hTable.get(DLS_S_SERIAL_NUMBER);

			firmware = (String) hTable.get(DLS_S_FIRMWARE_VERSION);

			if (model == null) {
				model = "";
				hTable.put(DLS_S_SERIAL_NUMBER, model);
			}

			if (serial == null) {
				serial = "";
				hTable.put(DLS_S_SERIAL_NUMBER, serial);
			}

			if (firmware == null) {
				firmware = "";
				hTable.put(DLS_S_FIRMWARE_VERSION, firmware);
			}

			// Convert the version to a readable string format
			String ver = new Integer(getDeviceServiceVersion()).toString();

			String controlVersion = new StringBuffer().append(
					new Integer(ver.substring(0, 1))).append(".").append(
					new Integer(ver.substring(1, 4))).toString();

			String serviceVersion = new StringBuffer().append(
					new Integer(ver.substring(0, 1))).append(".")
					.append(new Integer(ver.substring(1, 4))).append(".")
					.append(new Integer(ver.substring(5, 7))).toString();

			String version = new StringBuffer().append(
					getDeviceServiceVersion() / 1000000).append(".").append(
					(getDeviceServiceVersion() % 10000) / 1000).toString();

			hTable.put(DLS_S_SERVICE_VERSION, serviceVersion.toString());

			float fcv = Float.valueOf(controlVersion.trim()).floatValue();
			int cv = (int) (fcv * 100000);

			hTable.put(DLS_S_CONTROL_VERSION, new Integer(cv));

			log.out(this, "retrieveStatistics");

		} catch (DLSException dlse) {
			log.error(this, dlse.getMessage());
			throw new JposException(JPOS_E_ILLEGAL, dlse.getMessage());

		}

		log.out(this, "retrieveScaleStatistics");
	}

	/**
	 * Returns quietly without statistics support. Otherwise, once open and claimed, it always ends
	 * with JPOS_E_ILLEGAL.
	 */
	public void updateStatistics(String statisticsBuffer) throws JposException {
		log.in(this, "updateStatistics");
		if (getCapStatisticsReporting() == false) {
			log.trace(this, "no updateStatistics");
			log.out(this, "updateStatistics");
			return;
		}

		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "updateStatistics: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "updateStatistics: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		log.out(this, "updateStatistics");
		throw new JposException(JPOS_E_ILLEGAL,
				"updateStatistics Not supported");
	}

	// --------------------------------------------------------------------------
	// General properies, methods and events used by all devices
	// --------------------------------------------------------------------------

	protected void sendDataEvent() {
		// This is overridden by the higher level class
		log.trace(this, "In sendDataEvent - should not be here");
	}

	/**
	 * Called by the device as a registered error listener after claim; here it only traces the
	 * code.
	 */
	public void onDeviceError(int nErrorCode) {
		log.trace(this, "In onDeviceError: " + nErrorCode);
	}

	/**
	 * Called by the device as a status listener and by setDeviceEnabled with the online power
	 * state; here it only traces.
	 */
	public void onDeviceStatus(int nStatusCode) {
		log.trace(this, "In onDeviceStatus" + nStatusCode);
	}

	/**
	 * Only checks open, claimed and enabled in that order. The device is not contacted and the
	 * result array is left unchanged.
	 */
	public void compareFirmwareVersion(String firmwareFileName, int[] result)
			throws JposException {
		log.trace(this, "In compareFirmwareVersion: " + firmwareFileName);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "compareFirmwareVersion: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "compareFirmwareVersion: " + JposConst.JPOS_E_NOTCLAIMED
					+ " " + "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		if (getDeviceEnabled() == false) {
			log.error(this, "compareFirmwareVersion: " + JposConst.JPOS_E_DISABLED
					+ " " + "Device not enabled");
			throw new JposException(JPOS_E_DISABLED, "Device not enabled");
		}
	}

	/**
	 * Performs the same open, claimed and enabled checks and throws the matching error; no
	 * firmware is written.
	 */
	public void updateFirmware(String firmwareFileName) throws JposException {
		log.trace(this, "In updateFirmware: " + firmwareFileName);
		if (getState() == JPOS_S_CLOSED) {
			log.error(this, "updateFirmware: " + JposConst.JPOS_E_CLOSED + " "
					+ "Device not open");
			throw new JposException(JPOS_E_CLOSED, "Device not open");
		}
		if (getClaimed() == false) {
			log.error(this, "updateFirmware: " + JposConst.JPOS_E_NOTCLAIMED + " "
					+ "Device not claimed");
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}

		if (getDeviceEnabled() == false) {
			log.error(this, "updateFirmware: " + JposConst.JPOS_E_DISABLED + " "
					+ "Device not enabled");
			throw new JposException(JPOS_E_DISABLED, "Device not enabled");
		}
	}

	/**
	 * Wraps the device's bytes in a ByteArrayOutputStream and passes it as the object of a
	 * DirectIOEvent with data 0. Null or empty buffers are only logged and raise no event.
	 */
	public void onDirectIOData(int cmd, byte[] buf) {

		log.in(this, "onDirectIOData, cmd=" + cmd);

		try {
			if (buf == null || buf.length == 0) {
				log.error(this, "buf size is zero/null");
			} else {
				ByteArrayOutputStream bs = new ByteArrayOutputStream();
				bs.write(buf);
				evtCallback.fireDirectIOEvent(new DirectIOEvent(this, cmd, 0, 
						bs));
			}
		} catch (IOException ioe) {
			log.error(this, "Error writing to byte array output stream."
					+ ioe.getMessage().toString());
		}

		log.out(this, "onDirectIOData");
	}
	
	/**
	 * namesWMI and namesUPOS are parallel arrays. Each present UPOS value is copied under the WMI
	 * name at the same index, so namesUPOS must be at least as long as namesWMI.
	 */
	private void LoadUpWMIHashTable (Hashtable ht) {

		Object value = null;
		
		for (int i = 0; i < namesWMI.length; i++) {

			String WMIname = namesWMI[i];
			String UPOSname = namesUPOS[i];

			value = null;
			if (ht.containsKey( UPOSname ))
				value = ht.get( UPOSname );

			if ( value != null)
				wmiHashTable.put(WMIname, value);

		}
	}

	/**
	 * Creates a file dump of the tokenized scanner/scale info
	 * 
	 * @param scanHT
	 */
	public String scannerInfoFile(Hashtable scanHT) {
		// Renders the statistics table as a text report with raw replies, an info section, a
		// health section, a stats section, version comments and a footer. When logging is on, the
		// report is written to the info file and, on Windows with the option set, to the PROPS
		// directory.
		log.in(this, "scannerInfoFile");
		String headerMsg = new String();

		// build raw data
		String msg = new String();
		String scannerMsg = new String();

		// first stick in a few comments
		headerMsg += "# Raw data from scanner/scale\n";

		// Info command
		if (scanHT.containsKey("RawInfo")) {
			// Each raw device reply that is present goes into the header unchanged, under its own
			// comment line.
			headerMsg += "# Info command\n";
			headerMsg += scanHT.get("RawInfo") + "\n";
		}
		if (scanHT.containsKey("RawHealth")) {
			headerMsg += "# Health command\n";
			headerMsg += scanHT.get("RawHealth") + "\n";
		}
		if (scanHT.containsKey("RawStats")) {
			headerMsg += "# Stats command\n";
			headerMsg += scanHT.get("RawStats") + "\n";
		}

		// Only keys present in the table are written, each as "name = value" on its own line.
		msg += "# Info\n";

		if (scanHT.containsKey(DLS_S_MODEL_NAME))
			msg += DLS_S_MODEL_NAME + " = "
					+ scanHT.get(DLS_S_MODEL_NAME) + "\n";

		if (scanHT.containsKey(DLS_S_SERIAL_NUMBER))
			msg += DLS_S_SERIAL_NUMBER + " = "
					+ scanHT.get(DLS_S_SERIAL_NUMBER) + "\n";

		if (scanHT.containsKey(DLS_S_SCANNER_BOARD_SERIAL))
			msg += DLS_S_SCANNER_BOARD_SERIAL + " = "
					+ scanHT.get(DLS_S_SCANNER_BOARD_SERIAL) + "\n";

		if (scanHT.containsKey(DLS_S_FIRMWARE_VERSION))
			msg += DLS_S_FIRMWARE_VERSION + " = "
					+ scanHT.get(DLS_S_FIRMWARE_VERSION) + "\n";

		if (scanHT.containsKey(DLS_S_SCANNER_REVISION))
			msg += DLS_S_SCANNER_REVISION + " = "
					+ scanHT.get(DLS_S_SCANNER_REVISION) + "\n";

		if (scanHT.containsKey(DLS_S_SCANNER_CONFIG_FILE_ID))
			msg += DLS_S_SCANNER_CONFIG_FILE_ID + " = "
					+ scanHT.get(DLS_S_SCANNER_CONFIG_FILE_ID) + "\n";

		if (scanHT.containsKey(DLS_S_SCANNER_BOOT_ROM_ID))
			msg += DLS_S_SCANNER_BOOT_ROM_ID + " = "
					+ scanHT.get(DLS_S_SCANNER_BOOT_ROM_ID) + "\n";
		
		if (scanHT.containsKey(DLS_HH_RADIO_VERSION))
			msg += DLS_HH_RADIO_VERSION + " = "
					+ scanHT.get(DLS_HH_RADIO_VERSION) + "\n";

		if (scanHT.containsKey(DLS_S_UNIVERSAL_ROM_ID))
			msg += DLS_S_UNIVERSAL_ROM_ID + " = "
					+ scanHT.get(DLS_S_UNIVERSAL_ROM_ID) + "\n";

		if (scanHT.containsKey(DLS_S_UNIVERSAL_BOOT_ROM_ID))
			msg += DLS_S_UNIVERSAL_BOOT_ROM_ID + " = "
					+ scanHT.get(DLS_S_UNIVERSAL_BOOT_ROM_ID) + "\n";

		if (scanHT.containsKey(DLS_S_SCALE_INFO))
			msg += DLS_S_SCALE_INFO + " = "
					+ scanHT.get(DLS_S_SCALE_INFO) + "\n";

		if (scanHT.containsKey(DLS_S_DISPLAY_VERSION))
			msg += DLS_S_DISPLAY_VERSION + " = "
					+ scanHT.get(DLS_S_DISPLAY_VERSION) + "\n";

		if (scanHT.containsKey(DLS_S_EAS_VERSION))
			msg += DLS_S_EAS_VERSION + " = "
					+ scanHT.get(DLS_S_EAS_VERSION) + "\n";

		if (scanHT.containsKey(DLS_S_SCANNER_INTERFACE))
			msg += DLS_S_SCANNER_INTERFACE + " = "
					+ scanHT.get(DLS_S_SCANNER_INTERFACE) + "\n";

		if (scanHT.containsKey(DLS_HH_RADIO_APP_VERSION))
			msg += DLS_HH_RADIO_APP_VERSION + " = "
					+ scanHT.get(DLS_HH_RADIO_APP_VERSION) + "\n";

		if (scanHT.containsKey(DLS_HH_RADIO_APP_VERSION))
			msg += DLS_HH_RADIO_APP_VERSION + " = "
				+ scanHT.get(DLS_HH_RADIO_APP_VERSION) + "\n";
		
		if (scanHT.containsKey(DLS_HH_RADIO_BOOTLOADER_VERSION))
			msg += DLS_HH_RADIO_BOOTLOADER_VERSION + " = "
					+ scanHT.get(DLS_HH_RADIO_BOOTLOADER_VERSION) + "\n";

		if (scanHT.containsKey(DLS_HH_MODEL_NAME))
			msg += DLS_HH_MODEL_NAME + " = "
					+ scanHT.get(DLS_HH_MODEL_NAME) + "\n";
		
		msg += "# Health\n";

		if (scanHT.containsKey(DLS_S_MOTOR_HEALTH))
			msg += DLS_S_MOTOR_HEALTH + " = "
					+ scanHT.get(DLS_S_MOTOR_HEALTH) + "\n";

		if (scanHT.containsKey(DLS_S_V_LASER_HEALTH))
			msg += DLS_S_V_LASER_HEALTH + " = "
					+ scanHT.get(DLS_S_V_LASER_HEALTH) + "\n";

		if (scanHT.containsKey(DLS_S_H_LASER_HEALTH))
			msg += DLS_S_H_LASER_HEALTH + " = "
					+ scanHT.get(DLS_S_H_LASER_HEALTH) + "\n";

		if (scanHT.containsKey(DLS_S_SCALE_HEALTH))
			msg += DLS_S_SCALE_HEALTH + " = "
					+ scanHT.get(DLS_S_SCALE_HEALTH) + "\n";

		if (scanHT.containsKey(DLS_S_REMOTE_DISPLAY_HEALTH))
			msg += DLS_S_REMOTE_DISPLAY_HEALTH + " = "
					+ scanHT.get(DLS_S_REMOTE_DISPLAY_HEALTH) + "\n";

		if (scanHT.containsKey(DLS_S_EAS_HEALTH))
			msg += DLS_S_EAS_HEALTH + " = "
					+ scanHT.get(DLS_S_EAS_HEALTH) + "\n";

		if (scanHT.containsKey(DLS_S_CAMERA_HEALTH))
			msg += DLS_S_CAMERA_HEALTH + " = "
					+ scanHT.get(DLS_S_CAMERA_HEALTH) + "\n";
		
		if (scanHT.containsKey(DLS_HH_RADIO_HEALTH))
			msg += DLS_HH_RADIO_HEALTH + " = "
					+ scanHT.get(DLS_HH_RADIO_HEALTH) + "\n";

		msg += "# Stats\n";

		if (scanHT.containsKey(DLS_S_SCANNER_TIME))
			msg += DLS_S_SCANNER_TIME + " = "
					+ scanHT.get(DLS_S_SCANNER_TIME) + "\n";
		
		if (scanHT.containsKey(DLS_S_HOURS_POWERED_COUNT))
			msg += DLS_S_HOURS_POWERED_COUNT + " = "
					+ scanHT.get(DLS_S_HOURS_POWERED_COUNT) + "\n";

		if (scanHT.containsKey(DLS_S_LASER_TIME))
			msg += DLS_S_LASER_TIME + " = "
					+ scanHT.get(DLS_S_LASER_TIME) + "\n";

		if (scanHT.containsKey(DLS_S_GOOD_SCAN_COUNT))
			msg += DLS_S_GOOD_SCAN_COUNT + " = "
					+ scanHT.get(DLS_S_GOOD_SCAN_COUNT) + "\n";

		if (scanHT.containsKey(DLS_S_SCALE_ZEROS))
			msg += DLS_S_SCALE_ZEROS + " = "
					+ scanHT.get(DLS_S_SCALE_ZEROS) + "\n";

		if (scanHT.containsKey(DLS_S_SCALE_CALS))
			msg += DLS_S_SCALE_CALS + " = "
					+ scanHT.get(DLS_S_SCALE_CALS) + "\n";

		if (scanHT.containsKey(DLS_S_SCALE_CAL_TIME))
			msg += DLS_S_SCALE_CAL_TIME + " = "
					+ scanHT.get(DLS_S_SCALE_CAL_TIME) + "\n";

		if (scanHT.containsKey(DLS_S_EAS_DEACTIVATED))
			msg += DLS_S_EAS_DEACTIVATED + " = "
					+ scanHT.get(DLS_S_EAS_DEACTIVATED) + "\n";

		if (scanHT.containsKey(DLS_S_EAS_MANUAL))
			msg += DLS_S_EAS_MANUAL + " = "
					+ scanHT.get(DLS_S_EAS_MANUAL) + "\n";
		
		if (scanHT.containsKey(DLS_HH_BATTERY_CHG_CYCLES))
			msg += DLS_HH_BATTERY_CHG_CYCLES + " = "
				+ scanHT.get(DLS_HH_BATTERY_CHG_CYCLES) + "\n";

		if (scanHT.containsKey(DLS_HH_TRIGGER_PULLS))
			msg += DLS_HH_TRIGGER_PULLS + " = "
				+ scanHT.get(DLS_HH_TRIGGER_PULLS) + "\n";

		if (scanHT.containsKey(DLS_HH_KEY_PRESSES))
			msg += DLS_HH_KEY_PRESSES + " = "
				+ scanHT.get(DLS_HH_KEY_PRESSES) + "\n";


		headerMsg += "#\n";

		headerMsg += "# Parsed data\n";

		// Build the parsed data header
		headerMsg += "#\n";
		headerMsg += "#\n";

		// vendor
		if (scanHT.containsKey(DLS_S_MODEL_NAME)) {
			// Vendor is the model name up to the first "-", so "ABC-1234" gives "ABC"; without a
			// model the manufacturer name is used.
			String modelNumPieces = (String) scanHT.get(DLS_S_MODEL_NAME);
			String[] begin = modelNumPieces.split("-");
			headerMsg += "vendor = " + begin[0] + "\n";
		} else {
			headerMsg += "vendor = "
					+ scanHT.get(DLS_S_MANUFACTURE_NAME) + "\n";
		}

		headerMsg += "# UPOS\n";

		// These three lines are written whether or not the keys exist, using whatever value get
		// returns.
		headerMsg += DLS_S_MANUFACTURE_NAME + " = "
				+ scanHT.get(DLS_S_MANUFACTURE_NAME) + "\n";

		headerMsg += DLS_S_DEVICE_CATEGORY + " = "
				+ scanHT.get(DLS_S_DEVICE_CATEGORY) + "\n";

		headerMsg += DLS_S_INTERFACE + " = "
				+ scanHT.get(DLS_S_INTERFACE) + "\n";

		msg += "#\n";

		msg += "# JavaPOS \n";
		// Version lines are written as comments, prefixed "# ".
		if (scanHT.containsKey(DLS_S_UPOS_VERSION))
			msg += "# " + DLS_S_UPOS_VERSION + " = "
					+ scanHT.get(DLS_S_UPOS_VERSION) + "\n";

		if (scanHT.containsKey(DLS_S_CONTROL_VERSION))
			msg += "# " + DLS_S_CONTROL_VERSION + " = "
					+ scanHT.get(DLS_S_CONTROL_VERSION) + "\n";

		if (scanHT.containsKey(DLS_S_SERVICE_VERSION))
			msg += "# " + DLS_S_SERVICE_VERSION + " = "
					+ scanHT.get(DLS_S_SERVICE_VERSION) + "\n";

		DateFormat fDateFormat = DateFormat
				.getDateTimeInstance(DateFormat.MEDIUM,
						DateFormat.MEDIUM);
		Date now = new Date();
		String date_out = fDateFormat.format(now);

		msg += "#\n";
		msg += "# Creation date: \t" + date_out + "\r\n";
		msg += "# Copyright 2012, Northwind Devices Ltd.\r\n";
		msg += "# EOF\r\n";

		// The header comes first, so the file opens with the raw data and parsed header, followed
		// by the sections.
		scannerMsg = headerMsg + msg;

		// Log the scanner info file
		String scannerInfoFilename = null;
		try {

			// Uses the same name rule as claim, so the file written here is the one claim looks
			// up.
			scannerInfoFilename = dlsInfo.getDeviceClass()
					+ "_"
					+ options.get("com.alrovel.jpos.common.ScannerService.ScannerInfoFilename",
							"RS232Scanner_scanner_info.txt");
			
			if( log.strLogFileDir != null && log.strLogFileDir.length() > 0){
				scannerInfoFilename = log.strLogFileDir + scannerInfoFilename;
			}
			
			log.log (this, "scannerInfoFilename = " + scannerInfoFilename);
			String scannerInfoAvalancheFilename = removeExtension( scannerInfoFilename ) + ".prf";
			log.log (this, "scannerInfoAvalancheFilename = " + scannerInfoAvalancheFilename);
			
			// If log is enabled..then save the scanner info file
			if (log.getoutFile() != null) {

				boolean avalancheEnabled = options.get("com.alrovel.jpos.common.ScannerService.AvalancheEnabled",
						false);
				
				// Same gate as in claim; a missing PROPS directory is created before the file is
				// written.
				if (avalancheEnabled && log.strOS.contains("WINDOWS")) {
					String propsPath = "";
					try {
						propsPath = DLSRegistry.readString(-2147483646, "Software\\Wavelink\\Avalanche", "PROPS");
					} catch (IllegalArgumentException ex) {
						log.error(this, ex.getLocalizedMessage());
					} catch (IllegalAccessException ex) {
						log.error(this, ex.getLocalizedMessage());
					} catch (InvocationTargetException ex) {
						log.error(this, ex.getLocalizedMessage());
					}
					if (propsPath != null) {
						log.log (this, "Avalanche PROPS directory = " + propsPath);
						boolean exists = new File(propsPath).exists();
						if (!exists) {
							log.log (this, "making dirs = " + propsPath);
							new File(propsPath).mkdirs();
						} 
						// Written as the directory, "\", "_" and the .prf base name.
						File scannerAvalancheInfoFile = new File(propsPath + "\\" + "_" + scannerInfoAvalancheFilename);
						log.log (this, "writing file: " + propsPath + "\\" + scannerInfoAvalancheFilename);
						scannerAvalancheInfoFile.createNewFile();
						BufferedWriter aOut = new BufferedWriter(new FileWriter(
								scannerAvalancheInfoFile));
						aOut.write(scannerMsg);
						aOut.close();
					}

				}
			}
			// Both branches open a FileWriter, which truncates, so the file is overwritten on
			// every retrieval.
			if (log.getoutFile() != null) { 
				new File(scannerInfoFilename).canWrite();
				boolean scannerInfoFileExists = new File(scannerInfoFilename).exists(); 
				if (!scannerInfoFileExists) {
					File scannerInfoFile = new File(scannerInfoFilename);
					scannerInfoFile.createNewFile();
					BufferedWriter out = new BufferedWriter(new FileWriter(
							scannerInfoFile));
					out.write(scannerMsg);
					out.close();
				} 
				else {
					File scannerInfoFile = new File(scannerInfoFilename);
					BufferedWriter out = new BufferedWriter(new FileWriter(
							scannerInfoFile));
					out.write(scannerMsg);
					out.close();
				}
			}
		

		} catch (IOException e) {
			// Write errors are reported on stderr and appended to the returned text instead of
			// being thrown.
			System.err.println("Jpos exception on createNewFile: "
					+ e.toString() + " " + scannerInfoFilename + "\n");
			msg += "Exception on createNewFile: " + e + " "
					+ scannerInfoFilename;
		}

		log.out(this, "scannerInfoFile");
		// Returns only the section text, without the header, plus any error text.
		return msg;
	}
	
	/**
	 * Returns the current process id as a decimal string. On Windows it comes from Kernel32
	 * through JNA, and elsewhere from the C library getpid.
	 */
	private String getProcessId() {

		String sPID = "";

		int iPID;

		if (log.strOS.toUpperCase().contains("WINDOWS")) {
			Kernel32 kernel = Kernel32.INSTANCE;
			iPID = kernel.GetCurrentProcessId();

		} else {
			// other platforms: use the C library's getpid
			iPID = CLibrary.INSTANCE.getpid();
		}

		sPID = Integer.toString(iPID);

		if (sPID.isEmpty()) {
			sPID = "10000";
		}

		return sPID;
	}

	/**
	 * Returns up to 10 process ids from "jps -l". Each is the token just before a token containing
	 * "jpos". Unused slots stay null, and any failure, including an 11th match, returns the ids
	 * found so far.
	 */
	public static String[] getJPOSPIDs() {

		// Ten slots; unused ones stay null, and claim stops scanning at the first null.
		String[] returnStringArray = new String[10];

		try {
			Process process = Runtime.getRuntime().exec("jps -l");
			StreamReader reader = new StreamReader(process.getInputStream());

			reader.start();

			// The reader thread drains the output while waiting, so the child process cannot block
			// on a full pipe; join ensures the whole output is collected.
			process.waitFor();

			reader.join();

			String output = reader.getResult();

			// Splits on single whitespace characters. For example, "1234 com.x.jpos.Main" gives
			// "1234" followed by the class token.
			String[] parsed = output.split("\\s");

			boolean bStartFlag = false;
			int j = 0;

			for (int i = 0; i < parsed.length; i++) {

				if (parsed[i].contains("jpos")) {
					bStartFlag = true;
				}

				if (bStartFlag) {

					if (parsed[i].contains("jpos")) {
						// Takes the token just before the match; a "jpos" match in the very first
						// token would index -1 and end up in the catch, which returns the ids
						// found so far.
						returnStringArray[j++] = parsed[i - 1];
					}
				}

			}

			return returnStringArray;

		} catch (Exception e) {
			return returnStringArray;
		}

	}

	/**
	 * Logs every entry of the shared properties; the local variable hides the options field but
	 * refers to the same singleton.
	 */
	protected void logOptions() {
		DLSProperties options = DLSProperties.getInstance();
		Properties props = options.getProps();
		Enumeration e = options.getPropsEnum();

		// out an explanation
		log.log(this, "dls.properties entries: ");
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			log.log(this, key + ": " + props.getProperty(key));
		}
	}
	
	   /**
	    * Loads a class by name. A missing class becomes NoClassDefFoundError with the original as
	    * its cause, and every throwable is rethrown unchanged.
	    */
	   static Class classForName(String className) {
	        try {
	            try {
	                return Class.forName(className);
	            } catch (ClassNotFoundException cnfe) {
	                throw new NoClassDefFoundError().initCause(cnfe);
	            }
	        } catch (Throwable t) {
	            throw rethrowUnchecked(t);
	        }
	    }

	   /**
	    * The unchecked cast to T is erased at run time, so any throwable, checked or not, leaves
	    * this method as is while callers see only RuntimeException.
	    */
	   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
	        throw (T) t;
	    }
	   
	    /**
	     * Runs a periodic task that reapplies the current enabled state to the device. Its
	     * single-thread scheduler is owned by this object and shut down by release.
	     */
	    class scannerControl {
	    	
	      private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	       public void scannerEnableDisable() {

	         final Runnable doIt = new Runnable() {
	           public void run() {

	     		  // Skips the device call while busyFlag is set or the service is not claimed;
	     		  // device errors are ignored so that the schedule keeps running.
	     		  if( busyFlag == false && bClaimed )
	     		  {
                  if( bEnabled )
                	  try { device.enable(); }catch( DLSException ex ) { }
                  else
                	  try { device.disable(); }catch( DLSException ex ) { }
                  
                  } 
	           }
	         };
	            
	         // Reads a different option from the one setDeviceEnabled checks; both default to 1.
	         int iRate = options.get( "com.alrovel.jpos.service.ScannerService.enablePoleRate", 1 );
	           
	         // The first run comes one period after scheduling, and runs then repeat every iRate
	         // seconds.
	         scheduler.scheduleAtFixedRate(doIt, iRate, iRate, TimeUnit.SECONDS);
	      }
	    }	

	/**
	 * Timer-based version of the same task; unlike scannerControl it does not check the claimed
	 * state.
	 */
	public class SimpleTask extends TimerTask
    {
        public void run()
        {
        	 if( busyFlag == false )
    		  {
               if( bEnabled )
             	  try { device.enable(); }catch( DLSException ex ) { }
               else
             	  try { device.disable(); }catch( DLSException ex ) { }                  
             } 
        }

	}

	/**
	 * Registered by the constructor; runs at JVM exit on a separate thread.
	 */
	class ShutdownHook extends Thread {
		
		public void run() {
	
			try {
				// Acts only when open, claimed and enabled, and then disables, releases and closes
				// in that order. A JposException only prints an empty line to stderr.
				if(DLSBaseService.this.getState() != JPOS_S_CLOSED && getClaimed() && getDeviceEnabled() ) {
					 setDeviceEnabled(false);
					 release();
					 close();
				}
			} catch (JposException ex ) {
				System.err.println("");
			}
		}
	}
	
	    /**
	     * JNA binding to the C library's getpid, loaded once when the interface is first used.
	     */
	    private interface CLibrary extends Library {
	        CLibrary INSTANCE = Native.loadLibrary("c", 
	            CLibrary.class);
	            int getpid();
	          
	    }
	    
	    /**
	     * Drains a process stream on its own thread; the caller must join it before reading the
	     * result.
	     */
	    static class StreamReader extends Thread {

	    	  private InputStream is;
	    	  private StringWriter sw = new StringWriter();

	    	  public StreamReader(InputStream is) {
	    	    this.is = is;
	    	  }

	    	  /**
	    	   * Copies the stream one byte at a time, each written as one char, until end of
	    	   * stream; a read error ends the copy silently.
	    	   */
	    	  public void run() {
	    	    try {
	    	      int c;
	    	      while ((c = is.read()) != -1)
	    	        sw.write(c);
	    	    } catch (IOException e) {
	    	      ;
	    	    }
	    	  }

	    	  /**
	    	   * Returns everything read so far; complete only after the thread has finished.
	    	   */
	    	  public String getResult() {
	    	    return sw.toString();
	    	  }
	    	}

}
