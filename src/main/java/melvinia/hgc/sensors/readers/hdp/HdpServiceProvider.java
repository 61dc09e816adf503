/*
 * Handles each incoming HDP connection: it builds a processor for the external reading sink, lets
 * it read the streams, and then raises the signal that HdpReader waits on.
 */
package melvinia.hgc.sensors.readers.hdp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.and.StreamConnectionProcessorFactory;
import melvinia.util.concurrency.Signal;
import melvinia.wires.ServiceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdpServiceProvider implements ServiceProvider {
	private static final Logger log = LoggerFactory.getLogger(HdpServiceProvider.class);
	
	private StreamConnectionProcessorFactory processorFactory;
	private SensorReadingSink externalReadingSink;
	private Signal readingReceivedSignal;
	
	public HdpServiceProvider(
			StreamConnectionProcessorFactory processorFactory,
			SensorReadingSink externalReadingSink, 
			Signal readingReceivedSignal) {
		this.processorFactory = processorFactory;
		this.externalReadingSink = externalReadingSink;
		this.readingReceivedSignal = readingReceivedSignal;
	}
	
	public void processConnection(InputStream inputStream,
			OutputStream outputStream, int streamLength) throws IOException {
		log.debug("connection established");		
		// The factory makes a new processor for every connection rather than reusing one.
		processorFactory.createProcessor(externalReadingSink)
			.process(inputStream, outputStream, streamLength);
		// Raised only after process returns; if process throws an IOException, the exception
		// propagates and no signal is raised for that connection.
		readingReceivedSignal.raiseSignal();
	}
}
