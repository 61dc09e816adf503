package jp.co.synonor.comm.ble;

/**
 * Finishes releasing the manager's peripheral once its link is down. Where the adapter went off
 * meanwhile (the manager is NOT_READY), the manager stays NOT_READY.
 */
final class ReleaseCallback implements TNTBLEPeripheral.Callback {
    private final TNTBLEManager manager;
    private final boolean quit;

    ReleaseCallback(TNTBLEManager manager, boolean quit) {
        this.manager = manager;
        this.quit = quit;
    }

    @Override
    public void onConnectionFailed(int reason) {
        // A failed connect and a disconnection both leave the link down, so both finish the
        // release.
        release();
    }

    @Override
    public void onPeripheralDisconnected(TNTBLEPeripheral peripheral, int reason) {
        release();
    }

    private void release() {
        synchronized (manager) {
            // quit always releases fully. Otherwise a NOT_READY manager only drops its peripheral,
            // which keeps it NOT_READY.
            if (quit || manager.state != TNTBLEManager.TNTBLEManagerState.NOT_READY) {
                manager.releasePeripheral(quit);
            } else {
                manager.peripheral = null;
            }
        }
    }

    /**
     * Ignored, because this callback only finishes a release.
     */
    @Override
    public void onPeripheralConnected(TNTBLEPeripheral peripheral, TNTDeviceInformation deviceInfo) {
    }
}
