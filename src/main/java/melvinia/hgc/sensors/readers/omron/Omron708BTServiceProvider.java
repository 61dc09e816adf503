package melvinia.hgc.sensors.readers.omron;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.hgc.sensors.readers.and.StreamConnectionProcessorFactory;
import melvinia.util.concurrency.Signal;
import melvinia.wires.ServiceProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ServiceProvider} that acts as a wrapper around a
 * {@link StreamConnectionProcessorFactory} that creates new stream-oriented
 * processors for managing client connection requests received by the service.
 * 
 * <p>
 * The service provider has a reference to a {@link SensorReadingSink} where received
 * sensors readings will be added, as well as a {@link Signal} that needs to be
 * raised once a reading has been handled, regardless of whether the reading
 * was successful or not. (This signal is used to allow the service managing
 * this service provider to safely shut down this service once a reading
 * has been obtained.)
 * </p>
 */
public class Omron708BTServiceProvider implements ServiceProvider {

  private static final Logger log = 
      LoggerFactory.getLogger(Omron708BTServiceProvider.class);

  /** the processor factory producing processors to manage connections */
  private StreamConnectionProcessorFactory processorFactory;
  
  /** reading sink where sensor readings will be stored */
  private SensorReadingSink externalReadingSink;

  /** used to notify the managing service that a reading has been handled */
  private Signal readingReceivedSignal;
  
  /**
   * Create a Omron Blood Pressure sensor reading service provider for the
   * specified connection-oriented service.
   * 
   * @param processorFactory the processor factory producing processors to
   *        manage incoming connections to the service.
   * @param externalReadingSink where the sensor reading obtained from the
   *        Omron device will be stored.
   * @param readingReceivedSignal raised when a reading has been received by
   *        the service, whether or not it was successful.
   */
  public Omron708BTServiceProvider(StreamConnectionProcessorFactory processorFactory,
      SensorReadingSink externalReadingSink,
      Signal readingReceivedSignal) {
    this.processorFactory = processorFactory;
    this.externalReadingSink = externalReadingSink;
    this.readingReceivedSignal = readingReceivedSignal;
  }
  
  public void processConnection(InputStream in, OutputStream out, int maxSize)
      throws IOException {
    log.debug("connection established");
    // delegate control of connection to newly
    // created connection stream processor:
    try {
      processorFactory.createProcessor(externalReadingSink).process(in, out, maxSize);
    } finally {
      // raise signal to show that we are done handling
      // the reading (successfully or unsuccessfully)
      readingReceivedSignal.raiseSignal();
    }
    
  }

}
