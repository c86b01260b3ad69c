/*
 * Builds the JavaPOS service object for a jpos.xml entry by reading the entry's service class name
 * and instantiating that class reflectively. Every failure, whether a missing name, a class that
 * cannot be loaded or constructed, or one that is not a JposServiceInstance, is reported as
 * JPOS_E_NOSERVICE.
 */
package com.alrovel.jpos.service;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * The factory that a jpos.xml entry names: builds the service class of the entry, for every
 * category (Scanner, PortalScanner, RFIDScanner).
 */
public class DLSScannerInstanceFactory implements JposServiceInstanceFactory {

    @Override
    public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
        Object serviceClass = entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME);
        if (serviceClass == null) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "No serviceClass in the entry of " + logicalName);
        }
        try {
            // The class needs a no-argument constructor; if it has none, NoSuchMethodException is
            // raised. An exception thrown inside the constructor arrives wrapped as
            // InvocationTargetException and is caught below too.
            return (JposServiceInstance) Class.forName(serviceClass.toString()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new JposException(JposConst.JPOS_E_NOSERVICE, "Cannot create " + serviceClass + " for " + logicalName, e);
        }
    }
}
