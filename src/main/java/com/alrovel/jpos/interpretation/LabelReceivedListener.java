package com.alrovel.jpos.interpretation;

/**
 * Receives a scanned label: the raw frame, the label data and its UPOS symbology.
 */
public interface LabelReceivedListener {
    void onLabelReceived(byte[] rawLabelData, byte[] decodedLabelData, int nType);
}
