/*
 * Routes native window-procedure callbacks to the DevWatcher registered for each window handle,
 * through one lazily created shared instance. Callers register a handle with addWind before its
 * messages arrive and drop it with removeWind; messages for unregistered handles fall through to
 * User32's DefWindowProc default handling.
 */
package com.alrovel.jpos.common;

import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.util.HashMap;

/**
 * Dispatches window messages to the DevWatcher registered for each window.
 */
class WindWrapper implements WinUser.WindowProc {

    private HashMap<WinDef.HWND, DevWatcher> winds = new HashMap<WinDef.HWND, DevWatcher>();
    private static WindWrapper instance = null;
    private DLSLogManager log = DLSLogManager.getInstance();

    private void WindWrapper() {
    }

    /**
     * Creates the shared instance on the first call and returns that same instance on every later
     * call.
     */
    public static WindWrapper getInstance() {
        if (instance == null) {
            instance = new WindWrapper();
        }
        return instance;
    }

    public void addWind(WinDef.HWND window, DevWatcher obj) {
        winds.put(window, obj);
    }

    public void removeWind(WinDef.HWND window) {
        winds.remove(window);
    }

    @Override
    public WinDef.LRESULT callback(WinDef.HWND hWnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        WinDef.LRESULT returnValue;

        if (winds.containsKey(hWnd)) {
            returnValue = winds.get(hWnd).callback(hWnd, uMsg, wParam, lParam);
        } else {
            returnValue = User32.INSTANCE.DefWindowProc(hWnd, uMsg, wParam, lParam);
        }
        return returnValue;
    }
}
