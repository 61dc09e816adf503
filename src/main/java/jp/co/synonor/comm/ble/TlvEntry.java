package jp.co.synonor.comm.ble;

import java.io.IOException;
import java.io.InputStream;

/**
 * An entry wrapped under a vendor tag (0x6000 to 0x6FFF) that a parser does not read itself: a
 * 16-bit tag, a length byte and that many value bytes.
 */
final class TlvEntry {

    private final int tag;
    private final byte[] value;

    private TlvEntry(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    static boolean isSupportedTag(int tag) {
        // Example: 0x6123 is supported and 0x7000 is not.
        return (tag & 0xF000) == 0x6000;
    }

    static TlvEntry read(InputStream in) throws IOException {
        int tag = BtUtil.readUInt16(in);
        // read gives -1 at end of stream. Otherwise the length is 0 to 255.
        int length = in.read();
        // The check runs before allocating, so a length the stream cannot supply throws instead.
        if (length < 0 || in.available() < length) {
            throw new IOException("not enough data in stream");
        }
        byte[] value = new byte[length];
        in.read(value, 0, length);
        return new TlvEntry(tag, value);
    }

    int getTag() {
        return tag;
    }

    byte[] getValue() {
        return value;
    }
}
