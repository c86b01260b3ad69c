// Stand-in for the RFID reader library that the RFID classes import; no registry serves it.
// A reader object; every one talks to the same simulated reader and its tags (see
// DLRFIDLogicalSource). Connecting records the port name but does not open the port.
package com.datalogic.DLRFIDLibrary;

public class DLRFIDReader {

  private static final String SERIAL_NUMBER = "SIM-RFID-0001";
  private static final String SOURCE_NAME = "Source_0";

  /** Null while not connected. */
  private volatile String portName = null;

  public void Connect(DLRFIDPort port, String portName) throws DLRFIDException {
    if (portName == null || portName.isEmpty()) {
      throw new DLRFIDException("No port name");
    }
    this.portName = portName;
  }

  public void Disconnect() throws DLRFIDException {
    checkConnected();
    portName = null;
  }

  public DLRFIDReaderInfo GetReaderInfo() throws DLRFIDException {
    checkConnected();
    return new DLRFIDReaderInfo(SERIAL_NUMBER);
  }

  public DLRFIDLogicalSource GetSource(String name) throws DLRFIDException {
    checkConnected();
    if (!SOURCE_NAME.equals(name)) {
      throw new DLRFIDException("No logical source " + name);
    }
    return new DLRFIDLogicalSource(this);
  }

  void checkConnected() throws DLRFIDException {
    if (portName == null) {
      throw new DLRFIDException("Reader not connected");
    }
  }
}
