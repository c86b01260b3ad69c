/*
 * Holds the scanner's configurable options as a table of name and default-value strings, and
 * offers typed getters and setters that read and write entries by name through the inherited
 * getOptionAsBoolean, getOptionAsInt and setOption helpers. The constructor first rewrites the
 * logical flash name default through Branding, and getConfigArray hands the table itself to the
 * base class. The numeric accessors bound their values: level-style options are range-checked on
 * both write and read, while the ITF length setters round and clamp. The firmware and baud-rate
 * options can be read here but have no setter, and WMIEnabled, MBeansEnabled and logicalFlashName
 * have no accessor in this class.
 */
package com.alrovel.jpos.common;

/**
 * A class that represents a list of currently supported configuration items for
 * member function DLSScanner.getConfiguration. Only items defined here can be
 * set using DLSScanner.setConfiguration.
 *
 */
public class DLSScannerConfig extends DLSCConfig {

  /* Configuration option names and their default values, all stored as
   * strings. Each entry holds the option name in the first slot and the
   * value in the second slot.
   */
  protected String strConfig[][] = {
    {"enableUPCEAN", "True"},//Enable/Disable UPCEAN
    {"enableUPCD1D5", "True"},//Enable/Disable UPCD1D5
    {"enableCode39", "True"},//Enable/Disable Code39
    {"enableInterleaved", "True"},//Enable/Disable Interleaved
    {"enableCodabar", "True"},//Enable/Disable Codabar
    {"enableCode93", "True"},//Enable/Disable Code93
    {"enableCode128", "True"},//Enable/Disable Code128
    {"enableUCCEAN128", "True"},//Enable/Disable UCCEAN128
    {"enable2DigitSups", "False"},//Enable/Disable 2DigitSups
    {"enable5DigitSups", "False"},//Enable/Disable 5DigitSups
    {"enableCode128Sups", "False"},//Enable/Disable Code128Sups
    {"enableUPCACheckDigit", "False"},//Enable/Disable UPCACheckDigit
    {"enableUPCECheckDigit", "False"},//Enable/Disable UPCECheckDigit
    {"enableCode39CheckDigit", "False"},//Enable/Disable Code39CheckDigit
    {"enableITFCheckDigit", "False"},//Enable/Disable ITFCheckDigit
    {"enableEANJAN2LabelDecode", "False"},//Enable/Disable EANJAN2LabelDecode
    {"enableUPCAtoEAN13Expansion", "False"},//Enable/Disable UPCAtoEAN13Expansion
    {"enableUPCEtoEAN13Expansion", "False"},//Enable/Disable UPCEtoEAN13Expansion
    {"enableUPCEtoUPCAExpansion", "False"},//Enable/Disable UPCEtoUPCAExpansion
    {"enable4DigitPriceCheckDigit", "False"},//Enable/Disable 4DigitPriceCheckDigit
    {"enable5DigitPriceCheckDigit", "False"},//Enable/Disable 5DigitPriceCheckDigit
    {"enableGoodReadBeep", "True"},//Enable/Disable GoodReadBeep
    {"enableBarCodeProgramming", "True"},//Enable/Disable BarCodeProgramming
    {"enableLaserOnOffSwitch", "True"},//Enable/Disable LaserOnOffSwitch
    {"enableVolumeSwitch", "True"},//Enable/Disable VolumeSwitch
    {"canAcceptStatisticsCmd", "False"},//Enable/Disable Statistics Request commands
    {"canAcceptConfigItems", "False"},//Enable/Disable Programming item requests
    {"canProgramConfigOnClaim", "False"},//Enable/Disable Programming config items on claim
    {"canNotifyPowerChange", "False"},//Enable/Disable Device Attach Detach events
    {"canCompareFirmwareVersion", "False"},//Enable/Disable Firmware comparison
    {"canUpdateFirmware", "False"},//Enable/Disable Firmware update operations
    {"firmwareUpdateBaudRate", "115200"},//Baud rate for firmware update.
    {"WMIEnabled", "False"},//WMI enabled? true/false.
    {"MBeansEnabled", "False"},//MBeans enabled true/false.
    {"logicalFlashName", "{BP}-USB-Flash"}, //logical flash name
    {"beepVolume", "2"}, //beep volume. 0=off, 1=10%, 2=50%, 3=100%
    {"beepFrequency", "2"}, //beep Frequency
    {"beepDuration", "1"}, //beep duration. 0=continuous, 1=short, 2=medium, 3=long
    {"motorTimeout", "1"}, //motor timeout setting. 0=continous, 1=short, 2=medium, 3=long, 4=claim/enable cycle
    {"laserTimeout", "1"}, //laser timeout setting. 0=continuous, 1=short, 2=medium, 3=long
    {"doubleReadTimeout", "2"},//double read timeout setting. 0=none, 1=short, 2=medium, 3=long.
    {"storeLabelSecurityLevel", "0"}, //store label security level setting.

    {"itfLength1", "0"},// denotes no selection.
    {"itfLength2", "0"},
    {"twoItfs", "0"},
    {"itfRange", "0"},
    {"ledGoodReadDuration", "1"}, //good read LED duration. 0=continuous, 1=off, 2=medium, 3=long
    {"deleteImageFileAfterRead", "True"} //enable/disable delete of image file after read.

  };

