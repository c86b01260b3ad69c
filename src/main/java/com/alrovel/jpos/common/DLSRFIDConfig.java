/*
 * Describes RFID capability options as a table of key and string-value pairs, which the DLSCConfig
 * base reaches through getConfigArray. Each typed getter looks up one key and converts its text
 * with a base helper, so boolean keys hold "True" or "False" and the protocol and write-tag keys
 * hold integer text.
 */
package com.alrovel.jpos.common;

public class DLSRFIDConfig extends DLSCConfig {

	/*
	 * Config Flags
	 */
	protected String[][] strConfig = {
		{ KEY_CAPCONTINUOUSREAD, "True"},
		{ KEY_CAPDISABLETAG, "True"},
		{ KEY_CAPLOCKTAG, "True"},
		{ KEY_CAPMULTIPLEPROTOCOLS, Integer.toString(8),},
		{ KEY_CAPREADTIMER, "True"},
		{ KEY_CANNOTIFYPOWERCHANGE, "False"},
		{ KEY_CAPWRITETAG, Integer.toString(3)}

	};

	/* 
	 * Config Keys
	 */
	public static final String KEY_CAPCONTINUOUSREAD = "CapContinuousRead";
	public static final String KEY_CAPDISABLETAG = "CapDisableTag";
	public static final String KEY_CAPLOCKTAG = "CapLockTag";
	public static final String KEY_CANNOTIFYPOWERCHANGE = "canNotifyPowerChange";
	public static final String KEY_CAPMULTIPLEPROTOCOLS = "CapMultipleProtocols";
	public static final String KEY_CAPREADTIMER = "CapReadTimer";
	public static final String KEY_CAPWRITETAG = "CapWriteTag";

	public boolean getCanNotifyPowerChange() {
		return getOptionAsBoolean(KEY_CANNOTIFYPOWERCHANGE);
	}
	public boolean getCapContinuousRead() {
		return getOptionAsBoolean(KEY_CAPCONTINUOUSREAD);
	}
	public boolean getCapDisableTag() {
		return getOptionAsBoolean(KEY_CAPDISABLETAG);
	}
	public boolean getCapLockTag() {
		return getOptionAsBoolean(KEY_CAPLOCKTAG);
	}
	/**
	 * Reads the protocols entry as an int; its table text is built with Integer.toString(8),
	 * giving "8".
	 */
	public int getCapMultipleProtocols() {
		return getOptionAsInt(KEY_CAPMULTIPLEPROTOCOLS);
	}
	public boolean getCapReadTimer() {
		return getOptionAsBoolean(KEY_CAPREADTIMER);
	}
	public int getCapWriteTag() {
		return getOptionAsInt(KEY_CAPWRITETAG);
	}
	
	/**
	 * Gives the base class this instance's table, where each row is a {key, value} pair.
	 */
	@Override
	protected String[][] getConfigArray() {
		return strConfig;
	}
}
