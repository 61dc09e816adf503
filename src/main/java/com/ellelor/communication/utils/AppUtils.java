package com.ellelor.communication.utils;

import android.os.Environment;

import java.io.File;

/** The phone's resources. */
public final class AppUtils {

    private AppUtils() {
    }

    /** Bytes free on the file system that holds the apps' data. */
    public static long availMem() {
        File dir = Environment.getDataDirectory().getAbsoluteFile();
        // Walks up to the nearest existing folder, because a path that doesn't exist reports 0
        // usable bytes.
        while (!dir.exists() && dir.getParentFile() != null) {
            dir = dir.getParentFile();
        }
        return dir.getUsableSpace();
    }
}
