/*
 * Configures ISO 7064 MOD 1271,36: radix 36 over digits and letters, with two check characters
 * appended by the base calculator.
 */
package com.melvinia.anyline.iso7064;

/**
 * ISO 7064, MOD 1271,36
 */

public class Mod1271_36 extends PureSystemCalculator {

    @Override
    protected boolean isDoubleCheckDigit() {
        return true;
    }

    @Override
    protected int getRadix() {
        return 36;
    }

    @Override
    protected int getModulus() {
        return 1271;
    }

    @Override
    protected String getCharacterSet() {
        return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    }

}
