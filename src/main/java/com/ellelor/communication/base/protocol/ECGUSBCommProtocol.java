package com.ellelor.communication.base.protocol;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.NewDataCallback;

/** The protocol of the ECG recorder on USB: frames go to the address each command names. */
public class ECGUSBCommProtocol extends BaseCommProtocol {

    public ECGUSBCommProtocol(BaseComm comm, NewDataCallback callback) {
        // Passes no address, so the protocol stays unbound to one device.
        super(comm, null, callback);
    }
}