  public DLSScannerConfig() {
    // Branding is reached through its shared getInstance accessor, and the table's current default
    // for the flash name is passed in, so the branded name is derived from that default rather
    // than built from scratch.
    Branding oBr = Branding.getInstance();
    // Index 34 (logicalFlashName) is positional: adding, removing or reordering rows above it
    // changes which option's default gets rewritten here. Whatever getBrandedDevice returns
    // replaces the stored value as is.
    String sFn = oBr.getBrandedDevice(strConfig[34][1]);
    strConfig[34][1] = sFn;
  }

  /**
   * Returns the field's own array reference, not a copy, so anything the base class writes into it
   * changes this object's values directly.
   */
  @Override
  protected String[][] getConfigArray() {
    return strConfig;
  }

  /**
   * Every boolean accessor passes a literal option name that must match the table's first column
   * exactly; a misspelt name here would not be caught when the code compiles.
   */
  public boolean getEnableUPCEAN() {
    return getOptionAsBoolean("enableUPCEAN");
  }

  public void setEnableUPCEAN(boolean bEnable) {
    setOption("enableUPCEAN", bEnable);
  }

  public boolean getEnableUPCD1D5() {
    return getOptionAsBoolean("enableUPCD1D5");
  }

  public void setEnableUPCD1D5(boolean bEnable) {
    setOption("enableUPCD1D5", bEnable);
  }

  public boolean getEnableCode39() {
    return getOptionAsBoolean("enableCode39");
  }

  public void setEnableCode39(boolean bEnable) {
    setOption("enableCode39", bEnable);
  }

  public boolean getEnableInterleaved() {
    return getOptionAsBoolean("enableInterleaved");
  }

  public void setEnableInterleaved(boolean bEnable) {
    setOption("enableInterleaved", bEnable);
  }

  public boolean getEnableCodabar() {
    return getOptionAsBoolean("enableCodabar");
  }

  public void setEnableCodabar(boolean bEnable) {
    setOption("enableCodabar", bEnable);
  }

  public boolean getEnableCode93() {
    return getOptionAsBoolean("enableCode93");
  }

  public void setEnableCode93(boolean bEnable) {
    setOption("enableCode93", bEnable);
  }

  public boolean getEnableCode128() {
    return getOptionAsBoolean("enableCode128");
  }

  public void setEnableCode128(boolean bEnable) {
    setOption("enableCode128", bEnable);
  }

  public boolean getEnableUCCEAN128() {
    return getOptionAsBoolean("enableUCCEAN128");
  }

  public void setEnableUCCEAN128(boolean bEnable) {
    setOption("enableUCCEAN128", bEnable);
  }

  public boolean getEnable2DigitSups() {
    return getOptionAsBoolean("enable2DigitSups");
  }

  public void setEnable2DigitSups(boolean bEnable) {
    setOption("enable2DigitSups", bEnable);
  }

  public boolean getEnable5DigitSups() {
    return getOptionAsBoolean("enable5DigitSups");
  }

