/*
 * Sends the device-information message and keeps the parsed result for getDevice.
 */
package jp.co.synonor.comm.ble;

/** The start-up sequence: reads the peripheral's device information. */
final class DeviceInformationSequence extends TNTBLEMessageSequence implements DeviceProvider {

    private final int productCode;
    private TNTDeviceInformation device;

    DeviceInformationSequence(int productCode) {
        super(TNTBLEPeripheral.MESSAGE_DEVICE_INFORMATION);
        this.productCode = productCode;
    }

    @Override
    boolean handle(int result, int status, byte[] body) {
        // A nonzero result, or a body for which TNTDeviceInformation.parse gives null, leaves no
        // device and makes handle return false; the product code from the constructor goes into
        // the parse.
        device = result == 0 ? TNTDeviceInformation.parse(productCode, body) : null;
        return device != null;
    }

    @Override
    public TNTDeviceInformation getDevice() {
        return device;
    }
}
