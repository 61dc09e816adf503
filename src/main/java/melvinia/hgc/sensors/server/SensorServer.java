/*
 * Starts and stops one background reading of a sensor. startReading looks up a reader for the
 * model name in a registry built from the connection factory and configures it with the given
 * properties. It then wraps the reader, the shared listener and the caller's sink in a transport
 * and runs that transport on a new thread. stopReading aborts the transport and interrupts the
 * thread only while the transport reports it is running. Both fields hold only the latest reading,
 * so after a second startReading, stopReading reaches only the newest one.
 */
package melvinia.hgc.sensors.server;

import java.util.Map;

import melvinia.hgc.sensors.InvalidSensorConfigurationException;
import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.SensorRegistry;
import melvinia.hgc.sensors.SensorService;
import melvinia.hgc.sensors.UnknownSensorModelException;
import melvinia.hgc.sensors.internal.SensorReadingTransport;
import melvinia.hgc.sensors.readers.SensorReader;
import melvinia.wires.ConnectionFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorServer implements SensorService {
	
	private static final Logger log = LoggerFactory.getLogger(SensorServer.class);
	
	private Thread readerThread;
	
	private SensorReadingTransport readingTransport;
	
	private SensorListener sensorListener;
	
	private SensorRegistry registry;

	
	public SensorServer(SensorListener sensorListener, ConnectionFactory connectionFactory) {
		this.sensorListener = sensorListener;
		this.registry = new SensorRegistry(connectionFactory);
	}
	
	public void startReading(String modelName, SensorReadingSink readingSink,
			Map<String, String> properties) throws UnknownSensorModelException,
			InvalidSensorConfigurationException {
		// Lookup and configuration both happen before any field is assigned, so if either throws,
		// the previous transport and thread stay as they were.
		SensorReader sensorReader = this.registry.getReader(modelName);
		sensorReader.configure(properties);
		this.readingTransport = createTransport(sensorReader, readingSink);
		startReaderThread(readingTransport);
	}
	
	public void stopReading() {
		// The null check covers a call made before any startReading; isRunning sends a reading
		// that has already finished to the log-only branch.
		if (readingTransport != null && readingTransport.isRunning()) {
			log.debug("aborting sensor reading");
			this.readingTransport.abort();
			// The interrupt follows the abort so that a reader thread blocked in an interruptible
			// call is woken.
			this.readerThread.interrupt();
		} else {
			log.debug("info: no active sensor reading thread to stop");
		}
	}

	protected void startReaderThread(SensorReadingTransport transport) {
		try {
			// Waits on the caller's thread before the reader thread exists; an interrupt only cuts
			// this wait short and the thread still starts, with the caller's flag restored.
			transport.getSensorReader().waitBeforeReader();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		this.readerThread = new Thread(transport);
		this.readerThread.start();
		log.debug("started sensor reader thread");
	}

	protected SensorReadingTransport createTransport(SensorReader sensorReader, SensorReadingSink readingSink) {
		// The guard avoids building the concatenated message when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("creating SensorReadingTransport connecting a " +
					sensorReader.getClass().getName() + " to a " + this.sensorListener.getClass().getName());
		}
		return new SensorReadingTransport(sensorReader, this.sensorListener, readingSink);
	}
	
}
