/*
 * Collects what one sensor read produces: a main reading created empty at construction, a list of
 * further readings, a battery status string and a measurement-time flag. Each further reading is
 * stamped with the current time when added and keeps the caller's measurement time. Blankness is
 * judged on the main reading alone.
 */
package melvinia.hgc.sensors;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SensorReadingSink {

    protected boolean useMeasurementTime = false;

    /**
     * The main reading, which may hold multiple measurements. Further readings are kept in otherReadings.
     */
    protected SensorReading sensorReading;
    protected List<SensorReading> otherReadings;

    /**
     * Stays null until setBatteryStatus is called.
     */
    protected String batteryStatus = null;

    public String getBatteryStatus() {
        return batteryStatus;
    }

    public void setBatteryStatus(String batteryStatus) {
        this.batteryStatus = batteryStatus;
    }

    public SensorReadingSink() {
        otherReadings = new ArrayList<SensorReading>();
        sensorReading = new SensorReading();
    }

    public void setUseMeasurementTime(boolean use) {
        useMeasurementTime = use;
    }

    public SensorReading mainReading() {
        return sensorReading;
    }

    public List<SensorReading> getOtherReadings() {
        return otherReadings;
    }

    public void addOtherReading(List<SensorMeasurement> measurements, Date measurementTime) {
        SensorReading r = new SensorReading();
        // time records when the reading entered the sink, while measurementTime is whatever the
        // caller passes.
        r.setTime(new Date());
        r.setMeasurementTime(measurementTime);
        // The given list is stored as is, so later changes by the caller show in this reading.
        r.setMeasurements(measurements);
        otherReadings.add(r);
    }

    /**
     * Wraps the single measurement in a new one-element list, so it becomes a reading of its own.
     */
    public void addOtherReading(SensorMeasurement measurement, Date measurementTime) {
        List<SensorMeasurement> measurements = new ArrayList<SensorMeasurement>();
        measurements.add(measurement);
        addOtherReading(measurements, measurementTime);
    }

    public boolean isBlank() {
        // otherReadings is not checked, so a sink with an empty main reading counts as blank even
        // when further readings hold data.
        return sensorReading.isBlank();
    }
}
