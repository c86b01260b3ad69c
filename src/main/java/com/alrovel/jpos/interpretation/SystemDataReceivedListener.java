package com.alrovel.jpos.interpretation;

/**
 * Receives the system data that a portal scanner sends.
 */
public interface SystemDataReceivedListener {
    void onSystemDataReceived(byte[] rawSystemData);
}
