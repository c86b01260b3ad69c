package com.alrovel.jpos.transport;

/**
 * Told when a device arrives on the system.
 */
public interface DeviceArrivalListener {
    void onDeviceArrival();
}
