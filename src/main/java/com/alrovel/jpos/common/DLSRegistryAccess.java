package com.alrovel.jpos.common;

import java.util.Map;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

/**
 * Finds a value of a Windows registry key by part of its name.
 */
public class DLSRegistryAccess {

    /**
     * Returns the data of the first value under location (an "HKLM\..." key) whose name contains
     * key, such as "COM3" for "\Device\VCP0" in HKLM\HARDWARE\DEVICEMAP\SERIALCOMM; null when
     * there is none.
     */
    public static String readRegistry(String location, String key) {
        String path = location.substring(location.indexOf('\\') + 1);
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, path)) {
            return null;
        }
        for (Map.Entry<String, Object> e : Advapi32Util.registryGetValues(WinReg.HKEY_LOCAL_MACHINE, path).entrySet()) {
            if (e.getKey().contains(key)) {
                return String.valueOf(e.getValue());
            }
        }
        return null;
    }
}
