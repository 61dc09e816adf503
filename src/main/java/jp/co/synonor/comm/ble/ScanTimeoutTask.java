package jp.co.synonor.comm.ble;

/** Ends a scan that found no peripheral in time: the connection fails with reason 4. */
final class ScanTimeoutTask implements Runnable {
    private final TNTBLEManager manager;

    ScanTimeoutTask(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        synchronized (manager) {
            manager.pendingTasks.remove(this);
            // The scan is stopped before the failure is reported.
            manager.stopScan();
            manager.notifyConnectionFailed(4);
        }
    }
}
