package com.alrovel.jpos.transport;

/**
 * Told when a device is added to its port.
 */
public interface DeviceAddedListener {
    void onDeviceAdded();
}
