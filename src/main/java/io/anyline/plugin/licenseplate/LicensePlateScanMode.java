/*
 * Enumerates license plate scan modes, each carrying a fixed code string in value that other code
 * in this package can read.
 */
package io.anyline.plugin.licenseplate;

public enum LicensePlateScanMode {
    Auto(""),
    Austria("A"),
    GreatBritain("GB"),
    Ireland("IRE"),
    Poland("P"),
    Norway("N"),
    NorwaySpecial("N_SPECIAL"),
    Germany("D"),
    Czech("CZ"),
    Finland("FIN"),
    France("F"),
    Croatia("HR"),
    Slovakia("SK"),
    Slovenia("SLO")
    ;

    /**
     * Protected, so the code string is readable within this package but has no public getter.
     */
    protected final String value;

    LicensePlateScanMode(String _value) {
        this.value = _value;
    }
}
