/*
 * Turns the raw bytes of two chip files into readable fields. Both parsers check the outer tag and
 * unwrap its value with a shared BER-TLV helper that uses Reader's length decoder. The zone parser
 * slices a fixed 88-character text by position. The security object parser decodes a CMS signature
 * with Bouncy Castle, names its algorithms and reads the signer certificate's issuer and validity.
 * The constructors throw on wrong tags or malformed content, so a parser that was built holds all
 * of its fields.
 */
package io.anyline.nfc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.icao.LDSSecurityObject;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/** Parses the files read from a passport's chip. */
public final class Parser {

    private Parser() {
    }

    /** The value of the file's outer tag (BER-TLV), and of a tag nested right in it. */
    static byte[] value(byte[] tlv, int offset) {
        // A tag whose low five bits are all set continues into a second byte, as 5F1F does: for 5F
        // 1F 58 the tag takes two bytes, 0x58 gives a length of 88, and the value starts at offset
        // 3.
        int tagSize = (tlv[offset] & 0x1F) == 0x1F ? 2 : 1;
        int[] length = Reader.berLength(tlv, offset + tagSize);
        int start = offset + tagSize + length[1];
        return Arrays.copyOfRange(tlv, start, start + length[0]);
    }

    /**
     * Data group 1: the machine-readable zone of a passport (TD3, two lines of 44) under tag 61
     * and 5F1F. Dates are YYMMDD; names have their '<' fillers turned into spaces.
     */
    public static class DG1Parser {

        /**
         * The two 44-character lines joined with no separator, so the second line starts at index
         * 44.
         */
        private final String mrz;

        public DG1Parser(byte[] dg1) {
            if ((dg1[0] & 0xFF) != 0x61) {
                throw new IllegalArgumentException("not a data group 1");
            }
            byte[] inner = value(dg1, 0);
            // The zone must be the first object inside tag 61; a 5F1F that comes later is not
            // searched for.
            if ((inner[0] & 0xFF) != 0x5F || (inner[1] & 0xFF) != 0x1F) {
                throw new IllegalArgumentException("no machine-readable zone in data group 1");
            }
            mrz = new String(value(inner, 0), StandardCharsets.US_ASCII);
            // This length check keeps every substring position used below, up to 71, inside the
            // text.
            if (mrz.length() != 88) {
                throw new IllegalArgumentException("not a two-line zone of 44: " + mrz.length());
            }
        }

        private String field(int start, int end) {
            // Fillers inside a field become spaces and those at the ends are trimmed away, so a
            // number stored as AB12<<<<< comes back as AB12.
            return mrz.substring(start, end).replace('<', ' ').trim();
        }

        public String getDocumentCode() {
            return field(0, 2);
        }

        public String getIssuingStateCode() {
            return field(2, 5);
        }

        public String getSurname() {
            String names = mrz.substring(5, 44);
            int split = names.indexOf("<<");
            // For SURNAME<<GIVEN<NAMES<<< the first '<<' is at index 7, so the surname is SURNAME;
            // with no '<<' the whole span of positions 5 to 43 is the surname.
            return (split < 0 ? names : names.substring(0, split)).replace('<', ' ').trim();
        }

        public String getGivenNames() {
            String names = mrz.substring(5, 44);
            int split = names.indexOf("<<");
            // Everything after the first '<<', with single fillers turned into spaces and the tail
            // trimmed: GIVEN NAMES in the example above, and empty when there is no separator.
            return split < 0 ? "" : names.substring(split + 2).replace('<', ' ').trim();
        }

        public String getDocumentNumber() {
            // Nine characters; the check digits at 53 and 63 are skipped, not verified.
            return field(44, 53);
        }

        public String getNationalityCode() {
            return field(54, 57);
        }

        public String getDateOfBirth() {
            // Returned raw, with no filler replacement or trimming, so the result is always the
            // six characters at those positions.
            return mrz.substring(57, 63);
        }

        public String getGender() {
            // One character; a '<' becomes an empty string after trimming.
            return field(64, 65);
        }

        public String getDateOfExpiry() {
            return mrz.substring(65, 71);
        }
    }

    /**
     * The document security object (tag 77): a CMS signed-data whose content is the LDS security
     * object, signed by the document signer's certificate.
     */
    public static class EFSODParser {

        private final X500Name issuer;
        private final String signatureAlgorithm;
        private final String ldsHashAlgorithm;
        private final String validFrom;
        private final String validUntil;

        public EFSODParser(byte[] sod) {
            if ((sod[0] & 0xFF) != 0x77) {
                throw new IllegalArgumentException("not a document security object");
            }
            try {
                CMSSignedData signedData = new CMSSignedData(value(sod, 0));
                DefaultAlgorithmNameFinder names = new DefaultAlgorithmNameFinder();
                // Only the first signer is read; with no signer, next() throws, and the catch
                // below rethrows it as IllegalArgumentException.
                SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
                // the signature is named by its digest and its key algorithm, e.g. SHA256WITHRSA
                String encryption = names.getAlgorithmName(
                        new AlgorithmIdentifier(new ASN1ObjectIdentifier(signer.getEncryptionAlgOID())));
                signatureAlgorithm = encryption.contains("WITH") ? encryption
                        : names.getAlgorithmName(signer.getDigestAlgorithmID()) + "WITH" + encryption;
                // The signed content is the LDS security object, parsed again from its bytes to
                // read the hash algorithm it declares for the data group hashes.
                LDSSecurityObject lds = LDSSecurityObject.getInstance(ASN1Primitive.fromByteArray(
                        (byte[]) signedData.getSignedContent().getContent()));
                ldsHashAlgorithm = names.getAlgorithmName(lds.getDigestAlgorithmIdentifier());
                // getMatches(null) selects every certificate in the store, and the first one is
                // used without matching it to the signer's identifier.
                X509CertificateHolder certificate = (X509CertificateHolder) signedData.getCertificates()
                        .getMatches(null).iterator().next();
                issuer = certificate.getIssuer();
                // The formatter is set to UTC, so both strings are the same whatever the device's
                // zone, and the z pattern prints the zone's name.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                validFrom = format.format(certificate.getNotBefore());
                validUntil = format.format(certificate.getNotAfter());
            } catch (CMSException | IOException | RuntimeException e) {
                // Any failure in decoding, including a missing certificate or a value of the wrong
                // type, leaves as IllegalArgumentException with its cause kept.
                throw new IllegalArgumentException("unreadable document security object", e);
            }
        }

        private String issuerPart(ASN1ObjectIdentifier type) {
            RDN[] parts = issuer.getRDNs(type);
            // Null when the issuer has no such attribute; otherwise only the first value of the
            // first matching RDN is returned.
            return parts.length == 0 ? null : IETFUtils.valueToString(parts[0].getFirst().getValue());
        }

        public String getIssuerCountry() {
            return issuerPart(BCStyle.C);
        }

        public String getIssuerCertificationAuthority() {
            return issuerPart(BCStyle.CN);
        }

        public String getIssuerOrganization() {
            return issuerPart(BCStyle.O);
        }

        public String getIssuerOrganizationalUnit() {
            return issuerPart(BCStyle.OU);
        }

        public String getSignatureAlgorithm() {
            return signatureAlgorithm;
        }

        public String getLdsHashAlgorithm() {
            return ldsHashAlgorithm;
        }

        public String getValidFromString() {
            return validFrom;
        }

        public String getValidUntilString() {
            return validUntil;
        }
    }
}
