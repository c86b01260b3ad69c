package com.alrovel.jpos.common;

/**
 * The names under which the service presents itself: the prefix of its settings keys and files,
 * and the vendor and product texts it writes.
 */
public class Branding {
    private static final Branding INSTANCE = new Branding();

    private static final String PREFIX = "alrovel";
    private static final String MANUFACTURER = "Example Devices Inc.";

    public static Branding getInstance() {
        return INSTANCE;
    }

    /** Prefix of the settings keys ("com.alrovel...") and of the settings file name. */
    public String getBrandingPrefix() {
        return PREFIX;
    }

    public String getBrandingName() {
        return MANUFACTURER;
    }

    public String getBrandedProduct() {
        return "JavaPOS Device Service";
    }

    /** Expands "{BP}" in a device name to the branding prefix. */
    public String getBrandedDevice(String device) {
        return device.replace("{BP}", PREFIX);
    }

    public String getManufacturerName() {
        return MANUFACTURER;
    }

    public String getManufacturerShortName() {
        return "Example Devices";
    }
}
