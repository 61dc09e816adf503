package melvinia.hgc.sensors.readers.omron;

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

public class Omron708BTReader extends AbstractSensorReader {

  private static final Logger log =
      LoggerFactory.getLogger(Omron708BTReader.class);

  /** wrapper around the currently active service instance */
  private OmronServiceWrapper omronService;

  /** the object used to create new Bluetooth services for this reader */
  private ServiceFactory serviceFactory;

  public Omron708BTReader(ConnectionFactory connectionFactory) {
    super(connectionFactory);
    // factory used by the service wrappers to create the Bluetooth services
    serviceFactory =
        new ConnectionOrientedServiceFactory(connectionFactory,
            new DefaultThreadFactory(), new ServiceConnectionListener.Factory(),
            new ConnectionOrientedServiceHandle.Factory());
  }
  
  // creates an Omron stream connection processor
  private Omron708BTProcessor createOmronProcessor(SensorReadingSink readingSink) {
    return new Omron708BTProcessor(readingSink);
  }
  
  @Override
  public void listen(SensorReadingSink readingSink, SensorListener listener) throws IOException {
    final OmronServiceWrapper wrapper =
        new OmronServiceWrapper(readingSink);
    // The wrapper is published under the reader's lock so abortReading, which holds the same lock,
    // can stop it from another thread.
    synchronized (this) {
      // make available to be able to stop service
      // from different thread if necessary:
      omronService = wrapper;
    }
    try {
      // wait for results, service will signal to this thread through
      // 'stopWaitingSignal' when a reading has been processed
      wrapper.waitForReadingOrInterruption();
    } catch (InterruptedException e) {
      log.debug("Omron reader stopped before obtaining reading");
    } finally {
      synchronized (this) {
        // The field is cleared before the service is stopped, so a late abortReading finds nothing
        // to stop. stopService also tolerates being called twice.
        omronService = null;
      }
      wrapper.stopService();
    }
  }      
  
  @Override
  public synchronized void abortReading() {
    log.debug("aborting Omron sensor reader");
    // When no listen call is active this does nothing.
    if (omronService != null) {
      omronService.stopService();
    }
  }

  /**
   * Wrapper around OMRON service thread for handling the creation/removal of
   * the actual service thread and to manage notification back to the
   * {@link Omron708BTReader} reader listening for the sensor reading.
   */
  private class OmronServiceWrapper {

    /** the service provider for the started service */
    private ServiceHandle service;

    /**
     * the signal used by the service to notify the listening {@link Omron708BTReader}
     * instance that the Omron blood pressure reading
     * session has been terminated
     */
    private Signal stopWaitingSignal = new Signal();

    public OmronServiceWrapper(SensorReadingSink readingSink) throws IOException {
      Omron708BTServiceProvider serviceProvider =
          new Omron708BTServiceProvider(new ProcessorFactory(), readingSink,
              stopWaitingSignal);
      // The same signal is handed to the service factory and to the provider, so either of them
      // can wake the waiting listener.
      service = serviceFactory.createService(serviceParameters(), serviceProvider, stopWaitingSignal);
      log.debug("started Omron access point");
    }

    private Map<String, String> serviceParameters() {
      Map<String, String> serviceParams = new HashMap<String, String>();
      serviceParams.put("protocol", "btspp");
      // The port value is the Serial Port Profile service UUID written without dashes.
      serviceParams.put("port", "0000110100001000800000805f9b34fb");
      return serviceParams;
    }

    /**
     * Wait for stop signal obtained from the started service when the active
     * Omron reading session has ended.
     */
    public void waitForReadingOrInterruption() throws InterruptedException {
      log.debug("waiting for reading...");
      stopWaitingSignal.waitForSignal();
      log.debug("acknowledging reception of signal");
    }

    /**
     * Stop the Omron service.
     */
    public synchronized void stopService() {
      // Setting the handle to null makes repeated stop calls harmless. The signal is still raised
      // on every call so that a waiting listener is always released.
      if (service != null) {
        service.stop();
        log.debug("stopped Omron access point");
        service = null;
      }
      log.debug("raising signal for listener thread to stop waiting for readings");
      stopWaitingSignal.raiseSignal();
    }

  } // end of OmronServiceWrapper

  /**
   * The factory producing stream connection processor for Omron.
   */
  private class ProcessorFactory implements StreamConnectionProcessorFactory {

    ProcessorFactory() {}

    @Override
    public StreamConnectionProcessor createProcessor(SensorReadingSink readingSink) {
      log.debug("creating stream connection processor to handle request");
      return createOmronProcessor(readingSink);
    }

  }

} // end of class Omron708BTReader
