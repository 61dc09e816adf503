package melvinia.hgc.sensors.readers.taidoc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Processor to obtain temperature reading from a TaiDoc TD-1261 Thermometer device.
 */
public class TaiDocTD1261Processor {

  /** A logger for the class. */
  private static final Logger log = LoggerFactory.getLogger(TaiDocTD1261Processor.class);

  protected static final String TEMP_UNIT = "\u00b0C";

  private SensorReadingSink readingSink;

  /**
   * Constructor.
   * 
   * @param readingSink
   * The sink to which to send received readings.
   */
  public TaiDocTD1261Processor(SensorReadingSink readingSink) {
    ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);

    this.readingSink = readingSink;
  }

  /**
   * Creates a temperature reading with the supplied data.
   * 
   * @param temperature The temperature reading.
   * @return a new reading.
   */
  protected SensorMeasurement tempReading(double temperature) {
    return new StringSensorMeasurement("temp",
        TEMP_UNIT, 
        String.valueOf(temperature));
  }

  /**
   * Wakes the device, reads the stored reading, clears the memory, sets the clock and turns the
   * device off. A non-zero reading is passed to the reading sink.
   */
  public void process(TaiDocTD1261DeviceAdapter device) throws IOException {
    log.debug("connection opened");
    try {
      // Wakeup is sent twice with a one-second pause after each before any request.
      device.sendCommand(TaiDocTD1261Constants.WAKEUP_CMD_CODE);
      java.lang.Thread.sleep(1000);
      device.sendCommand(TaiDocTD1261Constants.WAKEUP_CMD_CODE);
      java.lang.Thread.sleep(1000);
      // The reading time is requested before the reading itself, then memory is cleared only after
      // both were received.
      device.sendCommand(TaiDocTD1261Constants.REQUEST_READING_TIME_CMD_CODE);
      device.waitForResponse();
      device.sendCommand(TaiDocTD1261Constants.REQUEST_READING_CMD_CODE);
      device.waitForResponse();
      device.sendCommand(TaiDocTD1261Constants.CLEAR_MEMORY_CMD_CODE);
      device.waitForResponse();
      device.sendCommand(TaiDocTD1261Constants.SET_TIME_CMD_CODE);
      device.waitForResponse();
      // No response is awaited after turn off.
      device.sendCommand(TaiDocTD1261Constants.TURN_OFF_CMD_CODE);
      
      TaiDocThermometerReading reading = device.getReading();
      // A patient temperature of 0 is taken as no stored reading and nothing reaches the sink.
      if (reading.getPatientTemp() != 0) {
        double temperature = reading.getPatientTemp();

        // Assumes the decoder supplied a reading date; a null date would throw here.
        Date readingTime = reading.getDate().getTime();
        
        log.info("Received reading from TaiDoc device: ");
        log.info("   Temperature: "    + temperature);
        log.info("  Reading Time: "      + readingTime);

        // The measurement is added before the time is set on the same main reading.
        readingSink.mainReading().getMeasurements().add(tempReading(temperature));
        
        readingSink.mainReading().setMeasurementTime(readingTime);
      }
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("interrupted while reading the TaiDoc device");
    }
  }
}
