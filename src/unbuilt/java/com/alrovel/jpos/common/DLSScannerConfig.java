/*
 * Holds the scanner's option names with their default values and offers typed get and set pairs
 * over them. The table strConfig pairs each option name with a default string, and getConfigArray
 * returns it. Every accessor passes its option name as a literal to getOptionAsBoolean,
 * getOptionAsInt or setOption inherited from DLSCConfig, so that literal must match the table
 * entry exactly. Small-range numeric options are checked on both read and write and fall back to 0
 * when out of range. The two ITF lengths are instead adjusted to an even value between 4 and 32,
 * and only on write. Some entries, such as logicalFlashName, WMIEnabled and MBeansEnabled, have no
 * accessor in this class.
 */
package com.alrovel.jpos.common;

/**
 * Subclass of DLSCConfig that adds no state beyond its default table; all of its reading and
 * writing goes through the inherited option calls.
 */
public class DLSScannerConfig extends DLSCConfig
{
    /**
     * Each row is {option name, default value}, both held as text: booleans as "True" or "False"
     * and numbers in decimal. A key renamed here must also be renamed in its getter and setter,
     * because those repeat the name as a string literal.
     */
    protected String[][] strConfig = {
        {"enableUPCEAN", "True"},
        {"enableUPCD1D5", "True"},
        {"enableCode39", "True"},
        {"enableInterleaved", "True"},
        {"enableCodabar", "True"},
        {"enableCode93", "True"},
        {"enableCode128", "True"},
        {"enableUCCEAN128", "True"},
        {"enable2DigitSups", "False"},
        {"enable5DigitSups", "False"},
        {"enableCode128Sups", "False"},
        {"enableUPCACheckDigit", "False"},
        {"enableUPCECheckDigit", "False"},
        {"enableCode39CheckDigit", "False"},
        {"enableITFCheckDigit", "False"},
        {"enableEANJAN2LabelDecode", "False"},
        {"enableUPCAtoEAN13Expansion", "False"},
        {"enableUPCEtoEAN13Expansion", "False"},
        {"enableUPCEtoUPCAExpansion", "False"},
        {"enable4DigitPriceCheckDigit", "False"},
        {"enable5DigitPriceCheckDigit", "False"},
        {"enableGoodReadBeep", "True"},
        {"enableBarCodeProgramming", "True"},
        {"enableLaserOnOffSwitch", "True"},
        {"enableVolumeSwitch", "True"},
        
        
        
        {"canAcceptStatisticsCmd", "False"},
        {"canNotifyPowerChange", "False"},
        {"canCompareFirmwareVersion", "False"},
        {"canUpdateFirmware", "False"},
        {"firmwareUpdateBaudRate", "115200"},
        
        {"WMIEnabled", "False"},
        {"MBeansEnabled", "False"},
        {"logicalFlashName", "DLS-USB-Flash"},
        {"beepVolume", "2"},
        {"beepFrequency", "2"},
        {"beepDuration", "1"},
        {"motorTimeout", "1"},
        {"laserTimeout", "1"},
        {"doubleReadTimeout", "2"},
        {"storeLabelSecurityLevel", "0"},
        {"itfLength1", "0"},
        {"itfLength2", "0"},
        {"twoItfs", "0"},
        {"itfRange", "0"},
        {"ledGoodReadDuration", "1"},
        {"deleteImageFileAfterRead", "True"},
        
    };

    /**
     * Returns the table itself, not a copy, so a caller that edits the returned array changes this
     * instance's defaults.
     */
    protected String[][] getConfigArray(){ return strConfig; }   

    // Enable UPC/EAN codes
    public boolean getEnableUPCEAN(){ return getOptionAsBoolean("enableUPCEAN"); }
    /**
     * Boolean options are written through the boolean overload of setOption and read back with
     * getOptionAsBoolean. How the text "True" or "False" becomes a boolean is left to those
     * inherited methods.
     */
    public void    setEnableUPCEAN(boolean bEnable){ setOption("enableUPCEAN", bEnable); }

    // Enable UPC D1-D5 codes
    public boolean getEnableUPCD1D5(){ return getOptionAsBoolean("enableUPCD1D5"); }
    public void    setEnableUPCD1D5(boolean bEnable){ setOption("enableUPCD1D5", bEnable); }

    // Enable Code 39
    public boolean getEnableCode39(){ return getOptionAsBoolean("enableCode39"); }
    public void    setEnableCode39(boolean bEnable){ setOption("enableCode39", bEnable); };

