// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// The kind of port a reader connects on.
package com.datalogic.DLRFIDLibrary;

public enum DLRFIDPort {
  DLRFID_RS232
}
