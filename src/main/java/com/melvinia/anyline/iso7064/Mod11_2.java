/*
 * Configures the pure-system calculator for ISO 7064 MOD 11,2: radix 2 and one check character,
 * where X stands for check value 10.
 */
package com.melvinia.anyline.iso7064;

/**
 * ISO 7064, MOD 11,2
 */

public class Mod11_2 extends PureSystemCalculator {

    @Override
    protected boolean isDoubleCheckDigit() {
        return false;
    }

    @Override
    protected int getRadix() {
        return 2;
    }

    @Override
    protected int getModulus() {
        return 11;
    }

    @Override
    protected String getCharacterSet() {
        return "0123456789X";
    }

}
