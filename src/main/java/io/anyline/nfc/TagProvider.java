package io.anyline.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/** The chip the app found: the NFC reading goes to it until it is closed. */
public final class TagProvider {

    /**
     * One chip for the whole process; every access goes through the class lock.
     */
    private static IsoDep isoDep;

    private TagProvider() {
    }

    /** The app hands over the chip from the NFC intent's tag. */
    public static synchronized void setIsoDep(IsoDep chip) {
        // A chip already held is replaced without being closed.
        isoDep = chip;
    }

    public static synchronized IsoDep getIsoDep() {
        return isoDep;
    }

    /** Ends the connection to the chip. */
    public static synchronized void closeTag() {
        if (isoDep != null) {
            try {
                isoDep.close();
            } catch (IOException e) {
                // the chip is gone already
            }
            // Cleared even when close fails, so getIsoDep returns null afterwards.
            isoDep = null;
        }
    }
}
