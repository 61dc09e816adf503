/*
 * Groups the measurements taken together, with a time, a separate measurement time, and a flag
 * that starts true and can only be cleared. The any*Measurements methods scan each measurement's
 * designation tags for an exact tag. checkSumString builds a text fingerprint from the measurement
 * time followed by each measurement's checksum string in list order. isBlank reports whether every
 * measurement is empty.
 */
package melvinia.hgc.sensors;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SensorReading {

    // Private Variables
    private List<SensorMeasurement> measurements;
    private Date time, measurementTime;

    // Other properties
    private boolean newReading = true;

    // Constructor
    public SensorReading() {
        // Starts with an empty list, so a new reading counts as blank and has no flagged
        // measurements.
        measurements = new ArrayList<SensorMeasurement>();
    }

    // Get/Set
    public List<SensorMeasurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(List<SensorMeasurement> measurements) {
        // The caller's list object itself is kept, so later changes to it show here; a null list
        // makes the scanning methods throw NullPointerException.
        this.measurements = measurements;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Date getMeasurementTime() {
        return measurementTime;
    }

    public void setMeasurementTime(Date measurementTime) {
        this.measurementTime = measurementTime;
    }

    public String checkSumString() {
        // measurementTime must be set first, or this call throws NullPointerException; reordering
        // the measurements changes the result.
        String ret = measurementTime.toString();

        for (SensorMeasurement meas : measurements) {
            ret += meas.checkSumString();
        }
        return ret;
    }

    public boolean isNewReading() {
        return newReading;
    }

    public void setNotNew() {
        // One-way: no method sets the flag back to true.
        newReading = false;
    }

    public boolean anyControlMeasurements() {
        // look for control measurement

        for (SensorMeasurement meas : getMeasurements()) {
            // Returns on the first measurement carrying the exact tag; the other two checks below
            // work the same way with their own tags.
            if (meas.getDesignations().contains("control_reading"))
                return true;
        }

        return false;
    }

    public boolean anyLowMeasurements() {
        // look for low measurement

        for (SensorMeasurement meas : getMeasurements()) {
            if (meas.getDesignations().contains("reading_low"))
                return true;
        }
        return false;
    }

    public boolean anyHighMeasurements() {
        // look for high measurement

        for (SensorMeasurement meas : getMeasurements()) {
            if (meas.getDesignations().contains("reading_high"))
                return true;
        }

        return false;
    }

    public boolean isBlank() {
        for (SensorMeasurement meas : getMeasurements()) {
            if (!meas.isBlank())
                return false;
        }
        // An empty list reaches here too, so a reading with no measurements counts as blank.
        return true;
    }

}
