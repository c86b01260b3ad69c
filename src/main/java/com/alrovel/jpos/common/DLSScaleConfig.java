package com.alrovel.jpos.common;

/**
 * The scale options of a jpos.xml entry: metric weight mode and five-digit weight.
 */
public class DLSScaleConfig extends DLSCConfig {
    private final String[][] strConfig = {
        {"metricWeightMode", "False"}, //weigh in kilograms rather than pounds
        {"fiveDigitWeight", "False"}  //five-digit rather than four-digit weight
    };

    @Override
    protected String[][] getConfigArray() {
        return strConfig;
    }

    public boolean getMetricWeightMode() {
        return getOptionAsBoolean("metricWeightMode");
    }

    public boolean getFiveDigitWeight() {
        return getOptionAsBoolean("fiveDigitWeight");
    }
}
