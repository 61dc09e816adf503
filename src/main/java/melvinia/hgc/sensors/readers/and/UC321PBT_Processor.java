/*
 * Weight processor that accepts only device type 321; the weight text comes from bytes 4 to 9 and
 * the unit from bytes 10 and 11.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;

public class UC321PBT_Processor extends AndAbstractWeightProcessor {
    private static final short DEVICE_TYPE = 321;

    public UC321PBT_Processor(String macAddress, SensorReadingSink reading) {
        super(macAddress, reading);
    }

    @Override
    protected boolean checkDeviceType(int deviceType) {
        return (deviceType == DEVICE_TYPE);
    }
}
