/*
 * Bridges a generic stream connection to Vitalograph processing. Each call to process creates a
 * fresh device adapter over that connection's streams through the configured factory, then hands
 * it to the shared processor. Instances come only from the Builder. The Builder refuses to build
 * until both a processor and a device adapter factory have been supplied.
 */
package melvinia.hgc.sensors.readers.vitalograph;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

public class VitalographLMBTProcessorAdapter implements StreamConnectionProcessor {

    private VitalographLMBTDeviceAdapterFactory deviceAdapterFactory;

    private VitalographLMBTProcessor processor;
    
    public static Builder create() {
        return new Builder();
    }
    
    private VitalographLMBTProcessorAdapter(Builder builder) {
        this.deviceAdapterFactory = builder.deviceAdapterFactory;
        this.processor = builder.processor;
    }

    /**
     * Delegates to the factory given to the builder, so each connection gets its own adapter and
     * decoder.
     */
    protected VitalographLMBTDeviceAdapter createDeviceAdapter(InputStream in, OutputStream out) {
        return deviceAdapterFactory.createDeviceAdapter(in, out);
    }
    
    @Override
    public void process(InputStream in, OutputStream out, int clientChannelNumber)
            throws IOException {

        ValidationUtils.verifyThatArgumentIsNotNull("input stream", in);
        ValidationUtils.verifyThatArgumentIsNotNull("output stream", out);
        
        processor.process(createDeviceAdapter(in, out));
    }
    
    public static class Builder {
        
        private VitalographLMBTDeviceAdapterFactory deviceAdapterFactory;
        
        private VitalographLMBTProcessor processor;
        
        /**
         * Private, so a builder can only be obtained through create().
         */
        private Builder() {
        }
        
        public Builder usingProcessor(VitalographLMBTProcessor processor) {
            ValidationUtils.verifyThatArgumentIsNotNull("processor", processor);
            this.processor = processor;
            return this;
        }
        
        public Builder usingDeviceAdapterFactory(VitalographLMBTDeviceAdapterFactory deviceAdapterFactory) {
            ValidationUtils.verifyThatArgumentIsNotNull("device adapter factory", deviceAdapterFactory);
           this.deviceAdapterFactory = deviceAdapterFactory;
           return this;
        }

        /**
         * Each setter already rejects null, so these checks only catch a setter that was never
         * called.
         */
        public VitalographLMBTProcessorAdapter build() {
            
            if (processor == null)
                throw new IllegalStateException("usingProcessor must be called first");
            if (deviceAdapterFactory == null)
                throw new IllegalStateException("usingDeviceAdapterFactory must be called first");
            
            return new VitalographLMBTProcessorAdapter(this);
        }
    }

}
