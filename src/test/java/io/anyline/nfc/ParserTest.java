/*
 * Checks the two parsers against the files from Passports. DG1Parser must split the zone's two
 * lines into fields and refuse a file under another tag. EFSODParser must read names, algorithms
 * and validity from the signed security object and refuse one that is not signed data.
 */
package io.anyline.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ParserTest {

    @Test
    public void readsDataGroup1() {
        Parser.DG1Parser dg1 = new Parser.DG1Parser(Passports.dataGroup1());
        assertEquals("P", dg1.getDocumentCode());
        assertEquals("UTO", dg1.getIssuingStateCode());
        // These are the first nine characters of LINE_2; the check digit 6 that follows is not
        // part of the number.
        assertEquals("L898902C3", dg1.getDocumentNumber());
        assertEquals("120415", dg1.getDateOfExpiry());
        assertEquals("F", dg1.getGender());
        assertEquals("UTO", dg1.getNationalityCode());
        assertEquals("ERIKSSON", dg1.getSurname());
        // A single '<' filler between the given names comes back as a space.
        assertEquals("ANNA MARIA", dg1.getGivenNames());
        assertEquals("740812", dg1.getDateOfBirth());
        try {
            // Data group 2 starts with tag 0x75 instead of 0x61, so the parser throws.
            new Parser.DG1Parser(Passports.dataGroup2());
            fail("data group 2 was read as 1");
        } catch (IllegalArgumentException expected) {
            // the wrong tag
        }
    }

    @Test
    public void readsTheSecurityObject() throws Exception {
        Parser.EFSODParser sod = new Parser.EFSODParser(Passports.securityObject());
        // These four values come from the certificate issuer name that Passports builds: C, CN, O
        // and OU in turn.
        assertEquals("UT", sod.getIssuerCountry());
        assertEquals("CSCA Utopia", sod.getIssuerCertificationAuthority());
        assertEquals("Utopia", sod.getIssuerOrganization());
        assertEquals("Passports", sod.getIssuerOrganizationalUnit());
        assertEquals("SHA256WITHRSA", sod.getSignatureAlgorithm());
        assertEquals("SHA256", sod.getLdsHashAlgorithm());
        // These are the certificate's validity bounds from Passports, formatted in UTC.
        assertEquals("2026-01-01 00:00:00 UTC", sod.getValidFromString());
        assertEquals("2030-01-01 00:00:00 UTC", sod.getValidUntilString());
        try {
            // Tag 0x77 wraps only a one-byte SEQUENCE here, which is not CMS signed data.
            new Parser.EFSODParser(new byte[] {0x77, 0x03, 0x30, 0x01, 0x00});
            fail("a broken security object was read");
        } catch (IllegalArgumentException expected) {
            // not signed data
        }
    }
}
