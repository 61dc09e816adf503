package melvinia.hgc.sensors.readers.nonin;

import java.io.IOException;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Nonin9560Processor {
    protected static final String HEART_RATE_UNIT = "bpm";
    protected static final String OXYGEN_SATURATION_UNIT = "%";

    private static final Logger log = LoggerFactory.getLogger(Nonin9560Processor.class);

    private SensorReadingSink readingSink;

    public Nonin9560Processor(SensorReadingSink readingSink) {
        ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);

        this.readingSink = readingSink;
    }

    public void process(Nonin9560DeviceAdapter device) throws IOException {
        log.debug("connection opened");

        try {

            // The format must be set before waiting. The decoder only understands format 8
            // snapshots.
            device.setDataFormat(Nonin9560DataFormat.REALTIME_SNAPSHOT);

            log.debug("waiting for reading");

            NoninOximeterReading reading = waitForNewReading(device);
            int pulseRate = reading.getPulseRate();
            int spO2 = reading.getSpO2();
            Date date = reading.getDate().getTime();

            log.info("Received reading from Nonin device: ");
            log.info("    Pulse Rate: " + pulseRate);
            log.info("          Sp02: " + spO2);
            log.info("  Reading Time: " + date);

            // Both measurements and the time go onto the sink's main reading. The time comes from
            // the reading, not the clock.
            readingSink.mainReading().getMeasurements().add(heartRateReading(pulseRate));
            readingSink.mainReading().getMeasurements().add(oxygenSaturationReading(spO2));
            readingSink.mainReading().setMeasurementTime(date);

            // "1" means the device reported low battery, "0" means it did not.
            readingSink.setBatteryStatus(hasLowBattery(reading) ? "1" : "0");

        } catch (InterruptedException e) {
            // An interrupt is logged and the flag restored, so the sink is left without
            // measurements. I/O failures, including an unacknowledged format command, still
            // propagate.
            log.warn("No readings where received from the Nonin device.");
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wait for the next reading that is a current SmartPoint measurement.
     *
     * @param device The device to read from.
     * @return The first reading that is not from memory and is a SmartPoint
     * measurement.
     * @throws IOException If an I/O error occurs.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    protected NoninOximeterReading waitForNewReading(Nonin9560DeviceAdapter device) throws IOException,
            InterruptedException {
        NoninOximeterReading reading;

        // Each wait uses the 5 second default. Readings from memory or not flagged SmartPoint are
        // discarded, and waiting starts again.
        do {
            reading = device.waitForReading();

            // continue to loop while the status indicates that the reading
            // originates from memory or is not a SmartPoint measurement.
        } while (isFromMemory(reading) | !isSmartPointMeasurement(reading));

        return reading;
    }

    /**
     * Check whether the reading is a SmartPoint measurement.
     *
     * @param reading The reading to check.
     * @return true if the SmartPoint flag is set.
     */
    private boolean isSmartPointMeasurement(NoninOximeterReading reading) {
        return reading.hasStatusFlag(NoninOximeterReading.STATUS_SMARTPOINT_MEASUREMENT);
    }

    /**
     * Check whether the reading comes from the device memory.
     *
     * @param reading The reading to check.
     * @return true if the from-memory flag is set.
     */
    private boolean isFromMemory(NoninOximeterReading reading) {
        return reading.hasStatusFlag(NoninOximeterReading.STATUS_FROM_MEMORY);
    }

    /**
     * Check whether the device reported a low battery.
     *
     * @param reading The reading to check.
     * @return true if the low battery flag is set.
     */
    private boolean hasLowBattery(NoninOximeterReading reading) {
        return reading.hasStatusFlag(NoninOximeterReading.STATUS_LOW_BATTERY);
    }

    /**
     * Get the heart rate as a string sensor measurement.
     *
     * @param pulseRate The pulse rate.
     * @return The heart rate as a sensor measurement.
     */
    protected SensorMeasurement heartRateReading(int pulseRate) {
        // The measurement is tagged "hr" in bpm, with the value as decimal text.
        return new StringSensorMeasurement("hr", HEART_RATE_UNIT, String.valueOf(pulseRate));
    }

    /**
     * Get the oxygen saturation ratio as a string sensor measurement.
     *
     * @param spO2 The level of the oxygen saturation ratio.
     * @return The oxygen saturation ratio as a string sensor measurement.
     */
    protected SensorMeasurement oxygenSaturationReading(int spO2) {
        // The measurement is tagged "so2" in percent, with the value as decimal text.
        return new StringSensorMeasurement("so2", OXYGEN_SATURATION_UNIT, String.valueOf(spO2));
    }

}
