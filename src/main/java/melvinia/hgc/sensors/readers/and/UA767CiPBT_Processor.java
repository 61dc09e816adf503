/*
 * Blood-pressure processor that accepts data whose reported device type is 767, 768 or 769;
 * UA767PBTCI_BloodPressureReader creates one for each incoming connection.
 */
package melvinia.hgc.sensors.readers.and;

import melvinia.hgc.sensors.SensorReadingSink;

public class UA767CiPBT_Processor extends AndAbstractBloodPressureProcessor {
    private static final short DEVICE_TYPE = 767;
    private static final short DEVICE_TYPE_LONG_USER_ID = 769;
    private static final short DEVICE_TYPE_SHORT_USER_ID = 768;

    public UA767CiPBT_Processor(String macAddress, SensorReadingSink reading) {
        super(macAddress, reading);
    }

    /**
     * Any other type, such as 321 from a weight scale, makes this return false.
     */
    @Override
    protected boolean checkDeviceType(int deviceType) {
        // Accepts 767, 768 and 769, the plain, short and long user-id variants.
        return (deviceType == DEVICE_TYPE || deviceType == DEVICE_TYPE_SHORT_USER_ID || deviceType == DEVICE_TYPE_LONG_USER_ID);
    }
}
