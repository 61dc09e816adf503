/*
 * Configures ISO 7064 MOD 37,2: radix 2 and one check character from 37 symbols, where the extra
 * '*' stands for check value 36.
 */
package com.melvinia.anyline.iso7064;

/**
 * ISO 7064, MOD 37,2
 */

public class Mod37_2 extends PureSystemCalculator {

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
        return 37;
    }

    @Override
    protected String getCharacterSet() {
        return "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ*";
    }

}
