package com.alrovel.jpos.interpretation;

/**
 * Receives error and status codes that a device reports.
 */
public interface DeviceErrorStatusListener {
    void onDeviceError(int nErrorCode);

    void onDeviceStatus(int nStatusCode);
}
