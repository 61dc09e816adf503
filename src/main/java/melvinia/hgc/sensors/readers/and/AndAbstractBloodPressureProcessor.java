/*
 * Turns the data packet of an A&D blood pressure message into systolic, diastolic and pulse
 * measurements on the reading sink's main reading. Each reading is stamped with the measurement
 * time parsed by the superclass and tagged with the battery status it passes in. Subclasses decide
 * which device types are accepted.
 */
package melvinia.hgc.sensors.readers.and;

import java.util.Calendar;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes A&amp;D Blood Pressure Cuff data
 *
 */
public abstract class AndAbstractBloodPressureProcessor extends AndAbstractProcessor {

    protected static final String BLOOD_PRESSURE_UNIT = "mmHg";
    protected static final String HEART_RATE_UNIT = "bpm";

    private static final Logger log = LoggerFactory.getLogger(AndAbstractBloodPressureProcessor.class);
    private SensorReadingSink readingSink;

    public AndAbstractBloodPressureProcessor(String sensorBluetoothAddress, SensorReadingSink readingSink) {
        super(sensorBluetoothAddress);

        ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);

        this.readingSink = readingSink;
    }

    @Override
    protected abstract boolean checkDeviceType(int deviceType);

    @Override
    protected void processData(byte[] data, String batteryStatus) {
        // At least ten bytes are needed because indices 2 through 9 are read; a null or shorter
        // packet, including a zero-length one, adds nothing to the sink.
        if (data == null || data.length < 10) {
            log.debug("A&D Blood Pressure Cuff data packet too short -- ignoring");
            return;
        }
        // each value is sent as two printable hex digits (e.g. '5' 'A' -> 0x5A);
        // systolic is sent as its difference from diastolic
        int diastolic = convertPrintableHex(data[4]) * 16 + convertPrintableHex(data[5]);
        // For example '1','E' at indices 2 and 3 give 30 and '5','0' at 4 and 5 give 80, so
        // diastolic is 80 and systolic 110.
        int systolic = convertPrintableHex(data[2]) * 16 + convertPrintableHex(data[3]) + diastolic;
        int pulse = convertPrintableHex(data[6]) * 16 + convertPrintableHex(data[7]);
        // bytes 8 and 9 are converted but not used
        convertPrintableHex(data[8]);
        convertPrintableHex(data[9]);

        Calendar cal = Calendar.getInstance();
        // measurementDate was set by process in the superclass before it called processData; going
        // through Calendar yields a separate Date object.
        cal.setTime(measurementDate);
        Date measurementTime = cal.getTime();

        log.info("Received reading from A&D Blood Pressure Cuff device: ");
        log.info("      Systolic: " + systolic);
        log.info("     Diastolic: " + diastolic);
        log.info("         Pulse: " + pulse);
        log.info("  Reading Time: " + measurementTime);
        // The three measurements are appended to whatever the main reading already holds, and only
        // then are the time and battery status set.
        readingSink.mainReading().getMeasurements().add(systolicBloodPressureReading(systolic));
        readingSink.mainReading().getMeasurements().add(diastolicBloodPressureReading(diastolic));
        readingSink.mainReading().getMeasurements().add(heartRateReading(pulse));
        readingSink.mainReading().setMeasurementTime(measurementTime);
        readingSink.setBatteryStatus(batteryStatus);
    }

    protected SensorMeasurement systolicBloodPressureReading(int value) {
        return new StringSensorMeasurement("sbp", BLOOD_PRESSURE_UNIT, String.valueOf(value));
    }

    protected SensorMeasurement diastolicBloodPressureReading(int value) {
        return new StringSensorMeasurement("dbp", BLOOD_PRESSURE_UNIT, String.valueOf(value));
    }

    protected SensorMeasurement heartRateReading(int value) {
        return new StringSensorMeasurement("hr", HEART_RATE_UNIT, String.valueOf(value));
    }

    private int convertPrintableHex(byte byteToBeConverted) {
        // Masking gives 0 to 255; codes above '9' (57) are treated as letters, so 'A' (65) becomes
        // 10 and 'F' becomes 15, while '0' to '9' map to 0 to 9.
        int convertedInt = byteToBeConverted & 0xFF;
        if (convertedInt > 57) {
            convertedInt -= 55;
        } else {
            convertedInt -= 48;
        }
        return convertedInt;
    }
}
