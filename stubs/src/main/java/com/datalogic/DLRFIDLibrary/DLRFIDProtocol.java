// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// The air protocol of a tag.
package com.datalogic.DLRFIDLibrary;

public enum DLRFIDProtocol {
  DLRFID_EPC119,
  DLRFID_EPC_C1G1,
  DLRFID_EPC_C1G2,
  DLRFID_ISO18000_6a,
  DLRFID_ISO18000_6b,
  DLRFID_MULTYPROTOCOL
}
