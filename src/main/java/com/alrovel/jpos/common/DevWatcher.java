/*
 * Watches for USB device-interface arrivals and removals on Windows and reports them to the
 * DLSDevice it was built with. run, which expects its own thread, creates a message-only window,
 * registers it for session and device notifications, and pumps its messages until CloseWindow
 * posts MSG_CLOSE; callback sends WM_DEVICECHANGE on to onDeviceChange. A removal is confirmed by
 * probing the port (and, for ports that are neither serial nor RFID, a health check) before
 * device.onDeviceRemoved is called. An arrival after a removal starts a DevTimerTask that polls
 * once a second until a health check passes. The bDeviceRemoved flag is shared by the message
 * thread and the timer thread through synchronized accessors.
 */
package com.alrovel.jpos.common;

import com.alrovel.jpos.interpretation.DLSDevice;
import com.alrovel.jpos.interpretation.DLSRFIDScanner;
import com.alrovel.jpos.interpretation.DLSSerialScanner;
import com.alrovel.jpos.transport.DLSPort;
import com.alrovel.jpos.transport.DLSRFIDPort;
import com.alrovel.jpos.transport.DLSSerialPort;
import com.alrovel.jpos.transport.DLSUsbWin32;
import com.sun.jna.platform.win32.DBT;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.platform.win32.Wtsapi32;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Construct with the device, run it on a dedicated thread, and call CloseWindow to end its message
 * loop; the instance is paired with its window handle in the shared WindWrapper.
 */
public class DevWatcher implements Runnable {
    private static final int MSG_CLOSE = 0x0444;
    private final DLSDevice device;
    private final DLSPort port;
    private static WindWrapper windbag;
    /**
     * True from a confirmed removal until a health check succeeds; volatile and guarded by
     * synchronized accessors because both the window thread and the Timer thread read and write
     * it.
     */
    volatile boolean bDeviceRemoved = false;
    /**
     * Set to true only after the window and both notification registrations exist.
     */
    public boolean bRunning = false;
    Timer taskTimer;
    DevTimerTask devTimer;
    WinDef.HWND hWnd;
    /**
     * Position within the current triple of matching device events; cycles 0 to 3 so only the
     * first event of each triple is handled.
     */
    int eventCount = 0;

    /**
     * Static logger instance.
     */
    private static final Logger LOG = LogManager.getLogger(DevWatcher.class);

    public DevWatcher(DLSDevice dev){
       device=dev;
       port=dev.getPort();
       // The field is static, so every DevWatcher shares the instance last assigned here.
       windbag = WindWrapper.getInstance();
       taskTimer = new java.util.Timer();
    }

    public void CloseWindow() {
        // close window
        User32.INSTANCE.PostMessage(hWnd, MSG_CLOSE,null,null);
        // Also stops any reconnect polling, so no DevTimerTask keeps running after the watcher is
        // asked to close.
        taskTimer.cancel();
    }

    // Callback for windows events
    public WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        LOG.trace ("callback (in): " + hwnd + ", " + uMsg + ", " + wParam + ", " + lParam);
        switch(uMsg) {
        case WinUser.WM_CREATE:
            LOG.debug ("callback: Window has been created. (WM_CREATE)");
            onCreate(wParam, lParam);
            break;
        case WinUser.WM_DEVICECHANGE:
            LOG.debug ("callback: There has been a hardware change. (WM_DEVICECHANGE)");
            onDeviceChange(wParam, lParam);
            break;
        case WinUser.WM_DESTROY:
            LOG.debug ("callback: Window has been destroyed. (WM_DESTROY)");
            CloseWindow();
            break;
        default:
            break;
        }
        
