/*
 * Turns the blood-pressure records read from one HDP connection into sensor measurements and
 * passes them to a SensorReadingSink. process first lets the HdpDataProcessor consume the streams,
 * then walks the reader's record list in order. The last record is marked main, and its four
 * measurements are appended to the sink's main reading. Each earlier record gets its own list,
 * which goes to addOtherReading with its time. The protected factory methods build each
 * StringSensorMeasurement with a fixed code and unit, so a subclass can override how a value is
 * represented.
 */
package melvinia.hgc.sensors.readers.hdp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.hgc.sensors.readers.hdp.internal.DataBPC;
import melvinia.hgc.sensors.readers.hdp.internal.HdpDataProcessor;
import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdpProcessor implements StreamConnectionProcessor {
	private static final Logger log = LoggerFactory.getLogger(HdpProcessor.class);
	
	protected static final String BLOOD_PRESSURE_UNIT	= "mmHg";
	protected static final String HEART_RATE_UNIT		= "bpm";
	
	private SensorReadingSink readingSink;
	/**
	 * One decoder per HdpProcessor, and HdpReader's factory builds a new HdpProcessor for each
	 * connection, so decoding state is not carried from one connection to the next.
	 */
	private HdpDataProcessor dataProcessor;
	
	public HdpProcessor(SensorReadingSink readingSink) {
		ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
		
		this.readingSink	= readingSink;
		this.dataProcessor	= new HdpDataProcessor();
	}
	
	public void process(InputStream inputStream, OutputStream outputStream, int streamLength)
			throws IOException {
		log.debug("connection opened");		

		dataProcessor.process(inputStream, outputStream, streamLength);

		// This check guards the size() - 1 index below: with zero readings nothing reaches the
		// sink and only a warning is logged.
		if (dataProcessor.getReader().getTotalReadings() > 0) {
			ArrayList<DataBPC> bpData = dataProcessor.getReader().getDataArray();
			// The last reading is the main one
			bpData.get(bpData.size() - 1).setMain();
			// For three records, indices 0 and 1 each go to addOtherReading with a fresh list, and
			// index 2, marked main above, fills the sink's main reading.
			for (int i = 0; i < bpData.size(); i++) {
				DataBPC bpDatum = bpData.get(i);
				int systolic = bpDatum.getSys(); 
				int diastolic = bpDatum.getDia(); 
				int heartRate = bpDatum.getPulse();
				int meanArterialPressure = bpDatum.getMap();
				int flag = bpDatum.getFlag();
				Date measurementTime = bpDatum.getMeasurementTime().getTime();
				
				log.info("Received reading from HDP Blood Pressure device: ");
				log.info("      Systolic: " + systolic);
				log.info("     Diastolic: " + diastolic);
				log.info("         Pulse: " + heartRate);
				log.info("  Reading Time: " + measurementTime);
				log.info("          Main: " + bpDatum.isMain());

				List<SensorMeasurement> measurements;
				// For the main record, measurements are added straight to the list the sink's main
				// reading returns, so afterwards only its time has to be set.
				if (bpDatum.isMain())
					measurements = readingSink.mainReading().getMeasurements();
				else
					measurements = new ArrayList<SensorMeasurement>();

				measurements.add(systolicBloodPressureReading(systolic));
				measurements.add(diastolicBloodPressureReading(diastolic));
				measurements.add(heartRateReading(heartRate, flag));
				measurements.add(mapReading(meanArterialPressure));				

				if (bpDatum.isMain())
					readingSink.mainReading().setMeasurementTime(measurementTime);
				else
					readingSink.addOtherReading(measurements, measurementTime);
			}
		} else {
			log.warn("No readings were received from the Hdp device.");
		}
		log.debug("done processing");
	}

	protected SensorMeasurement systolicBloodPressureReading(int systolicPressure) {
		return new StringSensorMeasurement("sbp",
				BLOOD_PRESSURE_UNIT, String.valueOf(systolicPressure));
	}
	
	protected SensorMeasurement diastolicBloodPressureReading(int diastolicPressure) {
		return new StringSensorMeasurement("dbp",
				BLOOD_PRESSURE_UNIT, String.valueOf(diastolicPressure));
	}

	protected SensorMeasurement mapReading(int meanArterialPressure) {
		return new StringSensorMeasurement("map",
				BLOOD_PRESSURE_UNIT, String.valueOf(meanArterialPressure));
	}
	
	protected SensorMeasurement heartRateReading(int heartRate, int status) {
		StringSensorMeasurement heartRateReading = new StringSensorMeasurement(
				"hr", HEART_RATE_UNIT, String.valueOf(heartRate));
		
		// The heart rate is tagged irreg_pulse_detected only when bit 0x0100 of the flag is set;
		// for example, 0x0102 sets the tag and 0x0002 does not.
		if ((status & 0x0100) == 0x0100) {
			heartRateReading.addDesignation("irreg_pulse_detected");
		}

		return heartRateReading;
	}
}
