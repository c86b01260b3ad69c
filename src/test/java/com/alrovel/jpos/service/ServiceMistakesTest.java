package com.alrovel.jpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alrovel.jpos.TestHost;

import jpos.JposConst;
import jpos.JposException;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Harmless mistakes of a host: each ends in the JposException the code gives, not a hang. */
class ServiceMistakesTest {

    @Test
    @Timeout(30)
    void mistakesEndInTheirJposException() throws Exception {
        // claim before open
        JposServiceConnection conn = JposServiceLoader.findService("SerialScanner");
        conn.connect();
        BaseService notOpen = (BaseService) conn.getService();
        assertEquals(JposConst.JPOS_E_CLOSED, assertThrows(JposException.class, () -> notOpen.claim(1000)).getErrorCode());
        conn.disconnect();

        // enable before claim, then claim of a port that does not exist (NoPortScanner: /tmp/ttyNoSuchPort)
        TestHost host = new TestHost("NoPortScanner");
        assertEquals(JposConst.JPOS_E_NOTCLAIMED,
                assertThrows(JposException.class, () -> host.service.setDeviceEnabled(true)).getErrorCode());
        assertEquals(JposConst.JPOS_E_FAILURE, assertThrows(JposException.class, () -> host.service.claim(1000)).getErrorCode());
        host.close();
    }
}
