package jp.co.synonor.comm.ble;

/** Starts the LE scan of a connection on the manager's worker thread. */
final class ScanStartTask implements Runnable {
    private final TNTBLEManager manager;

    ScanStartTask(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        synchronized (manager) {
            // Removed first, so the list holds only tasks that have not run.
            manager.pendingTasks.remove(this);
            manager.startScan();
        }
    }
}
