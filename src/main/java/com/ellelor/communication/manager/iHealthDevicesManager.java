package com.ellelor.communication.manager;

import com.ellelor.communication.utils.IDPS;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's device registry, with the members the instruction sets call. */
public final class iHealthDevicesManager {

    /**
     * Created with the class, so getInstance needs no locking.
     */
    private static final iHealthDevicesManager INSTANCE = new iHealthDevicesManager();

    /**
     * Concurrent map, read from any thread; a null mac throws on lookup.
     */
    private final Map<String, IDPS> idps = new ConcurrentHashMap<>();

    private iHealthDevicesManager() {
    }

    public static iHealthDevicesManager getInstance() {
        return INSTANCE;
    }

    /** The identification recorded for the device, or null. */
    public IDPS getIdps(String mac) {
        return idps.get(mac);
    }
}
