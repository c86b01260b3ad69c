package com.alrovel.jpos.common;

/**
 * One row of the label identifiers file: the identifier a scanner puts before a label's data,
 * under one decode type, and the UPOS symbology it stands for.
 */
public class LabelRow {
    private final String decodeType;
    private final String identifier;
    private final int uposId;

    public LabelRow(String decodeType, String identifier, int uposId) {
        this.decodeType = decodeType;
        this.identifier = identifier;
        this.uposId = uposId;
    }

    boolean matches(String type, String id) {
        return decodeType.equalsIgnoreCase(type) && identifier.equals(id);
    }

    public int getUPOSID() {
        return uposId;
    }

    public int getIdentifierLength() {
        return identifier.length();
    }
}
