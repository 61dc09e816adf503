/*
 * Maps a unit-system code to the unit label strings used when measurements are written out. Only
 * the weight and length labels depend on the code; the other methods return fixed labels whatever
 * code they get.
 */
package jp.co.synonor.comm.ble;

public class TNTUnit {

    public static final String COUNT_UNIT = "cnt";
    public static final String STEP_UNIT = "step";

    /**
     * This constant define variables for unit system.
     * <br><br>
     * This constant value will be specified bounded on bit-field ,
     * so bit and value can't be defined as a same value.
     */
    public static final int NONE = 0;
    public static final int KILOGRAM = 1;
    public static final int POUND = 2;
    public static final int ST_POUND = 4;

    private TNTUnit() {
    }

    public static String getBurningFatUnit(int u) {
        return "g";
    }

    public static String getEnergyUnit(int u) {
        return "kcal";
    }

    public static String getImpedanceUnit(int u) {
        return "ohm";
    }

    /**
     * Kilogram units give centimetres, both pound codes give feet-inches, and NONE or any other
     * code gives an empty string.
     */
    public static String getLengthUnit(int u) {
        switch (u) {
            case KILOGRAM:
                return "cm";
            case POUND:
                return "ft-in";
            case ST_POUND:
                return "ft-in";
            default:
                return "";
        }
    }

    public static String getLevelUnit(int u) {
        return "level";
    }

    public static String getRatioUnit(int u) {
        return "%";
    }

    public static String getTimeUnit(int u) {
        return "min";
    }

    /**
     * A code that is not exactly 1, 2 or 4, including a combination of bits, gets an empty string.
     */
    public static String getWeightUnit(int u) {
        switch (u) {
            case KILOGRAM:
                return "kg";
            case POUND:
                return "lb";
            case ST_POUND:
                return "st-lb";
            default:
                return "";
        }
    }
}
