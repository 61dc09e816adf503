/*
 * Downloads the meter's stored readings over one connection and publishes them to a reading sink
 * in mmol/L. The meter is driven in a fixed order: set its clock, read the count, fetch records by
 * index, then power it off. Only after that are the buffered records converted and written to the
 * sink. The first record becomes the sink's main reading with its own time, and every later one is
 * added as an extra reading.
 */
package melvinia.hgc.sensors.readers.myglucohealth;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.hgc.sensors.readers.myglucohealth.internal.MyglucohealthRecord;
import melvinia.util.SensorGlobalSettings;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyglucohealthProcessor {

    protected static final String BG_UNIT = "mmol/L";
    private static final Logger log = LoggerFactory.getLogger(MyglucohealthProcessor.class);
    private SensorReadingSink readingSink;
    private ArrayList<MyglucohealthRecord> records;

    public MyglucohealthProcessor(SensorReadingSink readingSink) {
        super();
        ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
        this.readingSink = readingSink;
        this.records = new ArrayList<MyglucohealthRecord>();

        // Time of the reading is available
        this.readingSink.setUseMeasurementTime(true);
    }

    public void process(MyglucohealthDeviceAdapter deviceAdapter) throws IOException {

        log.debug("connection opened");
        // Clears records from any earlier call, so each call publishes only what this connection
        // fetched.
        this.records.clear();

        // set the date of meter same as the date of current system.
        deviceAdapter.setDate();

        // getting the number of records in meter
        int recordCount = Math.min(deviceAdapter.getNumRecords(),
                SensorGlobalSettings.maxReadings());

        for (int i = 0; i < recordCount; i++) {
            this.records.add(deviceAdapter.getRecord(i));
        }

        // you are done with now power down
        deviceAdapter.powerOff();
        // Also covers a failed count, which the link layer reports as 0.
        if (this.records.size() == 0) {
            log.warn("No readings were received from the myglucohealth device.");
            return;
        }
        for (int i = 0; i < this.records.size(); i++) {
            final MyglucohealthRecord record = this.records.get(i);

            BigDecimal result = convertToBG(record.getResult());
            Date mesuredTime = record.getMeasurementTime();
            String designation = determineDesignation(record);

            SensorMeasurement sm = bgReading(result, designation);
            // The first fetched record, at index 0, becomes the main reading.
            if (i == 0) {
                readingSink.mainReading().getMeasurements().add(sm);
                readingSink.mainReading().setMeasurementTime(mesuredTime);
            } else {
                readingSink.addOtherReading(sm, mesuredTime);
            }
            log.info("Received reading from myglucohealth device: " + (i + 1) + "/"
                    + this.records.size());
            log.info("  Blood Glucose: " + result + " " + MyglucohealthProcessor.BG_UNIT);
            log.info("  Blood Glucose: " + record.getResult() + " " + "mg/dL");
            log.info("   Reading Time: " + mesuredTime);
            log.info("   Designation: " + (designation == null ? "NONE" : designation));
        }
    }

    /**
     * Builds a string measurement named bg in mmol/L carrying the plain decimal value and the
     * chosen designation.
     */
    protected SensorMeasurement bgReading(BigDecimal result, String designation) {
        StringSensorMeasurement sm = new StringSensorMeasurement("bg",
                MyglucohealthProcessor.BG_UNIT,
                result.toPlainString());
        sm.addDesignation(designation);
        return sm;
    }

    /**
     * Converting the Blood Glucose unit from mg/dL to mmol/L.
     */
    private BigDecimal convertToBG(int result) {
        // Divides by 18 and truncates to one decimal, so 100 mg/dL gives 5.555… and is reported as
        // 5.5.
        return new BigDecimal(result).divide(new BigDecimal(18), 1, BigDecimal.ROUND_DOWN);
    }

    private String determineDesignation(MyglucohealthRecord record) {
        // only one designation per reading
        String designation;
        // The checks are made in a fixed order, so a reading flagged both control and high is
        // designated control_reading.
        if (record.isControlReading()) {
            designation = "control_reading";
        } else if (record.isLowReading()) {
            designation = "reading_low";
        } else if (record.isHighReading()) {
            designation = "reading_high";
        } else {
            designation = null;
        }
        return designation;
    }
}
