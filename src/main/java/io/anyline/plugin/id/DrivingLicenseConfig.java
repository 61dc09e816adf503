package io.anyline.plugin.id;

/** Scans driving licences of one country, or of any country it recognises. */
public class DrivingLicenseConfig extends IdConfig {

    public enum DrivingLicenseCountry {
        /**
         * AUTO is the default; any other value limits the scan to that country.
         */
        AUTO, AT, DE, UK, BE, NL
    }

    private DrivingLicenseCountry scanMode = DrivingLicenseCountry.AUTO;

    public DrivingLicenseCountry getScanMode() {
        return scanMode;
    }

    public void setScanMode(DrivingLicenseCountry scanMode) {
        this.scanMode = scanMode;
    }
}
