/*
 * Configures ISO 7064 MOD 661,26 over the letters A to Z with radix 26, appending two check
 * letters to the input.
 */
package com.melvinia.anyline.iso7064;

/**
 * ISO 7064, MOD 661,26
 */

public class Mod661_26 extends PureSystemCalculator {

    @Override
    protected boolean isDoubleCheckDigit() {
        return true;
    }

    @Override
    protected int getRadix() {
        return 26;
    }

    @Override
    protected int getModulus() {
        return 661;
    }

    @Override
    protected String getCharacterSet() {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }

}
