package com.alrovel.jpos.interpretation;

/**
 * Receives the reply data of a directIO command.
 */
public interface DirectIODataListener {
    void onDirectIOData(int cmd, byte[] buf);
}
