/*
 * Reads chip files over a BAC session. BacReader first runs a challenge-response with keys hashed
 * from the document number and both dates, then reads each file through encrypted commands whose
 * MACs are checked. The static helpers supply the cryptography and encoding for both phases, and
 * Parser reuses the BER length decoder. initSession must succeed before readFile, because it sets
 * the session keys and the send sequence counter. Each later exchange advances that counter twice,
 * once for the command and once for the answer, so reader and chip must see the exchanges in the
 * same order.
 */
package io.anyline.nfc;

import android.nfc.tech.IsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads an e-passport's files over basic access control (ICAO 9303 part 11): the access keys
 * come from the document number, the date of birth and the date of expiry; a mutual
 * authentication with the chip gives the session keys; every command and answer after it is
 * protected by secure messaging (3DES, retail MAC).
 */
public final class Reader {

    private Reader() {
    }

    /** A reader of the chip's elementary files. */
    public abstract static class AbstractReader {

        /** Opens the protected session; false when the chip refuses or can't be reached. */
        public abstract boolean initSession();

        /** The whole file with this identifier, or null when it can't be read. */
        public abstract byte[] readFile(int fileId);
    }

    /** Basic access control over Android's IsoDep. */
    public static class BacReader extends AbstractReader {

        /**
         * 160 bytes per READ BINARY after the first four: a 500-byte file is read at offsets 4,
         * 164, 324 and 484, the last read taking 16 bytes.
         */
        private static final int CHUNK = 0xA0;

        private final IsoDep isoDep;
        private final String mrzInformation;
        private final SecureRandom random = new SecureRandom();
        /**
         * Null until initSession succeeds; readFile checks it to refuse reading before a session
         * exists.
         */
        private byte[] sessionEnc;
        private byte[] sessionMac;
        /**
         * Send sequence counter, incremented before each command MAC and again before each answer
         * is checked.
         */
        private long ssc;

        public BacReader(IsoDep isoDep, String documentNumber, String dateOfBirth, String dateOfExpiry) {
            this.isoDep = isoDep;
            this.mrzInformation = mrzInformation(documentNumber, dateOfBirth, dateOfExpiry);
        }

