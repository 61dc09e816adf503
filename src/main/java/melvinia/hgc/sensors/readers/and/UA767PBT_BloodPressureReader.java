/*
 * Reader whose connections are each handled by a UA767PBT_Processor, so only device type 767 is
 * accepted, not the 768 and 769 variants.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;
import melvinia.wires.ConnectionFactory;

public class UA767PBT_BloodPressureReader extends AndAbstractReader {

    public UA767PBT_BloodPressureReader(ConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    @Override
    protected AndAbstractProcessor createAndProcessor(SensorReadingSink reading) {
        return new UA767PBT_Processor(getMacAddress(), reading);
    }

}
