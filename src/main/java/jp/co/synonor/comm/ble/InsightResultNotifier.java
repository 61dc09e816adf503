package jp.co.synonor.comm.ble;

/** Hands the upload's result to its listener on the caller's handler. */
final class InsightResultNotifier implements Runnable {
    private final TNTInsightClient.OnInfoSentListener listener;
    private final int code;

    InsightResultNotifier(InsightSender sender, TNTInsightClient.OnInfoSentListener listener, int code) {
        this.listener = listener;
        this.code = code;
    }

    @Override
    public void run() {
        // code is the HTTP status, or -1 when the upload could not be sent.
        listener.onInfoSent(code);
    }
}
