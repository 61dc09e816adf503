/*
 * Waits, with no timeout, for one response from the device. If a reading was decoded, its FEV1 and
 * FEV6 values are added as measurements to the sink's main reading, stamped with the current
 * system time. A missing reading is only logged. An interrupt while waiting ends processing
 * quietly with the thread's interrupt flag restored, while IOException propagates to the caller.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import melvinia.hgc.sensors.SensorMeasurement;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.StringSensorMeasurement;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitalographLMBTProcessor {

    private static final Logger log = LoggerFactory.getLogger(VitalographLMBTProcessor.class);

    protected static final String FEV_UNIT = "liters";
    
    private SensorReadingSink readingSink;

    public VitalographLMBTProcessor(SensorReadingSink readingSink) {

        ValidationUtils.verifyThatArgumentIsNotNull("reading sink", readingSink);

        this.readingSink = readingSink;
    }
    
    public void process(VitalographLMBTDeviceAdapter device) throws IOException {
        
        log.debug("connection opened");
        
        try {            
            // No command is sent before waiting, so this relies on the device transmitting its
            // data on its own once connected.
            device.waitForResponse(false, false);
            VitalographReading reading = device.getReading();

            if (reading != null) {               

                int fev1 = reading.getFev1();
                int fev6 = reading.getFev6();
                // The timestamp comes from the local clock, not from the reading's date field.
                Date readingTime = new Date();
                
                log.info("Received reading from Vitalograph device: ");
                log.info("          FEV1: " + fev1);
                log.info("          Sp02: " + fev6);
                log.info("  Reading Time: " + readingTime +  " * System Time. We are using the 'Automatic Single Test Data' feature of the device, we know the reading was just taken.");

                readingSink.mainReading().getMeasurements().add(fev1Reading(fev1));
                readingSink.mainReading().getMeasurements().add(fev6Reading(fev6));
                readingSink.mainReading().setMeasurementTime(readingTime);
            }else {
                log.warn("No readings where received from the Vitalograph device.");
            }

        } catch (InterruptedException e) {
            // reader interrupted? stop processing.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * The raw value is read as hundredths of a liter: 345 times 0.01 becomes 3.45 and is stored as
     * the string "3.45".
     */
    protected SensorMeasurement fev1Reading(int value) {
        return new StringSensorMeasurement("fev1", FEV_UNIT,
                new BigDecimal(value).multiply(new BigDecimal("0.01")).setScale(2, BigDecimal.ROUND_DOWN).toPlainString());
    }

    /**
     * Same scaling as fev1Reading, recorded under the name fev6.
     */
    protected SensorMeasurement fev6Reading(int value) {
        return new StringSensorMeasurement("fev6", FEV_UNIT,
                new BigDecimal(value).multiply(new BigDecimal("0.01")).setScale(2, BigDecimal.ROUND_DOWN).toPlainString());
    }

}
