package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

/** The protocol of a classic Bluetooth device: frames go to the address each command names. */
public class BtCommProtocol extends BaseCommProtocol {

    public BtCommProtocol(BaseComm comm, NewDataCallback callback) {
        // Null address: no single device is bound, each command names its target.
        super(comm, null, callback);
    }
}
