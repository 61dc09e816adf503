package jp.co.synonor.comm.ble;

import java.io.IOException;
import java.io.InputStream;

/** The wrapped entry (see {@link TlvEntry}) of a measurement tag. */
final class TagValue {

    private final TlvEntry entry;

    private TagValue(TlvEntry entry) {
        this.entry = entry;
    }

    static boolean isSupported(int tag) {
        return TlvEntry.isSupportedTag(tag);
    }

    /** The next entry, or null when it carries no data. */
    static TagValue readTag(InputStream in) throws IOException {
        TlvEntry entry = TlvEntry.read(in);
        // A zero-length entry is still consumed from the stream, but callers get null for it.
        return entry.getValue().length > 0 ? new TagValue(entry) : null;
    }

    int getTag() {
        return entry.getTag();
    }

    byte[] getData() {
        return entry.getValue();
    }
}
