package com.ellelor.communication.base.protocol;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

/** The protocol of a BLE device: bound to its address, for one device type. */
public class BleCommProtocol extends BaseCommProtocol {

    /**
     * Binds the protocol to this device's address, where the classic and USB protocols pass null.
     */
    public BleCommProtocol(Context context, BaseComm comm, String mac, byte deviceType, NewDataCallback callback) {
        super(comm, mac, callback);
    }
}
