/*
 * Plays a passport chip behind Robolectric's IsoDep shadow and checks the reader path from start
 * to finish: deriving keys from the document data, opening a session, reading the three files and
 * building the detector's result from them. setUp builds the files for each test and hands them to
 * a static PlayedPassportChip. Every shadowed IsoDep forwards its commands to that chip, and setUp
 * registers a new IsoDep with TagProvider so that NFCConfig readers talk to it. A session opens
 * only when the configured document number, birth date and expiry match the chip's; a wrong expiry
 * leaves the reads returning null.
 */
package io.anyline.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.nfc.tech.IsoDep;

import io.anyline.plugin.id.NFCConfig;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChipReadingTest.ChipIsoDep.class)
public class ChipReadingTest {

    /** Hands each command sent over IsoDep to the played chip. */
    @Implements(IsoDep.class)
    public static class ChipIsoDep extends ShadowIsoDep {
        /**
         * Shared by every shadowed IsoDep instance; setUp replaces it before each test, so
         * commands go to a chip built for the running test.
         */
        static PlayedPassportChip chip;

        @Implementation
        @Override
        protected byte[] transceive(byte[] command) {
            return chip.transceive(command);
        }
    }

    private byte[] dg1;
    private byte[] dg2;
    private byte[] sod;
    private IsoDep isoDep;

    @Before
    public void playTheChip() throws Exception {
        dg1 = Passports.dataGroup1();
        dg2 = Passports.dataGroup2();
        sod = Passports.securityObject();
        Map<Integer, byte[]> files = new HashMap<>();
        files.put(0x0101, dg1);
        files.put(0x0102, dg2);
        files.put(0x011D, sod);
        // The chip gets the same three values that a matching NFCConfig is built from in the tests
        // below.
        ChipIsoDep.chip = new PlayedPassportChip("L898902C3", "740812", "120415", files);
        isoDep = ShadowIsoDep.newInstance();
        TagProvider.setIsoDep(isoDep);
    }

    @Test
    public void derivesTheAccessKeysAsBasicAccessControlDoes() throws Exception {
        // the worked example of ICAO 9303 part 11
        String mrz = Reader.mrzInformation("L898902C", "690806", "940623");
        // The number L898902C has eight characters, so it is padded with one '<' to nine and
        // followed by its check digit 3. The date 690806 gets check digit 1 and 940623 gets 6,
        // which gives 10 + 7 + 7 = 24 characters.
        assertEquals("L898902C<369080619406236", mrz);
        byte[] seed = Reader.keySeed(mrz);
        assertEquals("239AB9CB282DAF66231DC5A4DF6BFBAE", hex(seed));
        // Counters 1 and 2 each derive a different 16-byte key from the one seed.
        assertEquals("AB94FDECF2674FDFB9B391F85D7F76F2", hex(Reader.deriveKey(seed, 1)));
        assertEquals("7962D9ECE03D1ACD4C76089DCE131543", hex(Reader.deriveKey(seed, 2)));
    }

    @Test
    public void readsTheChipIntoTheResultTheDetectorHandsOver() {
        NFCConfig config = new NFCConfig("L898902C3", "740812", "120415");
        Reader.AbstractReader reader = config.getAbstractReader();
        // A true result means the chip accepted the access derived from the config's data; the
        // reads below depend on it.
        assertTrue(reader.initSession());
        byte[] dg1Bytes = config.readDataGroup1();
        byte[] dg2Bytes = config.readDataGroup2();
        byte[] sodBytes = config.readSOD();
        assertArrayEquals(dg1, dg1Bytes);
        assertArrayEquals(dg2, dg2Bytes);
        assertArrayEquals(sod, sodBytes);

        // what the detector's worker makes of them
        Parser.DG1Parser dg1Parser = new Parser.DG1Parser(dg1Bytes);
        NFC.DataGroup1 dataGroup1 = new NFC.DataGroup1();
        dataGroup1.setDocumentNumber(dg1Parser.getDocumentNumber());
        dataGroup1.setLastName(dg1Parser.getSurname());
        Parser.EFSODParser sodParser = new Parser.EFSODParser(sodBytes);
        NFC.SOD securityObject = new NFC.SOD();
        securityObject.setIssuerCountry(sodParser.getIssuerCountry());
        NFC.NFCResult result = new NFC.NFCResult(dataGroup1, new NFC.DataGroup2(dg2Bytes), securityObject);
        assertEquals("L898902C3", result.getDataGroup1().getDocumentNumber());
        assertEquals("ERIKSSON", result.getDataGroup1().getLastName());
        assertArrayEquals(dg2, result.getDataGroup2().getEncoded());
        assertEquals("UT", result.getSod().getIssuerCountry());

        // The tag stays connected after all the reads. closeTag disconnects it, and a config built
        // afterwards gets no reader.
        assertTrue(isoDep.isConnected());
        TagProvider.closeTag();
        assertFalse(isoDep.isConnected());
        assertNull(new NFCConfig("L898902C3", "740812", "120415").getAbstractReader());
    }

    @Test
    public void theChipStaysClosedToOtherDocumentData() {
        // Only the last digit differs from the chip's expiry 120415, and that is enough to make
        // initSession fail.
        NFCConfig config = new NFCConfig("L898902C3", "740812", "120416");
        assertFalse(config.getAbstractReader().initSession());
        // After the refused session the read returns null instead of throwing.
        assertNull(config.readDataGroup1());
        // A config with the right data that opened no session of its own still reads no security
        // object.
        assertNull(new NFCConfig("L898902C3", "740812", "120415").readSOD());
    }

    private static String hex(byte[] bytes) {
        // BigInteger with signum 1 reads the bytes as unsigned, and the width of two digits per
        // byte keeps leading zero bytes, so {0x00, 0x0A} gives "000A".
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }
}
