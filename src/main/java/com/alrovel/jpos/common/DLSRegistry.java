package com.alrovel.jpos.common;

import java.lang.reflect.InvocationTargetException;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * Reads string values of the Windows registry.
 */
public class DLSRegistry {

    /**
     * Reads a string value; null when it does not exist.
     *
     * @param hkey the root key's handle value (-2147483646 is HKEY_LOCAL_MACHINE)
     * @param key the key below the root
     * @param valueName the value's name
     */
    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        WinReg.HKEY root = new WinReg.HKEY(hkey);
        if (!Advapi32Util.registryValueExists(root, key, valueName)) {
            return null;
        }
        return Advapi32Util.registryGetStringValue(root, key, valueName);
    }
}
