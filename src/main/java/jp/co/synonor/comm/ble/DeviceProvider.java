package jp.co.synonor.comm.ble;

/** Hands over the device information that a start-up sequence has read. */
interface DeviceProvider {
    /**
     * The shown implementation returns null while no usable answer has been read.
     */
    TNTDeviceInformation getDevice();
}
