// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// The checked exception every failing reader call throws.
package com.datalogic.DLRFIDLibrary;

public class DLRFIDException extends Exception {

  public DLRFIDException(String message) {
    super(message);
  }
}