    // Enable Interleaved
    public boolean getEnableInterleaved(){ return getOptionAsBoolean("enableInterleaved"); }
    public void    setEnableInterleaved(boolean bEnable){ setOption("enableInterleaved", bEnable); }

    // Enable Codabar
    public boolean getEnableCodabar(){ return getOptionAsBoolean("enableCodabar"); }
    public void    setEnableCodabar(boolean bEnable){ setOption("enableCodabar", bEnable); }

    // Enable Code 93
    public boolean getEnableCode93(){ return getOptionAsBoolean("enableCode93"); }
    public void    setEnableCode93(boolean bEnable){ setOption("enableCode93", bEnable); }

    // Enable Code 128
    public boolean getEnableCode128(){ return getOptionAsBoolean("enableCode128"); }
    public void    setEnableCode128(boolean bEnable){ setOption("enableCode128", bEnable); }

    // Enable UCC/EAN 128
    public boolean getEnableUCCEAN128(){ return getOptionAsBoolean("enableUCCEAN128"); }
    public void    setEnableUCCEAN128(boolean bEnable){ setOption("enableUCCEAN128", bEnable); }

    // Enable 2-Digit Supplemental codes
    public boolean getEnable2DigitSups(){ return getOptionAsBoolean("enable2DigitSups"); }
    public void    setEnable2DigitSups(boolean bEnable){ setOption("enable2DigitSups", bEnable); }

    // Enable 5-Digit Supplemental codes
    public boolean getEnable5DigitSups(){ return getOptionAsBoolean("enable5DigitSups"); }
    public void    setEnable5DigitSups(boolean bEnable){ setOption("enable5DigitSups", bEnable); }

    // Enable Code 128 Supplemental codes
    public boolean getEnableCode128Sups(){ return getOptionAsBoolean("enableCode128Sups"); }
    public void    setEnableCode128Sups(boolean bEnable){ setOption("enableCode128Sups", bEnable); }

    // Enable UPC-A check digit
    public boolean getEnableUPCACheckDigit(){ return getOptionAsBoolean("enableUPCACheckDigit"); }
    public void    setEnableUPCACheckDigit(boolean bEnable){ setOption("enableUPCACheckDigit", bEnable); }

    // Enable UPC-E check digit
    public boolean getEnableUPCECheckDigit(){ return getOptionAsBoolean("enableUPCECheckDigit"); }
    public void    setEnableUPCECheckDigit(boolean bEnable){ setOption("enableUPCECheckDigit", bEnable); }

    // Enable Code 39 check digit
    public boolean getEnableCode39CheckDigit(){ return getOptionAsBoolean("enableCode39CheckDigit"); }
    public void    setEnableCode39CheckDigit(boolean bEnable){ setOption("enableCode39CheckDigit", bEnable); }

    // Enable Interleaved 2 of 5 check digit
    public boolean getEnableITFCheckDigit(){ return getOptionAsBoolean("enableITFCheckDigit"); }
    public void    setEnableITFCheckDigit(boolean bEnable){ setOption("enableITFCheckDigit", bEnable); }

    // Enable EAN/JAN two-label decode
    public boolean getEnableEANJAN2LabelDecode(){ return getOptionAsBoolean("enableEANJAN2LabelDecode"); }
    public void    setEnableEANJAN2LabelDecode(boolean bEnable){ setOption("enableEANJAN2LabelDecode", bEnable); }

    // Enable UPC_A to EAN 13 Expansion
    public boolean getEnableUPCAtoEAN13Expansion(){ return getOptionAsBoolean("enableUPCAtoEAN13Expansion"); }
    public void    setEnableUPCAtoEAN13Expansion(boolean bEnable){ setOption("enableUPCAtoEAN13Expansion", bEnable); }

    // Enable UPC_E to EAN 13 Expansion
    public boolean getEnableUPCEtoEAN13Expansion(){ return getOptionAsBoolean("enableUPCEtoEAN13Expansion"); }
    public void    setEnableUPCEtoEAN13Expansion(boolean bEnable){ setOption("enableUPCEtoEAN13Expansion", bEnable); }

    // Enable UPC_E to UPC_A Expansion
    public boolean getEnableUPCEtoUPCAExpansion(){ return getOptionAsBoolean("enableUPCEtoUPCAExpansion"); }
    public void    setEnableUPCEtoUPCAExpansion(boolean bEnable){ setOption("enableUPCEtoUPCAExpansion", bEnable); }

