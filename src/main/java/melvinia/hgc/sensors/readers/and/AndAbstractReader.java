package melvinia.hgc.sensors.readers.and;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.SensorReader;
import melvinia.util.concurrency.DefaultThreadFactory;
import melvinia.util.concurrency.Signal;
import melvinia.wires.ConnectionFactory;
import melvinia.wires.ServiceFactory;
import melvinia.wires.ServiceHandle;
import melvinia.wires.connections.ConnectionOrientedServiceFactory;
import melvinia.wires.connections.ConnectionOrientedServiceHandle;
import melvinia.wires.connections.ServiceConnectionListener;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A relatively unspecific reader for A&D Wireless Sensors.
 * 
 * The reader publishes a service which the sensor devices connect to in
 * order to deliver their readings.
 */
public abstract class AndAbstractReader implements SensorReader {
	private static final Logger log = LoggerFactory.getLogger(AndAbstractReader.class);
	private String macAddress;
	private AndConfiguration configuration;

	/**
	 * Service handle for the provided service. This will be available and
	 * non-null when the service is being provided to handle requests from
	 * devices. It should in normal conditions be {@code null} at all other
	 * times.
	 */
	private AndAbstractReader.AndServiceWrapper andService;
	private ServiceFactory serviceFactory;

	protected AndAbstractReader(ConnectionFactory connectionFactory) {
		this.serviceFactory = new ConnectionOrientedServiceFactory(connectionFactory,
				new DefaultThreadFactory(),
				new ServiceConnectionListener.Factory(),
				new ConnectionOrientedServiceHandle.Factory());
		setConfiguration(new AndConfiguration());
	}

	@Override
	public void listen(SensorReadingSink readingToPopulate, SensorListener handler) throws IOException {
		// The service is created and published under the reader lock, so an abortReading call that
		// arrives while the constructor runs waits for it and then stops it.
		AndServiceWrapper service;
		synchronized (this) {
			service = new AndServiceWrapper(readingToPopulate);
			this.andService = service;
		}
		try {
			try {
				// Returns when the signal is raised, either by a recorded reading or by
				// stopService from abortReading.
				service.waitForReadingOrInterruption();
			} catch (InterruptedException e) {
				log.debug("A&D reader stopped before obtaining reading");
			}
		} finally {
			// Cleared before stopping, so a later abortReading no longer reaches this finished
			// service.
			synchronized (this) { this.andService = null; }
			// Also raises the signal again; stopService copes with a repeat call because it sets
			// the handle to null.
			service.stopService();
		}
	}

	/**
	 * This method is expected to be called by a different thread than the one
	 * that calls {@link #listen(SensorReadingSink, SensorListener)}.
	 */
	@Override
	public synchronized void abortReading() {
		log.debug("aborting A&D sensor reader");
		// Runs under the reader lock, which serialises it with the publishing and clearing done in
		// listen.
		if (andService != null) andService.stopService();
	}

	/**
	 * Reads the following parameter from the configuration:
	 * <ul>
	 * <li><em>ident</em> - the Bluetooth MAC address of the remote sensor
	 * device.</li>
	 * </ul>
	 */
	@Override
	public void configure(Map<String,String> config) {
		// Null when the key is absent; the processors then receive a null address.
		macAddress = config.get("ident");
	}
	
	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public void waitBeforeConnection() throws InterruptedException {
		// nothing to do
	}

	@Override
	public void waitBeforeReader() throws InterruptedException {
		// nothing to do
	}

	public synchronized void setConfiguration(AndConfiguration config) {
		this.configuration = config;
	}

	private class AndServiceWrapper {
		private Signal stopWaitingSignal;
		private ServiceHandle service;

		public AndServiceWrapper(SensorReadingSink reading) throws IOException {
			this.stopWaitingSignal = new Signal();
			AndServiceProvider provider = new AndServiceProvider(new ProcessorFactory(), reading, this.stopWaitingSignal);
			// The same signal goes to the provider and to the service factory, so a reading, a
			// stop or the factory can all wake the listener.
			this.service = serviceFactory.createService(andServiceParameters(), provider, this.stopWaitingSignal);
			log.debug("started A&D access point, PWAccessP");
			log.debug("accepting connections from remote device " + macAddress);
		}

		private Map<String, String> andServiceParameters() {
			Map<String, String> serviceProperties = new HashMap<String, String>();
			serviceProperties.put("name", "PWAccessP");
			serviceProperties.put("protocol", "btspp");
			serviceProperties.put("port", "1101");
			return serviceProperties;
		}

		public void waitForReadingOrInterruption() throws InterruptedException {
			log.debug("waiting for reading...");
			this.stopWaitingSignal.waitForSignal();
			log.debug("acknowledging reception of signal");
		}

		/**
		 * Repeat calls are harmless: the handle is stopped once and only the signal is raised
		 * again.
		 */
		public synchronized void stopService() {
			if (service != null) {
				service.stop();
				log.debug("stopped A&D access point");
				service = null;
			}
			log.debug("raising signal for listener thread to stop waiting for readings");
			stopWaitingSignal.raiseSignal();
		}

	}

	private class ProcessorFactory implements StreamConnectionProcessorFactory {
		ProcessorFactory() {}

		@Override
		public StreamConnectionProcessor createProcessor(SensorReadingSink readings) {
			log.debug("creating stream connection processor to handle request");
			AndAbstractProcessor processor = createAndProcessor(readings);
			// Only the first processor gets the configuration; it is cleared here, so later
			// connections in the same reader receive null until setConfiguration is called again.
			synchronized (AndAbstractReader.this) {
				processor.setConfiguration(AndAbstractReader.this.configuration);
				// TODO This should probably not destroy the configuration
				// (otherwise the next connection will not get the same
				// treatment as the first).
				AndAbstractReader.this.configuration = null;
			}
			return processor;
		}
	}

	/**
	 * Creates the device-specific processor that fills in the given reading sink.
	 */
	abstract protected AndAbstractProcessor createAndProcessor(SensorReadingSink reading);
}