        @Override
        public boolean initSession() {
            try {
                if (!isoDep.isConnected()) {
                    isoDep.connect();
                }
                // The access keys come only from the document data, so wrong data shows up below
                // as a refused authentication, and the method returns false.
                byte[] seed = keySeed(mrzInformation);
                byte[] kEnc = deriveKey(seed, 1);
                byte[] kMac = deriveKey(seed, 2);
                // GET CHALLENGE for eight bytes; expectOk strips the status word and leaves the
                // chip's nonce.
                byte[] rndIcc = expectOk(isoDep.transceive(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08}));
                byte[] rndIfd = new byte[8];
                byte[] kIfd = new byte[16];
                random.nextBytes(rndIfd);
                random.nextBytes(kIfd);
                // RND.IFD, RND.ICC and K.IFD, 8 + 8 + 16 = 32 bytes, encrypted as four blocks.
                byte[] eIfd = tripleDes(Cipher.ENCRYPT_MODE, kEnc, concat(rndIfd, rndIcc, kIfd));
                // Lc 0x28 covers the 32 encrypted bytes plus the 8-byte MAC, 40 in all, and the
                // trailing 0x28 asks for 40 bytes back.
                byte[] command = concat(new byte[] {0x00, (byte) 0x82, 0x00, 0x00, 0x28}, eIfd, mac(kMac, eIfd),
                        new byte[] {0x28});
                byte[] answer = expectOk(isoDep.transceive(command));
                // The answer must be 32 encrypted bytes followed by an 8-byte MAC.
                if (answer.length != 40) {
                    return false;
                }
                byte[] eIcc = Arrays.copyOfRange(answer, 0, 32);
                // The MAC is checked before decryption, so an answer whose MAC doesn't match is
                // refused without using its contents.
                if (!Arrays.equals(mac(kMac, eIcc), Arrays.copyOfRange(answer, 32, 40))) {
                    return false;
                }
                byte[] r = tripleDes(Cipher.DECRYPT_MODE, kEnc, eIcc);
                // Decrypted, the answer holds the chip's nonce first and ours second, and both
                // must match the values sent above.
                if (!Arrays.equals(Arrays.copyOfRange(r, 0, 8), rndIcc)
                        || !Arrays.equals(Arrays.copyOfRange(r, 8, 16), rndIfd)) {
                    return false;
                }
                byte[] kIcc = Arrays.copyOfRange(r, 16, 32);
                byte[] sessionSeed = new byte[16];
                for (int i = 0; i < 16; i++) {
                    // The session seed is K.IFD XOR K.ICC, so both sides' random keys go into the
                    // session keys.
                    sessionSeed[i] = (byte) (kIfd[i] ^ kIcc[i]);
                }
                sessionEnc = deriveKey(sessionSeed, 1);
                sessionMac = deriveKey(sessionSeed, 2);
                // Bytes 4 to 7 of RND.ICC followed by bytes 4 to 7 of RND.IFD, read as one
                // big-endian 64-bit number.
                ssc = toLong(concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8)));
                return true;
            } catch (IOException | GeneralSecurityException e) {
                // Any transport or crypto failure, including a status refused in expectOk, returns
                // false; the session fields keep whatever they held before.
                return false;
            }
        }

        @Override
        public byte[] readFile(int fileId) {
            if (sessionEnc == null) {
                return null;
            }
            try {
                // SELECT by file identifier with P2 0C, which asks for no answer data, so le -1
                // leaves out the length object; an identifier 0x0101 is sent as the bytes 01 01.
                transmit(0xA4, 0x02, 0x0C, new byte[] {(byte) (fileId >> 8), (byte) fileId}, -1);
                // Four bytes cover the tag and a length with up to two following bytes, which is
                // enough to learn the file's total size.
                byte[] head = transmit(0xB0, 0, 0, null, 4);
                int[] header = tlvHeader(head);
                // Header size plus value length: a head starting 61 5B gives 2 + 91 = 93 bytes.
                int total = header[0] + header[1];
                ByteArrayOutputStream file = new ByteArrayOutputStream();
                file.write(head);
                while (file.size() < total) {
                    int offset = file.size();
                    int length = Math.min(CHUNK, total - offset);
                    // P1 carries the offset's high byte and P2 its low byte.
                    file.write(transmit(0xB0, offset >> 8, offset & 0xFF, null, length));
                }
                // Trims to the exact size, for a file shorter than the four bytes read first.
                return Arrays.copyOf(file.toByteArray(), total);
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                // Any failure, including a malformed length or a MAC mismatch, gives null rather
                // than part of a file.
                return null;
            }
        }

        /** Sends a command under secure messaging and returns the answer's data. */
        private byte[] transmit(int ins, int p1, int p2, byte[] data, int le) throws IOException, GeneralSecurityException {
            // Class byte 0C marks a secure-messaging command.
            byte[] header = {0x0C, (byte) ins, (byte) p1, (byte) p2};
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (data != null) {
                // The data is padded, encrypted and placed in object 87, whose value starts with
                // the padding indicator 01.
                byte[] encrypted = tripleDes(Cipher.ENCRYPT_MODE, sessionEnc, pad(data));
                body.write(0x87);
                body.write(encrypted.length + 1);
                body.write(0x01);
                body.write(encrypted);
            }
            if (le >= 0) {
                // Object 97 holds the expected length in a single byte.
                body.write(new byte[] {(byte) 0x97, 0x01, (byte) le});
            }
            // The command's MAC uses the counter after this first increment.
            ssc++;
            // The MAC covers the counter, the padded header and the data objects, and mac pads the
            // whole input again.
            byte[] commandMac = mac(sessionMac, concat(counter(), pad(header), body.toByteArray()));
            body.write(new byte[] {(byte) 0x8E, 0x08});
            body.write(commandMac);
            // Lc is the body size in one byte, and the trailing 00 accepts an answer of any
            // length.
            byte[] apdu = concat(header, new byte[] {(byte) body.size()}, body.toByteArray(), new byte[] {0x00});
            byte[] answer = expectOk(isoDep.transceive(apdu));
            // The second increment is the value unwrap uses when it checks the answer's MAC.
            ssc++;
            return unwrap(answer);
        }

        /** Checks the answer's MAC and decrypts its data. */
        private byte[] unwrap(byte[] answer) throws GeneralSecurityException, IOException {
            ByteArrayOutputStream macInput = new ByteArrayOutputStream();
            macInput.write(counter());
            byte[] encrypted = null;
            byte[] answerMac = null;
            int i = 0;
            // Walks the answer object by object, reading each tag as a single byte.
            while (i < answer.length) {
                int tag = answer[i] & 0xFF;
                int[] length = berLength(answer, i + 1);
                int start = i + 1 + length[1];
                int end = start + length[0];
                if (tag == 0x8E) {
                    answerMac = Arrays.copyOfRange(answer, start, end);
                } else {
                    // Every object except the MAC, with its tag and length, goes into the MAC
                    // input in the order received.
                    macInput.write(answer, i, end - i);
                    if (tag == 0x87) {
                        // Skips the padding indicator byte that leads object 87's value.
                        encrypted = Arrays.copyOfRange(answer, start + 1, end);
                    }
                }
                i = end;
            }
            // An answer with no MAC object is refused just like one with a wrong MAC.
            if (answerMac == null || !Arrays.equals(answerMac, mac(sessionMac, macInput.toByteArray()))) {
                throw new IOException("answer MAC does not match");
            }
            // An answer without object 87, such as the SELECT's, yields an empty array.
            return encrypted == null ? new byte[0] : unpad(tripleDes(Cipher.DECRYPT_MODE, sessionEnc, encrypted));
        }

        private byte[] counter() {
            byte[] bytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Big-endian: byte 0 holds the counter's top eight bits.
                bytes[i] = (byte) (ssc >> (56 - 8 * i));
            }
            return bytes;
        }
    }

    /** The answer's data, when its status word is 90 00. */
    static byte[] expectOk(byte[] answer) throws IOException {
        int n = answer.length;
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0x00) {
            // An answer ending 6A 82, for example, gives the message chip refused: 6A82.
            throw new IOException("chip refused: " + (n < 2 ? "no status" : String.format("%02X%02X", answer[n - 2], answer[n - 1])));
        }
        // Drops the two status bytes, so an answer of just 90 00 yields an empty array.
        return Arrays.copyOf(answer, n - 2);
    }

    /** Document number (filled with '<' to nine characters), birth and expiry, each with its check digit. */
    static String mrzInformation(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        // Upper-cased so that letters get their values from 'A' in checkDigit; a number of nine
        // characters or more is kept as given.
        StringBuilder number = new StringBuilder(documentNumber.toUpperCase());
        while (number.length() < 9) {
            number.append('<');
        }
        // For the number AB12 the padded field is AB12<<<<< with check digit 8, followed by the
        // birth date, its digit, the expiry and its digit.
        return number.toString() + checkDigit(number.toString()) + dateOfBirth + checkDigit(dateOfBirth)
                + dateOfExpiry + checkDigit(dateOfExpiry);
    }

    /** The check digit of ICAO 9303: weights 7, 3, 1; letters count from 10, '<' as 0. */
    static int checkDigit(String text) {
        int[] weights = {7, 3, 1};
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // For 520727 the weighted sum is 35 + 6 + 0 + 49 + 6 + 7 = 103, so the digit is 3.
            int value = Character.isDigit(c) ? c - '0' : Character.isLetter(c) ? c - 'A' + 10 : 0;
            sum += value * weights[i % 3];
        }
        return sum % 10;
    }

    static byte[] keySeed(String mrzInformation) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(mrzInformation.getBytes(StandardCharsets.US_ASCII));
        // Only the first 16 of SHA-1's 20 bytes form the seed.
        return Arrays.copyOf(hash, 16);
    }

    /** A two-key 3DES key from the seed: 1 for encryption, 2 for the MAC; odd parity. */
    static byte[] deriveKey(byte[] seed, int counter) throws GeneralSecurityException {
        // The counter is appended as four big-endian bytes before hashing, so one seed gives
        // separate encryption and MAC keys.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(concat(seed, new byte[] {0, 0, 0, (byte) counter}));
        byte[] key = Arrays.copyOf(hash, 16);
        for (int i = 0; i < key.length; i++) {
            int b = key[i] & 0xFE;
            // The low bit is set so each byte has an odd number of ones: 0x00 becomes 0x01, while
            // 0x03 becomes 0x02.
            key[i] = (byte) (Integer.bitCount(b) % 2 == 0 ? b | 1 : b);
        }
        return key;
    }

    /** 3DES-CBC with a zero IV, on data whose length is a multiple of eight. */
    static byte[] tripleDes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        // The 16-byte key is extended to K1, K2, K1 as 24 bytes, and NoPadding throws on data that
        // is not a multiple of eight bytes long.
        cipher.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** The retail MAC (ISO 9797-1 algorithm 3, padding method 2). */
    static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        // Padding is always added here, so callers pass unpadded data.
        byte[] padded = pad(data);
        Cipher single = Cipher.getInstance("DES/CBC/NoPadding");
        single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"), new IvParameterSpec(new byte[8]));
        byte[] chained = single.doFinal(padded);
        // The last CBC block is decrypted with K2 and encrypted again with K1, giving the 8-byte
        // MAC.
        byte[] last = Arrays.copyOfRange(chained, chained.length - 8, chained.length);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(key, 8, 16), "DES"));
        last = des.doFinal(last);
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 8), "DES"));
        return des.doFinal(last);
    }

    static byte[] pad(byte[] data) {
        // Always adds at least one byte: 5 bytes pad to 8, and 8 bytes pad to 16.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    static byte[] unpad(byte[] data) {
        int end = data.length - 1;
        // Trailing zeros are stepped over and the copy stops before the 80 marker: 41 80 00 00 00
        // 00 00 00 gives 41.
        while (end > 0 && data[end] == 0) {
            end--;
        }
        return Arrays.copyOf(data, end);
    }

    /** A BER length at the offset: the length, and how many bytes it took. */
    static int[] berLength(byte[] data, int offset) {
        int first = data[offset] & 0xFF;
        if (first < 0x80) {
            // Short form: one byte holds a length below 128.
            return new int[] {first, 1};
        }
        int length = 0;
        // Long form: the low seven bits count the length bytes that follow, so 81 C8 gives 200 in
        // 2 bytes and 82 01 00 gives 256 in 3.
        for (int i = 1; i <= (first & 0x7F); i++) {
            length = (length << 8) | (data[offset + i] & 0xFF);
        }
        return new int[] {length, 1 + (first & 0x7F)};
    }

    /** A file's first bytes: the size of its tag and length, and the length of its value. */
    static int[] tlvHeader(byte[] head) {
        // Same two-byte tag rule as Parser.value.
        int tagSize = (head[0] & 0x1F) == 0x1F ? 2 : 1;
        int[] length = berLength(head, tagSize);
        return new int[] {tagSize + length[1], length[0]};
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static long toLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Big-endian, so eight bytes fill the long exactly.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