    // 4 Digit price check digit
    public boolean getEnable4DigitPriceCheckDigit(){ return getOptionAsBoolean("enable4DigitPriceCheckDigit"); }
    public void    setEnable4DigitPriceCheckDigit(boolean bEnable){ setOption("enable4DigitPriceCheckDigit", bEnable); }

    // 5 Digit price check digit
    public boolean getEnable5DigitPriceCheckDigit(){ return getOptionAsBoolean("enable5DigitPriceCheckDigit"); }
    public void    setEnable5DigitPriceCheckDigit(boolean bEnable){ setOption("enable5DigitPriceCheckDigit", bEnable); }

    // Good read beep on the scanner
    public boolean getEnableGoodReadBeep(){ return getOptionAsBoolean("enableGoodReadBeep"); }
    public void    setEnableGoodReadBeep(boolean bEnable){ setOption("enableGoodReadBeep", bEnable); }

    // Bar code programing
    public boolean getEnableBarCodeProgramming(){ return getOptionAsBoolean("enableBarCodeProgramming"); }
    public void    setEnableBarCodeProgramming(boolean bEnable){ setOption("enableBarCodeProgramming", bEnable); }

    // Laser on/off bar code switch
    public boolean getEnableLaserOnOffSwitch(){ return getOptionAsBoolean("enableLaserOnOffSwitch"); }
    public void    setEnableLaserOnOffSwitch(boolean bEnable){ setOption("enableLaserOnOffSwitch", bEnable); }

    // Volume on/off switch
    public boolean getEnableVolumeSwitch(){ return getOptionAsBoolean("enableVolumeSwitch"); }
    public void    setEnableVolumeSwitch(boolean bEnable){ setOption("enableVolumeSwitch", bEnable); }
    

