/*
 * Connects a stream connection to the CHI-100 reading logic. For each connection, process checks
 * the two streams, asks the factory for a new device adapter around them and passes that adapter
 * to a single shared CmateH_CHI_100_Processor. Instances are built only through the nested
 * Builder, which requires a processor and a factory.
 */
package melvinia.hgc.sensors.readers.revlis;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import melvinia.hgc.sensors.SensorListener;
import melvinia.util.ValidationUtils;
import melvinia.wires.connections.StreamConnectionProcessor;

public class CmateH_CHI_100_ProcessorAdapter implements StreamConnectionProcessor {
	
	/**
	 * The only way to obtain a Builder, because its constructor is private.
	 */
	public static Builder create () {
		return new Builder();
	}
	
	
	private CmateH_CHI_100_DeviceAdapterFactory deviceAdapterFactory;
	
	private CmateH_CHI_100_Processor processor;
	private SensorListener listener;
	
	
	private CmateH_CHI_100_ProcessorAdapter(Builder builder) {
		
		this.deviceAdapterFactory = builder.deviceAdapterFactory;
		this.processor = builder.processor;
		this.listener = builder.listener;
	}
	
	/**
	 * Protected so that a subclass can supply its own adapter; by default the configured factory
	 * builds it and receives the listener, which may be null.
	 */
	protected CmateH_CHI_100_DeviceAdapter createDeviceAdapter(final InputStream inputStream, final OutputStream outputStream, final SensorListener listener) {
		
		return this.deviceAdapterFactory.createDeviceAdapter(inputStream, outputStream, listener);
	}


	/**
	 * A new device adapter is created for every connection, while the processor and its sink are
	 * reused across connections.
	 */
	@Override
	public void process(final InputStream inputStream, final OutputStream outputStream, final int connectionId) throws IOException {
		
		ValidationUtils.verifyThatArgumentIsNotNull("input stream", inputStream);
		ValidationUtils.verifyThatArgumentIsNotNull("output stream", outputStream);
		
		final CmateH_CHI_100_DeviceAdapter deviceAdapter = this.createDeviceAdapter(inputStream, outputStream, this.listener);
		
		this.processor.process(deviceAdapter);
	}
	
	
	public static class Builder {
		
		private CmateH_CHI_100_DeviceAdapterFactory deviceAdapterFactory;
		
		private CmateH_CHI_100_Processor processor;
		private SensorListener listener;
		
		
		private Builder() {
			
		}
		
		public Builder usingProcessor(final CmateH_CHI_100_Processor processor) {
			
			ValidationUtils.verifyThatArgumentIsNotNull("processor", processor);
			
			this.processor = processor;
			return this;
		}
		
		public Builder usingListener(final SensorListener listener) {
			
			ValidationUtils.verifyThatArgumentIsNotNull("listener", listener);
			
			this.listener = listener;
			return this;
		}
		
		public Builder usingDeviceAdapterFactory(final CmateH_CHI_100_DeviceAdapterFactory deviceAdapterFactory) {
			
			ValidationUtils.verifyThatArgumentIsNotNull("device adapter factory", deviceAdapterFactory);
			
			this.deviceAdapterFactory = deviceAdapterFactory;
			return this;
		}
		
		/**
		 * The processor and the factory must both be set before build, or it throws
		 * IllegalStateException. The listener is optional and stays null if usingListener was
		 * never called.
		 */
		public CmateH_CHI_100_ProcessorAdapter build() {
			
			if (this.processor == null) {
				throw new IllegalStateException("usingProcessor must be called first");
			}
			
			if (this.deviceAdapterFactory == null) {
				throw new IllegalStateException("usingDeviceAdapterFactory must be called first");
			}
			
			return new CmateH_CHI_100_ProcessorAdapter(this);
		}
	}
}
