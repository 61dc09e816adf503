/*
 * Reader that behaves like the UC351PBT reader: each connection gets a UC351PBT_Processor, so
 * device types 321 to 323 are accepted.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.wires.ConnectionFactory;

public class UC355PBT_WeightScaleReader extends AndAbstractReader {

	public UC355PBT_WeightScaleReader(ConnectionFactory connectionFactory) {
		super(connectionFactory);
	}
	
	@Override
	protected AndAbstractProcessor createAndProcessor(SensorReadingSink reading) {
		return new UC351PBT_Processor(getMacAddress(), reading);
	}

}
