package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AndAbstractWeightProcessor extends AndAbstractProcessor {

	private static final Logger log = LoggerFactory.getLogger(AndAbstractWeightProcessor.class);

    private SensorReadingSink readingSink;

	public AndAbstractWeightProcessor(String macAddress, SensorReadingSink readingSink) {
		super(macAddress);
		ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
        this.readingSink = readingSink;
	}

	@Override
	protected void processData(byte[] readingData, String batteryStatus) {
        // Fixed layout: six ASCII characters of weight start at byte 4 and a two-character unit
        // follows at byte 10, so readingData must hold at least 12 bytes.
        String wt = new String(readingData, 4, 6);
        String wtUnit = new String(readingData, 10, 2);

        log.info("Received reading from A&D Weight Scale device: ");
		log.info("        Weight: " + wt + wtUnit);
		log.info("  Reading Time: " + measurementDate);

		// store values in our sensor reading instance
        SensorMeasurement weightMeasurement = weightReading(wt, wtUnit);
		readingSink.mainReading().getMeasurements().add(weightMeasurement);
        // Overwrites any earlier time, so the sink keeps the time of the last reading processed.
        readingSink.mainReading().setMeasurementTime(measurementDate);
        readingSink.setBatteryStatus(batteryStatus);
	}

	/**
	 * Defines a unique sensor data structure containing a weight reading.
	 * @param weight value in ascii format
	 * @param wtUnit weight units
	 * @return a standardized sensor measurement
	 */
	protected SensorMeasurement weightReading(String weight, String wtUnit) {
		// Unit and value are kept as text; the weight is not parsed as a number.
		return new StringSensorMeasurement("wt", wtUnit, String.valueOf(weight));
	}

	/**
	 * Checks that the data received was meant for this device type.
	 * @param deviceType the device type reported in the received data.
	 */
	@Override
	abstract protected boolean checkDeviceType(int deviceType);
	
}
