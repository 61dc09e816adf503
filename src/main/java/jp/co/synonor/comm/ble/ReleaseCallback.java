package jp.co.synonor.comm.ble;

/** Finishes releasing the manager's peripheral once its link is down. */
final class ReleaseCallback implements TNTBLEPeripheral.Callback {
    private final TNTBLEManager manager;
    private final boolean quit;

    ReleaseCallback(TNTBLEManager manager, boolean quit) {
        this.manager = manager;
        this.quit = quit;
    }

    @Override
    public void onConnectionFailed(int reason) {
        manager.releasePeripheral(quit);
    }

    @Override
    public void onPeripheralDisconnected(TNTBLEPeripheral peripheral, int reason) {
        manager.releasePeripheral(quit);
    }

    @Override
    public void onPeripheralConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo) {
    }
}
