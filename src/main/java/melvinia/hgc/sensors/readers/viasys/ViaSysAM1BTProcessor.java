package melvinia.hgc.sensors.readers.viasys;

import java.io.IOException;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.hgc.sensors.readers.viasys.ViaSysAM1BTConstants.States;
import melvinia.hgc.sensors.readers.viasys.internal.ViaSysAM1BTDeviceInfo;
import melvinia.hgc.sensors.readers.viasys.internal.ViaSysDataDecoder;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main class that controls the reading of data from the device.
 */
public class ViaSysAM1BTProcessor {
   protected static final String PEF_UNIT = "l/min";
   private static final Logger   log      = LoggerFactory.getLogger(ViaSysAM1BTProcessor.class);
   private SensorReadingSink     readingSink;

   public ViaSysAM1BTProcessor(SensorReadingSink readingSink) {
      ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);
      this.readingSink = readingSink;
   }

   /**
    * Runs one full exchange with the device over the given adapter. Only the earliest measurement
    * received is reported to the sink, and nothing is added when the device returns none.
    */
   public void process(ViaSysAM1BTDeviceAdapter adapter) throws IOException {
      log.debug("connection opened");
      try {
         // Sleep a second before starting the exchange.
         Thread.sleep(1000);

         // Every exchange starts with SYNC; the decoder chooses each following command from the
         // response, so the order of commands lives in the decoder.
         States action = States.SYNC;
         // One device info object is shared across all commands, so the counts and block cursors
         // set by earlier responses drive the later requests.
         ViaSysAM1BTDeviceInfo deviceInfo = new ViaSysAM1BTDeviceInfo();
         ViaSysDataDecoder decoder;

         // Run the command and response exchange until the decoder reports
         // that nothing is left to do.
         while (action != States.NONE) {
            // Send the command
            adapter.sendCommand(action, deviceInfo);

            // Read the response.
            decoder = new ViaSysDataDecoder(action, deviceInfo);
            adapter.waitForResponse(decoder);
            action = decoder.getNextAction();
         }
         // The sink is left untouched when the device returns no measurements.
         if (!deviceInfo.getMeasurements().isEmpty()) {
            // After sorting by date, the earliest measurement is the first one in the list.
            deviceInfo.sortMeasurementsByDate();
            // Index 0 is valid here because the list was checked for emptiness just above.
            int pef = deviceInfo.getMeasurements().get(0).getPef();
            Date d = deviceInfo.getMeasurements().get(0).getDate();

            // Add pef reading.
            log.info("Received reading from ViaSysAM1 device: ");
            log.info("   PEF: " + pef);
            log.info("  Reading Time: " + d);
            readingSink.mainReading()
                       .getMeasurements()
                       .add(pefReading(pef));
            // Set the reading time.
            readingSink.mainReading()
                       .setMeasurementTime(d);
         }
      }
      catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Wraps the peak flow value as a string measurement named "pef" in litres per minute.
    */
   protected SensorMeasurement pefReading(int pef) {
      // Create Pef value.
      StringSensorMeasurement pefMeasurement = new StringSensorMeasurement("pef",
                                                                           PEF_UNIT,
                                                                           String.valueOf(pef));
      return pefMeasurement;
   }

}
