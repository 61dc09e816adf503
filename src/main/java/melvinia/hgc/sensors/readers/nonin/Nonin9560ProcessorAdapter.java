/*
 * Bridges a stream connection to a Nonin9560Processor: each process call turns the connection's
 * streams into a device adapter through the configured factory and hands it to the processor,
 * which runs the device exchange. Instances come only from the Builder, whose build requires both
 * the processor and the factory, so neither field is null after construction. The trailing int
 * argument of process is ignored.
 */
package melvinia.hgc.sensors.readers.nonin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

/**
 * A processor of an IO stream connection that communicates with a Nonin 9560
 * device by creating a device adapter for the streams and handing it to a
 * {@link Nonin9560Processor}.
 */
public class Nonin9560ProcessorAdapter implements StreamConnectionProcessor {

    private Nonin9560DeviceAdapterFactory deviceAdapterFactory;
    private Nonin9560Processor processor;

    public static Builder create() {
        return new Builder();
    }

    private Nonin9560ProcessorAdapter(Builder builder) {
        this.deviceAdapterFactory = builder.deviceAdapterFactory;
        this.processor = builder.processor;
    }

    /**
     * Protected and non-final so a subclass can supply its own adapter; the default delegates to
     * the builder's factory.
     */
    protected Nonin9560DeviceAdapter createDeviceAdapter(InputStream in, OutputStream out) {
        return deviceAdapterFactory.createDeviceAdapter(in, out);
    }

    @Override
    public void process(InputStream in, OutputStream out, int ignored) throws IOException {
        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);

        // The adapter is created on every call from these streams; I/O failures raised by the
        // processor propagate to the caller.
        processor.process(createDeviceAdapter(in, out));
    }

    public static class Builder {
        private Nonin9560DeviceAdapterFactory deviceAdapterFactory;
        private Nonin9560Processor processor;

        private Builder() {
        }

        public Builder usingProcessor(Nonin9560Processor processor) {
            ValidationUtils.verifyThatArgumentIsNotNull("processor", processor);

            this.processor = processor;
            return this;
        }

        public Builder usingDeviceAdapterFactory(Nonin9560DeviceAdapterFactory deviceAdapterFactory) {
            ValidationUtils.verifyThatArgumentIsNotNull("device adapter factory", deviceAdapterFactory);

            this.deviceAdapterFactory = deviceAdapterFactory;
            return this;
        }

        /**
         * Both setters must have run, because the constructor copies the fields unchecked and
         * process would otherwise hit a null reference.
         */
        public Nonin9560ProcessorAdapter build() {
            if (processor == null) {
                throw new IllegalStateException("usingProcessor must be called first");
            }

            if (deviceAdapterFactory == null) {
                throw new IllegalStateException("usingDeviceAdapterFactory must be called first");
            }

            return new Nonin9560ProcessorAdapter(this);
        }
    }
}