  public void setEnable5DigitSups(boolean bEnable) {
    setOption("enable5DigitSups", bEnable);
  }

  public boolean getEnableCode128Sups() {
    return getOptionAsBoolean("enableCode128Sups");
  }

  public void setEnableCode128Sups(boolean bEnable) {
    setOption("enableCode128Sups", bEnable);
  }

  public boolean getEnableUPCACheckDigit() {
    return getOptionAsBoolean("enableUPCACheckDigit");
  }

  public void setEnableUPCACheckDigit(boolean bEnable) {
    setOption("enableUPCACheckDigit", bEnable);
  }

  public boolean getEnableUPCECheckDigit() {
    return getOptionAsBoolean("enableUPCECheckDigit");
  }

  public void setEnableUPCECheckDigit(boolean bEnable) {
    setOption("enableUPCECheckDigit", bEnable);
  }

  public boolean getEnableCode39CheckDigit() {
    return getOptionAsBoolean("enableCode39CheckDigit");
  }

  public void setEnableCode39CheckDigit(boolean bEnable) {
    setOption("enableCode39CheckDigit", bEnable);
  }

  public boolean getEnableITFCheckDigit() {
    return getOptionAsBoolean("enableITFCheckDigit");
  }

  public void setEnableITFCheckDigit(boolean bEnable) {
    setOption("enableITFCheckDigit", bEnable);
  }

  public boolean getEnableEANJAN2LabelDecode() {
    return getOptionAsBoolean("enableEANJAN2LabelDecode");
  }

  public void setEnableEANJAN2LabelDecode(boolean bEnable) {
    setOption("enableEANJAN2LabelDecode", bEnable);
  }

  public boolean getEnableUPCAtoEAN13Expansion() {
    return getOptionAsBoolean("enableUPCAtoEAN13Expansion");
  }

  public void setEnableUPCAtoEAN13Expansion(boolean bEnable) {
    setOption("enableUPCAtoEAN13Expansion", bEnable);
  }

  public boolean getEnableUPCEtoEAN13Expansion() {
    return getOptionAsBoolean("enableUPCEtoEAN13Expansion");
  }

  public void setEnableUPCEtoEAN13Expansion(boolean bEnable) {
    setOption("enableUPCEtoEAN13Expansion", bEnable);
  }

  public boolean getEnableUPCEtoUPCAExpansion() {
    return getOptionAsBoolean("enableUPCEtoUPCAExpansion");
  }

  public void setEnableUPCEtoUPCAExpansion(boolean bEnable) {
    setOption("enableUPCEtoUPCAExpansion", bEnable);
  }

  public boolean getEnable4DigitPriceCheckDigit() {
    return getOptionAsBoolean("enable4DigitPriceCheckDigit");
  }

  public void setEnable4DigitPriceCheckDigit(boolean bEnable) {
    setOption("enable4DigitPriceCheckDigit", bEnable);
  }

  public boolean getEnable5DigitPriceCheckDigit() {
    return getOptionAsBoolean("enable5DigitPriceCheckDigit");
  }

  public void setEnable5DigitPriceCheckDigit(boolean bEnable) {
    setOption("enable5DigitPriceCheckDigit", bEnable);
  }

  public boolean getEnableGoodReadBeep() {
    return getOptionAsBoolean("enableGoodReadBeep");
  }

  public void setEnableGoodReadBeep(boolean bEnable) {
    setOption("enableGoodReadBeep", bEnable);
  }

  public boolean getEnableBarCodeProgramming() {
    return getOptionAsBoolean("enableBarCodeProgramming");
  }

  public void setEnableBarCodeProgramming(boolean bEnable) {
    setOption("enableBarCodeProgramming", bEnable);
  }

  public boolean getEnableLaserOnOffSwitch() {
    return getOptionAsBoolean("enableLaserOnOffSwitch");
  }

  public void setEnableLaserOnOffSwitch(boolean bEnable) {
    setOption("enableLaserOnOffSwitch", bEnable);
  }

  public boolean getEnableVolumeSwitch() {
    return getOptionAsBoolean("enableVolumeSwitch");
  }

