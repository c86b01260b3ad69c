// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// A tag as seen by the caller: its ID (the EPC, bytes 4 on of the EPC bank). Operations find the
// tag in the field by this ID.
package com.datalogic.DLRFIDLibrary;

import java.util.Arrays;

public class DLRFIDTag {

  private final byte[] id;

  public DLRFIDTag(byte[] id, short length, DLRFIDLogicalSource source) {
    this.id = Arrays.copyOf(id, length);
  }

  public byte[] GetId() {
    return id.clone();
  }

  public short GetLength() {
    return (short) id.length;
  }

  /** The simulated reader reads EPC Class 1 Gen 2 tags only. */
  public DLRFIDProtocol GetType() {
    return DLRFIDProtocol.DLRFID_EPC_C1G2;
  }
}
