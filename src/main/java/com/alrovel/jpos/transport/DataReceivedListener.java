package com.alrovel.jpos.transport;

/**
 * Receives the bytes that a port has read.
 */
public interface DataReceivedListener {
    void onDataReceived(byte[] inBuf, int len);
}
