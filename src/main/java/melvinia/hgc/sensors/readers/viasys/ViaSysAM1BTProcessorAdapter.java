package melvinia.hgc.sensors.readers.viasys;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

/**
 * A <tt>ViaSysAM1BTProcessorAdapter</tt> prepares the input and output streams
 * of a ViaSys AM1+BT device. Use the fluent <tt>Builder</tt> to build an appropriate
 * <tt>ViaSysAM1BTProcessorAdapter</tt>.
 * 
 * @see #create()
 */
public class ViaSysAM1BTProcessorAdapter implements StreamConnectionProcessor {

   private ViaSysAM1BTDeviceAdapterFactory deviceAdapterFactory;
   private ViaSysAM1BTProcessor            processor;

   /**
   * Create a <tt>ViaSysAM1BTProcessorAdapter.Builder</tt> to build a
   * <tt>ViaSysAM1BTProcessorAdapter</tt> by invoking
   * <code><pre>
   * ViaSysAM1BTProcessorAdapter.create()
   *         .usingProcessor(processor)
   *         .usingDeviceAdapterFactory(factory)
   *         .build();
   * </pre></code>
   * 
   * @see Builder#build()
   */
   public static Builder create() {
      return new Builder();
   }

   /**
    * Only reachable through Builder.build(), which guarantees that both fields are non-null.
    */
   private ViaSysAM1BTProcessorAdapter(Builder builder) {
      this.deviceAdapterFactory = builder.deviceAdapterFactory;
      this.processor = builder.processor;
   }

   /**
    * Protected so a subclass can supply its own device adapter without a factory.
    */
   protected ViaSysAM1BTDeviceAdapter createDeviceAdapter(InputStream inputStream,
                                                          OutputStream outputStream) {
      return deviceAdapterFactory.createDeviceAdapter(inputStream, outputStream);
   }

   /**
    * The flags argument is not used; both streams are required to be non-null before a device
    * adapter is created.
    */
   @Override
   public void process(InputStream input, OutputStream output, int flags) throws IOException {
      ValidationUtils.verifyThatArgumentIsNotNull("input stream", input);
      ValidationUtils.verifyThatArgumentIsNotNull("output stream", output);
      // Runs synchronously; any IOException from the exchange propagates to the caller unchanged.
      processor.process(createDeviceAdapter(input, output));
   }

   /**
    * A fluent builder for building a <tt>ViaSysAM1BTProcessorAdapter</tt>. 
    * A builder is initially created by a call to <tt>ViaSysAM1BTProcessorAdapter.create()</tt>,
    * and is used to configure the <tt>ViaSysAM1BTProcessorAdapter</tt> to be built.
    * 
    * @see ViaSysAM1BTProcessorAdapter#create()
    */
   public static class Builder {

      private ViaSysAM1BTDeviceAdapterFactory deviceAdapterFactory;
      private ViaSysAM1BTProcessor            processor;

      /**
       * Private so instances come only from ViaSysAM1BTProcessorAdapter.create().
       */
      private Builder() {
      }

      /**
       * Use the specified <tt>processor</tt>.
       * 
       * @param processor a processor used to get readings from the device.
       * @return this <tt>Builder</tt> instance (fluent builder method).
       * 
       * @throws IllegalArgumentException if the specified 
       * <tt>processor</tt> is <tt>null</tt>.
       */
      public Builder usingProcessor(ViaSysAM1BTProcessor processor) {
         ValidationUtils.verifyThatArgumentIsNotNull("processor", processor);
         this.processor = processor;
         return this;
      }

      /**
       * Use the specified <tt>factory</tt>.
       * 
       * @param factory a factory used to create device adapters.
       * @return this <tt>Builder</tt> instance (fluent builder method).
       * 
       * @throws IllegalArgumentException if the specified 
       * <tt>factory</tt> is <tt>null</tt>.
       */
      public Builder usingDeviceAdapterFactory(ViaSysAM1BTDeviceAdapterFactory factory) {
         ValidationUtils.verifyThatArgumentIsNotNull("device adapter factory", factory);
         this.deviceAdapterFactory = factory;
         return this;
      }

      /**
       * Build a <tt>ViaSysAM1BTProcessorAdapter</tt>.
       * 
       * @return a new <tt>ViaSysAM1BTProcessorAdapter</tt> instance 
       * configured with this builder.
       * 
       * @throws IllegalStateException if usingProcessor is not 
       * called before build is called.
       * @throws IllegalStateException if usingDeviceAdapterFactory is not called
       * before build is called.
       */
      public ViaSysAM1BTProcessorAdapter build() {
         // Checked here because the setters cannot tell whether they were ever called.
         if (processor == null) {
            throw new IllegalStateException("usingProcessor must be called first");
         }
         if (deviceAdapterFactory == null) {
            throw new IllegalStateException("usingDeviceAdapterFactory must be called first");
         }
         return new ViaSysAM1BTProcessorAdapter(this);
      }
   }
}
