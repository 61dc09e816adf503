package jp.co.synonor.comm.ble;

import java.io.IOException;
import java.io.InputStream;

/** Skips the wrapped entry (see {@link TlvEntry}) of a tag that a parser does not use. */
final class TagSkipper {

    private TagSkipper() {
    }

    static boolean isSupportedTag(int tag) {
        return TlvEntry.isSupportedTag(tag);
    }

    static void skipValue(InputStream in) throws IOException {
        // The value is read and dropped. A short entry throws IOException, which stops the parse
        // there.
        TlvEntry.read(in);
    }
}
