/*
 * Blood-pressure processor bound to the MAC address given at construction, accepting only data
 * that reports device type 767.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;

public class UA767PBT_Processor extends AndAbstractBloodPressureProcessor {
    private static final short DEVICE_TYPE = 767;

    public UA767PBT_Processor(String macAddress, SensorReadingSink readingSink) {
        super(macAddress, readingSink);
    }

    /**
     * Types 768 and 769 are rejected here.
     */
    @Override
    protected boolean checkDeviceType(int deviceType) {
        return (deviceType == DEVICE_TYPE);
    }
}
