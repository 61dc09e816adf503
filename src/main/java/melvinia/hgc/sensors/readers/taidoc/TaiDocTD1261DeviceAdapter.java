package melvinia.hgc.sensors.readers.taidoc;

import java.io.IOException;
import java.util.Calendar;

import melvinia.hgc.sensors.readers.taidoc.internal.TaiDocDataDecoder;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

/**
 * An interface to a TaiDoc TD-1261 Thermometer device.
 */
public class TaiDocTD1261DeviceAdapter {

  private TaiDocTD1261LinkLayerAdapter link;

  private TaiDocTD1261CommandFactory commands;
  
  private TaiDocDataDecoder dataDecoder;

  /**
   * Constructor.
   * 
   * @param linkAdapter
   * The link layer adapter used to talk to the device.
   * @param commands
   * The factory that creates the commands.
   */
  public TaiDocTD1261DeviceAdapter(TaiDocTD1261LinkLayerAdapter linkAdapter,
                                   TaiDocTD1261CommandFactory commands) {
    // The command factory is not checked, so a null one fails only on the first send.
    ValidationUtils.verifyThatArgumentIsNotNull("link layer adapter", linkAdapter);

    link = linkAdapter;
    this.commands = commands;
    // One decoder is reused for every response, so getReading reflects what earlier responses left
    // in it.
    this.dataDecoder = new TaiDocDataDecoder();
  }

  /**
   * Send a command to the TaiDoc TD-1261 Thermometer.
   * 
   * @param command
   * The command code.
   * @throws java.io.IOException
   */
  public void sendCommand(byte command) throws IOException {
    link.send(commands.getCommand(command));
  }


  /**
   * Wait for the TaiDoc TD-1261 Thermometer to respond.
   * 
   * @throws java.io.IOException
   * @throws InterruptedException
   */
  public void waitForResponse() throws IOException, InterruptedException {
    try {
      // A never-expiring timeout cannot raise TimeoutException, so one here is treated as a
      // program error.
      waitForResponse(Timeout.never());
    } catch (TimeoutException temp) {
      throw new RuntimeException("timeout reported unexpectedly");
    }
  }

  /**
   * Wait for the TaiDoc TD-1261 Thermometer device to respond.
   * 
   * @param timeout
   * The maximum amount of time to wait for the response.
   * @throws java.io.IOException
   * If there was an I/O error receiving the response.
   * @throws InterruptedException
   * If the current thread is interrupted while waiting for the response.
   * @throws TimeoutException
   * If a response was not received before the supplied timeout expired.
   */
  public void waitForResponse(Timeout timeout) throws IOException,
                                                      InterruptedException,
                                                      TimeoutException {
    ValidationUtils.verifyThatArgumentIsNotNull("timeout", timeout);
    // Blocks until the decoder reports a complete response.
    link.getResponse(dataDecoder, timeout);
  }
  
  /**
   * Get reading.
   *
   * @return the reading.
   */
  public TaiDocThermometerReading getReading() {
    // Builds a new reading from the decoder's current values on each call.
    return new TaiDocThermometerReading(dataDecoder.getReadingDate(), 
                                        dataDecoder.getPatientTemp(),
                                        dataDecoder.getAmbientTemp());
  }

  /**
   * Get device date.
   *
   * @return the device date.
   */
  public Calendar getDeviceDate() {
    return dataDecoder.getDeviceDate();
  }

}
