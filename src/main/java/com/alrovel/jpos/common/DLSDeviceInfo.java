package com.alrovel.jpos.common;

import jpos.config.JposEntry;

/**
 * The device part of a jpos.xml entry: bus, port and port settings, USB ids, IP address and the
 * framing bytes. Loaded and saved like every DLSCConfig; the standard JavaPOS properties keep the
 * names JposEntry gives them.
 */
public class DLSDeviceInfo extends DLSCConfig {

  /* Property names and their default values, all stored as strings. VID, PID, usage and the
   * prefix, suffix and trailer bytes are hex digits with no "0x" (e.g. "05F9", "0D"); a zero
   * prefix or suffix means none.
   */
  protected String strConfig[][] = {
    {JposEntry.DEVICE_CATEGORY_PROP_NAME, "Scanner"},
    {JposEntry.VENDOR_NAME_PROP_NAME, ""},
    {JposEntry.PRODUCT_NAME_PROP_NAME, ""},
    {JposEntry.PRODUCT_DESCRIPTION_PROP_NAME, ""},
    {JposEntry.JPOS_VERSION_PROP_NAME, "1.13"},
    {"deviceName", ""},
    {"deviceDescription", ""},
    {"deviceClass", "Scanner"},//prefix of the scanner info file name
    {"deviceBus", "RS232"},//RS232, USB, HID, TCPIP or Bluetooth
    {"portName", ""},//e.g. /dev/ttyS0 or COM1
    {"port", "1"},//port number, counted from 1 (ttyS0 is 1)
    {"baudRate", "9600"},
    {"dataBits", "8"},
    {"parity", "None"},//None, Odd, Even, Mark or Space
    {"stopBits", "1"},
    {"autoSearchComm", "False"},
    {"useSymbolicLink", "False"},
    {"useBluetoothDongle", "False"},
    {"useVirtualPort", "False"},
    {"useCOMxOnLinux", "False"},
    {"vendorID", "0"},
    {"productID", "0"},
    {"usage", "0"},//USB usage; 0 means none
    {"ipAddress", "127.0.0.1"},
    {"ipPort", "0"},
    {"singleCable", "False"},
    {"is8xxx", "False"},
    {"is9xxx", "False"},
    {"useBCC", "False"},
    {"rxPrefix", "00"},
    {"rxTrailer", "0D"},
    {"txPrefix", "00"},
    {"txTrailer", "0D"},
    {"dataPrefix", "00"},
    {"dataSuffix", "00"},
    {"decodeType", "Standard"},//a decode type of LabelIdentifiers.csv: Standard or AIM
    {"configOnClaim", "False"},
    {"deleteImageFileAfterRead", "True"},
    {"imageBuffers", "1"},
    {"laneNumber", "1"},
    {"serviceVersion", ""}//set by the service on claim
  };

  /** Run-time values, not read from jpos.xml. */
  public int deviceNumber = 0;
  public String portName = "";

  @Override
  protected String[][] getConfigArray() {
    return strConfig;
  }

  public String getDeviceCategory() {
    return getOption(JposEntry.DEVICE_CATEGORY_PROP_NAME);
  }

  public void setDeviceCategory(String strCategory) {
    setOption(JposEntry.DEVICE_CATEGORY_PROP_NAME, strCategory);
  }

  public String getVendorName() {
    return getOption(JposEntry.VENDOR_NAME_PROP_NAME);
  }

  public String getProductName() {
    return getOption(JposEntry.PRODUCT_NAME_PROP_NAME);
  }

  public String getProductDescription() {
    return getOption(JposEntry.PRODUCT_DESCRIPTION_PROP_NAME);
  }

  public String getJposVersion() {
    return getOption(JposEntry.JPOS_VERSION_PROP_NAME);
  }

  public String getDeviceName() {
    return getOption("deviceName");
  }

  public void setDeviceName(String strName) {
    setOption("deviceName", strName);
  }

  public String getDeviceDescription() {
    return getOption("deviceDescription");
  }

  public String getDeviceClass() {
    return getOption("deviceClass");
  }

  public String getDeviceBus() {
    return getOption("deviceBus");
  }

  public String getPortAsString() {
    return getOption("portName");
  }

  public void setPortAsString(String strPort) {
    setOption("portName", strPort);
  }

  public int getPort() {
    return getOptionAsInt("port");
  }

  public void setPort(int nPort) {
    setOption("port", nPort);
  }

  public int getBaud() {
    return getOptionAsInt("baudRate");
  }

  public int getDatabits() {
    return getOptionAsInt("dataBits");
  }

  public String getParity() {
    return getOption("parity");
  }

  public int getStopbits() {
    return getOptionAsInt("stopBits");
  }

  public boolean getAutoSearchComm() {
    return getOptionAsBoolean("autoSearchComm");
  }

  public boolean getUseSymbolicLink() {
    return getOptionAsBoolean("useSymbolicLink");
  }

  public boolean getUseBluetoothDongle() {
    return getOptionAsBoolean("useBluetoothDongle");
  }

  public boolean getUseVirtualPort() {
    return getOptionAsBoolean("useVirtualPort");
  }

  public boolean getUseCOMxOnLinux() {
    return getOptionAsBoolean("useCOMxOnLinux");
  }

  public int getVendorId() {
    return getOptionAsIntHex("vendorID");
  }

  public void setVendorId(int nVendorId) {
    // Written as hex so that getVendorId reads back the same number.
    setOption("vendorID", Integer.toHexString(nVendorId));
  }

  public int getProductId() {
    return getOptionAsIntHex("productID");
  }

  public void setProductId(int nProductId) {
    setOption("productID", Integer.toHexString(nProductId));
  }

  public int getUsage() {
    return getOptionAsIntHex("usage");
  }

  public String getIPAddress() {
    return getOption("ipAddress");
  }

  public String getIPPort() {
    return getOption("ipPort");
  }

  public boolean getSingleCable() {
    return getOptionAsBoolean("singleCable");
  }

  public boolean get8xxx() {
    return getOptionAsBoolean("is8xxx");
  }

  public boolean get9xxx() {
    return getOptionAsBoolean("is9xxx");
  }

  public boolean getUseBCC() {
    return getOptionAsBoolean("useBCC");
  }

  public byte getRxPrefix() {
    return (byte) getOptionAsIntHex("rxPrefix");
  }

  public byte getRxTrailer() {
    return (byte) getOptionAsIntHex("rxTrailer");
  }

  public byte getTxPrefix() {
    return (byte) getOptionAsIntHex("txPrefix");
  }

  public byte getTxTrailer() {
    return (byte) getOptionAsIntHex("txTrailer");
  }

  public byte getDataPrefix() {
    return (byte) getOptionAsIntHex("dataPrefix");
  }

  public byte getDataSuffix() {
    return (byte) getOptionAsIntHex("dataSuffix");
  }

  public String getDecodingType() {
    return getOption("decodeType");
  }

  public boolean getConfigOnClaim() {
    return getOptionAsBoolean("configOnClaim");
  }

  public boolean getDeleteImageFileAfterRead() {
    return getOptionAsBoolean("deleteImageFileAfterRead");
  }

  public String getImageBuffers() {
    return getOption("imageBuffers");
  }

  public String getLaneNumber() {
    return getOption("laneNumber");
  }

  public String getServiceVersion() {
    return getOption("serviceVersion");
  }

  public void setServiceVersion(String strVersion) {
    setOption("serviceVersion", strVersion);
  }
}
