package com.alrovel.jpos.service;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Agent for holding the Slave MBeans (Scanner and/or Scale)
 *
 */
public class ScannerScaleAgent {

	// region Class Variables
	private MBeanServer mbs = null;
	private ObjectName objName;
	private static final Logger LOG = LogManager.getLogger(ScannerScaleAgent.class);
	
	// end region

	public void UnregisterAgent() {
		// remove MBean from the server
		try {
			// This removes whichever bean holds objName, even one registered by an earlier agent.
			mbs.unregisterMBean(objName);
		} catch (InstanceNotFoundException ex) {
			LOG.error("UnregisterAgent: Instance Not Found. ", ex);
		} catch (MBeanRegistrationException ex) {
			LOG.error("UnregisterAgent: MBean Registration Exception. ", ex);
		}
	}

	public ScannerScaleAgent(Map<String,Object> statistics, String DeviceType) {
		LOG.trace("ScannerScaleAgent (in): " + DeviceType);

		// get a reference to the platform MBean Server
		LOG.debug("ScannerScaleAgent: getting Platform MBean Server.");
		mbs = ManagementFactory.getPlatformMBeanServer();

		// Create an instance of ScannerScale with configurable statistics
		LOG.debug("ScannerScaleAgent: " + statistics.size() + " items in statistics.");
		LOG.debug("ScannerScaleAgent: creating ScannerScale instance.");
		ScannerScale scannerScaleBean = new ScannerScale();
		// The bean is filled before registration, so its attributes are set when it becomes
		// visible.
		scannerScaleBean.populate(statistics);

		// register the MBean with the platform MBeanServer
		// under an ObjectName chosen by device type

		try {
			// Any type containing "Scanner", case-sensitive, gets the Scanner name and every other
			// type gets Scale. At most one of each is registered in the JVM.
			if (DeviceType.contains("Scanner")) {
				objName = new ObjectName("CIMV2:name=Scanner");
			} else {
				objName = new ObjectName("CIMV2:name=Scale");
			}
			// If the name is already taken, the new bean is not registered and the bean already
			// there keeps its earlier values.
			if (!mbs.isRegistered(objName)) {
				LOG.debug("ScannerScaleAgent: Registering new MBean - " + objName.toString());
				mbs.registerMBean(scannerScaleBean, objName);
			}
		} catch (MalformedObjectNameException 
				| NullPointerException 
				| InstanceAlreadyExistsException
				| MBeanRegistrationException 
				| NotCompliantMBeanException e) {
			LOG.error("ScannerScaleAgent: Exception registering agent. ", e);
		}
	}

}
