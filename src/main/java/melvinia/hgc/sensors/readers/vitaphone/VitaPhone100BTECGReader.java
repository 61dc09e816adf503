/*
 * Reads ECG data from a VitaPhone 100BT device by opening a btspp service named VITAPHONE and
 * waiting for the device to connect. listen builds a VitaPhoneServiceWrapper, which starts the
 * service with a VitaPhoneECGServiceProvider. For each connection, that provider gets a
 * VitaPhoneECGProcessor through the inner ProcessorFactory and raises a Signal shared with the
 * wrapper once the stream has been processed. listen blocks on that Signal. abortReading, called
 * from another thread, stops the service and raises the same Signal, so listen returns in either
 * case. The current wrapper is shared between the two methods under the reader's lock.
 */
package melvinia.hgc.sensors.readers.vitaphone;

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

public class VitaPhone100BTECGReader extends AbstractSensorReader {

    private static final Logger log = LoggerFactory.getLogger(VitaPhone100BTECGReader.class);
    /**
     * Holds a wrapper only while listen is running, guarded by this reader's lock; it is null
     * otherwise, and abortReading then does nothing.
     */
    private VitaPhoneServiceWrapper vitaPhoneService;
    /**
     * Built once in the constructor and used by every wrapper to start its service.
     */
    private ServiceFactory serviceFactory;



    /**
     * Gives each incoming connection a new VitaPhoneECGProcessor bound to the sink passed in.
     */
    private class ProcessorFactory implements StreamConnectionProcessorFactory {

        ProcessorFactory() {
        }

        @Override
        public StreamConnectionProcessor createProcessor(SensorReadingSink sensorReadingSink) {
            log.debug("creating stream connection processor to handle request");
            return createECGProcessor(sensorReadingSink);
        }
    }

    public VitaPhone100BTECGReader(ConnectionFactory connectionFactory) {
        super(connectionFactory);
        this.serviceFactory =
                new ConnectionOrientedServiceFactory(
                        connectionFactory,
                        new DefaultThreadFactory(),
                        new ServiceConnectionListener.Factory(),
                        new ConnectionOrientedServiceHandle.Factory());
    }

    private VitaPhoneECGProcessor createECGProcessor(SensorReadingSink readingSink) {
        return new VitaPhoneECGProcessor(readingSink);
    }

    @Override
    public void listen(SensorReadingSink readingSink, SensorListener listener) throws IOException {
        // The service is started inside the wrapper constructor before the wrapper is published.
        // abortReading therefore only ever sees a started service. If starting throws IOException,
        // listen fails without publishing anything.
        VitaPhoneServiceWrapper wrapper = new VitaPhoneServiceWrapper(readingSink);
        synchronized(this) {
            this.vitaPhoneService = wrapper;
        }

        try {
            // Blocks until the provider raises the signal after processing a connection, or until
            // abortReading or stopService raises it.
            vitaPhoneService.waitForReadingOrInterruption();
        } catch (InterruptedException ie) {
            log.debug("Vitaphone reader stopped before obtaining reading");
        } finally {
            // The field is cleared first, so an abortReading that arrives later does not reach
            // this wrapper. stopService then stops the service and raises the signal on every exit
            // path.
            synchronized (this) {
                this.vitaPhoneService = null;
            }

            log.debug("!!!LISTEN ABORTED!!!");
            wrapper.stopService();
        }
    }

    @Override
    public synchronized void abortReading() {
        log.debug("aborting VitaPhone 100BT ECG sensor reader");
        if (vitaPhoneService != null) {
            this.vitaPhoneService.stopService();
        }
    }

    @Override
    public void waitBeforeReader() throws InterruptedException {
        // A fixed two-second pause.
        Thread.sleep(2000);
    }

    private class VitaPhoneServiceWrapper {
        /**
         * The same signal is handed to the service provider and to createService, and listen waits
         * on it.
         */
        private Signal stopWaitingSignal;
        private ServiceHandle service;

        public VitaPhoneServiceWrapper(SensorReadingSink readingSink) throws IOException {
            this.stopWaitingSignal = new Signal();
            VitaPhoneECGServiceProvider serviceProvider =
                    new VitaPhoneECGServiceProvider(new ProcessorFactory(),
                            readingSink,
                            stopWaitingSignal);
            this.service =
                    serviceFactory.createService(serviceParameters(),
                            serviceProvider,
                            stopWaitingSignal);
            log.debug("started VitaPhone access point, VITAPHONE");
        }

        private Map<String, String> serviceParameters() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", "VITAPHONE");
            params.put("protocol", "btspp");
            params.put("port", "0000110100001000800000805f9b34fb");
            return params;
        }

        public void waitForReadingOrInterruption() throws InterruptedException {
            log.debug("waiting for reading...");
            this.stopWaitingSignal.waitForSignal();

            log.debug("acknowledging reception of signal");
        }


        /**
         * Because service is set to null after stopping, repeated calls from listen and
         * abortReading stop the service only once. Every call still raises the signal.
         */
        public synchronized void stopService() {
            if (service != null) {
                service.stop();
                log.debug("stopped VitaPhone access point");
                service = null;
            }
            log.debug("raising signal for listener thread to stop waiting for readings");
            stopWaitingSignal.raiseSignal();
        }
    }
}
