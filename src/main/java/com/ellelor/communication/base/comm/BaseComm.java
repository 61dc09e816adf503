package com.ellelor.communication.base.comm;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * The link to a device (Bluetooth, BLE or USB): it sends the protocols' frames and hands each
 * frame that arrives to the protocol registered for the device.
 */
public interface BaseComm {

    /**
     * The mac picks the device whose link gets the frame.
     */
    void sendData(String mac, byte[] data);

    /** Registers the protocol that unpacks what arrives from the device. */
    void addCommNotify(String mac, BaseCommProtocol protocol);

    /**
     * After this, frames from that device no longer reach the protocol.
     */
    void removeCommNotify(String mac);

    void disconnect(String mac);
}
