package melvinia.hgc.sensors.readers.taidoc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import melvinia.hgc.sensors.readers.taidoc.internal.TaiDocDataDecoder;
import melvinia.hgc.sensors.readers.taidoc.internal.TaiDocUtils;
import melvinia.hgc.sensors.readers.util.ByteUtils;
import melvinia.hgc.sensors.readers.util.TimeoutInputStream;
import melvinia.util.ValidationUtils;
import melvinia.util.concurrency.Timeout;
import melvinia.util.concurrency.TimeoutException;

public class TaiDocTD1261LinkLayerAdapter {

  private static final Timeout.Builder ACKNOWLEDGEMENT_TIMEOUT = Timeout.create().expiresInMillis(5000L);

  private OutputStream out;
  private TimeoutInputStream in;

  /**
   * Constructor.
   * 
   * @param in
   * The stream from which data is read from the device.
   * @param out
   * The stream to which data is written to the device.
   */
  public TaiDocTD1261LinkLayerAdapter(TimeoutInputStream in,
                                      OutputStream out) {
    ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
    ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);
    this.in = in;
    this.out = out;
  }

  /**
   * Sends a command, followed by its checksum.
   * 
   * @param command
   * The command to be sent.
   * @throws java.io.IOException
   * If there is an I/O error sending the command.
   */
  public void send(TaiDocTD1261Command command) throws IOException {
    // Initial capacity is the eight-byte message size; the stream grows if arguments are longer.
    ByteArrayOutputStream baosMessage = new ByteArrayOutputStream(TaiDocTD1261Constants.DATA_SIZE);

    byte[] message;

    baosMessage.write(command.getStartByte());
    baosMessage.write(command.getCmdCode());
    baosMessage.write(command.getArguments());
    baosMessage.write(command.getEndByte());
    
    // The checksum is taken over the seven bytes written so far, before it is appended.
    byte[] msg = baosMessage.toByteArray();
    baosMessage.write(TaiDocUtils.checkSum(msg));

    message = baosMessage.toByteArray();

    out.write(message);
    out.flush();
  }

  /**
   * Gets a response from the device.
   * 
   * @param dataLinkDecoder
   * The data link decoder that handles the incoming data.
   * @param socketTimeout
   * The timeout to use when reading from the device.
   */
  public void getResponse(TaiDocDataDecoder dataLinkDecoder, Timeout socketTimeout) throws IOException,
                                                                                 InterruptedException,
                                                                                 TimeoutException {
    try {
      // Clears state left by the previous response before reading new bytes.
      dataLinkDecoder.reset();
      
      while (!dataLinkDecoder.hasData()) {
        // Each read uses the same timeout, so it bounds waiting between bytes.
        dataLinkDecoder.processByte(ByteUtils.toByte(in.read(socketTimeout)));
      }

    } catch (InterruptedIOException ex) {
      // An interrupted read is reported as a thread interruption so callers handle both alike.
      throw new InterruptedException(ex.getMessage());
    }
  }
}
