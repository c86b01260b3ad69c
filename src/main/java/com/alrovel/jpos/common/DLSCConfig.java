/*
 * Holds a device's configuration as string key/value pairs, starting from defaults a subclass
 * supplies and overlaid with properties from the JavaPOS entry registry for one logical name.
 * loadConfiguration must run first: it records the logical name, fills mapConfig and collects
 * four-hex-digit property names into mapConfigItems. Callers then read values through getOption
 * and its typed variants and change them with setOption. saveConfiguration writes the mapConfig
 * pairs back into the registry entry and persists the registry.
 */
package com.alrovel.jpos.common;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DLSC Configuration base class.
 * 
 */
public abstract class DLSCConfig {
    /**
     * Rows from getConfigArray whose second element loadConfiguration overwrites in place; if a
     * subclass returns the same array on every call, its defaults become the values read on the
     * previous load.
     */
    String[][] strConfigArray;
    private String strLogicalName;
    private final String strOne = "1";
    public HashMap<String, String> mapConfig = new HashMap<String, String>();
    /**
     * Keys are property names of exactly four hex characters; values are read with "0000" as the
     * fallback.
     */
    public HashMap<String, Object> mapConfigItems = new HashMap<String, Object>();
    protected static final String DLS_USB_FLASH = "DLS-USB-Flash";
    private static final Logger LOG = LogManager.getLogger(DLSCConfig.class);

    /**
     * Derived classes must implement this to provide the key/value pairs.
     * 
     * @return key/value pairs
     */
    protected abstract String[][] getConfigArray();

    /**
     * Loads the configuration.
     * 
     * @param strLogicalName
     *            The logical name of the device
     * @return {@code true} if successful, otherwise {@code false}
     */
    public boolean loadConfiguration(String strLogicalName) {
        LOG.trace("loadConfiguration (in): " + strLogicalName);
        strConfigArray = getConfigArray();
        boolean bRc = true;

        this.strLogicalName = strLogicalName;

        // Each row needs at least two elements, and a repeated key keeps the value of its last
        // row.
        for (String[] row : strConfigArray) {
            mapConfig.put(row[0], row[1]);
        }
        JposEntryRegistry registry = JposServiceLoader
                    .getManager().getEntryRegistry();
        JposEntry entry = registry.getJposEntry(strLogicalName);
        // With no registry entry, mapConfig holds only the defaults, yet the logical name is
        // already stored, so saveConfiguration will create a new entry for it.
        if (entry == null) return false;
        LOG.debug("loadConfiguration: Entry = " + entry.toString());
		Enumeration e = entry.getPropertyNames();
        while (e.hasMoreElements()) {
            String param = (String) e.nextElement();
            // For example "01A0" passes both tests, "baud" fails the hex pattern and "12345" fails
            // the length check.
            boolean isHex = param.matches("[0-9a-fA-F]+");
			if (param.length() == 4 && isHex == true) {
				String contents = readOption(entry, param, "0000");
				mapConfigItems.put(param, contents);
			}
        }
		// Just reload whatever is in the entry.
        for (String[] row : strConfigArray) {
            // readOption keeps row[1] when the property is absent or is not a String, Integer or
            // Boolean.
            row[1] = readOption(entry, row[0], row[1]);
        }
		// Rebuilding from the array also discards any values set through setOption before this
		// load.
		mapConfig.clear();
		for (String[] row : strConfigArray) {
            mapConfig.put(row[0], row[1]);
		}
        LOG.trace("loadConfiguration (out)");
        return (bRc);
    }

    /**
     * Saves the configuration.
     * 
     * @return {@code true} if saved successfully, otherwise {@code false}
     */
    public boolean saveConfiguration() {
        LOG.trace("saveConfiguration (in)");

        if (strLogicalName == null) {
            LOG.trace("saveConfiguration (out): false");
            return false;
        }

        try {
            JposEntryRegistry registry = JposServiceLoader
                    .getManager().getEntryRegistry();
            // Reloads the registry before editing, so the entry is looked up in its current stored
            // state.
            registry.load();

            JposEntry entry = registry.getJposEntry(strLogicalName);

            if (entry == null) {
                // The new entry carries only the logical name until the mapConfig pairs are added
                // below.
                entry = new SimpleEntry();
                entry.addProperty(JposEntry.LOGICAL_NAME_PROP_NAME, strLogicalName);
                registry.addJposEntry(entry);
            }

            saveConfiguration(entry);

            registry.save();
        } catch (Exception e) {
            LOG.error("Error saving configuration: " + strLogicalName + ", ", e);
            LOG.trace("saveConfiguration (out): false");
            return false;
        }

        LOG.trace("saveConfiguration (out): true");
        return true;
    }