    // Beep volume settings
    public int  getBeepVolume(){
        int nRc = getOptionAsInt("beepVolume");
        // An out-of-range stored value is replaced by 0, not pulled to the nearest bound. A stored
        // 5 and a stored -1 both read as 0, while 2 reads as 2. The same 0..3 check recurs for
        // frequency, duration, laser timeout, double-read timeout, security level and LED
        // duration.
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setBeepVolume(int nValue){
        // Writes follow the same rule as reads, so setBeepVolume(4) stores 0, not 3. This keeps
        // the stored text inside the range the getter accepts.
        if (nValue < 0 || nValue > 3)
            nValue = 0;
        
        setOption("beepVolume", nValue);
    }
    
    // Beep frequency settings
    public int  getBeepFrequency(){ 
        int nRc = getOptionAsInt("beepFrequency");
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setBeepFrequency(int nValue){ 
        if (nValue < 0 || nValue > 3)
            nValue = 0;
        
        setOption("beepFrequency", nValue); 
    }

    // Beep duration settings
    public int  getBeepDuration(){ 
        int nRc = getOptionAsInt("beepDuration");
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setBeepDuration(int nValue){ 
        if (nValue < 0 || nValue > 3)
            nValue = 0;
        
        setOption("beepDuration", nValue); 
    }

    // Scanner motor timeout
    public int  getMotorTimeout()            { 
        int nRc = getOptionAsInt("motorTimeout");
        // Motor timeout is the only small-range option allowing 0..7 instead of 0..3. A stored 8
        // reads as 0, while a stored 6 reads as 6.
        return (nRc<0)?0:(nRc>7)?0:nRc;
    }
    public void setMotorTimeout(int nValue){
        // The setter mirrors the 0..7 range, so setMotorTimeout(7) stores 7. The same value would
        // become 0 if passed to setLaserTimeout.
        if (nValue < 0 || nValue > 7)
            nValue = 0;
        
        setOption("motorTimeout", nValue); 
    }

    // Scanner laser timeout
    public int  getLaserTimeout()            { 
        int nRc = getOptionAsInt("laserTimeout");
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setLaserTimeout(int nValue){ 
        if (nValue < 0 || nValue > 3)
            nValue = 0;
        
        setOption("laserTimeout", nValue); 
    }
    
    // Double read timeout
    public int  getDoubleReadTimeout(){
        int nRc = getOptionAsInt("doubleReadTimeout");
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setDoubleReadTimeout(int nValue){
        if (nValue < 0 || nValue > 3)
            nValue = 0; 
        
        setOption("doubleReadTimeout", nValue);
    }
    
    // Store label security level
    public int  getStoreLabelSecurityLevel(){ 
        int nRc = getOptionAsInt("storeLabelSecurityLevel");
        // Security level keeps the shared 0..3 read check. The table default 0 is inside that
        // range and reads back unchanged.
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setStoreLabelSecurityLevel(int nValue){ 
        if (nValue < 0 || nValue > 3)
            nValue = 0;
        
        setOption("storeLabelSecurityLevel", nValue); 
    }
    
    
    // ITF length 1
    public int  getItfLength1(){ return getOptionAsInt("itfLength1"); }
    /**
     * The adjustment runs in order: an odd value is first raised to the next even number, and only
     * then bounded to 4..32. Traces: 5 becomes 6; 3 becomes 4 and stays 4; 33 becomes 34 and is
     * cut to 32. For -3, Java gives -3%2 == -1, so it becomes -2 and then 4. The getter applies no
     * bounds, so until a setter runs it returns the table default 0, a value this setter can never
     * store.
     */
    public void setItfLength1(int nValue){
        if( (nValue%2) != 0 )
            nValue++;
        if( nValue < 4 )
            nValue = 4;
        if( nValue > 32 )
            nValue = 32;
        
        setOption("itfLength1", nValue);
    
    }

    // ITF length 2
    public int  getItfLength2(){ return getOptionAsInt("itfLength2");    }
    /**
     * Uses the same even-then-bound rule as setItfLength1, so 17 is stored as 18 and 40 as 32.
     */
    public void setItfLength2(int nValue){
        if( (nValue%2) != 0 )
            nValue++;
        if( nValue < 4 )
            nValue = 4;
        if( nValue > 32 ) nValue = 32;
        
        setOption("itfLength2", nValue);
    }

    // Two ITFs
    public boolean getTwoItfs(){ return getOptionAsBoolean("twoItfs"); }
    /**
     * twoItfs and itfRange default to the text "0" in the table but are read as booleans. Their
     * result therefore depends on how getOptionAsBoolean treats "0".
     */
    public void    setTwoItfs(boolean bEnable){ setOption("twoItfs", bEnable); }
    
    
    // ITF range
    public boolean getItfRange(){ return getOptionAsBoolean("itfRange");   }
    public void    setItfRange(boolean bEnable){ setOption("itfRange", bEnable); }

    // Led good read duration
    public int  getLEDGoodReadDuration(){ 
        int nRc = getOptionAsInt("ledGoodReadDuration");
        // LED duration uses the shared 0..3 read check: a stored 3 reads as 3 and a stored 4 as 0.
        return (nRc<0)?0:(nRc>3)?0:nRc;
    }
    public void setLEDGoodReadDuration(int nValue){ 
        if (nValue < 0 || nValue > 3)
            nValue = 0;
        
        setOption("ledGoodReadDuration", nValue);
    }
    

    // Can scanner accept statistics command
    public boolean getCanAcceptStatisticsCmd(){ return getOptionAsBoolean("canAcceptStatisticsCmd"); }
    /**
     * Capability flags default to False in the table. These accessors only relay the stored value
     * and apply no check of their own.
     */
    public void    setCanAcceptStatisticsCmd(boolean bEnable){ setOption("canAcceptStatisticsCmd", bEnable); }

    // Can scanner notify power change
    public boolean getCanNotifyPowerChange(){ return getOptionAsBoolean("canNotifyPowerChange"); }
    public void    setCanNotifyPowerChange(boolean bEnable){ setOption("canNotifyPowerChange", bEnable); }

    // Can compare firmware versions
    public boolean getCanCompareFirmwareVersion(){ return getOptionAsBoolean("canCompareFirmwareVersion"); }

    /**
     * canUpdateFirmware, like canCompareFirmwareVersion above, has a getter only; this class
     * provides no setter for either flag.
     */
    public boolean getCanUpdateFirmware(){ return getOptionAsBoolean("canUpdateFirmware"); }

    /**
     * The update baud rate is read as an int with no range check, and this class provides no
     * setter for it. With the table default, it returns 115200.
     */
    public int getUpdateBaudRate(){ return getOptionAsInt("firmwareUpdateBaudRate"); }

    public boolean getDeleteImageFileAfterRead(){ return getOptionAsBoolean("deleteImageFileAfterRead"); }

    /**
     * Passes the flag straight to setOption under the same key the getter reads, so the two stay
     * in step. The table default is True.
     */
    public void    setDeleteImageFileAfterRead(boolean bDeleteAfterImageFileRead){ setOption("deleteImageFileAfterRead", bDeleteAfterImageFileRead); }


}
