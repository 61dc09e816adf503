/*
 * Turns the ECG recordings read from one connection into measurements in a SensorReadingSink.
 * process hands the streams to a VitaPhoneECGDataProcessor. It then stores the first recording as
 * the sink's main reading, with that recording's time, and each later recording as a separate
 * other reading, up to SensorGlobalSettings.maxReadings() in total. The constructor tells the sink
 * to use measurement time, so the sink is set up for the recording times that process assigns.
 */
package melvinia.hgc.sensors.readers.vitaphone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import melvinia.hgc.sensors.BinarySensorMeasurement;
import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.vitaphone.internal.VitaPhoneECG100BTReading;
import melvinia.hgc.sensors.readers.vitaphone.internal.VitaPhoneECGDataProcessor;
import melvinia.util.SensorGlobalSettings;
import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitaPhoneECGProcessor implements StreamConnectionProcessor {

    private static final Logger log = LoggerFactory.getLogger(VitaPhoneECGProcessor.class);
    private SensorReadingSink readingSink;
    private VitaPhoneECGDataProcessor dataProcessor;

    public VitaPhoneECGProcessor(SensorReadingSink readingSink) {
        ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
        this.readingSink = readingSink;
        this.dataProcessor = new VitaPhoneECGDataProcessor();
        this.readingSink.setUseMeasurementTime(true);
    }

    @Override
    public void process(InputStream in, OutputStream out, int timeoutSeconds) throws IOException {
        dataProcessor.process(in, out, timeoutSeconds);

        log.info("Received ECG reading from Vitaphone device: " + dataProcessor.getReadings().size());

        Iterator<VitaPhoneECG100BTReading> readings = dataProcessor.getReadings().iterator();
        // With no recordings, the sink is left untouched.
        if (readings.hasNext()) {
            VitaPhoneECG100BTReading reading = readings.next();
            Date utcTime = reading.getHeader().getActualRecordingTime();
            log.info("  First Reading Time: " + utcTime);
            this.readingSink.mainReading().getMeasurements().add(getECGReading(reading));
            this.readingSink.mainReading().setMeasurementTime(utcTime);
        }

        // the first reading is the main one; the rest, up to maxReadings() in total, are added as other readings
        for (int i=1; i<SensorGlobalSettings.maxReadings() && readings.hasNext(); i++) {
            // With maxReadings() of 3 and five recordings, the loop runs for i = 1 and 2, so three
            // recordings reach the sink and two are ignored; with maxReadings() of 1 or less, only
            // the main one is used.
            VitaPhoneECG100BTReading reading = readings.next();
            Date utcTime = reading.getHeader().getActualRecordingTime();
            log.info("  Other Reading Time: " + utcTime);
            List<SensorMeasurement> measurements = new ArrayList<SensorMeasurement>();
            measurements.add(getECGReading(reading));
            this.readingSink.addOtherReading(measurements, utcTime);
        }
    }

    private SensorMeasurement getECGReading(VitaPhoneECG100BTReading reading) {
        // The measurement takes the recording's complete data through the constructor and its data
        // part through setData.
        BinarySensorMeasurement measurement = new BinarySensorMeasurement("ecg_data", "", reading.getCompleteData());
        measurement.setData(reading.getData());
        return measurement;
    }
}
