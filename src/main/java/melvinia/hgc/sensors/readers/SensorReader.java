package melvinia.hgc.sensors.readers;

import java.io.IOException;
import java.util.Map;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;

/**
 * Reads data from a sensor device.
 *
 */
public interface SensorReader {

    /**
     * Starts listening for sensor data on a connection stream.
     *
     * @param readingSink stores readings from the sensor
     * @param sl receives sensor events as they occur
     * @throws IOException if a connection to the sensor cannot be made or if an error occurs
     *         while attempting to read from the sensor.
     */
    void listen(SensorReadingSink readingSink, SensorListener sl) throws IOException;

    /**
     * Configures the sensor reader.
     *
     * @param params a map of parameters for the reader.
     */
    void configure(Map<String, String> params);

    /**
     * Pauses the reading loop before attempting to establish a connection to the sensor.
     *
     * @throws InterruptedException indicates that the sensor reading thread was interrupted during
     *         the beforeConnection pause
     */
    void waitBeforeConnection() throws InterruptedException;

    /**
     * Pauses the reading loop before listening for sensor data on an open connection stream.
     *
     * @throws InterruptedException if the pause is interrupted
     */
    void waitBeforeReader() throws InterruptedException;

    /**
     * Stops the sensor reading process and cancels any pending listen operations.
     */
    void abortReading();
}
