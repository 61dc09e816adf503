package melvinia.hgc.sensors.readers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.util.concurrency.TimeoutException;
import melvinia.wires.ConnectionFactory;
import melvinia.wires.ConnectionMode;
import melvinia.wires.StreamConnectionHandle;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract stream reader.
 */
public abstract class AbstractStreamReader extends AbstractSensorReader {

    private static final Logger log = LoggerFactory.getLogger(AbstractStreamReader.class);

    /**
     * Creates a new stream reader.
     *
     * @param connectionFactory used to connect to the sensor
     */
    public AbstractStreamReader(final ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * Gets a processor that can read data from a stream.
     *
     * @param readingSink stores readings from the sensor
     * @param sl a listener for sensor events
     */
    protected abstract StreamConnectionProcessor getStreamConnectionProcessor(SensorReadingSink readingSink,
                                                                              SensorListener sl);

    /**
     * Gets a set of parameters for the connection factory.
     *
     * @return a map of parameters that override the ones supplied by the configuration.
     */
    protected abstract Map<String, String> connectionParameters();

    /**
     * Pauses before retrying a stream connection attempt.
     *
     * @throws InterruptedException if the thread is interrupted while waiting
     */
    protected abstract void waitBetweenConnectionTries() throws InterruptedException;

    /** {@inheritDoc} */
    @Override
    public void listen(final SensorReadingSink readingSink, final SensorListener sl) throws IOException {
        this.reset();
        StreamConnectionProcessor scp = getStreamConnectionProcessor(readingSink, sl);

        StreamConnectionHandle sch = null;
        try {
            this.waitBeforeConnection();
            while (!this.isStopped()) {
                try {
                    log.trace("connecting to BT!");
                    // A fresh copy is built on every attempt, and connectionParameters overrides
                    // configured entries with the same key.
                    HashMap<String, String> params = new HashMap<>(this.getParams());
                    params.putAll(this.connectionParameters());

                    sch = this.getConnectionFactory().openStreamConnection(params, ConnectionMode.READ_WRITE);
                    // Readings are always started with an ignored count of zero.
                    scp.process(sch.getInputStream(), sch.getOutputStream(), 0);
                    // one processed connection ends the listening
                    return;
                } catch (final IOException e) {
                    log.trace("failed to open connection" + e.getMessage());
                    waitBetweenConnectionTries();
                } catch (final RuntimeException e) {
                    // a connection timeout arrives as a RuntimeException caused by a TimeoutException
                    if (e.getCause() instanceof TimeoutException) {
                        log.trace("timeout while connecting to sensor");
                        waitBetweenConnectionTries();
                    } else {
                        throw e;
                    }
                } finally {
                    if (sch != null) {
                        // the connection is closed after every attempt
                        sch.close();
                        // Cleared so the outer finally does not close the same handle a second
                        // time.
                        sch = null;
                    }
                }
            }
        } catch (final InterruptedException e) {
            log.debug("Thread interrupted. Sensor polling cancelled.");
            Thread.currentThread().interrupt();
        } catch (final Throwable t) {
            log.debug("Unknown exception reading from sensor.", t);
            throw new IOException("reading from the sensor failed", t);
        } finally {
            if (sch != null) {
                sch.close();
            }
        }
    }
}
