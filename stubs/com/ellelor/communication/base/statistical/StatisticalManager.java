package com.ellelor.communication.base.statistical;

import android.util.Log;

/** Stand-in for the SDK's usage statistics: counts nothing and sends nothing, it only logs. */
public final class StatisticalManager {

    private static final StatisticalManager INSTANCE = new StatisticalManager();

    private StatisticalManager() {
    }

    public static StatisticalManager getInstance() {
        return INSTANCE;
    }

    public void statisticalPoint(int count, String detail, String type, String mac) {
        Log.d("StatisticalManager", "point " + count + " " + type + " " + mac);
    }
}
