package com.alrovel.jpos;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * The host's part in the tests, as examples/PosHost.java does it: finds a service through jpos.xml
 * and its factory, opens it with callbacks that queue every event; and socat pseudo-terminal pairs.
 */
public class TestHost implements EventCallbacks {
    public final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    public final BaseService service;
    private final JposServiceConnection conn;
    private final BaseControl source = (BaseControl) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { BaseControl.class }, (p, m, a) -> m.getName().equals("toString") ? "TestHost" : null);

    /** Finds the service of the logical name and opens it. */
    public TestHost(String logicalName) throws Exception {
        conn = JposServiceLoader.findService(logicalName);
        conn.connect();
        service = (BaseService) conn.getService();
        service.open(logicalName, this);
    }

    /** Releases (if claimed) and closes the service. */
    public void close() throws Exception {
        if (service.getClaimed()) {
            service.release();
        }
        service.close();
        conn.disconnect();
    }

    /** The next event of the given type, skipping others; null after the timeout. */
    public <T> T next(Class<T> type, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (Object e; (e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }

    /**
     * Starts socat with a pair of linked pseudo-terminals and waits for both links. Set
     * gnu.io.rxtx.SerialPorts to the service's end before the first use of gnu.io in the JVM.
     */
    public static Process ptyPair(String serviceEnd, String deviceEnd) throws Exception {
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + serviceEnd, "pty,raw,echo=0,link=" + deviceEnd)
                .redirectErrorStream(true).start();
        for (int i = 0; i < 100 && !(new File(serviceEnd).exists() && new File(deviceEnd).exists()); i++) {
            Thread.sleep(50);
        }
        return p;
    }

    public void fireDataEvent(DataEvent e) { events.add(e); }
    public void fireDirectIOEvent(DirectIOEvent e) { events.add(e); }
    public void fireErrorEvent(ErrorEvent e) { events.add(e); }
    public void fireOutputCompleteEvent(OutputCompleteEvent e) { events.add(e); }
    public void fireStatusUpdateEvent(StatusUpdateEvent e) { events.add(e); }
    public BaseControl getEventSource() { return source; }
}
