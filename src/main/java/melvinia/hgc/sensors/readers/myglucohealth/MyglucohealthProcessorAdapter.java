/*
 * Implements the connection layer's stream processor by building a device adapter from the
 * connection's streams and handing it to the glucose record processor. Instances are made only
 * through the Builder, which requires both a processor and a device adapter factory before build
 * succeeds. Each process call makes a new device adapter from the factory, so no link state
 * carries over from one connection to the next. The processor, and its sink, is shared by every
 * call on the same instance.
 */
package melvinia.hgc.sensors.readers.myglucohealth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

public class MyglucohealthProcessorAdapter implements StreamConnectionProcessor {

    private MyglucohealthDeviceAdapterFactory deviceAdapterFactory;
    private MyglucohealthProcessor processor;

    public static Builder create() {
        return new Builder();
    }

    private MyglucohealthProcessorAdapter(Builder builder) {
        this.deviceAdapterFactory = builder.deviceAdapterFactory;
        this.processor = builder.processor;
    }

    /**
     * This is protected so that a subclass can supply its own device adapter for the given
     * streams.
     */
    protected MyglucohealthDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out) {
        return this.deviceAdapterFactory.createDeviceAdapter(in, out);
    }

    public void process(InputStream inputStream, OutputStream outputStream, int timeout)
            throws IOException {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", inputStream);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", outputStream);
        MyglucohealthDeviceAdapter deviceAdapter = createDeviceAdapter(inputStream, outputStream);
        // IOException from the processor propagates to the connection layer unchanged.
        this.processor.process(deviceAdapter);

    }

    public static class Builder {

        private MyglucohealthDeviceAdapterFactory deviceAdapterFactory;
        private MyglucohealthProcessor processor;

        private Builder() {
            super();
        }

        /**
         * Rejects null at once, so build only has to check that this was called.
         */
        public Builder usingProcessor(MyglucohealthProcessor processor) {
            ValidationUtils.verifyThatArgumentIsNotNull("processor", processor);
            this.processor = processor;
            return this;
        }

        public Builder usingDeviceAdapterFactory(MyglucohealthDeviceAdapterFactory deviceAdapterFactory) {
            ValidationUtils.verifyThatArgumentIsNotNull("device adapter factory", deviceAdapterFactory);
            this.deviceAdapterFactory = deviceAdapterFactory;
            return this;
        }

        /**
         * Checking here means a half-configured adapter never reaches process with a null
         * processor or factory.
         */
        public MyglucohealthProcessorAdapter build() {
            if (this.processor == null) {
                throw new IllegalStateException("usingProcessor must be called first");
            }
            if (this.deviceAdapterFactory == null) {
                throw new IllegalStateException("usingDeviceAdapterFactory must be called first");
            }
            return new MyglucohealthProcessorAdapter(this);
        }
    }
}
