package com.alrovel.jpos.interpretation;

import com.datalogic.DLRFIDLibrary.DLRFIDTag;

/**
 * Receives the tags that an RFID inventory found.
 */
public interface TagReceivedListener {
    void onTagReceived(DLRFIDTag[] tagInventory);
}
