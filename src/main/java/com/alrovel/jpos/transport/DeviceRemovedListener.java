package com.alrovel.jpos.transport;

/**
 * Told when a device is removed from its port.
 */
public interface DeviceRemovedListener {
    void onDeviceRemoved();
}
