/*
 * Runs one sensor reading on the thread that calls run: the reader listens into the given sink,
 * and the filled sink is then passed to the listener unless abort was called meanwhile, while an
 * IOException goes to the listener's error method instead. abort may be called from another
 * thread, and the two volatile flags are how it and run see each other's state.
 */
package melvinia.hgc.sensors.internal;

import java.io.IOException;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.SensorReader;
import melvinia.util.ValidationUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorReadingTransport implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(SensorReadingTransport.class);

    private SensorReader reader;
    private SensorListener listener;
    /**
     * These flags are set on the running thread and read by abort() on another thread.
     */
    private volatile boolean isRunning;
    private volatile boolean wasInterrupted;
    private SensorReadingSink reading;

    public SensorReadingTransport(SensorReader reader, SensorListener listener, SensorReadingSink reading) {

        ValidationUtils.verifyThatArgumentIsNotNull("reader", reader);
        ValidationUtils.verifyThatArgumentIsNotNull("listener", listener);

        this.reader = reader;
        this.listener = listener;
        isRunning = false;
        this.reading = reading;
    }

    @Override
    public void run() {
        log.debug("starting SensorReadingTransport execution");
        // Cleared at each start so an abort from an earlier run cannot discard this run's
        // readings; it is cleared before isRunning is set, so an abort that sees isRunning true
        // cannot have its flag wiped out.
        wasInterrupted = false;
        isRunning = true;
        try {
            reader.listen(reading, listener);

            if (!wasInterrupted) {
                log.debug("passing collected sensor readings to listener");
                listener.acceptSensorReadings(reading);
            }
            else {
                log.debug("thread interrupted -- discarding sensor readings");
            }
        }
        catch (IOException e) {
            // Only IOExceptions reach the listener; unchecked exceptions from listen or from the
            // listener leave run, though finally still clears isRunning.
            listener.error(e);
        }
        finally {
            isRunning = false;
            log.debug("ending SensorReadingTransport execution");
        }
    }

    /**
     * Aborts the reading in progress, if any; the collected readings are then
     * discarded rather than passed to the listener.
     */

    public void abort() {
        if (isRunning()) {
            // Set before abortReading so that whenever listen returns after the abort, run already
            // sees the flag and drops the readings.
            wasInterrupted = true;
            reader.abortReading();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public SensorReader getSensorReader() {
        return reader;
    }

    public SensorListener getSensorListener() {
        return listener;
    }

}
