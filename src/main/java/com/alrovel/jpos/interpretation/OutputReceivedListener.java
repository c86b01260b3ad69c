package com.alrovel.jpos.interpretation;

/**
 * Receives the ID of an output request that has completed.
 */
public interface OutputReceivedListener {
    void onOutputReceived(int outputID);
}
