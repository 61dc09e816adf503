/*
 * Weight processor that accepts device types 321, 322 and 323, so it also takes the 321 reports a
 * UC321PBT_Processor accepts.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;

public class UC351PBT_Processor extends AndAbstractWeightProcessor {
    private static final short DEVICE_TYPE = 321;
    private static final short DEVICE_TYPE_LONG_USER_ID = 323;
    private static final short DEVICE_TYPE_SHORT_USER_ID = 322;

    public UC351PBT_Processor(String macAddress, SensorReadingSink reading) {
        super(macAddress, reading);
    }

    /**
     * Any type outside 321, 322 and 323 returns false.
     */
    @Override
    protected boolean checkDeviceType(int deviceType) {
        return (deviceType == DEVICE_TYPE || deviceType == DEVICE_TYPE_SHORT_USER_ID || deviceType == DEVICE_TYPE_LONG_USER_ID);
    }
}
