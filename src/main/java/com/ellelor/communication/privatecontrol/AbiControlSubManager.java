/*
 * Serves as one shared entry point for handing a device over by the kind of unit its
 * identification shows: up, down or unknown. Each of the three methods takes the same arguments
 * and only writes mac, type and kind to the log at INFO; the context, link, protocol, user name
 * and callbacks go unused.
 */
package com.ellelor.communication.privatecontrol;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.base.protocol.BaseCommProtocol;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.utils.Log;

/**
 * Takes over an ankle-brachial device once its identification shows the kind of unit. The SDK's
 * ABI controls are not in the tree, so the hand-over ends here.
 */
public final class AbiControlSubManager {

    /**
     * Built once when the class loads; the private constructor keeps it the only instance.
     */
    private static final AbiControlSubManager INSTANCE = new AbiControlSubManager();

    private AbiControlSubManager() {
    }

    public static AbiControlSubManager getInstance() {
        return INSTANCE;
    }

    /**
     * Logs through Log.p, so the line reads "createControlUp [mac, type, kind]" with the values
     * filled in.
     */
    public void createControlUp(Context context, BaseComm comm, BaseCommProtocol protocol, String userName,
            String mac, String type, String kind, InsCallback callback, BaseCommCallback commCallback) {
        Log.p("AbiControlSubManager", Log.Level.INFO, "createControlUp", mac, type, kind);
    }

    public void createControlDown(Context context, BaseComm comm, BaseCommProtocol protocol, String userName,
            String mac, String type, String kind, InsCallback callback, BaseCommCallback commCallback) {
        Log.p("AbiControlSubManager", Log.Level.INFO, "createControlDown", mac, type, kind);
    }

    public void createControlUnkonwn(Context context, BaseComm comm, BaseCommProtocol protocol, String userName,
            String mac, String type, String kind, InsCallback callback, BaseCommCallback commCallback) {
        Log.p("AbiControlSubManager", Log.Level.INFO, "createControlUnkonwn", mac, type, kind);
    }
}
