// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// What a connected reader reports about itself.
package com.datalogic.DLRFIDLibrary;

public class DLRFIDReaderInfo {

  private final String serialNumber;

  DLRFIDReaderInfo(String serialNumber) {
    this.serialNumber = serialNumber;
  }

  public String GetSerialNumber() {
    return serialNumber;
  }
}