        LOG.trace ("callback (out)");
        // DefWindowProc runs for every message, including those handled above, so default window
        // processing still takes place.
        return User32.INSTANCE.DefWindowProc(hwnd, uMsg, wParam, lParam);
    }

    public int getLastError() {
        return Kernel32.INSTANCE.GetLastError();
    }

    public synchronized boolean isDeviceRemoved(){
        return bDeviceRemoved;
    }

    /**
     * Case-insensitive substring test on the interface name: it must contain one of the four
     * markers and must not contain PID_4000. For example, a name holding VID_0403 and PID_6001
     * gives true, while one holding VID_0403 and PID_4000 gives false.
     */
    protected boolean isInList(String sName) {

        boolean bTest = false;

        if( (sName.toUpperCase().contains("VID_03F0") || sName.toUpperCase().contains("080C") || sName.toUpperCase().contains("VID_0403") || sName.toUpperCase().contains("VID_05F9"))
                && !sName.toUpperCase().contains("PID_4000") ){
            bTest = true;
        }
        return bTest;
    }

    protected void onCreate(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {
        LOG.trace ("onCreate (in)");
        LOG.trace ("onCreate (out)");
    }


    /***********************************************************************************************************************************
     * When a device is removed from the system a DBT_DEVICEREMOVECOMPLETE event is fired.  Also, when a device is attached to
     * the PC, a DBT_DEVICEARRIVAL event is fired.  This method of capturing these events does not allow for per device discrimination
     * , so we utilize the dbcc_name member to get the Vendor/Product IDs and only handle the devices accepted by isInList.
     *
     * @param wParam the device event type
     * @param lParam pointer to the DEV_BROADCAST_DEVICEINTERFACE structure of the event
     */
    protected void onDeviceChange(WinDef.WPARAM wParam, WinDef.LPARAM lParam) {

        LOG.trace ("onDeviceChange (in)");

        // Events without a structure (DBT_DEVNODES_CHANGED has lParam 0) carry no device name.
        if (lParam == null || lParam.longValue() == 0) {
            LOG.trace ("onDeviceChange (out)");
            return;
        }

        // The LPARAM value is used as the address of the broadcast structure, which is read from
        // native memory to obtain dbcc_name.
        DBT.DEV_BROADCAST_DEVICEINTERFACE bdif = new DBT.DEV_BROADCAST_DEVICEINTERFACE(lParam.longValue());

        String sName = bdif.getDbcc_name();

        LOG.debug("OnDeviceChange DBCC NAME: " + sName);

        if( isInList(sName)) {

            // We're getting 3 events, one for the VID/PID, one for the Interface, and one for the Serial Number.
            // lets ignore two of them
            eventCount++;

            // Trace: the first matching event makes eventCount 1 and is processed; the second
            // makes it 2 and is dropped; the third makes it 3, resets it to 0 and is dropped.
            if (eventCount > 1){

                if (3 == eventCount) {
                    eventCount = 0;
                }
                return;
            }

            int iWparam = wParam.intValue();

            switch(iWparam) {

            case DBT.DBT_DEVNODES_CHANGED:
                LOG.debug ("onDeviceChange: A device has been added or removed. (DBT_DEVNODES_CHANGED)");
                break;

            case DBT.DBT_DEVICEREMOVECOMPLETE:
                LOG.debug ("onDeviceChange: A device has been removed. (DBT_DEVICEREMOVECOMPLETE)");
                // Skipped while a removal is already recorded, so repeated removal events do not
                // call onDeviceRemoved again.
                if(!isDeviceRemoved()) {
                    LOG.debug("onDeviceChange: Looking for port.");

                    if( port instanceof DLSSerialPort ) {
                        DLSSerialPort serial = (DLSSerialPort)port;
                        // findPort returns true when the COM port still exists, so the device
                        // counts as removed only when the port cannot be found.
                        setDeviceRemoved(!serial.findPort());
                        LOG.debug ("COM DEVICE REMOVE: " + bDeviceRemoved);
                    }
                    else if (port instanceof DLSRFIDPort) {
                        DLSRFIDPort rfid = (DLSRFIDPort) port;
                        setDeviceRemoved(rfid.findPort().isEmpty());
                        LOG.debug ("RFID DEVICE REMOVE: " + bDeviceRemoved);
                    }
                    else { // at this point, we have to assume it's an OEM device
                        // Any port that is neither serial nor RFID is assumed to be a DLSUsbWin32;
                        // another type would throw ClassCastException here.
                        DLSUsbWin32 usb = (DLSUsbWin32) port;
                        setDeviceRemoved(!usb.findPort());

                        // If we find the port, we're not out of the woods yet.  The port may be closed due to
                        // an error, not a loss of connection.
                        if(!isDeviceRemoved()) {
                            try {
                                // If the health check throws, bDeviceRemoved stays false, so no
                                // removal is reported for this event.
                                setDeviceRemoved(!device.doHealthCheck(500));
                            } catch (DLSException ex) {
                                LOG.error ("DLSException in DBT_DEVICEREMOVECOMPLETE: ", ex);
                            }
                        }
                        LOG.debug ("onDeviceChange: OEM DEVICE REMOVE: " + bDeviceRemoved);
                    }

                    if(isDeviceRemoved()) {
                        LOG.debug ("onDeviceChange: DBT_DEVICEREMOVECOMPLETE");
                        device.onDeviceRemoved();
                    }
                }
                break;

            case DBT.DBT_DEVICEARRIVAL:
                LOG.debug ("onDeviceChange: A device has been inserted. (DBT_DEVICEARRIVAL)");
                // Arrival only matters after a recorded removal; otherwise the device is taken as
                // already present.
                if(isDeviceRemoved()) {

                    LOG.trace ("onDeviceChange: device removed = " + bDeviceRemoved);

                    device.onDeviceReattached();

                    // Cancel the timer task and create a new one to poll for the device.
                    taskTimer.cancel();
                    if(port.isOpen()){

                        taskTimer = new Timer();
                        devTimer = new DevTimerTask(device, port);


                        // poll whether or not the device is present.
                        taskTimer.scheduleAtFixedRate(devTimer, 1000, 1000);
                    }
                    else {
                        // With the port closed no polling starts, and bDeviceRemoved stays true
                        // until a later event changes it.
                        LOG.debug("onDeviceChange: Port closed, timer not started");
                    }
                }
                break;

            default:
                LOG.debug("onDeviceChange: Message WM_DEVICECHANGE message received, value unhandled.");
                break;
            }
        }



        LOG.trace ("onDeviceChange (out)");
    }

    public void run() {

        LOG.trace ("DevWatcher.run (in)");

        String windowClass = "MyWindowClass";

        WinDef.HMODULE hInst = Kernel32.INSTANCE.GetModuleHandle("");
        WinUser.WNDCLASSEX wClass = new WinUser.WNDCLASSEX();
        wClass.hInstance = hInst;
        wClass.lpfnWndProc = windbag;
        wClass.lpszClassName = windowClass;

        // register window class
        User32.INSTANCE.RegisterClassEx(wClass);

        // create new window
        hWnd = User32.INSTANCE.CreateWindowEx(
            User32.WS_EX_TOPMOST,
            windowClass,
            "My hidden helper window, used only to catch the windows events",
            0, 0, 0, 0, 0,
            WinUser.HWND_MESSAGE,
            null, hInst, null);

        windbag.addWind(hWnd, this);

        // register for session notifications
        Wtsapi32.INSTANCE.WTSRegisterSessionNotification(
            hWnd,
            Wtsapi32.NOTIFY_FOR_THIS_SESSION
        );

        // register for USB device notifications
        DBT.DEV_BROADCAST_DEVICEINTERFACE notificationFilter = new DBT.DEV_BROADCAST_DEVICEINTERFACE();
        // dbcc_size must hold the native size of the structure for the registration call to accept
        // the filter.
        notificationFilter.dbcc_size = notificationFilter.size();
        notificationFilter.dbcc_devicetype = DBT.DBT_DEVTYP_DEVICEINTERFACE;
        notificationFilter.dbcc_classguid = DBT.GUID_DEVINTERFACE_USB_DEVICE;
        // DEVICE_NOTIFY_ALL_INTERFACE_CLASSES makes Windows deliver events for every device
        // interface class, so the class GUID set above does not narrow them; isInList does the
        // filtering instead.
        WinUser.HDEVNOTIFY hDevNotify = User32.INSTANCE.RegisterDeviceNotification(
            hWnd,
            notificationFilter,
            User32.DEVICE_NOTIFY_ALL_INTERFACE_CLASSES
        );

        bRunning = true;

        // Start the message listener (we're already in a separate thread)
        LOG.debug ("Starting message listener in DevWatcher.");
        WinUser.MSG msg = new WinUser.MSG();
        // Only messages for this window are fetched; the loop ends when GetMessage returns 0 or
        // when MSG_CLOSE arrives, and MSG_CLOSE itself is never dispatched.
        while(User32.INSTANCE.GetMessage(msg, hWnd, 0, 0) != 0) {

            if (msg.message == MSG_CLOSE){
                break;
            }

            User32.INSTANCE.TranslateMessage(msg);
            User32.INSTANCE.DispatchMessage(msg);
        }
        LOG.debug ("Ended message listener in DevWatcher.");

        // unregister
        windbag.removeWind(hWnd);
        // Releases the handle returned by RegisterDeviceNotification, then the session
        // registration and window class, and finally the window itself.
        User32.INSTANCE.UnregisterDeviceNotification(hDevNotify);
        Wtsapi32.INSTANCE.WTSUnRegisterSessionNotification(hWnd);
        User32.INSTANCE.UnregisterClass(windowClass, hInst);

        // unregister window
        User32.INSTANCE.DestroyWindow(hWnd);

        LOG.trace ("DevWatcher.run (out)");
    }

    /**
     * Polls for a reattached device; it reads and writes the outer watcher's bDeviceRemoved
     * through its synchronized accessors.
     */
    class DevTimerTask extends TimerTask {

        /**
         * Counter starts at 20 and is compared before each decrement, so runs 1 to 20 poll and run
         * 21, about 21 seconds after scheduling, cancels the task.
         */
        private int Counter = 20;
        private final DLSDevice taskDevice;
        private final DLSPort taskPort;

        DevTimerTask(DLSDevice dev, DLSPort port){
            taskDevice = dev;
            taskPort = port;
        }

        /**
         * Does nothing while bDeviceRemoved is false; otherwise a health check with argument 500
         * decides whether the device is back.
         */
        public void run() {

            // 20 x 1 second counts is twenty seconds max
            if( 0 >=  Counter--){
                LOG.error ("DevTimerTask: Unable to reconnect to device. Canceling DevTimer Task.");
                cancel();
                return;
            }

            if( isDeviceRemoved() ) {
                try {

                    // if port is closed (due to a cancel call for example) don't run health check
                    if(taskPort.isOpen()){
                        LOG.debug("DevTimerTask.run: Calling device.doHealthCheck.");
                        setDeviceRemoved(!taskDevice.doHealthCheck(500));
                    }
                    else {
                        LOG.debug("DevTimerTask.run: Port not open, skipping health check");
                    }

                    if(taskDevice instanceof DLSSerialScanner){
                        LOG.debug ("DevTimerTask.run: COM DEVICE ATTACHED: " + !bDeviceRemoved);
                    }
                    else if(taskDevice instanceof DLSRFIDScanner) {
                        LOG.debug ("DevTimerTask.run: RFID DEVICE ATTACHED: " + !bDeviceRemoved);
                    }
                    else {
                        LOG.debug ("DevTimerTask.run: OEM DEVICE ATTACHED: " + !bDeviceRemoved);
                    }

                    if(!isDeviceRemoved()) {
                        LOG.debug ("DevTimerTask.run: DBT_DEVICEARRIVAL");
                        // onDeviceArrival runs once, and the task cancels itself so it stops
                        // polling.
                        taskDevice.onDeviceArrival();
                        cancel();
                    }
                } catch (DLSException e) {
                    LOG.error ("run: Error enabling/disabling device upon device arrival: ", e);
                    // Marking the device removed again after a failure makes the next tick retry
                    // until Counter runs out.
                    setDeviceRemoved(true);
                }
            }
        }
    }

    /**
     * Paired with the synchronized isDeviceRemoved so that updates from the timer thread and the
     * window thread are seen consistently.
     */
    protected synchronized void setDeviceRemoved(boolean deviceRemoved) {
        bDeviceRemoved = deviceRemoved;
    }
}
