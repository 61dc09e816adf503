/*
 * Reader that hands each incoming connection to a UC351PBT_Processor with the configured MAC
 * address, accepting device types 321, 322 and 323.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.wires.ConnectionFactory;

public class UC351PBT_WeightScaleReader extends AndAbstractReader {

	public UC351PBT_WeightScaleReader(ConnectionFactory connectionFactory) {
		super(connectionFactory);
	}
	
	@Override
	protected AndAbstractProcessor createAndProcessor(SensorReadingSink reading) {
		return new UC351PBT_Processor(getMacAddress(), reading);
	}

}
