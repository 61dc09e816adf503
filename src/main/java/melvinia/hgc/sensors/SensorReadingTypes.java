/*
 * Holds fixed short string codes, one per kind of reading, as public constants. The class only
 * gives these shared values a single place and is never instantiated.
 */
package melvinia.hgc.sensors;

public class SensorReadingTypes {
    public static final String WEIGHT = "wt";
    public static final String BLOOD_GLUCOSE = "bg";
    public static final String TEMPERATURE = "temp";
    public static final String SYSTOLIC_BLOOD_PRESSURE = "sbp";
    public static final String DIASTOLIC_BLOOD_PRESSURE = "dbp";
    public static final String MAP_BLOOD_PRESSURE = "map";
    public static final String ECG_DATA = "ecg_data";
    public static final String FEV1 = "fev1";
    public static final String FEV6 = "fev6";
    public static final String PEF = "pef";
    public static final String OXIMETER_HEART_RATE = "hr";
    public static final String OXIMETER_OXYGEN_SATURATION = "so2";

    private SensorReadingTypes() {
        // prevent subclassing or instantiating.
    }
}
