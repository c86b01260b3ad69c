package com.alrovel.jpos.transport;

/**
 * Told when a removed device is attached to its port again.
 */
public interface DeviceReattachedListener {
    void onDeviceReattached();
}
