package com.ellelor.communication.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** File helpers of the instruction sets. */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }

    /** Deletes the files in the folder; true when all of them went. */
    public static boolean deleteDirWihtFile(File dir) {
        boolean deleted = true;
        // listFiles gives null for a missing or unreadable folder, which counts as success; the
        // folder itself is kept.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subfolders are emptied first because File.delete fails on a non-empty folder;
                // one failure does not stop the rest.
                deleted &= file.isDirectory() ? deleteDirWihtFile(file) && file.delete() : file.delete();
            }
        }
        return deleted;
    }

    /** The file's bytes; empty when it can't be read. */
    public static byte[] getByteArrayFromFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.w("FileUtils", "can't read " + file + ": " + e.getMessage());
            return new byte[0];
        }
    }
}
