/*
 * Reader that serves the A&D Bluetooth service and hands each connection to a
 * UA767CiPBT_Processor, so device types 767 to 769 are accepted.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.wires.ConnectionFactory;

public class UA767PBTCI_BloodPressureReader extends AndAbstractReader {

	public UA767PBTCI_BloodPressureReader(ConnectionFactory connectionFactory) {
		super(connectionFactory);
	}

	@Override
	protected AndAbstractProcessor createAndProcessor(SensorReadingSink reading) {
		return new UA767CiPBT_Processor(getMacAddress(), reading);
	}
	
}
