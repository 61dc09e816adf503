/*
 * Value types for what a passport chip yields, grouped as the chip's files are: the zone's text
 * fields, the encoded face image, the signer details, and a bundle holding one of each. None of
 * them parses or validates anything; they only carry the strings and bytes handed to them. The
 * text holders are mutable beans filled through setters. The face bytes and the bundle are fixed
 * at construction.
 */
package io.anyline.nfc;

/** What an e-passport's chip holds, as the NFC detector hands it over. */
public final class NFC {

    /**
     * Private, so the outer class is never instantiated; it only groups the nested types.
     */
    private NFC() {
    }

    /** Data group 1: the machine-readable zone's fields. */
    public static class DataGroup1 {
        /**
         * Every field starts null and keeps whatever string its setter receives, with no format,
         * length or null check.
         */
        private String documentType;
        private String issuingStateCode;
        private String documentNumber;
        /**
         * Kept as text with no date parsing, so its form is whatever the caller set.
         */
        private String dateOfExpiry;
        /**
         * A plain string, so an empty or unspecified gender can be stored as given.
         */
        private String gender;
        private String nationality;
        private String lastName;
        private String firstName;
        private String dateOfBirth;

        public String getDocumentType() {
            return documentType;
        }

        /**
         * Each setter replaces the value outright; a second call keeps only the last value.
         */
        public void setDocumentType(String documentType) {
            this.documentType = documentType;
        }

        public String getIssuingStateCode() {
            return issuingStateCode;
        }

        public void setIssuingStateCode(String issuingStateCode) {
            this.issuingStateCode = issuingStateCode;
        }

        public String getDocumentNumber() {
            return documentNumber;
        }

        public void setDocumentNumber(String documentNumber) {
            this.documentNumber = documentNumber;
        }

        public String getDateOfExpiry() {
            return dateOfExpiry;
        }

        public void setDateOfExpiry(String dateOfExpiry) {
            this.dateOfExpiry = dateOfExpiry;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public String getNationality() {
            return nationality;
        }

        public void setNationality(String nationality) {
            this.nationality = nationality;
        }

        public String getLastName() {
            return lastName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public String getFirstName() {
            return firstName;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public String getDateOfBirth() {
            return dateOfBirth;
        }

        public void setDateOfBirth(String dateOfBirth) {
            this.dateOfBirth = dateOfBirth;
        }
    }

    /** Data group 2: the holder's face, as the chip stores it. */
    public static class DataGroup2 {
        /**
         * Never null after construction, because cloning a null array in the constructor throws
         * NullPointerException.
         */
        private final byte[] encoded;

        public DataGroup2(byte[] encoded) {
            // Copies the input, so later changes to the caller's array do not reach the stored
            // image.
            this.encoded = encoded.clone();
        }

        public byte[] getEncoded() {
            // Hands out a fresh copy on each call, so callers can change the result without
            // changing this object; each call copies the whole image.
            return encoded.clone();
        }
    }

    /** The document security object: who signed the chip's data, how, and for how long. */
    public static class SOD {
        /**
         * Same pattern as DataGroup1: fields start null and take strings as set, so a component
         * missing from the signer's name can stay null.
         */
        private String issuerCountry;
        private String issuerCertificationAuthority;
        private String issuerOrganization;
        private String issuerOrganizationalUnit;
        private String signatureAlgorithm;
        private String ldsHashAlgorithm;
        /**
         * The validity bounds are stored as text, not as dates, so comparing them with a time
         * means parsing them first.
         */
        private String validFromString;
        private String validUntilString;

        public String getIssuerCountry() {
            return issuerCountry;
        }

        public void setIssuerCountry(String issuerCountry) {
            this.issuerCountry = issuerCountry;
        }

        public String getIssuerCertificationAuthority() {
            return issuerCertificationAuthority;
        }

        public void setIssuerCertificationAuthority(String issuerCertificationAuthority) {
            this.issuerCertificationAuthority = issuerCertificationAuthority;
        }

        public String getIssuerOrganization() {
            return issuerOrganization;
        }

        public void setIssuerOrganization(String issuerOrganization) {
            this.issuerOrganization = issuerOrganization;
        }

        public String getIssuerOrganizationalUnit() {
            return issuerOrganizationalUnit;
        }

        public void setIssuerOrganizationalUnit(String issuerOrganizationalUnit) {
            this.issuerOrganizationalUnit = issuerOrganizationalUnit;
        }

        public String getSignatureAlgorithm() {
            return signatureAlgorithm;
        }

        public void setSignatureAlgorithm(String signatureAlgorithm) {
            this.signatureAlgorithm = signatureAlgorithm;
        }

        public String getLdsHashAlgorithm() {
            return ldsHashAlgorithm;
        }

        public void setLdsHashAlgorithm(String ldsHashAlgorithm) {
            this.ldsHashAlgorithm = ldsHashAlgorithm;
        }

        public String getValidFromString() {
            return validFromString;
        }

        public void setValidFromString(String validFromString) {
            this.validFromString = validFromString;
        }

        public String getValidUntilString() {
            return validUntilString;
        }

        public void setValidUntilString(String validUntilString) {
            this.validUntilString = validUntilString;
        }
    }

    /** Everything read from the chip. */
    public static class NFCResult {
        /**
         * Final references that the constructor stores as given, with no copy or null check, so a
         * bundled DataGroup1 or SOD can still change through its setters.
         */
        private final DataGroup1 dataGroup1;
        private final DataGroup2 dataGroup2;
        private final SOD sod;

        public NFCResult(DataGroup1 dataGroup1, DataGroup2 dataGroup2, SOD sod) {
            this.dataGroup1 = dataGroup1;
            this.dataGroup2 = dataGroup2;
            this.sod = sod;
        }

        public DataGroup1 getDataGroup1() {
            return dataGroup1;
        }

        /**
         * Returns the same DataGroup2 instance; its own getter already copies the bytes.
         */
        public DataGroup2 getDataGroup2() {
            return dataGroup2;
        }

        public SOD getSod() {
            return sod;
        }
    }
}
