package com.ellelor.communication.base.comm;

import java.util.Map;

/** Hears a device's connection state: 1 connected (identified), 2 disconnected. */
public interface BaseCommCallback {

    /**
     * status is 1 for connected and identified, 2 for disconnected.
     */
    void onConnectionStateChange(String mac, String type, int status, int errorId, Map<String, Object> extras);
}
