package jp.co.synonor.comm.ble;

/** Tells the manager's listener, on its handler, the manager's state when it runs. */
final class StateUpdateNotifier implements Runnable {
    private final TNTBLEManager manager;

    StateUpdateNotifier(TNTBLEManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        TNTBLEManager.TNTBLEManagerListener listener = manager.listener;
        if (listener != null) {
            // The state is read when this runs, so several posts can all report the same latest
            // state.
            listener.onTNTBLEManagerStateUpdated(manager.state);
        }
    }
}