    /**
     * Copies every mapConfig pair into the entry as a string, modifying existing properties and
     * adding new ones; it does not persist the registry, and a null entry is skipped with a true
     * result.
     */
    public boolean saveConfiguration(JposEntry entry) {
        LOG.trace("saveConfiguration (in)");
        try  {
            if (entry != null) {
                String sName, sValue;
                for (Map.Entry<String, String> e : mapConfig.entrySet()) {
                    sName = e.getKey();
                    sValue = e.getValue();
                    if (entry.hasPropertyWithName(sName)) {
                        entry.modifyPropertyValue(sName, sValue);
                    } else {
                        entry.addProperty(sName, sValue);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Error saving configuration: " + strLogicalName + ", ", e);
            LOG.trace("saveConfiguration (out): false");
            return false;
        }
        LOG.trace("saveConfiguration (out): true");
        return true;
    }

    /**
     * Returns the logical name of the device.
     * 
     * @return the logical name of the device
     */
    public String getLogicalName() {
        return strLogicalName;
    }

    /**
     * Read an individual option from the list.
     * 
     * @param strOption
     *            The option to read
     * @param strDefault
     *            The default value if the option value is null
     * @return The value associated with the option
     */
    protected String readOption(JposEntry entry, String strOption,
                                String strDefault) {
        // Tries casts in order String, Integer, Boolean; an Integer 9600 becomes "9600", Boolean
        // true becomes "1" and false "0".
        String strRetValue = strDefault;
        String strValue = null;
        try { // Try against string
            strValue = (String) entry.getPropertyValue(strOption);
        } catch (ClassCastException cce) {
            try { // Try against an int
                strValue = ((Integer) entry.getPropertyValue(strOption))
                                    .toString();
            } catch (ClassCastException cce1) {
                try { // Try against a Boolean!
                    Boolean b = (Boolean) entry.getPropertyValue(strOption);
                    if (b)
                        strValue = strOne;
                    else
                        strValue = "0";
                } catch (ClassCastException cce2) { // give up!
                }
            }
        }
        if (strValue != null) {
            strRetValue = strValue;
        }
        return strRetValue;
    }

	/**
	 * True only for "true" in any letter case or "1"; a missing key gives false.
	 */
	public boolean getOptionAsBoolean(String strOption) {
		String strValue = "";
		String strStored = getOption(strOption);
		if( strStored != null )
		{
			strValue = strStored.toUpperCase();
		}
		String strTrue = "TRUE";
		return (strValue.equals(strTrue) || strValue.equals(strOne));
	}
	
	public int getOptionAsInt(String strOption) {
		// Strips every character other than digits and dots, so "9600 bps" parses as 9600, "-12"
		// as 12, while "1.5" fails and returns 0 after logging.
		String strValue = getOption(strOption).replaceAll("[^\\d.]", "");
		int nRet = 0;
		try {
			nRet = Integer.parseInt(strValue);
		} catch (NumberFormatException nfe) {
			LOG.error("Error converting int: " + strOption + ":" + strValue, nfe);
		}
		return nRet;
	}
	
	public int getOptionAsIntHex(String strOption) {
		String strValue = getOption(strOption);
		int nRet = 0;
		try {
			// Parses base 16 without a prefix: "1F" gives 31, while "0x1F" fails and returns 0.
			nRet = Integer.parseInt(strValue, 16);
        } catch (NumberFormatException nfe) {
            LOG.error("Error converting int: " + strOption + ":" + strValue, nfe);
		}
		return nRet;
	}
 
	public String getOption(String strOption) {
		String strValue = "";
			try {
				// HashMap.get yields null, not the empty initial value, for a key that is not in
				// mapConfig.
				strValue = mapConfig.get(strOption);
			} catch (NullPointerException npe) {
				LOG.error("Error getOption: " + strOption + ": null", npe);
			}
	    return strValue;
	}

	public void setOption(String strOption, boolean bValue) {
		// Stored as "True" or "False", which getOptionAsBoolean reads back case-insensitively.
		if(bValue)
			setOption(strOption, "True");
		else
			setOption(strOption, "False");
	}

	public void setOption(String strOption, int nValue) {
		setOption(strOption, Integer.toString(nValue));
	}

	public void setOption(String strOption, String strValue) {
		// Changes only the in-memory map; saveConfiguration must follow to persist it, and a later
		// loadConfiguration replaces it.
		mapConfig.put(strOption, strValue);
	}

}
