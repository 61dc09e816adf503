/*
 * Base for sensor readers: keeps the connection factory, the device identifier taken from
 * configuration, the other parameters and a stop flag that abortReading sets from any thread,
 * subclasses poll through isStopped and reset clears before a new read.
 */
package melvinia.hgc.sensors.readers;

import java.util.HashMap;
import java.util.Map;

import melvinia.wires.ConnectionFactory;

/**
 * Abstract sensor reader.
 *
 */
public abstract class AbstractSensorReader implements SensorReader {

    private String macAddress;
    /**
     * Volatile so a stop set on another thread is seen by the polling loop without further
     * locking.
     */
    private volatile boolean isStopped = false;
    private final ConnectionFactory connectionFactory;
    private Map<String, String> params;

    /**
     * Creates a sensor reader.
     *
     * @param connectionFactory used to connect to the sensor device
     */
    public AbstractSensorReader(final ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
        params = new HashMap<>();
    }

    /** {@inheritDoc} */
    @Override
    public void abortReading() {
        isStopped = true;
    }

    protected boolean isStopped() {
        return isStopped;
    }

    protected ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    protected String getMacAddress() {
        return macAddress;
    }

    protected void reset() {
        isStopped = false;
    }

    protected void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public void configure(final Map<String, String> params) {
        // Removes "ident" from the caller's own map, so the params kept afterwards lack it;
        // without that key the identifier becomes null.
        setMacAddress(params.remove("ident"));
        this.params = params;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public void waitBeforeConnection() throws InterruptedException {

    }

    @Override
    public void waitBeforeReader() throws InterruptedException {

    }
}