  public void setEnableVolumeSwitch(boolean bEnable) {
    setOption("enableVolumeSwitch", bEnable);
  }

  //For Volume, Frequency, duration, out-of-range values fall back to 0.
  public int getBeepVolume() {
    // Checks the 0..3 range again on read, so a value that reached the table some other way is
    // still bounded; a stored 5 reads as 0, a stored -1 reads as 0, and a stored 2 reads as 2.
    int nRc = getOptionAsInt("beepVolume");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  /**
   * An out-of-range argument is replaced rather than rejected, so setBeepVolume(4) stores 0, which
   * the table's note lists as off, and the call gives no sign that the request changed.
   */
  public void setBeepVolume(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("beepVolume", nValue);
  }

  /**
   * Uses the same 0..3 bounds as volume and duration, so a stored 4 reads back as 0.
   */
  public int getBeepFrequency() {
    int nRc = getOptionAsInt("beepFrequency");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  /**
   * As with volume, setBeepFrequency(9) quietly stores 0 instead of failing.
   */
  public void setBeepFrequency(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("beepFrequency", nValue);
  }

  /**
   * A stored 7 reads as 0, which the table's note lists as continuous, not as the short default of
   * 1.
   */
  public int getBeepDuration() {
    int nRc = getOptionAsInt("beepDuration");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  /**
   * An invalid argument such as -2 becomes 0, so a bad value selects the continuous duration in
   * the table's note, not the default.
   */
  public void setBeepDuration(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("beepDuration", nValue);
  }

  //For timeout settings, out-of-range values fall back to 0.
  public int getMotorTimeout() {
    // The accepted range here is 0..7, wider than the 0..3 used by the other level options; a
    // stored 6 reads back as 6, while 8 reads as 0.
    int nRc = getOptionAsInt("motorTimeout");
    return (nRc < 0) ? 0 : ((nRc > 7) ? 0 : nRc);
  }

  /**
   * setMotorTimeout(5) is stored as given, and setMotorTimeout(8) stores 0, the continuous setting
   * in the table's note.
   */
  public void setMotorTimeout(int nValue) {
    if ((nValue < 0) || (nValue > 7)) {
      nValue = 0;
    }
    setOption("motorTimeout", nValue);
  }

  /**
   * Bounded to 0..3 like the beep options; a stored 4 reads as 0, the continuous setting in the
   * table's note.
   */
  public int getLaserTimeout() {
    int nRc = getOptionAsInt("laserTimeout");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  public void setLaserTimeout(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("laserTimeout", nValue);
  }

  /**
   * A stored 3 is returned as is, while 4 reads back as 0, the none setting in the table's note.
   */
  public int getDoubleReadTimeout() {
    int nRc = getOptionAsInt("doubleReadTimeout");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  public void setDoubleReadTimeout(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("doubleReadTimeout", nValue);
  }

  /**
   * Applies the same 0..3 bounds as the other levels, so the default of 0 and any out-of-range
   * value read back the same way.
   */
  public int getStoreLabelSecurityLevel() {
    int nRc = getOptionAsInt("storeLabelSecurityLevel");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  public void setStoreLabelSecurityLevel(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("storeLabelSecurityLevel", nValue);
  }

  /**
   * No range check is made on read, so the table default of 0 is returned as is, even though
   * setItfLength1 never stores anything below 4.
   */
  public int getItfLength1() {
    return getOptionAsInt("itfLength1");
  }

  /**
   * Odd values are first rounded up to the next even number, then clamped to 4..32, and because
   * both bounds are even the stored length is always even. For example 7 becomes 8, 1 becomes 2
   * and then 4, 33 becomes 34 and then 32, and -3 becomes -2 and then 4. Integer.MAX_VALUE is odd,
   * so its increment wraps to Integer.MIN_VALUE and the stored result is 4.
   */
  public void setItfLength1(int nValue) {
    if ((nValue % 2) != 0) {
      nValue++;
    }
    if (nValue < 4) {
      nValue = 4;
    }
    if (nValue > 32) {
      nValue = 32;
    }
    setOption("itfLength1", nValue);
  }

  /**
   * Like getItfLength1, returns the stored value with no bounds check, so the 0 default comes back
   * unchanged.
   */
  public int getItfLength2() {
    return getOptionAsInt("itfLength2");
  }

  /**
   * Applies the same round-up-then-clamp order as setItfLength1, so setItfLength2(31) stores 32
   * and setItfLength2(2) stores 4.
   */
  public void setItfLength2(int nValue) {
    if ((nValue % 2) != 0) {
      nValue++;
    }
    if (nValue < 4) {
      nValue = 4;
    }
    if (nValue > 32) {
      nValue = 32;
    }
    setOption("itfLength2", nValue);
  }

  /**
   * Read as a boolean, though its table default is the string "0" rather than the "True" or
   * "False" used by the other boolean rows.
   */
  public boolean getTwoItfs() {
    return getOptionAsBoolean("twoItfs");
  }

  public void setTwoItfs(boolean bEnable) {
    setOption("twoItfs", bEnable);
  }

  public boolean getItfRange() {
    return getOptionAsBoolean("itfRange");
  }

  public void setItfRange(boolean bEnable) {
    setOption("itfRange", bEnable);
  }

  /**
   * Bounded to 0..3, so an invalid stored or given value turns into 0, which the table's note
   * lists as continuous, while the default of 1 is listed as off.
   */
  public int getLEDGoodReadDuration() {
    int nRc = getOptionAsInt("ledGoodReadDuration");
    return (nRc < 0) ? 0 : ((nRc > 3) ? 0 : nRc);
  }

  /**
   * setLEDGoodReadDuration(-1) stores 0, the continuous setting, instead of keeping the existing
   * value.
   */
  public void setLEDGoodReadDuration(int nValue) {
    if ((nValue < 0) || (nValue > 3)) {
      nValue = 0;
    }
    setOption("ledGoodReadDuration", nValue);
  }

  /**
   * This flag and the next three have both a getter and a setter, unlike the two firmware flags
   * that follow.
   */
  public boolean getCanAcceptStatisticsCmd() {
    return getOptionAsBoolean("canAcceptStatisticsCmd");
  }

  public void setCanAcceptStatisticsCmd(boolean bEnable) {
    setOption("canAcceptStatisticsCmd", bEnable);
  }

  public boolean getCanAcceptConfigItems() {
    return getOptionAsBoolean("canAcceptConfigItems");
  }

  public void setCanAcceptConfigItems(boolean bEnable) {
    setOption("canAcceptConfigItems", bEnable);
  }

  public boolean getCanProgramConfigOnClaim() {
    return getOptionAsBoolean("canProgramConfigOnClaim");
  }

  public void setCanProgramConfigOnClaim(boolean bEnable) {
    setOption("canProgramConfigOnClaim", bEnable);
  }

  public boolean getCanNotifyPowerChange() {
    return getOptionAsBoolean("canNotifyPowerChange");
  }

  public void setCanNotifyPowerChange(boolean bEnable) {
    setOption("canNotifyPowerChange", bEnable);
  }

  /**
   * Firmware comparison and update can only be read here; this class has no setter for them, so
   * they keep their table values unless the table is changed directly.
   */
  public boolean getCanCompareFirmwareVersion() {
    return getOptionAsBoolean("canCompareFirmwareVersion");
  }

  public boolean getCanUpdateFirmware() {
    return getOptionAsBoolean("canUpdateFirmware");
  }

  /**
   * The method name differs from its option key, firmwareUpdateBaudRate, and no range check is
   * made, so the 115200 default or any stored integer is returned as is.
   */
  public int getUpdateBaudRate() {
    return getOptionAsInt("firmwareUpdateBaudRate");
  }

  /**
   * Defaults to "True" in the table, so this reads as enabled unless it has been changed.
   */
  public boolean getDeleteImageFileAfterRead() {
    return getOptionAsBoolean("deleteImageFileAfterRead");
  }

  public void setDeleteImageFileAfterRead(boolean bDeleteAfterImageFileRead) {
    setOption("deleteImageFileAfterRead", bDeleteAfterImageFileRead);
  }
}
