package com.alrovel.jpos.common;

/**
 * Checked exception of the device layer: an error code and a message.
 */
public class DLSException extends Exception {
    private static final long serialVersionUID = 1L;

    protected final int errorCode;

    public DLSException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
