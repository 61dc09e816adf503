/*
 * Reads blood pressure over an HDP service. listen starts a connection-oriented service for the
 * device address, blocks until a reading has been processed or the read is aborted, and then stops
 * the service. HdpServiceWrapper owns the running service and a Signal shared with
 * HdpServiceProvider, which raises it after each processed connection. stopService raises the same
 * signal, so abortReading can release a waiting listen. The reader's monitor orders startup,
 * publication of the wrapper and abort, so abortReading finds either no wrapper or one whose
 * service is already running.
 */
package melvinia.hgc.sensors.readers.hdp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import melvinia.hgc.sensors.SensorListener;
import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.AbstractSensorReader;
import melvinia.hgc.sensors.readers.and.StreamConnectionProcessorFactory;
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

public class HdpReader extends AbstractSensorReader {
	private static final Logger log = LoggerFactory.getLogger(HdpReader.class);
	
	/**
	 * Set only while listen runs; abortReading reads it under the same monitor and does nothing
	 * when it is null.
	 */
	private HdpServiceWrapper HdpService;
	private ServiceFactory serviceFactory;
	
	public HdpReader(ConnectionFactory connectionFactory) {			
		super(connectionFactory);
		// Built once per reader and reused by every listen call.
		this.serviceFactory = new ConnectionOrientedServiceFactory(connectionFactory,
				new DefaultThreadFactory(),
				new ServiceConnectionListener.Factory(), 
				new ConnectionOrientedServiceHandle.Factory());
	}
	
	private class HdpServiceWrapper {
		/**
		 * A new Signal comes with each wrapper, and each listen call makes a new wrapper, so a
		 * signal raised during one call cannot release the next.
		 */
		private Signal stopWaitingSignal = new Signal();
		private ServiceHandle service;
		
		public HdpServiceWrapper(SensorReadingSink externalReadingSink)
				throws IOException {
			HdpServiceProvider provider = new HdpServiceProvider(
					new ProcessorFactory(), externalReadingSink, stopWaitingSignal);
			this.service = serviceFactory.createService(
					serviceParameters(), provider, stopWaitingSignal);

			log.debug("started Hdp access point");
		}
		
		private Map<String, String> serviceParameters() {
			Map<String, String> serviceParameters = new HashMap<String, String>();
			serviceParameters.put("serviceName", "HealthDeviceProfile");
			serviceParameters.put("profileType", ConnectionFactory.HEALTH_PROFILE_SOURCE_DATA_TYPE_BP);
			// The host is the device address given by getMacAddress from the base reader.
			serviceParameters.put("host", getMacAddress());
			return serviceParameters;
		}

		public void waitForReadingOrInterruption() throws InterruptedException {
			log.debug("waiting for reading...");
			// Returns when the provider raises the signal after processing a connection, or when
			// stopService raises it on abort or cleanup.
			stopWaitingSignal.waitForSignal();
			log.debug("acknowledging reception of signal");
		}
		
		/**
		 * Can be called more than once: the service is stopped and cleared only on the first call,
		 * but the signal is raised on every call; the lock keeps an abort and listen's cleanup
		 * from stopping the service together.
		 */
		public synchronized void stopService() {
			if (service != null) {
				service.stop();
				log.debug("stopped Hdp access point");
				service = null;
			}
			
			log.debug("raising signal for listener thread to stop waiting for readings");
			stopWaitingSignal.raiseSignal();
		}
	}
		
	private class ProcessorFactory implements StreamConnectionProcessorFactory {
		ProcessorFactory() {}
		
		public StreamConnectionProcessor createProcessor(SensorReadingSink readingSink) {
			log.debug("creating stream connection processor to handle request");
			return createHdpProcessor(readingSink);
		}		
	}
	
	/**
	 * Called once per incoming connection through ProcessorFactory, so each connection gets its
	 * own HdpProcessor.
	 */
	private HdpProcessor createHdpProcessor(SensorReadingSink readingSink) {
		return new HdpProcessor(readingSink);
	}
	
	/**
	 * Starts the Hdp service and blocks until a reading is received
	 * or the reader is aborted, then stops the service.
	 */
	public void listen(SensorReadingSink readingSink,	SensorListener listener)
				throws IOException {
		HdpServiceWrapper hdpService;
		
		// The service is started and published under the lock, so an abort that arrives during
		// startup waits for it and then stops it.
		synchronized (this) {
			hdpService = new HdpServiceWrapper(readingSink);
			this.HdpService = hdpService;
		}
		
		try {
			this.HdpService.waitForReadingOrInterruption();
		} catch (InterruptedException e) {
			log.debug("Hdp reader stopped before obtaining reading");
		} finally {
			// The field is cleared before stopping so that a later abortReading has nothing to
			// stop; stopService then runs on the local reference outside the reader lock.
			synchronized (this) {
				this.HdpService = null;
			}
			
			hdpService.stopService();
		}
	}
	
	/**
	 * With no listen in progress this only logs; otherwise it stops the service and raises the
	 * signal, so the waiting listen returns normally instead of through InterruptedException.
	 */
	@Override
	public synchronized void abortReading() {
		log.debug("aborting Hdp sensor reader");
		if (this.HdpService != null) this.HdpService.stopService();
	}
}
