package com.alrovel.jpos.common;

/**
 * The states a device passes through between open and close.
 */
public enum DLSState {
    OPENED, CLAIMED, ENABLED, DISABLED, RELEASED
}
