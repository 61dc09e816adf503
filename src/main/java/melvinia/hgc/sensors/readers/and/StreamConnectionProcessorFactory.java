package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.wires.connections.StreamConnectionProcessor;

/**
 * A factory to create stream connection processors that will handle actions
 * specific to this protocol.
 */
public interface StreamConnectionProcessorFactory {
	/**
	 * Each call yields a processor that writes into the given sink and not into the reader's sink.
	 */
	StreamConnectionProcessor createProcessor(SensorReadingSink readings);
}
