/*
 * Handles each connection the service accepts: it has a newly created stream processor read the
 * connection into the external reading sink, then raises the signal that
 * VitaPhone100BTECGReader.listen waits on.
 */
package melvinia.hgc.sensors.readers.vitaphone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.and.StreamConnectionProcessorFactory;
import melvinia.util.concurrency.Signal;
import melvinia.wires.ServiceProvider;
import melvinia.wires.connections.StreamConnectionProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class VitaPhoneECGServiceProvider implements ServiceProvider {
    private static final Logger log = LoggerFactory.getLogger(VitaPhoneECGServiceProvider.class);

    private StreamConnectionProcessorFactory processorFactory;
    private SensorReadingSink externalReadingSink;
    private Signal readingReceivedSignal;

    public VitaPhoneECGServiceProvider(StreamConnectionProcessorFactory processorFactory,
                                       SensorReadingSink externalReadingSink,
                                       Signal readingReceivedSignal) {
        this.processorFactory = processorFactory;
        this.externalReadingSink = externalReadingSink;
        this.readingReceivedSignal = readingReceivedSignal;
    }

    @Override
    public void processConnection(InputStream in, OutputStream out, int timeoutSeconds) throws IOException {
        log.debug("connection established");
        // A new processor is created for every connection, and all of them write to the same
        // external sink.
        StreamConnectionProcessor processor = this.processorFactory.createProcessor(externalReadingSink);
        processor.process(in, out, timeoutSeconds);
        // Raised only after process returns normally; if process throws IOException, this method
        // does not raise the signal, and listen keeps waiting until it is aborted.
        this.readingReceivedSignal.raiseSignal();
    }
}
