/*
 * Builds the chip files of a specimen passport as byte arrays. Data group 1 holds the two zone
 * lines, data group 2 holds a made-up 700-byte face, and the security object is a CMS-signed list
 * of SHA-256 hashes of both groups. tlv frames all three. The two groups come out identical on
 * every call, so hashes computed here match the bytes a test serves. The security object uses a
 * new RSA key pair on each call, so a test must keep the one array that it both serves and
 * compares.
 */
package io.anyline.nfc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.icao.DataGroupHash;
import org.bouncycastle.asn1.icao.ICAOObjectIdentifiers;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** The specimen passport of ICAO 9303 and its chip's files, built for the NFC tests. */
final class Passports {

    static final String LINE_1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    /**
     * Document number, nationality, birth date, sex and expiry sit at fixed positions in this
     * line, each followed by its check digit, and the tests compare against these values.
     */
    static final String LINE_2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";
    static final Date VALID_FROM = new Date(1767225600000L); // 2026-01-01 00:00:00 UTC
    static final Date VALID_UNTIL = new Date(1893456000000L); // 2030-01-01 00:00:00 UTC

    private Passports() {
    }

    /** A tag, its BER length and its value. */
    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A tag above 0xFF is written as two bytes, high byte first. write(int) keeps only the low
        // eight bits, so the second write emits the low byte.
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        // A length up to 0x7F takes one byte, up to 0xFF it takes 0x81 plus one byte, and above
        // that 0x82 plus two bytes. For the 700-byte face, 700 is 0x02BC, which gives 82 02 BC.
        if (value.length > 0xFF) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    /** Data group 1: the zone (TD3) under tags 61 and 5F1F. */
    static byte[] dataGroup1() {
        // US-ASCII gives exactly one byte per zone character.
        return tlv(0x61, tlv(0x5F1F, (LINE_1 + LINE_2).getBytes(StandardCharsets.US_ASCII)));
    }

    /** Data group 2: a face under tag 75, long enough to take several reads. */
    static byte[] dataGroup2() {
        byte[] face = new byte[700];
        for (int i = 0; i < face.length; i++) {
            // The cast keeps i * 7 modulo 256, so the bytes vary across the whole array and a
            // chunk read out of place changes the comparison. At 700 bytes the length needs the
            // 0x82 form.
            face[i] = (byte) (i * 7);
        }
        return tlv(0x75, face);
    }

    /** The security object: SHA-256 hashes of both groups, signed by a document signer of Utopia. */
    static byte[] securityObject() throws Exception {
        // A fresh 1024-bit key pair on each call makes every security object different.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        // Issuer and subject differ, but the certificate is signed with the same key pair whose
        // public half it carries. Its issuer name is what EFSODParser reports.
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(
                new X500Name("C=UT,O=Utopia,OU=Passports,CN=CSCA Utopia"), BigInteger.ONE, VALID_FROM, VALID_UNTIL,
                new X500Name("C=UT,O=Utopia,CN=Document Signer"), keys.getPublic()).build(signer);
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        // The hashes are numbered 1 and 2 and computed over newly built groups, which equal the
        // served ones byte for byte.
        LDSSecurityObject lds = new LDSSecurityObject(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                new DataGroupHash[] {new DataGroupHash(1, new DEROctetString(sha256.digest(dataGroup1()))),
                    new DataGroupHash(2, new DEROctetString(sha256.digest(dataGroup2())))});
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(signer, certificate));
        // The certificate is embedded in the signed data, so a parser can read the issuer names
        // from the file alone.
        cms.addCertificate(certificate);
        // Passing true encapsulates the LDS object inside the signed data under the ICAO security
        // object content type.
        byte[] signed = cms.generate(new CMSProcessableByteArray(ICAOObjectIdentifiers.id_icao_ldsSecurityObject,
                lds.getEncoded()), true).getEncoded();
        return tlv(0x77, signed);
    }
}
