/*
 * Plays the card end of basic access control and secure messaging. authenticate sets the session
 * keys and the send sequence counter. Each protected command then advances the counter once before
 * its MAC is checked, and each protected answer advances it once more, so the reader's own count
 * has to move in the same steps.
 */
package io.anyline.nfc;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the card end of an e-passport's chip (the chip is a device): it answers basic
 * access control for its own document number, date of birth and date of expiry, and then selects
 * and reads its files under secure messaging, as a chip does. What it refuses gets the chip's
 * status words: 6300 for a failed authentication, 6988 for a wrong MAC, 6A82 for a missing file.
 */
public class PlayedPassportChip {

    private final String mrzInformation;
    private final Map<Integer, byte[]> files;
    private final SecureRandom random = new SecureRandom();
    private byte[] rndIcc;
    private byte[] sessionEnc;
    private byte[] sessionMac;
    private long ssc;
    private byte[] selected;

    public PlayedPassportChip(String documentNumber, String dateOfBirth, String dateOfExpiry, Map<Integer, byte[]> files) {
        this.mrzInformation = Reader.mrzInformation(documentNumber, dateOfBirth, dateOfExpiry);
        this.files = files;
    }

    public byte[] transceive(byte[] apdu) {
        try {
            if (apdu[0] == 0x00 && apdu[1] == (byte) 0x84) {
                rndIcc = new byte[8];
                random.nextBytes(rndIcc);
                return ok(rndIcc);
            }
            if (apdu[0] == 0x00 && apdu[1] == (byte) 0x82) {
                return authenticate(Arrays.copyOfRange(apdu, 5, 45));
            }
            if (apdu[0] == 0x0C && sessionEnc != null) {
                return secureMessaging(apdu);
            }
            return new byte[] {0x69, (byte) 0x82};
        } catch (GeneralSecurityException e) {
            return new byte[] {0x6F, 0x00};
        }
    }

    private byte[] authenticate(byte[] data) throws GeneralSecurityException {
        byte[] seed = Reader.keySeed(mrzInformation);
        byte[] kEnc = Reader.deriveKey(seed, 1);
        byte[] kMac = Reader.deriveKey(seed, 2);
        byte[] eIfd = Arrays.copyOf(data, 32);
        if (rndIcc == null || !Arrays.equals(Reader.mac(kMac, eIfd), Arrays.copyOfRange(data, 32, 40))) {
            return new byte[] {0x63, 0x00};
        }
        byte[] s = Reader.tripleDes(Cipher.DECRYPT_MODE, kEnc, eIfd);
        byte[] rndIfd = Arrays.copyOf(s, 8);
        if (!Arrays.equals(Arrays.copyOfRange(s, 8, 16), rndIcc)) {
            return new byte[] {0x63, 0x00};
        }
        byte[] kIfd = Arrays.copyOfRange(s, 16, 32);
        byte[] kIcc = new byte[16];
        random.nextBytes(kIcc);
        byte[] eIcc = Reader.tripleDes(Cipher.ENCRYPT_MODE, kEnc, Reader.concat(rndIcc, rndIfd, kIcc));
        byte[] sessionSeed = new byte[16];
        for (int i = 0; i < 16; i++) {
            sessionSeed[i] = (byte) (kIfd[i] ^ kIcc[i]);
        }
        sessionEnc = Reader.deriveKey(sessionSeed, 1);
        sessionMac = Reader.deriveKey(sessionSeed, 2);
        ssc = 0;
        for (byte b : Reader.concat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8))) {
            ssc = (ssc << 8) | (b & 0xFF);
        }
        return ok(Reader.concat(eIcc, Reader.mac(kMac, eIcc)));
    }

    private byte[] secureMessaging(byte[] apdu) throws GeneralSecurityException {
        byte[] header = Arrays.copyOf(apdu, 4);
        int end = 5 + (apdu[4] & 0xFF);
        ByteArrayOutputStream covered = new ByteArrayOutputStream();
        byte[] data = null;
        int le = 0;
        byte[] commandMac = null;
        int i = 5;
        while (i < end) {
            int tag = apdu[i] & 0xFF;
            int[] length = Reader.berLength(apdu, i + 1);
            int start = i + 1 + length[1];
            int stop = start + length[0];
            if (tag == 0x8E) {
                commandMac = Arrays.copyOfRange(apdu, start, stop);
            } else {
                covered.write(apdu, i, stop - i);
                if (tag == 0x87) {
                    data = Reader.unpad(Reader.tripleDes(Cipher.DECRYPT_MODE, sessionEnc, Arrays.copyOfRange(apdu, start + 1, stop)));
                } else if (tag == 0x97) {
                    le = apdu[start] & 0xFF;
                }
            }
            i = stop;
        }
        ssc++;
        byte[] expected = Reader.mac(sessionMac, Reader.concat(counter(), Reader.pad(header), covered.toByteArray()));
        if (commandMac == null || !Arrays.equals(expected, commandMac)) {
            sessionEnc = null;
            return new byte[] {0x69, (byte) 0x88};
        }
        if (apdu[1] == (byte) 0xA4) {
            selected = files.get(((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
            return selected == null ? new byte[] {0x6A, (byte) 0x82} : protect(null);
        }
        if (apdu[1] == (byte) 0xB0 && selected != null) {
            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
            // A DO97 Le byte of 00 reads no bytes in this stub, whereas in ISO 7816 a short Le of
            // 00 asks for up to 256 bytes.
            return protect(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + le)));
        }
        return new byte[] {0x6D, 0x00};
    }

    /** The answer under secure messaging: its data (if any), its status and their MAC. */
    private byte[] protect(byte[] data) throws GeneralSecurityException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (data != null) {
            byte[] encrypted = Reader.tripleDes(Cipher.ENCRYPT_MODE, sessionEnc, Reader.pad(data));
            answer.write(0x87);
            int length = encrypted.length + 1;
            if (length > 0x7F) {
                answer.write(0x81);
            }
            answer.write(length);
            answer.write(0x01);
            answer.write(encrypted, 0, encrypted.length);
        }
        answer.write(new byte[] {(byte) 0x99, 0x02, (byte) 0x90, 0x00}, 0, 4);
        ssc++;
        byte[] mac = Reader.mac(sessionMac, Reader.concat(counter(), answer.toByteArray()));
        answer.write(new byte[] {(byte) 0x8E, 0x08}, 0, 2);
        answer.write(mac, 0, 8);
        return ok(answer.toByteArray());
    }

    private byte[] counter() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (ssc >> (56 - 8 * i));
        }
        return bytes;
    }

    private static byte[] ok(byte[] data) {
        return Reader.concat(data, new byte[] {(byte) 0x90, 0x00});
    }
}
