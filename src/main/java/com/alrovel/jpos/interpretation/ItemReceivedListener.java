package com.alrovel.jpos.interpretation;

/**
 * Receives the item data that a portal scanner sends.
 */
public interface ItemReceivedListener {
    void onItemReceived(byte[] rawItemData);
}
