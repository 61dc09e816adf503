package com.ellelor.communication.base.comm;

/** Hears the device's replies as a protocol unpacks them. */
public interface NewDataCallback {

    /** A reply: its command, the frame's sequence (or status), and the bytes after the command. */
    void haveNewData(int command, int sequence, byte[] data);

    /** A value that arrived on a BLE characteristic of its own. */
    void haveNewDataUuid(String characteristicUuid, byte[] data);
}
