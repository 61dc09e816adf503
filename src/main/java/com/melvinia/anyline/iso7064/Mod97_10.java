/*
 * Configures ISO 7064 MOD 97,10 for decimal digits with radix 10, appending two check digits
 * computed by the base calculator.
 */
package com.melvinia.anyline.iso7064;

/**
 * ISO 7064, MOD 97,10
 */

public class Mod97_10 extends PureSystemCalculator {

    @Override
    protected boolean isDoubleCheckDigit() {
        return true;
    }

    @Override
    protected int getRadix() {
        return 10;
    }

    @Override
    protected int getModulus() {
        return 97;
    }

    @Override
    protected String getCharacterSet() {
        return "0123456789";
    }

}
