package melvinia.hgc.sensors.readers.omron;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.hgc.sensors.readers.omron.internal.Omron708BTDataProcessor;
import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamConnectionProcessor for Omron Blood Pressure device. It takes the data
 * received from the device and updates the reading with sensor data for blood
 * pressure and heart rate before adding them to the list of measurements to
 * store for the current reading.
 */
public class Omron708BTProcessor implements StreamConnectionProcessor {

	/* name of measurement unit used for blood pressure measurements */
	protected static final String BLOOD_PRESSURE_UNIT = "mmHg";

	/* name of measurement unit used for heart rate measurements */
	protected static final String HEART_RATE_UNIT = "bpm";
	
	private static final Logger log = 
			LoggerFactory.getLogger(Omron708BTProcessor.class);

	private SensorReadingSink readingSink;
	
	private Omron708BTDataProcessor dataProcessor;

	/**
	 * Initiate for a new Omron Blood Pressure reading with which measurements
	 * received from the Omron device will be stored in.
	 * 
	 * @param readingSink A reading sink where data collected from the
	 *            Omron device will be stored.
	 */
	public Omron708BTProcessor(SensorReadingSink readingSink) {
		ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
		this.readingSink = readingSink;
		this.dataProcessor = new Omron708BTDataProcessor();
	}
	
	@Override
	public void process(InputStream in, OutputStream out, int timeout) throws IOException {
		log.debug("connection opened");
		// This call returns only once the data processor is done with the streams, so the reader's
		// values are final by the time they are read below.
		dataProcessor.process(in, out, timeout);
		//Checks if there are any data recieved.
		if (dataProcessor.getReader().getSys() > 0) {
			int sys = dataProcessor.getReader().getSys();
			int dia = dataProcessor.getReader().getDia();
			int pul = dataProcessor.getReader().getPulse();
			Date time = dataProcessor.getReader().getMeasurementTime().getTime();
			log.info("Received reading from Omron Blood Pressure device: ");
			log.info("      Systolic: " + sys);
			log.info("     Diastolic: " + dia);
			log.info("         Pulse: " + pul);
			log.info("  Reading Time: " + time);
			// The three measurements are added to the main reading in a fixed order: systolic,
			// diastolic, then pulse.
			readingSink.mainReading().getMeasurements()
					.add(systolicBloodPressureReading(sys));
			readingSink.mainReading().getMeasurements()
					.add(diastolicBloodPressureReading(dia));
			readingSink.mainReading().getMeasurements()
					.add(heartRateReading(pul));
			// The measurement time comes from the device's own timestamp, not from the time of
			// receipt.
			readingSink.mainReading().setMeasurementTime(time);
		} else {
			log.warn("No readings where received from the Omron device.");
		}
		log.debug("done processing");
	}
	
	/**
	 * Extending classes may override this method to provide different
	 * systolic blood pressure measurement object than what this
	 * default implementation returns. The default implementation
	 * returns a sensor measurement object containing an integer value
	 * of {@code value}.
	 * 
	 * @param value systolic blood pressure reading.
	 * @return systolic blood pressure reading as a sensor measurement object.
	 */
	protected SensorMeasurement systolicBloodPressureReading(int value) {
		return new StringSensorMeasurement("sbp", BLOOD_PRESSURE_UNIT,
				String.valueOf(value));
	}
	
	/**
	 * Extending classes may override this method to provide different
	 * diastolic blood pressure measurement object than what this
	 * default implementation returns. The default implementation
	 * returns a sensor measurement object containing an integer value
	 * of {@code value}.
	 * 
	 * @param value diastolic blood pressure reading.
	 * @return diastolic blood pressure reading as a sensor measurement object.
	 */
	protected SensorMeasurement diastolicBloodPressureReading(int value) {
		return new StringSensorMeasurement("dbp", BLOOD_PRESSURE_UNIT,
				String.valueOf(value));
	}
	
	/**
	 * Extending classes may override this method to provide different
	 * heart rate measurement object than what this default implementation
	 * returns. The default implementation returns a sensor measurement
	 * object containing an integer value of {@code value}.
	 * 
	 * @param value heart rate reading.
	 * @return heart rate reading as a sensor measurement object.
	 */
	protected SensorMeasurement heartRateReading(int value) {
		return new StringSensorMeasurement("hr", HEART_RATE_UNIT,
				String.valueOf(value));
	}

}
