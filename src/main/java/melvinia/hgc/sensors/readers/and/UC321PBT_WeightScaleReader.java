/*
 * Reader that gives each incoming scale connection a UC321PBT_Processor built with the configured
 * ident MAC address, so only device type 321 is accepted.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.wires.ConnectionFactory;

public class UC321PBT_WeightScaleReader extends AndAbstractReader {

	public UC321PBT_WeightScaleReader(ConnectionFactory connectionFactory) {
		super(connectionFactory);
	}
	
	@Override
	protected AndAbstractProcessor createAndProcessor(SensorReadingSink reading) {
		return new UC321PBT_Processor(getMacAddress(), reading);
	}

}
