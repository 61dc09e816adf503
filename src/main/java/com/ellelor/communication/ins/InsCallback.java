package com.ellelor.communication.ins;

/** Hears what an instruction set reports: the device, its type, the action and its JSON message. */
public interface InsCallback {

    /**
     * mac and type are the ones given to initIdentify; message is JSON text.
     */
    void onNotify(String mac, String type, String action, String message);
}
